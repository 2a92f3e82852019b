/*
 * Wraps one ProgressDialog created in the constructor. showDialog, hideDialog and dismissDialog
 * all act on that same dialog and discard any exception the calls throw. Passing indeterminate as
 * false also switches the dialog to a horizontal bar.
 */
package com.seldetra.serversultimate.classes;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressHelper {

    Context context;
    ProgressDialog dialog;

    public ProgressHelper(Context context_p, boolean indeterminate) {
        context = context_p;

        dialog = new ProgressDialog(context);
        dialog.setTitle("");
        dialog.setIndeterminate(indeterminate);
        if (!indeterminate) {
            try {
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            } catch (Exception e) {
            }
        }
    }

    public void dismissDialog() {
        dialog.setCancelable(true);
        try {
            dialog.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * hide only makes the dialog invisible and does not dismiss it, so showDialog can display the
     * same dialog again.
     */
    public void hideDialog() {
        try {
            dialog.hide();
        } catch (Exception e) {
        }
    }

    public void showDialog() {
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

}
