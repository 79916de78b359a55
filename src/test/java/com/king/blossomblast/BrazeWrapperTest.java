/*
 * Checks BrazeWrapper's persisted enable flag: each wrapper acts on the flag as it stood when the
 * wrapper was constructed, so setting the flag only changes what later-constructed wrappers send.
 * Private members are reached through Robolectric reflection helpers. The list from
 * Braze.getInstance(activity).getEvents() is compared before and after.
 */
package com.king.blossomblast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braze.Braze;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/** The Braze switch persists for the next boot; events and the user id go only when on. */
public class BrazeWrapperTest extends AppTest {
    /**
     * Calls the constructor taking the activity, which acts as a fresh boot that reads the
     * persisted flag.
     */
    private BrazeWrapper boot() {
        return ReflectionHelpers.callConstructor(BrazeWrapper.class, ClassParameter.from(BlossomActivity.class, activity));
    }

    /**
     * Calls triggerCustomEvent reflectively; params and values are parallel arrays that are
     * matched by index.
     */
    private static void event(BrazeWrapper wrapper, String name, String[] params, String[] values) {
        ReflectionHelpers.callInstanceMethod(wrapper, "triggerCustomEvent", ClassParameter.from(String.class, name),
                ClassParameter.from(String[].class, params), ClassParameter.from(String[].class, values));
    }

    private static void user(BrazeWrapper wrapper, String id) {
        ReflectionHelpers.callInstanceMethod(wrapper, "setExternalUserId", ClassParameter.from(String.class, id));
    }

    @Test
    public void switchTakesEffectAtTheNextBootAndPairsPropertiesByIndex() {
        // Snapshot taken before this test's wrappers act, so later comparisons look only at the
        // tail of the list.
        List<String> events = Braze.getInstance(activity).getEvents();
        BrazeWrapper off = boot();
        // No flag is stored yet, so it reads false and this wrapper starts disabled.
        assertFalse(BrazeWrapper.IsBrazeEnabledOnNextBoot(activity));
        ReflectionHelpers.callInstanceMethod(off, "setBrazeEnabledPersistentFlag", ClassParameter.from(boolean.class, true));
        assertTrue(BrazeWrapper.IsBrazeEnabledOnNextBoot(activity));
        event(off, "level", new String[] {"a"}, new String[] {"1"});
        user(off, "u0");
        // The off wrapper sent nothing, even after the flag turned true, because it was built
        // while the flag was false.
        assertEquals(events, Braze.getInstance(activity).getEvents());

        BrazeWrapper on = boot();
        // Names a, b, null, d paired with values 1, null, 3 yield only {a=1}. Pair b has a null
        // value, the third pair has a null name, and d has no value at index 3.
        event(on, "level", new String[] {"a", "b", null, "d"}, new String[] {"1", null, "3"});
        user(on, "u1");
        // Clearing the flag affects only the next boot; this wrapper keeps sending, as the still
        // on event shows.
        ReflectionHelpers.callInstanceMethod(on, "setBrazeEnabledPersistentFlag", ClassParameter.from(boolean.class, false));
        event(on, "still on", new String[0], new String[0]);
        List<String> now = Braze.getInstance(activity).getEvents();
        assertEquals(List.of("event level {a=1}", "user u1", "event still on {}"), now.subList(events.size(), now.size()));
        assertFalse(BrazeWrapper.IsBrazeEnabledOnNextBoot(activity));
    }
}
