/*
 * Plays a chosen sound and, partway through it, takes a picture, using the button's activated
 * state as a lock so a tap while a capture is pending does nothing. play sets the flag, posts a
 * delayed task on the button that takes the picture, clears the flag and records a tracking event,
 * then starts the sound; the player frees itself when playback completes.
 */
package co.torrotor.barkcam.util;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;

import co.torrotor.barkcam.BarkApplication;
import co.torrotor.barkcam.activity.MainActivity;
import co.torrotor.barkcam.analytics.TrackingUtil;
import co.torrotor.barkcam.camera.SimpleCamera;

public class SoundUtil {

    public static void play(final Activity context, final MainActivity.Sounds sound, final View takePictureButton,
                            final SimpleCamera camera) {
        // Activated means a capture is already queued; returning here keeps repeated taps from
        // stacking sounds and pictures.
        if (!takePictureButton.isActivated()) {
            takePictureButton.setActivated(true);
            // create returns null if the sound cannot be loaded, and in that case nothing plays,
            // no picture is taken and the button is freed for the next tap.
            final MediaPlayer mediaPlayer = MediaPlayer.create(BarkApplication.getInstance(),
                    sound.rawResource);
            final MediaPlayer.OnCompletionListener onCompletionListener
                    = new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Reset then release frees the player once the sound ends; nothing uses it
                    // afterwards.
                    mediaPlayer.reset();
                    mediaPlayer.release();
                }
            };

            if (mediaPlayer != null) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnCompletionListener(onCompletionListener);
                // Take the picture three quarters of the way through the sound
                final long delayInMillis = (long) (mediaPlayer.getDuration() * 0.75);

                // For a 2000 ms sound the delay is 1500 ms; posting on the button runs the capture
                // on the UI thread after that time.
                takePictureButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the capture if the activity is finishing or the flag was cleared
                        // meanwhile; in the finishing case the flag stays set.
                        if (!context.isFinishing() && takePictureButton.isActivated()) {
                            camera.takePicture();
                            takePictureButton.setActivated(false);
                            new TrackingUtil.Event("Picture Taken")
                                    .prop("sound name", sound.name())
                                    .prop("camera orientation", camera.getFacing())
                                    .track();
                        }
                    }
                }, delayInMillis);

                // Playback starts right after the task is posted, so the delay counts from about
                // the moment the sound begins.
                mediaPlayer.start();
            } else {
                takePictureButton.setActivated(false);
            }
        }
    }
}
