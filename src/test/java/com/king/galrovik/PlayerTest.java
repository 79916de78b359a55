/*
 * Drives the video player the way the engine would. A VideoItem is prepared from the clip AppTest
 * registers, then handed to a Player, which shows it in a PlayerDialogFragment dialog. Tests find
 * views in that dialog by id and visibility and advance main-looper time to move playback and
 * timers. They then check which engine calls were recorded for taps, back keys, layout changes, ad
 * overlays, image decors, volume and headset changes.
 */
package com.king.galrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.king.blossomblast.AppTest;
import com.king.galrovik.fragments.PlayerDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The video player, its ad overlay, image decors, volume and headset. */
public class PlayerTest extends AppTest {
    private File mClip;
    /**
     * Player id 1 and item id 2 appear as the first argument of the calls recorded for each.
     */
    private Player mPlayer;
    private VideoItem mItem;

    @Before
    public void setUp() throws Exception {
        // Registers the 5-second 640x360 clip before any player reads it.
        mClip = clip();
        mPlayer = new Player(1, activity);
        mItem = new VideoItem(activity);
        mItem.initialize(2);
    }

    /**
     * The item must report onPrefetched before it is attached and played; the final idle lets the
     * dialog show.
     */
    private void prepareAndPlay(int ui) throws Exception {
        mItem.prepare(mClip.getPath());
        await("VideoItem.onPrefetched");
        mPlayer.setUI(ui);
        mPlayer.setVideoItem(mItem);
        mPlayer.onPlay();
        idle();
    }

    private Dialog dialog() {
        // Returns null once the fragment is gone, as after onStop.
        PlayerDialogFragment fragment = (PlayerDialogFragment) activity.getFragmentManager().findFragmentByTag(PlayerDialogFragment.mTag);
        return fragment == null ? null : fragment.getDialog();
    }

    /** The shown views with this id in the player's dialog. */
    private List<View> shown(int id) {
        List<View> found = new ArrayList<>();
        collect(dialog().getWindow().getDecorView(), id, found);
        return found;
    }

    private static void collect(View view, int id, List<View> found) {
        // isShown requires every ancestor to be visible, so views inside hidden containers are
        // skipped.
        if (view.getId() == id && view.isShown()) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    /**
     * Fails the test unless exactly one shown view matches.
     */
    private View one(int id) {
        List<View> views = shown(id);
        assertEquals(1, views.size());
        return views.get(0);
    }

    /**
     * Advances looper time without real waiting, which moves the media player's position and fires
     * delayed timers.
     */
    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playerShowsTheVideoAndItsControlsReachTheEngine() throws Exception {
        prepareAndPlay(Player.VIDEO_UI_VIDEO);
        assertTrue(dialog().isShowing());
        assertEquals("VideoItem.onPlay(2, 0)", engine("VideoItem.onPlay").get(0));
        assertEquals(5000, mPlayer.getDuration());

        // The view two levels above the top bar takes taps; one tap shows the controls.
        View root = (View) dialog().findViewById(R.id.video_interface_top).getParent().getParent();
        root.performClick();
        pass(3725);
        mPlayer.update();
        idle();
        // 3725 ms of playback shows as 00:00:03, with the fraction dropped; update also sends the
        // seek bar's progress to the engine.
        assertEquals("00:00:03", ((TextView) one(R.id.time_label)).getText().toString());
        assertEquals("VideoItem.onUpdate(2, " + ((SeekBar) one(R.id.time_bar)).getProgress() + ")", engine("VideoItem.onUpdate").get(0));

        // The play button does not pause the video itself but asks the engine through
        // internalPause; the test then plays the engine's part with onPause.
        one(R.id.play_button).performClick();
        assertEquals(List.of("Player.internalPause(1, false)"), engine("Player.internalPause"));
        mPlayer.onPause();
        idle();
        // The reported position begins with 37, matching the roughly 3725 ms played.
        assertTrue(engine("VideoItem.onPause").get(0).startsWith("VideoItem.onPause(2, 37"));
        one(R.id.play_button).performClick();
        assertEquals(List.of("Player.internalPlay(1, false)"), engine("Player.internalPlay"));

        mPlayer.seekTo(1000);
        idle();
        assertEquals(1000, mPlayer.getCurrentPosition());
        mPlayer.click(3);
        assertEquals(List.of("VideoItem.onClick(2, 3)"), engine("VideoItem.onClick"));

        // Close only reports to the engine; the dialog goes away when onStop runs.
        one(R.id.close_button).performClick();
        assertEquals(List.of("Player.internalStop(1, 2)"), engine("Player.internalStop"));
        dialog().getWindow().getDecorView().findViewById(R.id.video_interface_top).getRootView()
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        mPlayer.onStop(2);
        idle();
        // onStop reports the 1000 ms position left by the seek and the argument 2 passed in.
        assertEquals("VideoItem.onStop(2, 1000, 2)", engine("VideoItem.onStop").get(0));
        assertNull(dialog());

        // restart shows the dialog again and sends a second onPlay.
        mPlayer.restart();
        idle();
        assertTrue(dialog().isShowing());
        assertEquals(2, engine("VideoItem.onPlay").size());

        // A second player with its own id reuses the one fragment rather than adding another.
        Player second = new Player(3, activity);
        second.setVideoItem(mItem);
        second.onPlay();
        idle();
        assertEquals(1, activity.getFragmentManager().getFragments().size());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void backKeyAndTapsOnTheVideo() throws Exception {
        prepareAndPlay(Player.VIDEO_UI_VIDEO);
        View video = dialog().getWindow().getDecorView();
        // A full down and up pair of back keys is reported once as onBackPressed with the player
        // id.
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("Player.onBackPressed(1)"), engine("Player.onBackPressed"));

        // Controls start hidden, and each tap on the root toggles them, checked after 500 ms of
        // looper time.
        assertEquals(List.of(), shown(R.id.play_button));
        View root = (View) dialog().findViewById(R.id.video_interface_top).getParent().getParent();
        root.performClick();
        pass(500);
        assertEquals(1, shown(R.id.play_button).size());
        root.performClick();
        pass(500);
        assertEquals(List.of(), shown(R.id.play_button));

        root.performClick();
        pass(500);
        // In the ads UI the play button no longer asks the engine to pause.
        mPlayer.setUI(Player.VIDEO_UI_ADS);
        one(R.id.play_button).performClick();
        assertEquals(List.of(), engine("Player.internalPause"));
    }

    @Test
    public void missingFileReachesTheItemsErrorPath() throws Exception {
        String missing = new File(activity.getFilesDir(), "missing.mp4").getPath();
        // The media player throws for this path, so prepare ends in onError and never reports
        // prefetched.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new FileNotFoundException(missing));
        mItem.prepare(missing);
        await("VideoItem.onError");
        assertEquals(List.of(), engine("VideoItem.onPrefetched"));
    }

    @Test
    public void layoutChangesOrientationBoundaryAndReset() throws Exception {
        prepareAndPlay(Player.VIDEO_UI_VIDEO);
        ((View) dialog().findViewById(R.id.video_interface_top).getParent().getParent()).performClick();
        mPlayer.setOrientation(Player.VIDEO_ORIENTATION_LANDSCAPE);
        mPlayer.setVisibility(true);
        idle();
        // A visible player set to landscape asks the activity for landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Each call with false hides one component: the close button, the time label and the top
        // gradient background.
        mPlayer.updatePlayerUi(Player.PLAYER_UI_COMPONENT_VIDEO_CLOSE_BUTTON, Player.VIDEO_UI_VIDEO, "", false);
        mPlayer.updatePlayerUi(Player.PLAYER_UI_COMPONENT_VIDEO_TIMELINE, Player.VIDEO_UI_VIDEO, "", false);
        mPlayer.updatePlayerUi(Player.GALROVIK_UI_COMPONENT_VIDEO_TOP_GRADIENT, Player.VIDEO_UI_VIDEO, "", false);
        idle();
        assertEquals(List.of(), shown(R.id.close_button));
        assertEquals(List.of(), shown(R.id.time_label));
        assertNull(one(R.id.video_interface_top).getBackground());

        // The boundary x 10, y 20, width 300, height 200 becomes the dialog window's attributes.
        mPlayer.setBoundry(false, 10, 20, 300, 200);
        mPlayer.setResizeMode(Player.VIDEO_RESIZE_STRETCH);
        mPlayer.setBackgroundColor(255, 0, 0, 255);
        idle();
        WindowManager.LayoutParams window = dialog().getWindow().getAttributes();
        assertEquals(List.of(10, 20, 300, 200), List.of(window.x, window.y, window.width, window.height));
        View surface = ((ViewGroup) one(R.id.video_interface_top).getParent().getParent()).getChildAt(0);
        assertEquals(List.of(300, 200), List.of(surface.getLayoutParams().width, surface.getLayoutParams().height));
        mPlayer.setResizeMode(Player.VIDEO_RESIZE_ASPECT_FIT);
        idle();
        // Aspect fit of a 640x360 clip into 300x200 is limited by width: the height is 300*360/640
        // = 168.75, kept as 168.
        assertEquals(List.of(300, 168), List.of(surface.getLayoutParams().width, surface.getLayoutParams().height));
        // The RGBA 255, 0, 0, 255 background is painted on the surface's parent.
        assertEquals(Color.RED, ((ColorDrawable) ((View) surface.getParent()).getBackground()).getColor());

        // Hiding the player returns the orientation to unspecified and shows again the components
        // hidden by updatePlayerUi.
        mPlayer.setVisibility(false);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(1, shown(R.id.close_button).size());
        assertNotNull(one(R.id.video_interface_top).getBackground());

        mPlayer.setUiVisibility(false);
        idle();
        assertEquals(List.of(), shown(R.id.play_button));
    }

    @Test
    public void adOverlayCountsDownAndItsTapsReachTheItemAndTheEngine() throws Exception {
        prepareAndPlay(Player.VIDEO_UI_ADS);
        // After 1.5 s of the 5 s clip the label shows the remaining 3.5 s as Ad : 3, and no close
        // button shows yet.
        pass(1500);
        mPlayer.update();
        idle();
        assertEquals("Ad : 3", ((TextView) one(R.id.time_label)).getText().toString());
        assertEquals(List.of(), shown(R.id.close_button));

        // A tap on the call to action is reported as a click with argument 1 for item 2.
        one(R.id.cta_label).performClick();
        assertEquals(List.of("VideoItem.onClick(2, 1)"), engine("VideoItem.onClick"));

        // setVideoItem runs off the main thread; the later idle applies the queued UI change.
        // Clearing the item removes the call to action and brings up the close button.
        Thread engineThread = new Thread(() -> {
            mPlayer.setVideoItem(mItem);
            mPlayer.setVideoItem(null);
        });
        engineThread.start();
        engineThread.join();
        idle();
        assertEquals(List.of(), shown(R.id.cta_label));
        one(R.id.close_button).performClick();
        assertEquals(List.of("Player.internalStop(1, 2)"), engine("Player.internalStop"));
    }

    @Test
    public void imageDecorShowsOverTheVideoAndReportsTaps() throws Exception {
        File picture = new File(activity.getFilesDir(), "decor.png");
        // Writes a real 20x10 PNG so that the item decodes an actual bitmap.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageItem image = new ImageItem(activity);
        image.initialize(5);
        image.prepare(picture.getPath());
        await("ImageItem.onPrefetched");
        assertEquals(20, image.getBitmap().getWidth());

        prepareAndPlay(Player.VIDEO_UI_VIDEO);
        // The second argument 0 shows up in the decor's onPlay and onClick calls.
        mPlayer.setDecor(image, 0);
        idle();
        assertEquals(List.of("ImageItem.onPlay(5, 0)"), engine("ImageItem.onPlay"));
        ImageView decor = null;
        // The decor has no id, so it is found as the shown ImageView among views with NO_ID.
        for (View view : shown(View.NO_ID)) if (view instanceof ImageView) decor = (ImageView) view;
        assertNotNull(decor);
        decor.performClick();
        assertEquals(List.of("ImageItem.onClick(5, 0)"), engine("ImageItem.onClick"));

        // Passing null removes the decor, hiding the view found earlier.
        mPlayer.setDecor(null, 0);
        idle();
        assertFalse(decor.isShown());

        ImageItem unreadable = new ImageItem(activity);
        unreadable.initialize(6);
        // A file that does not exist ends in onError carrying the item id.
        unreadable.prepare(new File(activity.getFilesDir(), "none.png").getPath());
        assertEquals("ImageItem.onError(6)", await("ImageItem.onError").toString());
    }

    @Test
    public void volumeChangesAndHeadsetPlugsReachTheEngineOncePerChange() throws Exception {
        prepareAndPlay(Player.VIDEO_UI_VIDEO);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        // Two updates at an unchanged volume give one call. The level is a truncated percentage:
        // with a max of 15, the half is 7, and 7/15*100 = 46.67 becomes 46.
        mPlayer.update();
        mPlayer.update();
        assertEquals(List.of("VolumeController.onVolumeChanged(1, " + (int) ((float) (max / 2) / max * 100) + ")"), engine("VolumeController.onVolumeChanged"));

        // Plug, plug, unplug gives two route calls, false then true; the repeated plug is not
        // reported.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertEquals(List.of("VolumeController.onAudioRouteChanged(1, false)", "VolumeController.onAudioRouteChanged(1, true)"),
                engine("VolumeController.onAudioRouteChanged"));
    }
}
