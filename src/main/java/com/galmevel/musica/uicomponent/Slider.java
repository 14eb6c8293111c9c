package com.galmevel.musica.uicomponent;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal slider over the values 0..100: a track, the filled part up to the value and a round
 * thumb, in the theme's accent colour. Dragging the thumb moves it with the finger; the listener
 * hears the value once the finger is lifted. setValue moves the thumb without telling the listener,
 * and is ignored while the user drags.
 */
public class Slider extends View {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    /**
     * Values always run 0..MAX, whether set in code or by touch.
     */
    private static final int MAX = 100;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float trackHeight;
    private int value;
    private boolean dragging;
    private OnValueChangedListener onValueChangedListener;

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 8 * density;
        trackHeight = 3 * density;

        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        int accent = a.getColor(0, Color.WHITE);
        a.recycle();
        fillPaint.setColor(accent);
        // The unfilled track is the accent colour at one third opacity.
        trackPaint.setColor((accent & 0x00FFFFFF) | 0x55000000);
    }

    public void setValue(int value) {
        // A drag owns the value until the finger lifts or the gesture is cancelled.
        if (dragging) {
            return;
        }
        // E.g. 150 becomes 100 and -5 becomes 0.
        this.value = Math.max(0, Math.min(MAX, value));
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        onValueChangedListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Tall enough for the whole thumb: a radius of 8 dp at density 2 needs 32 px, plus the
        // padding.
        int desiredHeight = (int) Math.ceil(2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track is inset by the thumb radius, so the thumb at 0 or MAX stays inside the view.
        float left = getPaddingLeft() + thumbRadius;
        float right = getWidth() - getPaddingRight() - thumbRadius;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // E.g. left 16, right 216 and value 25 put the thumb at 66.
        float thumbX = left + (right - left) * value / MAX;

        canvas.drawRect(left, centerY - trackHeight / 2, right, centerY + trackHeight / 2, trackPaint);
        canvas.drawRect(left, centerY - trackHeight / 2, thumbX, centerY + trackHeight / 2, fillPaint);
        canvas.drawCircle(thumbX, centerY, thumbRadius, fillPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the sliding panel (or any scrolling parent) from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // From here until up or cancel, setValue is ignored.
                dragging = true;
                setPressed(true);
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                moveTo(event.getX());
                dragging = false;
                setPressed(false);
                if (onValueChangedListener != null) {
                    // Only the lift reports a value; the moves along the way do not.
                    onValueChangedListener.onValueChanged(value);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag leaves the thumb where it was and does not tell the listener.
                dragging = false;
                setPressed(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveTo(float x) {
        float left = getPaddingLeft() + thumbRadius;
        float width = getWidth() - getPaddingRight() - thumbRadius - left;
        // Touches past either end clamp to 0 or MAX. E.g. x 116 with left 16 and width 200 is
        // halfway, which gives value 50.
        value = Math.round(Math.max(0f, Math.min(1f, (x - left) / width)) * MAX);
        invalidate();
    }
}
