/*
 * A drawn list of adapter items where touch input picks the current index. Each touch event goes
 * to a GestureDetector: onScroll collects dragged pixels and turns each full item height into a
 * step, and onFling jumps by a share of its speed. Both paths go through setCurrentItem, which
 * wraps or clamps the index. dragStartItem marks a gesture in progress, so the changed listeners
 * wait for ACTION_UP or ACTION_CANCEL. An item height of twice the text size sets the measured
 * height, the scroll steps and the row spacing.
 */
package com.taldavik.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker: shows the current item in the middle with its neighbours above and below; a
 * drag or a fling moves the current item. Changing listeners hear every step, changed listeners
 * hear once when a drag or fling ends on another item.
 */
public class WheelView extends View {
    private WheelAdapter adapter;
    /**
     * Index into the adapter; setAdapter puts it back to 0 without calling any listener.
     */
    private int currentItem;
    private int visibleItems = 5;
    private boolean cyclic;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelChangedListener> changedListeners = new ArrayList<>();

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    /**
     * Pixels dragged but not yet turned into a whole step; distanceY is positive when the finger
     * moves up, which raises the index.
     */
    private float scrolled;
    /**
     * -1 outside a gesture; during one, the item that was current at ACTION_DOWN.
     */
    private int dragStartItem = -1;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                context.getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        currentPaint.setTextSize(textSize);
        currentPaint.setColor(Color.BLACK);
        currentPaint.setTextAlign(Paint.Align.CENTER);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the down event lets the detector go on to report scrolls and
                // flings for this gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrolled += distanceY;
                // For example, with an item height of 100 px and 250 px collected, steps is 2 and
                // 50 px is kept; the cast truncates toward zero, so a drag in the other direction
                // keeps its remainder too.
                int steps = (int) (scrolled / getItemHeight());
                if (steps != 0) {
                    scrolled -= steps * getItemHeight();
                    setCurrentItem(currentItem + steps);
                }
                return true;
            }

            // An upward fling has a negative velocityY and raises the index: at -3000 px/s with an
            // item height of 100 px, it moves 3000 / 10 / 100 = 3 items.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // about a tenth of a second of the fling's speed
                setCurrentItem(currentItem - (int) (velocityY / 10 / getItemHeight()));
                return true;
            }
        });
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        currentItem = 0;
        requestLayout();
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        // With no adapter or no items there is no valid index, so the call does nothing.
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0)
            return;
        // Wrapping: with 10 items, -1 gives ((-1 % 10) + 10) % 10 = 9 and 12 gives 2; without it,
        // both clamp to 0 or 9.
        if (cyclic)
            index = ((index % count) + count) % count;
        else
            index = Math.max(0, Math.min(count - 1, index));
        // An index that is already current reaches no listener.
        if (index == currentItem)
            return;
        int old = currentItem;
        currentItem = index;
        for (OnWheelChangedListener listener : changingListeners)
            listener.onChanged(this, old, currentItem);
        // Outside a gesture the changed listeners hear at once; during one, onTouchEvent tells
        // them once the gesture ends.
        if (dragStartItem < 0)
            notifyChanged(old);
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addChangedListener(OnWheelChangedListener listener) {
        changedListeners.add(listener);
    }

    private void notifyChanged(int old) {
        // A drag from 3 to 5 and back to 3 reaches the changing listeners twice and the changed
        // listeners not at all.
        if (old == currentItem)
            return;
        for (OnWheelChangedListener listener : changedListeners)
            listener.onChanged(this, old, currentItem);
    }

    private int getItemHeight() {
        // With 18 sp text this is 36 sp per item.
        return (int) (textPaint.getTextSize() * 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A new gesture records its starting item and drops any pixels left over from the last
        // drag.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragStartItem = currentItem;
            scrolled = 0;
        }
        gestureDetector.onTouchEvent(event);
        // This test runs after the detector, so a fling reported on ACTION_UP has already moved
        // the index before the changed listeners compare it with the start.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            int start = dragStartItem;
            dragStartItem = -1;
            notifyChanged(start);
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int count = adapter == null ? 0 : adapter.getItemsCount();
        for (int i = 0; i < count; i++)
            width = Math.max(width, (int) currentPaint.measureText(adapter.getItem(i)));
        // The widest item's text, plus the padding, plus one extra item height as a side margin.
        width += getPaddingLeft() + getPaddingRight() + getItemHeight();
        int height = visibleItems * getItemHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0)
            return;
        int itemHeight = getItemHeight();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Shifts each baseline by half the sum of ascent and descent, so every row's text is
        // centred on its row's middle.
        float baseline = -(currentPaint.descent() + currentPaint.ascent()) / 2;
        int half = visibleItems / 2;
        // Draws from -half to half around the current item, so 5 visible items draw 2 rows above
        // and 2 below the middle one; outside cyclic mode, indexes past either end are skipped.
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic)
                index = ((index % count) + count) % count;
            else if (index < 0 || index >= count)
                continue;
            canvas.drawText(adapter.getItem(index), centerX, centerY + i * itemHeight + baseline,
                    i == 0 ? currentPaint : textPaint);
        }
    }
}
