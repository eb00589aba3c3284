/*
 * Places a draggable, scalable, rotatable overlay on a photo: an image from a drawable resource or
 * a URL, optionally with an editable text field on top. Every instance registers itself in a
 * static map keyed by its view id. The static helpers use that map to hide every view's controls,
 * remove all overlays, and count or list them. Touching the image hides all controls, shows this
 * view's delete and scale buttons, and lets a drag move the view; dragging the scale button scales
 * and rotates it. The parent's screen offset, read when the view is attached, keeps drags aligned
 * with the finger.
 */
package co.torrotor.barkcam.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.torrotor.barkcam.BarkApplication;
import co.torrotor.barkcam.R;
import co.torrotor.barkcam.analytics.TrackingUtil;
import co.torrotor.barkcam.util.BitmapUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ClipartView extends FrameLayout {

    @SuppressWarnings("unused")
    private static final String TAG = ClipartView.class.getSimpleName();
    private static final float MAX_SCALE_FACTOR = 4.0F;
    private static final float MIN_SCALE_FACTOR = 0.95F;
    /**
     * Ids start at 0 and only grow, so each instance gets a distinct id even after others have
     * been deleted.
     */
    private static int sNextId = 0;
    /**
     * Holds every view created and not yet deleted; the static helpers read only this map, not the
     * view tree.
     */
    private static Map<Integer, ClipartView> sClipartViews = new HashMap<>();
    /**
     * Half the view's diagonal, taken at the first scale drag; it stays -1 until then and is never
     * recomputed.
     */
    private double mDefaultDistance = -1;
    /**
     * Cumulative scale, kept between MIN_SCALE_FACTOR and MAX_SCALE_FACTOR by the scale handle.
     */
    private float mScaleFactor = 1.0f;
    /**
     * -1 marks a view built from a URL; the counting helpers rely on it to tell text bubbles from
     * stickers.
     */
    private int mImageResourceId = -1;
    private String mImageUrl;
    private ImageView mImageView;
    private EditText mEditText;
    private View mScaleButton;
    private View mDeleteButton;
    /**
     * Where inside the image the finger went down; it is subtracted while dragging so the view
     * does not jump to put its corner under the finger.
     */
    private int mTouchOffsetX;
    private int mTouchOffsetY;
    /**
     * Screen y of the parent, set on attach; raw touch y is measured on the screen, while setY is
     * relative to the parent.
     */
    private int mYOffset;


    public ClipartView(final Context context, final int clipart) {
        super(context);
        mImageResourceId = clipart;
        // Runs before this view is registered, so it hides the controls of every existing overlay.
        clearAllControls();
        setId(sNextId++);
        sClipartViews.put(this.getId(), this);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.clipart_view, this, true);
        mImageView = (ImageView) findViewById(R.id.image);
        mDeleteButton = findViewById(R.id.delete);
        mScaleButton = findViewById(R.id.scale);
        // -1 comes from the URL constructor, which loads its image separately.
        if (clipart != -1) {
            mImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), clipart));
        }
        mDeleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                hideKeyboard();
                ((ViewGroup) getParent()).removeView(ClipartView.this);
                // Dropping the view from the registry keeps it out of the counts and out of later
                // clearAllControls calls.
                sClipartViews.remove(ClipartView.this.getId());
            }
        });
        mScaleButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (mDefaultDistance == -1) {
                        // Computed once from the unscaled layout size and reused as the reference
                        // for every later move.
                        mDefaultDistance = (Math.pow(Math.pow(getWidth(), 2) + Math.pow(getHeight(), 2), 0.5)) / 2;
                    }
                    float x = event.getX();
                    float y = event.getY();
                    // x and y are relative to the scale button. For a 200 by 100 view the
                    // reference is about 111.8; a move at (20, 10) gives sqrt(220² + 110²) / 2 ≈
                    // 123.0, so the scale grows by about 1.1.
                    double distance = (Math.pow(Math.pow((double) getWidth() + x, 2) + Math.pow((double) getHeight() + y, 2), 0.5)) / 2;
                    // The ratio multiplies the current factor on every move event, so scaling
                    // compounds over the whole drag.
                    mScaleFactor *= (float) (distance / mDefaultDistance);

                    if (mScaleFactor > MAX_SCALE_FACTOR) {
                        mScaleFactor = MAX_SCALE_FACTOR;
                    } else if (mScaleFactor < MIN_SCALE_FACTOR) {
                        mScaleFactor = MIN_SCALE_FACTOR;
                    }
                    setScaleX(mScaleFactor);
                    setScaleY(mScaleFactor);
                    // The buttons get the inverse scale so they keep their on-screen size while
                    // the whole view grows or shrinks.
                    mScaleButton.setScaleX(1 / mScaleFactor);
                    mScaleButton.setScaleY(1 / mScaleFactor);
                    mDeleteButton.setScaleX(1 / mScaleFactor);
                    mDeleteButton.setScaleY(1 / mScaleFactor);
                    // Rotation also accumulates on each move: y = 10 on a 200 px wide view adds
                    // atan2(10, 200) ≈ 2.9°, which truncates to 2.
                    int angle = (int) Math.toDegrees(Math.atan2(y, getWidth()));
                    setRotation(getRotation() + angle);
                }
                // Consuming every event keeps the rest of the gesture going to the scale button.
                return true;
            }
        });
        mImageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                    // Hides the controls of every registered overlay, then shows only this one's.
                    clearAllControls();
                    showControls();
                    mTouchOffsetX = (int) event.getX();
                    mTouchOffsetY = (int) event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Raw coordinates are screen-based; subtracting the touch offset keeps the
                    // grab point under the finger.
                    setX(event.getRawX() - mTouchOffsetX);
                    setY(event.getRawY() - mYOffset - mTouchOffsetY);
                } else {
                    // Other actions, such as up, return false so they pass on to other handlers.
                    return false;
                }
                return true;
            }
        });
    }

    public ClipartView(final Context context, String url) {
        // Delegates with -1 so no drawable is set, then has the application load the URL into the
        // image view.
        this(context, -1);
        mImageUrl = url;
        BarkApplication.getInstance().loadClipartImage(url, mImageView);
    }

    public ClipartView(final Context context, final int res, final String text) {
        this(context, res);
        mEditText = new EditText(context);
        mEditText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "coverly_regular.otf"));
        mEditText.setTextColor(Color.BLACK);
        mEditText.setGravity(Gravity.CENTER);
        mEditText.setText(text);
        mEditText.setBackgroundDrawable(null);
        int editTextPadding = (int) BitmapUtil.convertDpToPixel(context, 8.0f);
        mEditText.setPadding(editTextPadding, editTextPadding, editTextPadding, editTextPadding);
        mEditText.setMaxWidth((int) BitmapUtil.convertDpToPixel(context, 100.0f));
        // The OR keeps the default input type and only adds the no-suggestions flag.
        mEditText.setInputType(mEditText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mEditText.setMaxLines(4);
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mEditText.setLayoutParams(layoutParams);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        try {
            // Reflection on a private TextView field makes the selection handle transparent; if
            // the field is absent, the error is tracked and construction goes on.
            Field f = TextView.class.getDeclaredField("mTextSelectHandleRes");
            f.setAccessible(true);
            f.set(mEditText, android.R.color.transparent);
        } catch (Exception e) {
            new TrackingUtil.Event("Non-Crashing Error")
                .prop("error", e.getStackTrace())
                .track();
        }
        mEditText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Shifts the event by the text field's position in its parent before handing it to
                // the image view, so dragging the text moves the whole view, then shifts it back
                // for the text field's own handling.
                event.setLocation(v.getLeft() + event.getX(), v.getTop() + event.getY());
                mImageView.dispatchTouchEvent(event);
                event.offsetLocation(-v.getLeft(), -v.getTop());

                // Requires the context to be an Activity; keeps the keyboard open while the text
                // is edited.
                mEditText.setCursorVisible(true);
                ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                // Returning false lets the text field still handle the touch itself, for cursor
                // placement and typing.
                return false;
            }
        });

        mEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(final ActionMode mode) {
            }

            @Override
            public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                // Returning false here stops the text selection action mode from starting.
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
                return false;
            }
        });

        // Together with the action mode callback, this keeps the text from being selected.
        mEditText.setLongClickable(false);
        mEditText.setTextIsSelectable(false);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.view_root);
        relativeLayout.addView(mEditText, this.getChildCount());

        // Brought to front after the text field is added, so the buttons draw above it and receive
        // touches first.
        mDeleteButton.bringToFront();
        mScaleButton.bringToFront();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        View root = (View) getParent();
        int[] location = new int[2];
        // Read once on attach; later drags subtract this value from the raw y.
        root.getLocationOnScreen(location);
        mYOffset = location[1];
    }

    private void showControls() {
        mDeleteButton.setVisibility(View.VISIBLE);
        mScaleButton.setVisibility(View.VISIBLE);
    }

    private void hideControls() {
        mDeleteButton.setVisibility(View.INVISIBLE);
        mScaleButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the keyboard if a view of the activity currently has focus.
     */
    private void hideKeyboard() {
        // getContext must be an Activity, or the cast throws.
        View view = ((Activity) getContext()).getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Also hides the cursor of every text bubble.
     */
    public static void clearAllControls() {
        for (ClipartView clipartView : sClipartViews.values()) {
            clipartView.hideControls();
            if (clipartView.mEditText != null) {
                clipartView.mEditText.setCursorVisible(false);
            }
        }
    }

    /**
     * Each entry is removed through the iterator before its delete click runs, so the click's own
     * map removal finds nothing and the iteration is not disturbed.
     */
    public static void clearAllClipartViews() {
        Iterator<ClipartView> iter = sClipartViews.values().iterator();
        while (iter.hasNext()) {
            ClipartView clipartView = iter.next();
            iter.remove();
            clipartView.mDeleteButton.performClick();
        }
        sClipartViews.clear();
    }

    /**
     * Counts every view built with a resource id, which includes text bubbles made by the text
     * constructor and excludes URL stickers.
     */
    public static int getTextBubbleCount() {
        int count = 0;
        for (ClipartView clipartView : sClipartViews.values()) {
            if (clipartView.mImageResourceId != -1) {
                count++;
            }
        }
        return count;
    }

    public static int getStickerCount() {
        int count = 0;
        for (ClipartView clipartView : sClipartViews.values()) {
            if (clipartView.mImageUrl != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Resource entry names joined with a trailing comma after each, in map order, or an empty
     * string when there are none.
     */
    public static String getTextBubbleViewNames() {
        String textBubbleNames = "";
        for (ClipartView clipartView : sClipartViews.values()) {
            if (clipartView.mImageResourceId != -1) {
                textBubbleNames += clipartView.getResources().getResourceEntryName(clipartView.mImageResourceId) + ",";
            }
        }
        return textBubbleNames;
    }

    /**
     * Sticker URLs joined the same way, each followed by a comma.
     */
    public static String getStickerViewNames() {
        String stickerNames = "";
        for (ClipartView clipartView : sClipartViews.values()) {
            if (clipartView.mImageUrl != null) {
                stickerNames += clipartView.mImageUrl + ",";
            }
        }
        return stickerNames;
    }
}
