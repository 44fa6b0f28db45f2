/*
 * Makes the RecyclerView act on touches only while it is enabled. When disabled, both touch hooks
 * return false and skip the RecyclerView's scroll handling.
 */
package com.talsatra.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A RecyclerView that ignores touches (scrolling included) while it is disabled (setEnabled(false)).
 */
public class DisableRecyclerView extends RecyclerView {
    public DisableRecyclerView(Context context) {
        super(context);
    }

    public DisableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // When disabled, the list never takes a gesture from its children for scrolling.
        return isEnabled() && super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Skipping super when disabled means no drag, scroll or fling starts.
        return isEnabled() && super.onTouchEvent(e);
    }
}
