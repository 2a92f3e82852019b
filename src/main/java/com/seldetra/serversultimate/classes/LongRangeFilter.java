/*
 * Same check as the int filter but with longs: the text as it would read after the edit
 * must parse and lie between the bounds in either order. Returning null keeps the edit, and ""
 * drops it.
 */
package com.seldetra.serversultimate.classes;

import android.text.InputFilter;
import android.text.Spanned;

public class LongRangeFilter implements InputFilter {
    private long min;
    private long max;

    public LongRangeFilter(long min, long max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            long input = Long.parseLong(dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()).toString());
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) {
        }
        return "";
    }

    private boolean isInRange(long a, long b, long c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
