/*
 * Checks that launching BlossomActivity shows the GL view, registers the activity with
 * ActivityHelper, and forwards start, resume, pause, stop and activity-result callbacks to the
 * engine in that order.
 */
package com.king.blossomblast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.king.core.activityhelper.ActivityHelper;

import org.junit.Test;

import java.util.List;

public class AppStartTest extends AppTest {
    @Test
    public void launchShowsTheGameViewAndForwardsTheLifecycle() {
        assertTrue(activity.mGLView.isShown());
        assertTrue(activity.findViewById(android.R.id.content) != null);
        assertSame(activity, ActivityHelper.getInstance().getActivity());
        assertEquals(List.of("GalrovikSDK.on_app_start()", "GalrovikSDK.on_app_resume()"), engine());

        // The recorder is cleared only at launch, so the pause and stop calls land at indices 2
        // and 3, after the two launch calls, and the activity result lands at index 4.
        controller.pause().stop();
        assertEquals(List.of("GalrovikSDK.on_app_pause()", "GalrovikSDK.on_app_stop()"), engine().subList(2, 4));

        Intent data = new Intent("result");
        controller.get().onActivityResult(3, -1, data);
        assertEquals("GalrovikSDK.on_app_activity_result(3, -1, " + data + ")", engine().get(4));
    }
}
