/*
 * Wraps the android.hardware.Camera API for the camera screen. The constructor opens the back
 * camera, falling back to camera 0, and adds a SurfaceView to the preview frame. surfaceCreated
 * then starts the preview, and surfaceDestroyed releases the camera, which startPreview reopens on
 * the next surface. The toggle buttons change mCameraId and mFlashMode; startPreview,
 * updateFlashButton and the rotation helpers all read that shared state. takePicture rotates the
 * JPEG by the sensor and display angles, saves it through BitmapUtil's worker, and passes the path
 * and bitmap to the listener on the UI thread.
 */
package co.torrotor.barkcam.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.LevelListDrawable;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import co.torrotor.barkcam.util.BarkLog;
import co.torrotor.barkcam.util.BitmapUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The camera screen's camera: a live preview in a SurfaceView, front and back camera, flash modes,
 * and pictures saved upright. The camera is held while the preview surface exists.
 */
public class SimpleCamera implements SurfaceHolder.Callback {
    private static final String TAG = SimpleCamera.class.getSimpleName();
    /**
     * The flash modes in the order a click cycles through them; the index is the drawable's level.
     */
    private static final String[] FLASH_MODES = {
            Camera.Parameters.FLASH_MODE_OFF,
            Camera.Parameters.FLASH_MODE_AUTO,
            Camera.Parameters.FLASH_MODE_ON
    };

    /**
     * Thrown by the constructor when the device reports no camera or when Camera.open throws, for
     * example because the camera is in use.
     */
    public static class NoCameraFoundException extends Exception {
        public NoCameraFoundException(String message) {
            super(message);
        }
    }

    /**
     * Both methods are called one after the other, onPictureTaken first, on the UI thread once the
     * file has been written.
     */
    public interface OnPictureTakenListener {
        void onPictureTaken(String path, Bitmap bitmap);

        void onPictureSaved(String path);
    }

    private final Activity mActivity;
    private final OnPictureTakenListener mListener;
    /**
     * Null while released: after surfaceDestroyed, after a camera switch until startPreview runs,
     * and after a failed open. Callers check for null first.
     */
    private Camera mCamera;
    /**
     * The camera to open. It can change while mCamera is null, and startPreview then opens the new
     * id.
     */
    private int mCameraId;
    /**
     * Non-null only while the preview surface exists; the camera toggle starts a preview only
     * then.
     */
    private SurfaceHolder mHolder;
    private View mMask;
    private View mFlashButton;
    private LevelListDrawable mFlashDrawable;
    /**
     * Index into FLASH_MODES, kept across camera switches. updateFlashButton resets it to 0 (off)
     * when the current camera lacks that mode.
     */
    private int mFlashMode = 0;

    public SimpleCamera(Activity activity, FrameLayout preview, OnPictureTakenListener listener)
            throws NoCameraFoundException {
        mActivity = activity;
        mListener = listener;
        if (Camera.getNumberOfCameras() == 0) {
            throw new NoCameraFoundException("The device has no camera");
        }
        // findCamera falls back to 0, so a device that has only a front camera opens that one.
        mCameraId = findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            throw new NoCameraFoundException("Camera " + mCameraId + " cannot be opened: " + e.getMessage());
        }
        SurfaceView surfaceView = new SurfaceView(activity);
        // Registered before the view is added, so the surfaceCreated that follows adding the view
        // reaches this object.
        surfaceView.getHolder().addCallback(this);
        preview.addView(surfaceView);
    }

    /**
     * Optional view laid over the preview while a camera starts; the first preview frame hides it.
     */
    public void setPreviewFrameMask(View mask) {
        mMask = mask;
    }

    /**
     * A click switches between the back and the front camera; hidden with only one camera.
     */
    public void setToggleCameraButton(View button) {
        // With one camera there is nothing to switch to.
        if (Camera.getNumberOfCameras() < 2) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Camera.CameraInfo info = cameraInfo();
                int otherFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
                        ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                // Released before the switch so the old camera is free when startPreview opens the
                // new one. Without a surface, the open waits until surfaceCreated.
                releaseCamera();
                mCameraId = findCamera(otherFacing);
                if (mHolder != null) {
                    startPreview();
                }
            }
        });
    }

    /**
     * A click cycles through the flash modes the camera supports; the drawable's level shows the
     * mode. Hidden when the camera has no flash.
     */
    public void setToggleFlashModeButton(View button, LevelListDrawable drawable) {
        mFlashButton = button;
        mFlashDrawable = drawable;
        updateFlashButton();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCamera == null) {
                    return;
                }
                List<String> supported = mCamera.getParameters().getSupportedFlashModes();
                // Tries the following modes in order, wrapping around, and stops at the first one
                // the camera supports; i goes up to the full length, so the current mode is tried
                // last. Example: mode 0 (off) with only off and on supported tries index 1 (auto,
                // unsupported), then index 2 (on), and picks 2.
                for (int i = 1; i <= FLASH_MODES.length; i++) {
                    int next = (mFlashMode + i) % FLASH_MODES.length;
                    if (supported.contains(FLASH_MODES[next])) {
                        mFlashMode = next;
                        break;
                    }
                }
                // Applies the new mode to the camera and sets the drawable's level.
                updateFlashButton();
            }
        });
    }

    /**
     * Takes a JPEG, turns it upright, saves it privately and reports it to the listener.
     */
    public void takePicture() {
        if (mCamera == null) {
            return;
        }
        // Taken when the shutter is pressed, from the display's orientation at that moment.
        final int rotation = pictureRotation();
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The preview stops after takePicture, so it is restarted here before the slower
                // decode and save.
                camera.startPreview();
                Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (picture == null) {
                    BarkLog.w(TAG, "The camera gave no picture");
                    return;
                }
                // For example, a back sensor at 90 with the display at 0 gives 90; the matrix
                // rotates by that amount, and createBitmap returns a new bitmap whose width and
                // height are swapped for 90 and 270.
                if (rotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(rotation);
                    picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(),
                            picture.getHeight(), matrix, true);
                }
                // The activity is held weakly, so the save does not keep it alive; if it is gone
                // or finishing when the write ends, the listener is not called.
                BitmapUtil.saveToInternalStorage(new WeakReference<>(mActivity), picture,
                        new BitmapUtil.OnPictureSavedListener() {
                            @Override
                            public void onPictureSaved(String path, Bitmap saved) {
                                mListener.onPictureTaken(path, saved);
                                mListener.onPictureSaved(path);
                            }
                        });
            }
        });
    }

    /**
     * The camera in use, as tracked: "front" or "back".
     */
    public String getFacing() {
        // Reads mCameraId rather than mCamera, so it also works while the camera is released.
        return cameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        startPreview();
    }

    /**
     * Size changes are ignored; the preview keeps the orientation it started with.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // mHolder is cleared first, so a camera toggle after this point does not start a preview
        // on a destroyed surface.
        mHolder = null;
        releaseCamera();
    }

    /**
     * Opens the current camera if needed and shows its preview; the mask covers it until the
     * first frame arrives.
     */
    private void startPreview() {
        if (mMask != null) {
            mMask.setVisibility(View.VISIBLE);
        }
        try {
            if (mCamera == null) {
                // Reopens the camera after surfaceDestroyed or a camera switch released it.
                mCamera = Camera.open(mCameraId);
            }
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException | RuntimeException e) {
            // On failure the preview is not started and the mask stays visible; a camera that did
            // open stays open.
            BarkLog.e(TAG, "Camera " + mCameraId + " cannot show its preview", e);
            return;
        }
        mCamera.setDisplayOrientation(previewOrientation());
        // One-shot, so only the first frame hides the mask and later frames run no callback.
        mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (mMask != null) {
                    mMask.setVisibility(View.GONE);
                }
            }
        });
        // Runs on every start so the flash button's visibility and mode match the camera just
        // opened, and the mode is set before the preview begins.
        updateFlashButton();
        mCamera.startPreview();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Shows the flash button only for a camera with a flash, and applies the chosen mode.
     */
    private void updateFlashButton() {
        // Does nothing until a button is set and a camera is open; startPreview calls it again
        // once the camera is open.
        if (mFlashButton == null || mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> supported = parameters.getSupportedFlashModes();
        // A camera that supports only off counts as having no flash; on or auto is needed to show
        // the button.
        boolean hasFlash = supported != null && (supported.contains(Camera.Parameters.FLASH_MODE_ON)
                || supported.contains(Camera.Parameters.FLASH_MODE_AUTO));
        mFlashButton.setVisibility(hasFlash ? View.VISIBLE : View.GONE);
        if (hasFlash) {
            // Example: with auto (1) chosen, switching to a camera that supports only off and on
            // resets the mode to 0.
            if (!supported.contains(FLASH_MODES[mFlashMode])) {
                mFlashMode = 0;
            }
            parameters.setFlashMode(FLASH_MODES[mFlashMode]);
            mCamera.setParameters(parameters);
            mFlashDrawable.setLevel(mFlashMode);
        }
    }

    /**
     * The first camera with that facing, else camera 0.
     */
    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The lowest id with the wanted facing wins.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return 0;
    }

    private Camera.CameraInfo cameraInfo() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        return info;
    }

    private int displayDegrees() {
        // Converts the display's rotation constant into degrees, 0, 90, 180 or 270.
        switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    private int previewOrientation() {
        // Example: a front sensor at 270 with the display at 0 gives a picture rotation of 270 and
        // a preview orientation of (360 - 270) % 360 = 90.
        int rotation = pictureRotation();
        // The front preview is mirrored, so it turns the other way.
        return cameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - rotation) % 360 : rotation;
    }

    private int pictureRotation() {
        Camera.CameraInfo info = cameraInfo();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera adds the display angle because its image is mirrored, for example
            // (270 + 90) % 360 = 0.
            return (info.orientation + displayDegrees()) % 360;
        }
        // Adding 360 keeps the result from going negative: a sensor at 0 with the display at 270
        // gives (0 - 270 + 360) % 360 = 90.
        return (info.orientation - displayDegrees() + 360) % 360;
    }
}
