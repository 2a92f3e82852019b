/*
 * Keeps a checked flag on a LinearLayout and, while it is set, merges the checked state into the
 * view's drawable state so a selector background can show it. setChecked and toggle change the
 * flag and then refresh the drawable state, which calls onCreateDrawableState again.
 */
package com.seldetra.serversultimate.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * LinearLayout that has a checked state, so that the adapter can report that the item view is
 * checked and a selector background can show it.
 */
public class ClassActivatedLinearLayout extends LinearLayout implements Checkable {

    /**
     * State set passed in to 'inject' the checked view state into the current view state
     */
    public static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    /** If this item is currently checked or not */
    private boolean checked = false;

    public ClassActivatedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClassActivatedLinearLayout(Context context) {
        super(context);
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Requests one spare slot so the single entry of CHECKED_STATE_SET can be merged without
        // overflowing the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (this.checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Without this refresh the background would keep its old checked look until some other
        // state change.
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        this.checked = !this.checked;
        refreshDrawableState();
    }

}
