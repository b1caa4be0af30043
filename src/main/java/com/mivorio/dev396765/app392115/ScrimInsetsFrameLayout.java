/*
 * A FrameLayout that keeps the system window insets it receives in fitSystemWindows and, after its
 * children draw, paints a styled drawable over the top, bottom, left and right inset strips.
 * Drawing is off until insets arrive with a drawable present, and attach and detach register and
 * clear the drawable's callback.
 */
package com.mivorio.dev396765.app392115;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Custom layout that draws a scrim over the window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * Read from the first ScrimInsetsFrameLayout attribute; when it is null, no scrim is drawn.
     */
    private Drawable insetForeground;

    /**
     * Stays null until the first fitSystemWindows call, so draw paints nothing before then.
     */
    private Rect insets;
    /**
     * Reused for every strip so draw allocates no Rect per frame.
     */
    private Rect boundsTmp = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (a == null) {
            return;
        }
        insetForeground = a.getDrawable(0);
        a.recycle();

        // fitSystemWindows turns drawing back on once insets exist and a drawable is set.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Example: on a 1080x1920 view with insets top 63 and bottom 126, the strips are
        // 0,0,1080,63 and 0,1794,1080,1920. Side strips span only between them, so the corners are
        // not painted twice.
        if (insets != null && insetForeground != null) {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips on the visible edges while content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            boundsTmp.set(0, 0, width, insets.top);
            insetForeground.setBounds(boundsTmp);
            insetForeground.draw(canvas);

            // Bottom
            boundsTmp.set(0, height - insets.bottom, width, height);
            insetForeground.setBounds(boundsTmp);
            insetForeground.draw(canvas);

            // Left
            boundsTmp.set(0, insets.top, insets.left, height - insets.bottom);
            insetForeground.setBounds(boundsTmp);
            insetForeground.draw(canvas);

            // Right
            boundsTmp.set(width - insets.right, insets.top, width, height - insets.bottom);
            insetForeground.setBounds(boundsTmp);
            insetForeground.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A private copy, so later changes to the argument do not alter drawing.
        this.insets = new Rect(insets);
        setWillNotDraw(insetForeground == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (insetForeground != null) {
            // Lets the drawable request redraws of this view; detach clears it again.
            insetForeground.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (insetForeground != null) {
            insetForeground.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        insetsCallback = onInsetsCallback;
    }

    public static interface OnInsetsCallback {

    }
}
