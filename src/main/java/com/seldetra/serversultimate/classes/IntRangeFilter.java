/*
 * Input filter that rejects an edit when the field's text as it would be after the edit is
 * not an int between the bounds, in either order. For example, "12" plus "3" gives 123.
 */
package com.seldetra.serversultimate.classes;

import android.text.InputFilter;
import android.text.Spanned;

public class IntRangeFilter implements InputFilter {
    private int min;
    private int max;

    public IntRangeFilter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            String result = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()).toString();
            int input = Integer.parseInt(result);
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) {
        }
        return "";
    }

    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
