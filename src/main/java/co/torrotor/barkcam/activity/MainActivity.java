/*
 * Runs the camera screen. It checks for camera and storage permissions and, once it has them,
 * builds a SimpleCamera whose capture callback shows a thumbnail and hands each image to the
 * gallery drawer fragment. The sound buttons cycle through the Sounds enum and recolor the
 * shutter, the arrow buttons, the toolbar and the volume bar with animated transitions. The
 * shutter click passes the current sound, the button and the camera to SoundUtil.play. A vertical
 * bar mirrors the music stream volume and hides itself three seconds after the last change. The
 * sound and volume controls are wired only inside setupCamera, after a camera object exists.
 */
package co.torrotor.barkcam.activity;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import co.torrotor.barkcam.R;
import co.torrotor.barkcam.analytics.TrackingUtil;
import co.torrotor.barkcam.camera.SimpleCamera;
import co.torrotor.barkcam.fragment.ImageGalleryFragment;
import co.torrotor.barkcam.util.BitmapUtil;
import co.torrotor.barkcam.util.RateMeDialog;
import co.torrotor.barkcam.util.SoundUtil;
import co.torrotor.barkcam.util.stickers.StickerApiResponse;
import co.torrotor.barkcam.util.stickers.StickerManager;
import co.torrotor.barkcam.view.VerticalSeekBar;

/**
 * Hosts the camera preview and the gallery drawer, and implements the drawer callbacks so it
 * learns when the drawer opens.
 */
public class MainActivity extends BarkActivity implements ImageGalleryFragment.GalleryDrawerCallbacks {

    /**
     * Request code for the combined camera and storage request. It must differ from
     * ImageGalleryFragment.MY_PERMISSION_EXTERNAL_STORAGE, which onRequestPermissionsResult treats
     * separately.
     */
    private static final int MY_PERMISSIONS = 42;

    /**
     * Looked up in onCreate and used by the menu, back handling, permission results and capture
     * callbacks; onActivityResult still checks it for null before use.
     */
    private ImageGalleryFragment mGalleryDrawerFragment;
    /**
     * Preview of the latest capture. It is cleared and hidden whenever the drawer opens, so the
     * next picture plays the scale-in again.
     */
    private ImageView mThumbnail;
    /**
     * Stays null when SimpleCamera throws NoCameraFoundException or permissions are refused;
     * setupCamera branches on that null.
     */
    private SimpleCamera mCamera;
    private ImageButton mTakePictureButton;
    private Toolbar mToolbar;
    /**
     * Sound the shutter plays. It is null until setupButtonTransitions runs, and the arrow buttons
     * move it through the Sounds ordinals with wraparound.
     */
    private Sounds mCurrentSound;
    /**
     * Color last applied to the tinted views. Each transition animates from this value, so it must
     * be updated only after the animators are built.
     */
    private int mCurrentColor;
    private View mVolumeContainer;
    private VerticalSeekBar mVolume;
    /**
     * Hides the volume bar three seconds after it was last shown. Callers cancel and then restart
     * it, so each touch or volume change restarts the full delay; interval and total are equal, so
     * only onFinish matters.
     */
    private CountDownTimer mVolumeFadeTimer = new CountDownTimer(3000, 3000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // A bar that is already invisible is left alone, so the fade plays only once per
            // reveal.
            if (mVolume != null && mVolume.getVisibility() == View.VISIBLE) {
                Animation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setDuration(1000);
                mVolume.startAnimation(fadeOut);
                // The view becomes INVISIBLE at once, while the one-second alpha animation draws
                // the fade over it; INVISIBLE keeps the bar's layout space.
                mVolume.setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    public void onDrawerOpened() {
        // Clearing the bitmap and hiding the view resets the visibility check in onPictureTaken,
        // so the next capture animates the thumbnail back in.
        mThumbnail.setImageBitmap(null);
        mThumbnail.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and fullscreen flag are set before setContentView, because a feature
        // requested after content is set is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTakePictureButton = (ImageButton) findViewById(R.id.take_photo);
        mThumbnail = (ImageView) findViewById(R.id.thumbnail);

        mVolumeContainer = findViewById(R.id.volume_container);
        mVolume = (VerticalSeekBar) findViewById(R.id.volume);
        // The bar's height is set to the value BitmapUtil.getScreenWidth returns, overriding the
        // layout's height before the first layout pass.
        mVolume.getLayoutParams().height = BitmapUtil.getScreenWidth(this);

        mGalleryDrawerFragment = (ImageGalleryFragment) getFragmentManager().findFragmentById(R.id.gallery_drawer);
        // setUp gives the fragment its drawer, the slide background view and this activity as the
        // callback that receives onDrawerOpened.
        mGalleryDrawerFragment.setUp(
                R.id.gallery_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout),
                findViewById(R.id.slide_background),
                this);

        mToolbar.setTitle(null);
        mToolbar.inflateMenu(R.menu.main);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the gallery item is consumed; any other item returns false.
                boolean ret = false;
                if (item.getItemId() == R.id.action_gallery) {
                    mGalleryDrawerFragment.openDrawer();
                    ret = true;
                }
                return ret;
            }
        });

        // Setup an instance of SimpleCamera
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both permissions must already be granted to build the camera now; otherwise one combined
        // request is made and setupCamera waits for onRequestPermissionsResult.
        if (cameraPermission == PackageManager.PERMISSION_GRANTED &&
                storagePermission == PackageManager.PERMISSION_GRANTED) {
            setupCamera();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS);
        }

        // Sticker packs are fetched only when nothing is cached or the cache has expired. Both
        // callbacks are empty, so this activity neither reads the result nor reports a failure.
        if (StickerManager.INSTANCE.getCachedResponse() == null
                || StickerManager.INSTANCE.isCacheExpired()) {
            StickerManager.INSTANCE.getStickerPacks(new StickerManager.BarkCallback<StickerApiResponse>() {
                @Override
                public void onSuccess(StickerApiResponse responseObject) {
                }

                @Override
                public void onFailure(final StickerManager.ApiError error) {

                }
            });
        }

        // The rate prompt and the screen-view event run on every onCreate, whether or not
        // permissions were granted.
        RateMeDialog.check(this);

        // Track user viewing main screen
        new TrackingUtil.Event("App Screen Viewed")
                .prop("name", "camera")
                .track();
    }

    /**
     * Called with permission request results to figure out if they were actually granted.
     * For the camera request: if granted, we'll set up the camera; if not, this activity will finish()
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Results are routed by request code. Codes matching neither case fall out of the switch
        // with no action.
        switch (requestCode) {
            case MY_PERMISSIONS:
                // Only the first result decides. It corresponds to CAMERA, the first entry of the
                // combined request in onCreate, and an empty array, which a cancelled request
                // gives, counts as refusal and closes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupCamera();
                } else {
                    finish();
                }
                return;
            case ImageGalleryFragment.MY_PERMISSION_EXTERNAL_STORAGE:
                // A refused storage grant from the gallery's import request is ignored, while a
                // grant continues the import the fragment started.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mGalleryDrawerFragment.importPhoto();
                }
                return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded to the gallery fragment, which launched the picker; the null check
        // covers a result delivered before the fragment was looked up.
        if (mGalleryDrawerFragment != null) { // are we still in the activity
            mGalleryDrawerFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Low-profile mode is applied again on each resume, so the dimmed navigation bar comes
        // back after the user leaves the screen and returns.
        dimNavigation();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and leaves the activity only when the drawer is already
        // closed.
        if (mGalleryDrawerFragment.isDrawerOpen()) {
            mGalleryDrawerFragment.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    public void dimNavigation() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each volume key press moves the bar by one step, which fires onProgressChanged, which
        // sets the music stream to the new progress. A bar at 5 of 15 goes to 6 on volume up.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            mVolume.incrementProgressBy(-1);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mVolume.incrementProgressBy(1);
        }
        // The thumb is refreshed for every key, not only the volume keys, and the key is then
        // passed on to the default handling.
        mVolume.updateThumb();
        return super.onKeyDown(keyCode, event);
    }

    private void setupCamera() {
        try {
            // The preview is attached to the camera_preview frame, and the listener receives the
            // path and bitmap of each capture, then a separate call once the file is saved.
            mCamera = new SimpleCamera(this, (FrameLayout) findViewById(R.id.camera_preview), new SimpleCamera.OnPictureTakenListener() {
                @Override
                public void onPictureTaken(final String path, final Bitmap bitmap) {
                    // Calling run() rather than start() executes this body at once on the thread
                    // that delivered onPictureTaken, so the thumbnail and drawer updates happen in
                    // that call.
                    new Thread() {
                        @Override
                        public void run() {
                            mThumbnail.setImageBitmap(bitmap);
                            // The thumbnail scales up from its center only when it was hidden,
                            // which happens on first capture and after the drawer has been opened.
                            if (mThumbnail.getVisibility() == View.INVISIBLE) {
                                Animation anim = new ScaleAnimation(
                                        0f, 1f, // Start and end values for the X axis scaling
                                        0f, 1f, // Start and end values for the Y axis scaling
                                        Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                                        Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
                                anim.setDuration(300);
                                mThumbnail.setVisibility(View.VISIBLE);
                                mThumbnail.startAnimation(anim);
                            }
                            // The drawer receives the image at capture time. onPictureSaved later
                            // reports the same path once writing completes.
                            mGalleryDrawerFragment.addImage(path, bitmap);
                        }
                    }.run();
                }

                @Override
                public void onPictureSaved(String path) {
                    // A save can finish after the user has left, so it is forwarded only while the
                    // activity is not finishing.
                    if (mGalleryDrawerFragment != null && !MainActivity.this.isFinishing()) {
                        mGalleryDrawerFragment.onImageSaveFinished(path);
                    }
                }
            });
        } catch (SimpleCamera.NoCameraFoundException e) {
            // A missing camera is recorded with its stack trace rather than rethrown, leaving
            // mCamera null so the dialog below is shown.
            new TrackingUtil.Event("Non-Crashing Error")
                    .prop("error", e.getStackTrace())
                    .track();
        }
        if (mCamera != null) {
            // All camera-dependent wiring happens here, so none of these controls respond when
            // there is no camera.
            mCamera.setPreviewFrameMask(findViewById(R.id.onresume_view));
            mCamera.setToggleCameraButton(findViewById(R.id.switch_camera));
            ImageView icon = (ImageView) findViewById(R.id.toggle_flash);
            // The flash icon's drawable is cast to LevelListDrawable, so the toggle_flash layout
            // must give it a level-list drawable or this cast throws.
            LevelListDrawable drawable = (LevelListDrawable) icon.getDrawable();
            mCamera.setToggleFlashModeButton(findViewById(R.id.toggle_flash), drawable);
            mTakePictureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mCurrentSound is read at click time, so it always plays the sound selected
                    // most recently by the arrows.
                    SoundUtil.play(MainActivity.this, mCurrentSound, mTakePictureButton, mCamera);
                }
            });
            mThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mGalleryDrawerFragment.openDrawer();
                }
            });
            // Sound buttons are set up before volume controls, so the volume bar's drawables are
            // tinted with the first sound's color.
            setupButtonTransitions();
            setupVolumeControls();
        } else {
            // The dialog cannot be dismissed by back or outside touches, and its only button
            // finishes the activity, so the screen never runs without a camera.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.no_camera_found_title)
                    .setMessage(R.string.no_camera_found_message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    private void setupVolumeControls() {
        // Routing the hardware volume keys to the music stream keeps them matched to the bar,
        // which reads and writes the same stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // The bar's range is the stream's, and progress is passed straight to setStreamVolume.
        // For example, a stream maximum of 15 gives a bar range of 0 to 15.
        mVolume.setMax(audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC ));
        // Progress is set before the listener is attached, so matching the current volume neither
        // writes the volume back nor reveals the bar.
        mVolume.setProgress( audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        mVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Any change, from touch, key press or code, shows the bar and restarts the
                // three-second hide delay before applying the volume.
                mVolume.setVisibility(View.VISIBLE);
                mVolumeFadeTimer.cancel();
                mVolumeFadeTimer.start();
                // A flags value of 0 changes the volume with no system volume panel or sound.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        mVolumeContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mVolume.setVisibility(View.VISIBLE);
                mVolumeFadeTimer.cancel();
                mVolumeFadeTimer.start();
                // Returning false lets the touch reach the bar as well, so the container only
                // reveals the bar and restarts the timer.
                return false;
            }
        });
        // The first countdown starts here, so the bar hides itself three seconds after setup
        // unless touched.
        mVolumeFadeTimer.start();
    }

    private void setupButtonTransitions() {
        // The selection starts at the first constant, CAT, each time the camera is set up.
        mCurrentSound = Sounds.values()[0];
        final View left = findViewById(R.id.left_sound);
        final View right = findViewById(R.id.right_sound);
        final ImageView soundIcon = (ImageView) findViewById(R.id.sound_icon);
        final ImageView soundIconTemp = (ImageView) findViewById(R.id.sound_icon_temp);

        final Drawable pictureBackground = mTakePictureButton.getBackground();
        final Drawable leftBackground = left.getBackground();
        final Drawable rightBackground = right.getBackground();
        final Drawable volumeProgress = mVolume.getProgressDrawable();
        final Drawable volumeThumb;
        // SeekBar.getThumb exists only from Jelly Bean; on older versions the thumb stays untinted
        // and the null checks below skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            volumeThumb = mVolume.getThumb();
        } else {
            volumeThumb = null;
        }

        soundIcon.setImageResource(mCurrentSound.drawableResource);
        mCurrentColor = ContextCompat.getColor(this, mCurrentSound.colorResource);
        // SRC_IN replaces each drawable's colors with the given color while keeping its alpha, so
        // the shapes stay and only the hue changes.
        pictureBackground.setColorFilter(mCurrentColor, PorterDuff.Mode.SRC_IN);
        leftBackground.setColorFilter(mCurrentColor, PorterDuff.Mode.SRC_IN);
        rightBackground.setColorFilter(mCurrentColor, PorterDuff.Mode.SRC_IN);
        volumeProgress.setColorFilter(mCurrentColor, PorterDuff.Mode.SRC_IN);
        if (volumeThumb != null) {
            volumeThumb.setColorFilter(mCurrentColor, PorterDuff.Mode.SRC_IN);
        }
        mToolbar.setBackgroundColor(mCurrentColor);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps back one constant and wraps from the first to the last. With 12 constants,
                // CAT at ordinal 0 goes to TREATS at 11, and COW at 1 goes to CAT.
                mCurrentSound = Sounds.values()[mCurrentSound.ordinal() == 0 ? Sounds.values().length - 1 : mCurrentSound.ordinal() - 1];
                int nextcolor = ContextCompat.getColor(MainActivity.this, mCurrentSound.colorResource);

                //Color fade for toolbar
                final ObjectAnimator toolbarFade = ObjectAnimator.ofObject(mToolbar, "backgroundColor", new ArgbEvaluator(), mCurrentColor, nextcolor);
                toolbarFade.setDuration(500);
                // Interpolates between the two ARGB colors over 500 ms; each update tints all the
                // shared drawables the same frame color, in step with the toolbar fade.
                final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), mCurrentColor, nextcolor);
                colorAnimation.setDuration(500);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        Integer i = (Integer) animator.getAnimatedValue();
                        pictureBackground.setColorFilter(i, PorterDuff.Mode.SRC_IN);
                        leftBackground.setColorFilter(i, PorterDuff.Mode.SRC_IN);
                        rightBackground.setColorFilter(i, PorterDuff.Mode.SRC_IN);
                        volumeProgress.setColorFilter(i, PorterDuff.Mode.SRC_IN);
                        if (volumeThumb != null) {
                            volumeThumb.setColorFilter(i, PorterDuff.Mode.SRC_IN);
                        }
                    }
                });
                // The outgoing icon is copied to the temporary view before the real icon changes,
                // so the old image can slide out while the new one slides in.
                soundIconTemp.setImageDrawable(soundIcon.getDrawable());
                soundIcon.setImageResource(mCurrentSound.drawableResource);

                // The old icon moves from its place one icon width to the left, while the new one
                // enters from one width to the right, so both move left together.
                Animation temp = new TranslateAnimation(0, -soundIcon.getWidth(), 0, 0);
                temp.setDuration(500);
                Animation orig = new TranslateAnimation(soundIcon.getWidth(), 0, 0, 0);
                orig.setDuration(500);
                orig.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Both arrows and the shutter are disabled while the slide runs, so a
                        // second click cannot start an overlapping transition and a picture is not
                        // taken mid-change.
                        left.setEnabled(false);
                        right.setEnabled(false);
                        mTakePictureButton.setEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        left.setEnabled(true);
                        right.setEnabled(true);
                        mTakePictureButton.setEnabled(true);
                        // The temporary view is hidden only after the slide ends, so the outgoing
                        // icon stays drawn for its whole move.
                        soundIconTemp.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                colorAnimation.start();
                toolbarFade.start();

                soundIcon.startAnimation(orig);
                soundIconTemp.setVisibility(View.VISIBLE);
                soundIconTemp.startAnimation(temp);
                // Stored after both animators have captured the old color as their start value, so
                // the next transition begins from this one's end color.
                mCurrentColor = nextcolor;
            }
        });
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps forward and wraps through the modulo. With 12 constants, TREATS at ordinal
                // 11 gives (11 + 1) % 12 = 0, which is CAT.
                mCurrentSound = Sounds.values()[(mCurrentSound.ordinal() + 1) % Sounds.values().length];
                int nextcolor = ContextCompat.getColor(MainActivity.this, mCurrentSound.colorResource);

                //Color fade for toolbar
                final ObjectAnimator toolbarFade = ObjectAnimator.ofObject(mToolbar, "backgroundColor", new ArgbEvaluator(), mCurrentColor, nextcolor);
                toolbarFade.setDuration(500);
                final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), mCurrentColor, nextcolor);
                colorAnimation.setDuration(500);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        Integer i = (Integer) animator.getAnimatedValue();
                        pictureBackground.setColorFilter(i, PorterDuff.Mode.SRC_IN);
                        leftBackground.setColorFilter(i, PorterDuff.Mode.SRC_IN);
                        rightBackground.setColorFilter(i, PorterDuff.Mode.SRC_IN);
                        volumeProgress.setColorFilter(i, PorterDuff.Mode.SRC_IN);
                        if (volumeThumb != null) {
                            volumeThumb.setColorFilter(i, PorterDuff.Mode.SRC_IN);
                        }
                    }
                });
                soundIconTemp.setImageDrawable(soundIcon.getDrawable());
                soundIcon.setImageResource(mCurrentSound.drawableResource);

                // The mirror of the left button: the old icon slides one width to the right and
                // the new one enters from the left.
                Animation temp = new TranslateAnimation(0, soundIcon.getWidth(), 0, 0);
                temp.setDuration(500);
                Animation orig = new TranslateAnimation(-soundIcon.getWidth(), 0, 0, 0);
                orig.setDuration(500);
                orig.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        left.setEnabled(false);
                        right.setEnabled(false);
                        mTakePictureButton.setEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        left.setEnabled(true);
                        right.setEnabled(true);
                        mTakePictureButton.setEnabled(true);
                        soundIconTemp.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                colorAnimation.start();
                toolbarFade.start();

                soundIcon.startAnimation(orig);
                soundIconTemp.setVisibility(View.VISIBLE);
                soundIconTemp.startAnimation(temp);
                // Keeps the stored color equal to the color the animators finish on, as in the
                // left button.
                mCurrentColor = nextcolor;
            }
        });
    }

    /**
     * Sounds the shutter can play, each with a tint color resource, an icon and a raw sound
     * resource. Declaration order is the order the arrow buttons cycle through, and the first
     * constant is the starting sound.
     */
    public enum Sounds {


        CAT(R.drawable.red_drawable, R.drawable.cam_icon_cat, R.raw.cat),
        COW(R.drawable.yellow_drawable, R.drawable.cam_icon_cow, R.raw.cow),
        DOORBELL(R.drawable.green_drawable, R.drawable.cam_icon_doorbell, R.raw.doorbell),
        FART(R.drawable.blue_drawable, R.drawable.cam_icon_fart, R.raw.fart),
        FIRE_SIREN(R.drawable.pink_drawable, R.drawable.cam_icon_fireengine, R.raw.fire_siren),
        HOWL(R.drawable.dark_blue_drawable, R.drawable.cam_icon_howlingdog, R.raw.howl),
        KEYS(R.drawable.teal_drawable, R.drawable.cam_icon_keys, R.raw.keys),
        MOUSE(R.drawable.salmon_drawable, R.drawable.cam_icon_squeak, R.raw.mouse),
        /**
         * The color here comes from the platform's color resources, while the other constants use
         * drawable resources; ContextCompat.getColor resolves each of them to a single color for
         * the tint.
         */
        SQUEAK_TOY(android.R.color.holo_red_light, R.drawable.cam_icon_squeaktoy, R.raw.squeak_toy),
        DINO(R.drawable.yellow_drawable, R.drawable.cam_icon_dino, R.raw.dino),
        BURP(R.drawable.green_drawable, R.drawable.cam_icon_burp, R.raw.burp),
        TREATS(R.drawable.blue_drawable, R.drawable.cam_icon_treats, R.raw.treats);

        /**
         * Passed to ContextCompat.getColor to get the tint for the shutter, the arrows, the volume
         * bar and the toolbar.
         */
        public int colorResource;
        /**
         * Set as the image of the sound icon when this constant is selected.
         */
        public int drawableResource;
        public int rawResource;

        Sounds(int colorResource, int drawableResource, int rawResource) {
            this.colorResource = colorResource;
            this.drawableResource = drawableResource;
            this.rawResource = rawResource;
        }
    }
}
