/*
 * Robolectric tests for MainActivity, the camera screen, covering start-up, the permission answer,
 * sound choice, the shutter, camera switch, flash, volume and the rate prompt. Each test starts
 * the screen through Device, which grants permissions, registers one camera per facing, gives
 * every sound its length, creates the preview surfaces and runs the main looper. The activity
 * field holds the screen from the latest start, and the view and pictures helpers read from it.
 * Delays such as the 300 ms shutter wait or the 3 s volume bar are measured on the main looper
 * clock, which only idle and Device.idleUntil move forward.
 */
package co.torrotor.barkcam;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import co.torrotor.barkcam.activity.MainActivity;
import co.torrotor.barkcam.activity.MainActivity.Sounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.DeviceCamera.class)
public class CameraScreenTest {
    /**
     * Set by each start call, so a test must call start before view, pictures or click.
     */
    private MainActivity activity;

    /**
     * Camera ids follow the order of facings, starting at 0. With no facings the device has no
     * camera at all.
     */
    private MainActivity start(String[] permissions, int... facings) {
        activity = Device.startCameraScreen(permissions, facings).get();
        return activity;
    }

    /**
     * Both camera permissions granted and a single back camera at id 0.
     */
    private MainActivity start() {
        activity = Device.startCameraScreen().get();
        return activity;
    }

    /**
     * The generic return lets callers assign straight to ImageView or SeekBar. A wrong type fails
     * at that assignment with a ClassCastException.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Moves the main looper clock forward by millis and runs every task that falls due within that
     * span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Reads the camera DeviceCamera recorded when a preview last started, so after a switch it is
     * the newly opened camera.
     */
    private static ShadowCamera camera() {
        return shadowOf(Device.DeviceCamera.previewing);
    }

    /**
     * listFiles returns null when the pictures folder was never created, and that case counts as
     * zero pictures.
     */
    private File[] pictures() {
        File[] files = new File(activity.getFilesDir(), "pictures").listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * A dialog that was created but has since been dismissed is reported as null, so a test sees
     * only what is on screen now.
     */
    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // The 100 ms idle lets work the button posts to the looper, such as finishing the
        // activity, run before the caller checks.
        idle(100);
    }

    // Job 1: start

    @Test
    public void startShowsLivePreviewOnceAFrameArrives() {
        start();
        ViewGroup preview = view(R.id.camera_preview);
        assertTrue(preview.getChildAt(0) instanceof SurfaceView);
        assertTrue(camera().isPreviewing());
        // The overlay stays up after start and is expected to hide only once the first preview
        // frame arrives.
        assertEquals(View.VISIBLE, view(R.id.onresume_view).getVisibility());

        // The frame content does not matter; only its arrival is checked.
        camera().invokePreviewCallback(new byte[8]);

        assertEquals(View.GONE, view(R.id.onresume_view).getVisibility());
    }

    @Test
    public void deniedPermissionClosesTheScreen() {
        // No permissions are granted, so the activity has to ask for both camera permissions.
        start(new String[0], CAMERA_FACING_BACK);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(Device.CAMERA_PERMISSIONS, request.requestedPermissions);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertTrue(activity.isFinishing());
    }

    @Test
    public void noCameraShowsDialogWhoseOkCloses() {
        // Permissions are granted but no facings are passed, so no camera exists and an error
        // dialog is expected at once.
        start(Device.CAMERA_PERMISSIONS);
        Dialog dialog = shownDialog();
        assertNotNull(dialog);
        assertFalse(activity.isFinishing());

        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertTrue(activity.isFinishing());
    }

    // Job 2: choose the sound

    @Test
    public void arrowsStepThroughSoundsWrappingAtBothEnds() {
        start();
        Sounds[] sounds = Sounds.values();
        assertSound(sounds[0]);
        // With N sounds, N right clicks visit sounds[1] to sounds[N-1] and then wrap to sounds[0],
        // since i % N is 0 on the last pass.
        for (int i = 1; i <= sounds.length; i++) {
            view(R.id.right_sound).performClick();
            idle(600);
            assertSound(sounds[i % sounds.length]);
        }
        // From sounds[0], the left arrow wraps to the last sound.
        view(R.id.left_sound).performClick();
        idle(600);
        assertSound(sounds[sounds.length - 1]);
    }

    private void assertSound(Sounds sound) {
        ImageView icon = view(R.id.sound_icon);
        // The icon must come from the sound's drawable resource and the toolbar must be painted
        // with its colour resource.
        assertEquals(sound.drawableResource, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(ContextCompat.getColor(activity, sound.colorResource),
                ((ColorDrawable) view(R.id.toolbar).getBackground()).getColor());
        assertTrue(view(R.id.right_sound).isEnabled());
    }

    // Job 3: take a picture

    @Test
    public void shutterPlaysSoundThenTakesPictureThreeQuartersThrough() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is collected, so the list size shows whether a second
        // shutter press started another sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        start();
        // After one right click the test expects the cow sound, as the data source check below
        // shows.
        view(R.id.right_sound).performClick();
        idle(600);
        View shutter = view(R.id.take_photo);

        shutter.performClick();

        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource("android.resource://co.torrotor.barkcam/"
                + Sounds.COW.rawResource), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // SOUND_MILLIS is 400, and three quarters of it is 300 ms. At 299 ms a second press must
        // neither create a player nor take a picture.
        idle(299);
        shutter.performClick();
        assertEquals(1, players.size());
        assertTrue(shutter.isActivated());
        assertEquals(0, pictures().length);

        // The final millisecond reaches 300 ms. Saving then runs outside the main looper, so the
        // test polls until the thumbnail shows.
        idle(1);
        ImageView thumbnail = view(R.id.thumbnail);
        assertTrue(Device.idleUntil(() -> thumbnail.getVisibility() == View.VISIBLE));
        Bitmap picture = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        assertNotNull(picture);
        assertFalse(shutter.isActivated());
        assertEquals(1, pictures().length);
        assertNotNull(BitmapFactory.decodeFile(pictures()[0].getPath()));
        GridView gallery = view(R.id.gridview);
        assertEquals(1, gallery.getAdapter().getCount());
        // The gallery must hold the very bitmap instance shown in the thumbnail, not a second
        // decode of it.
        assertSame(picture, gallery.getAdapter().getItem(0));
    }

    @Test
    public void soundThatFailsToLoadLeavesTheShutterFreeForTheNextSound() {
        start();
        // Registering an IOException for the first sound's data source makes loading that sound
        // fail on the next shutter press.
        ShadowMediaPlayer.addException(DataSource.toDataSource("android.resource://co.torrotor.barkcam/"
                + Sounds.values()[0].rawResource), new IOException("unreadable"));
        View shutter = view(R.id.take_photo);
        shutter.performClick();
        assertFalse(shutter.isActivated());

        // Moving to the next sound must work: the earlier failure may not leave the shutter stuck
        // in the activated state.
        view(R.id.right_sound).performClick();
        idle(600);
        shutter.performClick();
        assertTrue(Device.idleUntil(() -> pictures().length == 1));
    }

    // Job 4: switch camera, flash

    @Test
    public void switchButtonTogglesFrontAndBackCamera() {
        // Id 0 is the back camera and id 1 is the front camera; the screen opens id 0 first.
        start(Device.CAMERA_PERMISSIONS, CAMERA_FACING_BACK, CAMERA_FACING_FRONT);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        view(R.id.switch_camera).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(camera().isPreviewing());

        view(R.id.switch_camera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void flashButtonCyclesOffAutoOn() {
        start();
        // With only one camera the switch button is expected to be hidden.
        assertEquals(View.GONE, view(R.id.switch_camera).getVisibility());
        ImageView flash = view(R.id.toggle_flash);
        // Four entries close the cycle back to off. The drawable level i % 3 gives 0, 1, 2, 0.
        String[] modes = {Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO,
                Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF};
        for (int i = 0; i < modes.length; i++) {
            if (i > 0) {
                flash.performClick();
            }
            assertEquals(i % 3, flash.getDrawable().getLevel());
            assertEquals(modes[i], Device.DeviceCamera.previewing.getParameters().getFlashMode());
        }
    }

    // Job 5: volume

    @Test
    public void volumeKeyRaisesBarAndStreamThenBarHides() {
        start();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        View bar = view(R.id.volume);
        // The starting volume is read rather than assumed, so the check holds whatever level the
        // stream starts at, as long as it is below maximum.
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));

        assertEquals(before + 1, ((android.widget.SeekBar) bar).getProgress());
        assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Still visible at 2900 ms and hidden by 3100 ms, so the bar must hide somewhere in that
        // window after the key press.
        idle(2900);
        assertEquals(View.VISIBLE, bar.getVisibility());
        idle(200);
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void touchingTheBarSetsTheStreamVolume() {
        start();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        android.widget.SeekBar bar = view(R.id.volume);

        // The test expects y 0, the top of the bar, to set the maximum volume.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 0, 0));
        assertEquals(bar.getMax(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Releasing at y equal to the bar height, the bottom, is expected to set the volume to 0.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, bar.getHeight(), 0));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    // Job 16: rate prompt

    @Test
    public void rateAsksEveryFifthStartUntilRated() {
        // All 15 starts share one application, so the start count the activity keeps carries over
        // from one start to the next.
        for (int n = 1; n <= 15; n++) {
            start(Device.CAMERA_PERMISSIONS, CAMERA_FACING_BACK);
            Dialog dialog = shownDialog();
            // A prompt is expected only on start 5 and start 10. Declining at 5 still allows the
            // prompt at 10, and rating at 10 stops it for starts 11 to 15.
            assertEquals("start " + n, n == 5 || n == 10, dialog != null);
            if (n == 5) {
                click(dialog, DialogInterface.BUTTON_NEGATIVE);
            } else if (n == 10) {
                click(dialog, DialogInterface.BUTTON_POSITIVE);
                Intent intent = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                assertEquals("market://details?id=co.torrotor.barkcam", intent.getDataString());
            }
            // Finishing each screen means the next start builds a fresh activity.
            activity.finish();
        }
    }

    // Rules the jobs rest on

    @Test
    public void grantedPermissionResultOpensTheCamera() {
        start(new String[0], CAMERA_FACING_BACK);
        ViewGroup preview = view(R.id.camera_preview);
        // Without granted permissions no preview surface is added until the permission result
        // arrives.
        assertEquals(0, preview.getChildCount());

        activity.onRequestPermissionsResult(42, Device.CAMERA_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertTrue(preview.getChildAt(0) instanceof SurfaceView);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noPictureWhenScreenClosesBeforeTheShot() {
        start();
        // The shutter press starts the 300 ms wait, and the screen then closes before the shot.
        view(R.id.take_photo).performClick();
        activity.finish();
        // settle runs 10 rounds of 50 ms, about 500 ms of looper time, which is well past the shot
        // time. No picture may be saved.
        Device.settle();
        assertEquals(0, pictures().length);
    }
}
