/*
 * Shows one image file and lets the user share it, delete it, or edit it with stickers, filters,
 * speech bubbles and meme text, then save the composed result. The image path comes from saved
 * state, from the EXTRA_PATH extra, or from an image shared with ACTION_SEND once read-storage
 * permission is granted. The edit panels are built once, on the first call to startEditMode; later
 * calls only switch visibility, and cancelEditMode goes back to preview and drops overlays and the
 * filter. save renders mImageFrame, which holds the image and every overlay, to a bitmap and
 * stores it. The launching activity learns of a deleted or newly created image through setResult,
 * with the affected path under EXTRA_PATH.
 */
package co.torrotor.barkcam.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.torrotor.barkcam.R;
import co.torrotor.barkcam.adapter.FilterAdapter;
import co.torrotor.barkcam.adapter.LocalClipartAdapter;
import co.torrotor.barkcam.adapter.StickerPackPagerAdapter;
import co.torrotor.barkcam.adapter.StickerPagerAdapter;
import co.torrotor.barkcam.analytics.TrackingUtil;
import co.torrotor.barkcam.util.BitmapUtil;
import co.torrotor.barkcam.util.EditImageUtil;
import co.torrotor.barkcam.util.stickers.StickerApiResponse;
import co.torrotor.barkcam.util.stickers.StickerManager;
import co.torrotor.barkcam.view.ClipartView;
import co.torrotor.barkcam.view.MemeEditText;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Both result codes carry the affected file path under EXTRA_PATH, so the caller can add or drop
 * that image.
 */
public class ImagePreviewActivity extends BarkActivity {
    /**
     * Request code passed by both startActivity helpers so the caller can match the result in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_IMAGE_PREVIEW = 1984;
    public static final int RESULT_CODE_IMAGE_CREATED = 1776;
    public static final int RESULT_CODE_IMAGE_DELETED = 2015;

    public static final String EXTRA_PATH = "extra_path";

    /**
     * Request code matched in onRequestPermissionsResult for the share flow's storage permission.
     */
    private final static int MY_PERMISSION_READ_EXTERNAL = 43;

    /**
     * Filter shown on screen. The filter click compares against it to skip reloading the same
     * filter, save reports its name, and cancelEditMode resets it.
     */
    private EditImageUtil.Filter mCurrentFilter = EditImageUtil.Filter.EFFECT_NONE;

    /**
     * Chooses whether the save menu is inflated and whether back leaves the activity or only
     * leaves edit mode.
     */
    private boolean mInEditMode = false;

    /**
     * Set only by onPermissionGranted. Back then closes the activity instead of returning to
     * preview, and a successful save opens a fresh preview of the saved file.
     */
    private boolean mFromShareIntent = false;

    /**
     * Source image file. It stays null in the share flow until permission is granted and the
     * shared URI is resolved.
     */
    private String mPath;

    private View mPreviewControls;
    private View mEditControls;
    private ImageView mImage;
    /**
     * Also marks whether the edit panels exist: it stays null until the first startEditMode builds
     * them.
     */
    private RecyclerView mFilters;
    private TabLayout mTabLayout;
    private View mStickerRoot;
    private ViewPager mStickerPacksPager;
    private ViewPager mStickerPager;
    private RecyclerView mSpeechBubbles;
    private RecyclerView mMemes;
    private RelativeLayout mImageFrame;
    /**
     * The top and bottom meme texts are always created, added and removed as a pair; both are null
     * when no meme text is shown.
     */
    private MemeEditText mTopMemeText;
    private MemeEditText mBottomMemeText;

    /**
     * Launches the preview without a shared-element transition.
     */
    public static void startActivity(Activity context, String path) {
        startActivity(context, path, null);
    }

    /**
     * Shared-element pairs are used only on Lollipop and later; otherwise, or when the list is
     * null, a plain launch is made. Both branches use startActivityForResult with
     * REQUEST_CODE_IMAGE_PREVIEW.
     */
    public static void startActivity(Activity context, String path, List<Pair<View, String>> animationpairs) {
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        intent.putExtra(ImagePreviewActivity.EXTRA_PATH, path);

        if (animationpairs != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptions options = ActivityOptions
                .makeSceneTransitionAnimation(
                    context,
                    animationpairs.toArray(new Pair[animationpairs.size()])
                );
            // A null exit transition means the launching window plays no exit animation while the
            // shared elements move.
            context.getWindow().setExitTransition(null);
            context.startActivityForResult(intent, REQUEST_CODE_IMAGE_PREVIEW, options.toBundle());
        } else {
            context.startActivityForResult(intent, REQUEST_CODE_IMAGE_PREVIEW);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features and fullscreen flags are set before any content is attached;
        // requestWindowFeature fails once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Resize mode lets the layout shrink above the soft keyboard instead of being covered
        // while meme text is typed.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_preview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.back_white));
        // Preview mode shows no title; startEditMode sets the edit label and cancelEditMode clears
        // it again.
        actionBar.setTitle(null);

        mImage = (ImageView) findViewById(R.id.image);
        mPreviewControls = findViewById(R.id.preview_controls);
        mEditControls = findViewById(R.id.edit_controls);
        mImageFrame = (RelativeLayout) findViewById(R.id.image_frame);
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);

        Intent intent = getIntent();

        // A restored path takes precedence over the launch intent, so recreating the activity does
        // not ask for permission again or re-read the shared URI. The path is still null while a
        // permission request is pending; its result then loads the image.
        if (savedInstanceState != null) {
            mPath = savedInstanceState.getString(EXTRA_PATH);
            if (mPath != null) {
                Picasso.with(this).load(new File(mPath)).fit().centerCrop().into(mImage);
            }
        } else if (Intent.ACTION_SEND.equals(intent.getAction()) &&
            intent.getType() != null && intent.getType().startsWith("image/")) {

            // Shared image: with permission already granted it loads at once and enters edit mode;
            // otherwise loading waits for onRequestPermissionsResult.
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted();
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSION_READ_EXTERNAL);
            }
        } else {
            // A normal launch must carry extras with EXTRA_PATH; Picasso then loads the file
            // cropped to fill the view.
            mPath = getIntent().getExtras().getString(ImagePreviewActivity.EXTRA_PATH);
            Picasso.with(this).load(new File(mPath)).fit().centerCrop().into(mImage);
        }

        findViewById(R.id.share)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new TrackingUtil.Event("Share Pressed")
                        .track();
                    BitmapUtil.shareImage(ImagePreviewActivity.this, mPath);
                }
            });

        findViewById(R.id.edit)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new TrackingUtil.Event("Edit Pressed")
                        .track();
                    startEditMode();
                }
            });

        findViewById(R.id.delete)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion happens only after confirmation. It returns the deleted path with
                    // RESULT_CODE_IMAGE_DELETED and closes the preview.
                    showConfirmDialog(
                        getString(R.string.delete_title),
                        getString(R.string.delete_message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new TrackingUtil.Event("Image Deleted")
                                    .track();
                                BitmapUtil.deleteImageFromPath(mPath);
                                Intent data = new Intent();
                                data.putExtra(ImagePreviewActivity.EXTRA_PATH, mPath);
                                setResult(RESULT_CODE_IMAGE_DELETED, data);
                                finish();
                            }
                        }
                    );
                }
            });

        // Tapping the base image hides the controls of every clipart overlay through ClipartView's
        // static call.
        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipartView.clearAllControls();
            }
        });

        new TrackingUtil.Event("App Screen Viewed")
            .prop("name", "image preview")
            .track();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the clipart views tracked through ClipartView's static methods, so none carry
        // over once this activity is gone.
        ClipartView.clearAllClipartViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the path so a recreated activity reloads it without asking again; it is null
        // while a permission request is still pending.
        outState.putString(EXTRA_PATH, mPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // From preview, or when launched by a share, back leaves the activity, so shared edits are
        // dropped. From edit mode of a normal launch, back only returns to preview.
        if (!mInEditMode || mFromShareIntent) {
            super.onBackPressed();
        } else {
            cancelEditMode();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Only edit mode gets the save menu. startEditMode and cancelEditMode call
        // invalidateOptionsMenu so this runs again on each switch.
        if (mInEditMode) {
            inflater.inflate(R.menu.photo_edit, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Save asks for confirmation first; the toolbar's up arrow acts exactly like back.
        switch (item.getItemId()) {
            case R.id.action_save:
                showConfirmDialog(
                    getString(R.string.save_title),
                    getString(R.string.save_message),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            save();
                        }
                    }
                );
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_READ_EXTERNAL:
                // An empty result array, as from a cancelled request, counts as a denial and
                // closes the activity.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted();
                } else {
                    finish();
                }
                break;
        }
    }

    /**
     * Resolves the shared EXTRA_STREAM URI to a file path through BitmapUtil, shows it and goes
     * straight into edit mode, so a shared image never shows the preview controls.
     */
    private void onPermissionGranted() {
        new TrackingUtil.Event("Shared to BarkCam")
            .track();
        mFromShareIntent = true;
        Uri imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        mPath = BitmapUtil.getImagePathFromUri(this, imageUri);
        Picasso.with(this).load(new File(mPath)).fit().centerCrop().into(mImage);
        startEditMode();
    }

    /**
     * Builds four fixed, filling tabs: stickers, filters, speech bubbles and meme, with stickers
     * selected. The listener is attached only after the tabs are added, so that first selection
     * does not run it. It reads the panel fields only when a tab is picked, and by then
     * startEditMode has assigned them.
     */
    private void setupEditTabs() {
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final TabLayout.Tab tab1 = mTabLayout.newTab();
        final TabLayout.Tab tab2 = mTabLayout.newTab();
        final TabLayout.Tab tab3 = mTabLayout.newTab();
        final TabLayout.Tab tab4 = mTabLayout.newTab();

        tab1.setIcon(R.drawable.cam_icon_stickers);
        tab2.setIcon(R.drawable.cam_icon_filter);
        tab3.setIcon(R.drawable.cam_icon_speech);
        tab4.setIcon(R.drawable.cam_icon_meme);

        mTabLayout.addTab(tab1, true);
        mTabLayout.addTab(tab2);
        mTabLayout.addTab(tab3);
        mTabLayout.addTab(tab4);

        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Every panel is hidden first, so exactly one panel is visible after each
                // selection.
                hideEditTabs();

                // Tabs are matched by identity against the four captured instances.
                if (tab == tab1) {
                    mStickerRoot.setVisibility(View.VISIBLE);
                } else if (tab == tab2) {
                    mFilters.setVisibility(View.VISIBLE);
                } else if (tab == tab3) {
                    mSpeechBubbles.setVisibility(View.VISIBLE);
                } else if (tab == tab4) {
                    mMemes.setVisibility(View.VISIBLE);

                    // Opening the meme tab with no meme text present, on first use or after the
                    // cross removed it, creates black default text.
                    if (mTopMemeText == null) {
                        setupMemeText(R.drawable.black_drawable);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Hides all four edit panels; the tab listener then shows the chosen one.
     */
    private void hideEditTabs() {
        mFilters.setVisibility(View.GONE);
        mStickerRoot.setVisibility(View.GONE);
        mSpeechBubbles.setVisibility(View.GONE);
        mMemes.setVisibility(View.GONE);
    }

    /**
     * Switches the UI to edit mode. Panels, adapters and listeners are created only on the first
     * call; later calls reuse them, and overlays cleared by cancelEditMode are not restored.
     */
    private void startEditMode() {
        new TrackingUtil.Event("App Screen Viewed")
            .prop("name", "editor")
            .track();

        mInEditMode = true;
        getSupportActionBar().setTitle(getString(R.string.label_edit));
        mPreviewControls.setVisibility(View.GONE);
        mEditControls.setVisibility(View.VISIBLE);

        // A null mFilters means the edit UI was never built. Tabs are set up before the panels are
        // looked up, which works only because the listener reads them later.
        if (mFilters == null) {
            setupEditTabs();

            mFilters = (RecyclerView) findViewById(R.id.filters);
            mFilters.setHasFixedSize(true);
            LinearLayoutManager layout = new LinearLayoutManager(this,
                    LinearLayoutManager.HORIZONTAL,
                    false);

            mFilters.setLayoutManager(layout);
            mFilters.setAdapter(new FilterAdapter(this, mPath,
                    new FilterAdapter.OnFilterClickedListener() {
                        @Override
                        public void onFilterClicked(EditImageUtil.Filter filter) {
                            // Tapping the active filter again does nothing. Any other filter
                            // reloads the original file from disk, so filters never stack.
                            if (mCurrentFilter != filter) {
                                mCurrentFilter = filter;

                                // A filter with no transformation loads the plain image, cropped
                                // and fitted the same way as in preview.
                                if (mCurrentFilter.getTransformation(ImagePreviewActivity.this)
                                        != null) {
                                    Picasso.with(ImagePreviewActivity.this)
                                            .load(new File(mPath))
                                            .transform(mCurrentFilter.getTransformation(ImagePreviewActivity.this))
                                            .fit()
                                            .centerCrop()
                                            .into(mImage);
                                } else {
                                    Picasso.with(ImagePreviewActivity.this)
                                            .load(new File(mPath))
                                            .fit()
                                            .centerCrop()
                                            .into(mImage);
                                }
                            }
                        }
                    }));

            mStickerRoot = findViewById(R.id.clipart_root);
            mStickerPacksPager = (ViewPager) findViewById(R.id.pack_pager);
            mStickerPager = (ViewPager) findViewById(R.id.clipart_list);

            // A cached sticker response is reused while not expired; otherwise packs are fetched.
            // On failure nothing happens, so the sticker panel stays without adapters.
            if (StickerManager.INSTANCE.getCachedResponse() != null &&
                    !StickerManager.INSTANCE.isCacheExpired()) {
                setupStickers(StickerManager.INSTANCE.getCachedResponse());
            } else {
                StickerManager.INSTANCE
                        .getStickerPacks(new StickerManager.BarkCallback<StickerApiResponse>() {
                    @Override
                    public void onSuccess(StickerApiResponse responseObject) {
                        setupStickers(responseObject);
                    }

                    @Override
                    public void onFailure(StickerManager.ApiError error) {
                    }
                });
            }

            mSpeechBubbles = (RecyclerView) findViewById(R.id.speech_bubbles);
            mSpeechBubbles.setHasFixedSize(true);
            mSpeechBubbles.setLayoutManager(new LinearLayoutManager(this,
                    LinearLayoutManager.HORIZONTAL,
                    false));

            mSpeechBubbles.setAdapter(new LocalClipartAdapter(LocalClipartAdapter.SPEECH_BUBBLES,
                    new LocalClipartAdapter.OnClipartClickedListener() {
                        @Override
                        public void onClipartClicked(int imageResource) {
                            // Each tap adds a new speech bubble centred in the frame. Adding it at
                            // index getChildCount places it above the image and every earlier
                            // overlay.
                            ClipartView clipartView = new ClipartView(ImagePreviewActivity.this,
                                    imageResource,
                                    getString(R.string.speech_bubble_default));
                            RelativeLayout.LayoutParams relativeLayoutParams =
                                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            clipartView.setLayoutParams(relativeLayoutParams);
                            mImageFrame.addView(clipartView, mImageFrame.getChildCount());
                        }
                    }));

            mMemes = (RecyclerView) findViewById(R.id.meme_colors);
            mMemes.setHasFixedSize(true);
            mMemes.setLayoutManager(new LinearLayoutManager(this,
                    LinearLayoutManager.HORIZONTAL,
                    false));

            mMemes.setAdapter(new LocalClipartAdapter(LocalClipartAdapter.MEME_COLORS,
                    new LocalClipartAdapter.OnClipartClickedListener() {
                        @Override
                        public void onClipartClicked(int imageResource) {
                            // Colour and shape taps go to setupMemeText, which also handles the
                            // cross that removes the text.
                            setupMemeText(imageResource);
                        }
                    }));
        }

        // Rebuilds the menu so the save action appears.
        invalidateOptionsMenu();
    }

    /**
     * The cross removes both meme texts. Circle and square change the curve types and keep the
     * current colour. Any other resource is treated as a colour and keeps the current curves.
     * Without existing text the defaults are STRAIGHT_TOP on top, STRAIGHT_BOTTOM on the bottom, and
     * black.
     */
    private void setupMemeText(int imageResource) {
        int curveTopType;
        int curveBottomType;
        int colorResource;
        
        // The cross removes both views and returns before any curve or colour is worked out.
        if (imageResource == R.drawable.cross) {
            mImageFrame.removeView(mTopMemeText);
            mImageFrame.removeView(mBottomMemeText);
            mTopMemeText = null;
            mBottomMemeText = null;

            return;
        } else if (imageResource == R.drawable.circle) {
            curveTopType = MemeEditText.CURVE_TOP;
            curveBottomType = MemeEditText.CURVE_BOTTOM;
            colorResource = (mTopMemeText != null) ?
                mTopMemeText.getColorResource() :
                R.drawable.black_drawable;
        } else if (imageResource == R.drawable.square) {
            curveTopType = MemeEditText.STRAIGHT_TOP;
            curveBottomType = MemeEditText.STRAIGHT_BOTTOM;
            colorResource = (mTopMemeText != null) ?
                mTopMemeText.getColorResource() :
                R.drawable.black_drawable;
        } else {
            curveTopType = (mTopMemeText == null) ?
                MemeEditText.STRAIGHT_TOP :
                mTopMemeText.getTextCurveType();
            curveBottomType = (mBottomMemeText == null) ?
                MemeEditText.STRAIGHT_BOTTOM :
                mBottomMemeText.getTextCurveType();
            colorResource = imageResource;
        }

        if (mTopMemeText == null) {
            // Each text box is screen width by half screen width; for example, a 1080 px wide
            // screen gives two 1080 by 540 boxes. The top box sits at the frame's top and the
            // bottom box is aligned to the image's bottom edge.
            int screenWidth = BitmapUtil.getScreenWidth(this);

            mTopMemeText = new MemeEditText(this, colorResource, curveTopType);
            mTopMemeText.setText(R.string.meme_default_top);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth,
                screenWidth / 2);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mTopMemeText.setLayoutParams(layoutParams);

            mBottomMemeText = new MemeEditText(this, colorResource, curveBottomType);
            mBottomMemeText.setText(R.string.meme_default_bottom);

            layoutParams = new RelativeLayout.LayoutParams(screenWidth,
                screenWidth / 2);
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, mImage.getId());
            mBottomMemeText.setLayoutParams(layoutParams);

            // Added last, so the meme texts draw over the image and any clipart added earlier.
            mImageFrame.addView(mTopMemeText, mImageFrame.getChildCount());
            mImageFrame.addView(mBottomMemeText, mImageFrame.getChildCount());
        } else {
            // Existing texts are updated in place, so what the user typed is kept while colour and
            // curve change.
            mTopMemeText.setStrokeColor(colorResource);
            mBottomMemeText.setStrokeColor(colorResource);

            mTopMemeText.setCurve(curveTopType);
            mBottomMemeText.setCurve(curveBottomType);
        }
    }

    /**
     * Links two pagers built from the same pack list: the pack pager and the sticker pager.
     * Selecting a page in either moves the other to the same index. The up and down arrows step
     * the pack pager by one and are hidden at the first and last pack.
     */
    private void setupStickers(final StickerApiResponse responseObject) {
        final View iconUp = findViewById(R.id.icon_up);
        final View iconDown = findViewById(R.id.icon_down);

        iconUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow is hidden on pack 0 by the selection listeners, so it normally
                // steps back only from a later pack.
                mStickerPacksPager.setCurrentItem(mStickerPacksPager.getCurrentItem() - 1, true);
            }
        });

        iconDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStickerPacksPager.setCurrentItem(mStickerPacksPager.getCurrentItem() + 1, true);
            }
        });

        mStickerPager.setAdapter(new StickerPagerAdapter(ImagePreviewActivity.this,
            mImageFrame, responseObject.getPacks()));

        mStickerPacksPager.setAdapter(new StickerPackPagerAdapter(
            ImagePreviewActivity.this, responseObject.getPacks()));

        mStickerPacksPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    // Listener state: the offset seen at the previous scroll callback and whether
                    // the user is dragging.
                    private float mLastPositionOffset = 0;
                    private boolean mDragging = false;

                    @Override
                    public void onPageScrolled(int position,
                                               float positionOffset,
                                               int positionOffsetPixels) {
                        // While dragging, a small move commits a page change. If the offset rises
                        // past 0.3, for example 0.2 to 0.4, the next page is selected; if it falls
                        // below 0.7, for example 0.8 to 0.6, the pager snaps back to position.
                        if (mDragging) {
                            if (positionOffset < mLastPositionOffset && positionOffset < 0.7) {
                                mStickerPacksPager.setCurrentItem(position, true);
                            } else if (positionOffset > mLastPositionOffset && positionOffset > 0.3) {
                                mStickerPacksPager.setCurrentItem(position + 1, true);
                            }

                            // The last offset is updated only during a drag, so settling scrolls
                            // do not affect the next drag's comparison.
                            mLastPositionOffset = positionOffset;
                        }
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Both listeners set the other pager, so the two stay on the same pack
                        // index however the change began.
                        mStickerPager.setCurrentItem(position, true);

                        if (position == 0) {
                            iconUp.setVisibility(View.GONE);
                        } else {
                            iconUp.setVisibility(View.VISIBLE);
                        }

                        // With a single pack, position 0 is also the last, so both arrows are
                        // hidden.
                        if (position == responseObject.getPacks().size() - 1) {
                            iconDown.setVisibility(View.GONE);
                        } else {
                            iconDown.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // Snap logic runs only in the dragging state; settling or idle turns it
                        // off.
                        mDragging = (state == ViewPager.SCROLL_STATE_DRAGGING);
                    }
                });

        mStickerPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position,
                                               float positionOffset,
                                               int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Mirrors the pack pager: scrolling stickers to another pack moves the
                        // pack strip and updates the arrows the same way.
                        mStickerPacksPager.setCurrentItem(position, true);
                        if (position == 0) {
                            iconUp.setVisibility(View.GONE);
                        } else {
                            iconUp.setVisibility(View.VISIBLE);
                        }

                        if (position == responseObject.getPacks().size() - 1) {
                            iconDown.setVisibility(View.GONE);
                        } else {
                            iconDown.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
    }

    /**
     * Returns to preview: reloads the unfiltered file, resets the filter, and removes all clipart
     * and meme text. The built panels stay for the next edit session.
     */
    private void cancelEditMode() {
        mInEditMode = false;

        Picasso.with(this).load(new File(mPath)).fit().centerCrop().into(mImage);
        getSupportActionBar().setTitle(null);
        mPreviewControls.setVisibility(View.VISIBLE);
        mEditControls.setVisibility(View.GONE);
        mCurrentFilter = EditImageUtil.Filter.EFFECT_NONE;

        ClipartView.clearAllClipartViews();

        invalidateOptionsMenu();

        mImageFrame.removeView(mTopMemeText);
        mImageFrame.removeView(mBottomMemeText);
        mTopMemeText = null;
        mBottomMemeText = null;
    }

    /**
     * Tracks counts and names of overlays, the filter and the meme colour. The colour is masked to
     * RGB, so opaque black 0xFF000000 reports "#000000". Null is reported when there is no meme
     * text.
     */
    private void save() {
        new TrackingUtil.Event("Image Saved")
            .prop("text bubble count", ClipartView.getTextBubbleCount())
            .prop("sticker count", ClipartView.getStickerCount())
            .prop("text bubble names", ClipartView.getTextBubbleViewNames())
            .prop("sticker names", ClipartView.getStickerViewNames())
            .prop("filter name", getResources().getString(mCurrentFilter.nameResource))
            .prop("meme text color",
                (mTopMemeText != null) ?
                    String.format("#%06X", 0xFFFFFF &
                        ContextCompat.getColor(this, mTopMemeText.getColorResource())) :
                    null)
            .track();

        // The bottom text is not null-checked because it always exists whenever the top text does.
        if (mTopMemeText != null) {
            mTopMemeText.setCursorVisible(false);
            mBottomMemeText.setCursorVisible(false);
        }

        // Cursors and clipart controls are hidden before capture so they do not appear in the
        // saved image.
        showProgressDialog();

        ClipartView.clearAllControls();
        mImageFrame.buildDrawingCache();
        // The frame's drawing cache is turned into a bitmap before destroyDrawingCache releases
        // the cache.
        Bitmap frameBitmap = Bitmap.createBitmap(mImageFrame.getDrawingCache());
        mImageFrame.destroyDrawingCache();

        // The activity is passed as a WeakReference. The listener returns the new path with
        // RESULT_CODE_IMAGE_CREATED, hides progress and finishes. A share launch has no preview to
        // return to, so one is opened for the saved file first.
        BitmapUtil.saveToInternalStorage(
                new WeakReference<>(this),
                frameBitmap,
                new BitmapUtil.OnPictureSavedListener() {
                    @Override
                    public void onPictureSaved(String path, Bitmap picture) {
                        Intent data = new Intent();
                        data.putExtra(EXTRA_PATH, path);
                        setResult(RESULT_CODE_IMAGE_CREATED, data);

                        hideProgressDialog();

                        if (mFromShareIntent) {
                            ImagePreviewActivity.startActivity(ImagePreviewActivity.this, path);
                        }
                        finish();
                    }
                }
        );

        // The same captured bitmap is also handed to external storage.
        BitmapUtil.saveToExternalStorage(frameBitmap);
    }
}
