/*
 * Draws meme caption text itself instead of letting the EditText render it: upper-case white text
 * with a colored glow, set straight at the top or bottom or bent along a half circle. setCurve
 * picks the layout and builds the arc path, setStrokeColor sets the glow color, and onDraw renders
 * with the shared text paint. Curved text shrinks in steps in onDraw until it fits a width limit,
 * and grows back in onTextChanged when characters are deleted.
 */
package co.torrotor.barkcam.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.MovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import co.torrotor.barkcam.util.BitmapUtil;

public class MemeEditText extends EditText {

    /**
     * Modes accepted by setCurve; any other value builds an empty path and falls through to
     * straight drawing with no offset.
     */
    public static final int STRAIGHT_TOP = 0;
    public static final int STRAIGHT_BOTTOM = 1;
    public static final int CURVE_BOTTOM = 2;
    public static final int CURVE_TOP = 3;

    private Path mArc;
    private int mColorResource;
    /**
     * -1 differs from every mode, so the constructor's setCurve call always builds the path.
     */
    private int mCurveType = -1;
    private int mPaddingStraight, mPaddingCurvedBottom, mPaddingCurvedTop;
    /**
     * Widest curved text allowed before onDraw shrinks it, in pixels converted from 450 dp here
     * and 500 dp below.
     */
    private int mCurvedTextMaxBoundsLimitTop;
    private int mCurvedTextMaxBoundsLimitBottom;
    private int mScreenWidth;
    private int mTextMaxSize;
    private TextPaint mPaintText;
    private Rect mCurvedTextBounds;

    public MemeEditText(final Context context, final int imageResourceId, final int curveType) {
        super(context);
        mScreenWidth = BitmapUtil.getScreenWidth(context);
        mPaddingStraight = (int) BitmapUtil.convertDpToPixel(context, 10f);
        mPaddingCurvedTop = (int) BitmapUtil.convertDpToPixel(context, 60f);
        mPaddingCurvedBottom = (int) BitmapUtil.convertDpToPixel(context, 28f);
        mCurvedTextMaxBoundsLimitTop = (int) BitmapUtil.convertDpToPixel(context, 450f);
        mCurvedTextMaxBoundsLimitBottom = (int) BitmapUtil.convertDpToPixel(context, 500f);
        mCurvedTextBounds = new Rect();
        // 40 dp in pixels; straight text is always drawn at this size.
        mTextMaxSize = (int) BitmapUtil.convertDpToPixel(getContext(), 40);
        setBackgroundDrawable(null);
        setPadding(0, 0, 0, 0);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // AllCaps upper-cases the text on every change.
        setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        setDrawingCacheEnabled(true);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mPaintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // FILL_AND_STROKE makes glyphs slightly bolder than a plain fill.
        mPaintText.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintText.setColor(Color.WHITE);
        mPaintText.setTextSize(mTextMaxSize);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "impact.ttf"));
        // The constructor's imageResourceId is passed on as the glow color resource.
        setStrokeColor(imageResourceId);
        setCurve(curveType);
        setCursorVisible(false);
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                // Moves the cursor to the end 50 ms after each touch, after the default touch
                // handling has placed it; returning false leaves that handling in place.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setSelection(getText().length());
                    }
                }, 50);
                return false;
            }
        });

        setPrivateImeOptions("nm");
    }

    public void setCurve(final int curveType) {
        if (mCurveType != curveType) {
            mCurveType = curveType;
            mArc = new Path();
            switch (this.mCurveType) {
                case CURVE_BOTTOM:
                    // The oval is centered on y = 0, so sweeping counterclockwise from 180° runs
                    // from the left point, down through the bottom, to the right. On a 1080 px
                    // wide screen the lowest point sits at 540 px minus the padding.
                    RectF oval = new RectF(mPaddingCurvedBottom, mPaddingCurvedBottom - mScreenWidth / 2, mScreenWidth - mPaddingCurvedBottom, mScreenWidth / 2 - mPaddingCurvedBottom);
                    mArc.addArc(oval, 180, -180);
                    break;
                case CURVE_TOP:
                    // A square inset by the padding on all sides; sweeping 180° clockwise from the
                    // left point runs over the top, so the text arcs upward.
                    oval = new RectF(mPaddingCurvedTop, mPaddingCurvedTop, mScreenWidth - mPaddingCurvedTop, mScreenWidth - mPaddingCurvedTop);
                    mArc.addArc(oval, -180, 180);
                    break;

                default:
                    break;
            }

            // Curved text may have been shrunk in onDraw, so switching to a straight mode restores
            // the full size.
            if ((curveType == STRAIGHT_TOP) || (curveType == STRAIGHT_BOTTOM))  {
                mPaintText.setTextSize(mTextMaxSize);
            }


            invalidate();
        }
    }

    public void setStrokeColor(final int colorResource) {
        // mColorResource starts at 0, so a call with 0 changes nothing.
        if (colorResource != this.mColorResource) {
            this.mColorResource = colorResource;
            // A shadow of radius 10 with no offset draws the color as a glow around each glyph.
            mPaintText.setShadowLayer(10, 0, 0, ContextCompat.getColor(getContext(), this.mColorResource));
            invalidate();
        }
    }

    public int getColorResource()  {
        return mColorResource;
    }

    public int getTextCurveType()  {
        return mCurveType;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // super.onDraw is never called, so the EditText's own text and cursor are not drawn; only
        // the paint below appears.
        if (this.mCurveType == CURVE_TOP || this.mCurveType == CURVE_BOTTOM) {
            mPaintText.getTextBounds(getText().toString(), 0, getText().length(), mCurvedTextBounds);
            // Too wide: shrink by 5 px and request another frame without drawing this one, so
            // successive frames keep shrinking until the text fits.
            if (mCurveType == CURVE_TOP && mCurvedTextBounds.width() > mCurvedTextMaxBoundsLimitTop) {
                mPaintText.setTextSize(mPaintText.getTextSize() - 5);
                invalidate();
            }  else  if (mCurveType == CURVE_BOTTOM && mCurvedTextBounds.width() > mCurvedTextMaxBoundsLimitBottom) {
                mPaintText.setTextSize(mPaintText.getTextSize() - 5);
                invalidate();
            }  else {
                canvas.drawTextOnPath(getText().toString(), mArc, 0, 0, mPaintText);
            }

        } else {
            // Lines wrap at the canvas width minus the padding on both sides.
            StaticLayout layout = new StaticLayout(getText().toString(), mPaintText, canvas.getWidth() - (mPaddingStraight * 2), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            canvas.save();
            if (this.mCurveType == STRAIGHT_TOP) {
                // The paint is center-aligned, so each line is drawn around the layout's left
                // edge; shifting by half the screen width centers it.
                canvas.translate(mScreenWidth / 2, mPaddingStraight);
            } else if (this.mCurveType == STRAIGHT_BOTTOM) {
                // Places the last line of text the padding's height above y = half the screen
                // width.
                canvas.translate(mScreenWidth / 2, mScreenWidth / 2 - mPaddingStraight - layout.getHeight());
            }
            layout.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected MovementMethod getDefaultMovementMethod() {
        // No movement method is installed, so keys do not move the cursor or selection through
        // one.
        return null;
    }

    @Override
    public boolean isSuggestionsEnabled() {
        return false;
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        if ((mCurveType == CURVE_TOP || this.mCurveType == CURVE_BOTTOM) && (lengthBefore > lengthAfter) && (mPaintText.getTextSize() < mTextMaxSize)) {
            // Each deleting edit grows curved text by 10 px, up to the max; onDraw trims it
            // again in 5 px steps if it then overflows.
            mPaintText.setTextSize(Math.min(mPaintText.getTextSize() + 10, mTextMaxSize));
        }
    }
}
