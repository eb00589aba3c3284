package co.torrotor.barkcam;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import co.torrotor.barkcam.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a phone gives the app, set up the way Robolectric (the app's host here) takes it: granted
 * permissions, cameras, the length of each sound, and time for background work to finish.
 */
public final class Device {
    public static final String[] CAMERA_PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /** Length of each sound in res/raw. */
    public static final int SOUND_MILLIS = 400;

    private Device() { }

    /**
     * The camera hardware: it has a flash, and its pictures are real JPEGs (48 x 32, red).
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /** The camera whose preview started last. */
        public static Camera previewing;
        @RealObject private Camera camera;

        @Implementation
        protected void startPreview() {
            super.startPreview();
            previewing = camera;
        }

        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            if (parameters.getSupportedFlashModes() == null) {
                ((ShadowParameters) Shadow.extract(parameters)).setSupportedFlashModes(
                        Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO,
                        Camera.Parameters.FLASH_MODE_ON);
            }
            return parameters;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   final Camera.PictureCallback jpeg) {
            super.takePicture(shutter, raw,
                    (data, camera) -> jpeg.onPictureTaken(jpeg(48, 32, Color.RED), camera));
        }
    }

    /**
     * Grants the permissions, adds one camera per facing given, and tells the media player how
     * long each sound is.
     */
    public static void setUp(String[] permissions, int... facings) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        for (int id = 0; id < facings.length; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[id];
            ShadowCamera.addCameraInfo(id, info);
        }
        for (MainActivity.Sounds sound : MainActivity.Sounds.values()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                    + RuntimeEnvironment.getApplication().getPackageName() + "/" + sound.rawResource),
                    new ShadowMediaPlayer.MediaInfo(SOUND_MILLIS, 0));
        }
    }

    /**
     * Starts the launcher activity with the back camera present and its preview surface made.
     */
    public static ActivityController<MainActivity> startCameraScreen() {
        return startCameraScreen(CAMERA_PERMISSIONS, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Starts the launcher activity on a device set up as setUp says, its preview surfaces made.
     */
    public static ActivityController<MainActivity> startCameraScreen(String[] permissions, int... facings) {
        setUp(permissions, facings);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        createSurfaces(controller.get().getWindow().getDecorView());
        settle();
        return controller;
    }

    /**
     * The surface of every SurfaceView below the view is created, as the window would.
     */
    public static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Runs the main looper, giving background threads time, until the condition holds (5 s at
     * most).
     */
    public static boolean idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Runs the work posted to the main looper over the next half second of its clock. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            idleUntil(() -> true);
        }
    }
}
