/*
 * Tints an ImageView with a color picked from a ColorStateList according to the view's current
 * drawable state. The list comes either from the first attribute of Styleable.ImageViewColor in
 * XML or from setColorFilter(ColorStateList). drawableStateChanged reapplies the matching color
 * whenever the state changes.
 */
package com.seldetra.serversultimate.classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.seldetra.serversultimatepro.R;

public class ImageViewColor extends ImageView {
    private ColorStateList mColorStateList;

    /**
     * Loads no attributes, so the list stays null until setColorFilter(ColorStateList) is called.
     */
    public ImageViewColor(Context context) {
        super(context);
    }

    public ImageViewColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public ImageViewColor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageViewColor);
        mColorStateList = typedArray.getColorStateList(0);
        typedArray.recycle();
        if (mColorStateList != null) {
            updateColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list can give a different color for a new state, so other lists need no
        // update.
        if (mColorStateList != null && mColorStateList.isStateful()) {
            updateColorFilter();
        }
    }

    @SuppressLint("NewApi")
    public void setColorFilter(ColorStateList colorStateList) {
        mColorStateList = colorStateList;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            super.setColorFilter(mColorStateList.getColorForState(getDrawableState(), 0));
    }

    @SuppressLint("NewApi")
    private void updateColorFilter() {
        // Uses 0 when no state in the list matches. The setColorFilter(int) call here is the
        // ImageView overload, not the ColorStateList one.
        int color = mColorStateList.getColorForState(getDrawableState(), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            setColorFilter(color);
    }
}
