/*
 * Keeps a checked flag and adds state_checked to the layout's drawable state, so state-list
 * backgrounds show the selection. setChecked passes the value on to any direct child that is
 * Checkable.
 */
package com.talsatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A LinearLayout that can be checked like a check box: the checked state shows through its
 * drawable state (state_checked) and is passed on to any Checkable child.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {
    /**
     * The single state merged into the drawable state while checked.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean checked;

    public CheckableLinearLayout(Context context) {
        super(context);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            // Only a real change rebuilds the drawable state, which calls onCreateDrawableState
            // again.
            refreshDrawableState();
        }
        // Children are updated on every call, even with no change, so they stay in step with this
        // layout.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(checked);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // The extra slot holds state_checked. mergeDrawableStates writes into the array's free
        // space, so without it the array would be too short.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
