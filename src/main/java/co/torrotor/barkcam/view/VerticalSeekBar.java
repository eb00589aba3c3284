/*
 * Reuses SeekBar's horizontal layout, drawing and progress handling: it swaps width and height
 * when sizing and measuring, and rotates the canvas a quarter turn before drawing. Touches are
 * mapped by hand from the y coordinate to progress, because the base touch handling reads x.
 * updateThumb reruns the swapped size step so the thumb follows progress set in code.
 */
package co.torrotor.barkcam.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and touched vertically, its maximum at the top.
 */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The horizontal bar inside is laid out with width and height swapped.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured with the specs swapped, then the result swapped back, so the bar's length lies
        // along the view's height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // Together with the -90 rotation, this maps a horizontal point x to a vertical position of
        // getHeight() - x, so the bar's start is at the bottom and its end at the top.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Example: max 100, height 400 and a touch at y 100 give 100 - 25 = 75.
                // setProgress clamps touches beyond either end into range.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                updateThumb();
                break;
            default:
                break;
        }
        // Returns true for every event while enabled, so the view keeps receiving the rest of the
        // gesture.
        return true;
    }

    /**
     * Redraws thumb and progress after the progress was changed in code.
     */
    public void updateThumb() {
        // Reruns the swapped size step with the current size, which lays out the thumb again for
        // the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
