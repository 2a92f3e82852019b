/*
 * Decides when to ask the user to rate the app and shows that dialog, keeping its counters in a
 * PrefsStore named "apprater1". Each shouldShow call counts as a start. It allows the prompt only
 * after 48 hours and more than three starts, measured first from the first recorded start and
 * later from the last showing. show and buildDialog reset the last-shown time and the starts-since
 * counter, and the dialog buttons can set flags that stop future prompts.
 */
package com.seldetra.serversultimate.classes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.seldetra.serversultimate.store.AppInfo;

public class RateDialogHelper {

    /**
     * Set by show or shouldShow; buildDialog and the button listeners rely on it, so one of those
     * must run first.
     */
    PrefsStore prefs = null;
    /**
     * Holds the shown dialog so the button listeners can dismiss it.
     */
    Dialog dialog;
    Context context = null;

    public RateDialogHelper() {
    }

    public void show(Context c) {
        try {
            context = c;
            prefs = new PrefsStore(c, "apprater1");

            // buildDialog repeats these two resets, so both paths leave the same state.
            prefs.putLong("lastshown", System.currentTimeMillis());
            prefs.putInt("startedinbetween", 0);

            buildDialog(true);
        } catch (Exception e) {
            // On any failure, this turns off future prompts and then builds the dialog once more;
            // a second failure is ignored.
            try {
                //making sure it only shows once
                prefs.putBoolean("showagain", false);

                prefs.putLong("lastshown", System.currentTimeMillis()); //make sure its set...
                prefs.putInt("startedinbetween", 0);

                buildDialog(true);
            } catch (Exception e2) {
            }
        }
    }

    public boolean shouldShow(Context c) {
        try {
            context = c;
            prefs = new PrefsStore(c, "apprater1");

            // Set to false by the "No, thanks" button and by show's failure path; once false, this
            // check always returns false.
            if (prefs.getBoolean("showagain", true) == false) {
                return false;
            }

            //set started...
            prefs.putInt("started", prefs.getInt("started", 0) + 1);
            // Both start counters are incremented before the time checks, so every call that gets
            // this far counts as a start even when it returns false.
            prefs.putInt("startedinbetween", prefs.getInt("startedinbetween", 0) + 1);

            //first when 0
            if (prefs.getLong("firsttimeappstarted", 0) < 1) {
                // The very first call only records the start time and never shows the prompt.
                prefs.putLong("firsttimeappstarted", System.currentTimeMillis());
                return false;
            }

            //check
            if (prefs.getLong("lastshown", 0) < 1) {
                //first time actually
                if (prefs.getLong("firsttimeappstarted", 0) < (System.currentTimeMillis() - (2 * 24 * 60 * 60 * 1000)) && prefs.getInt("started", 1) > 3) {
                    //48 hours past, open
                    return true;
                } else {
                    // Reached while less than 48 hours have passed since the first start, or while
                    // there have been three or fewer starts.
                    return false;
                }
            } else {
                // The window is 2*24*60*60*1000 = 172,800,000 ms, which fits in an int.
                // startedinbetween was reset to 0 at the last showing, so for a showing at T, a
                // call after T + 48 h with at least four calls since returns true.
                if (prefs.getLong("lastshown", 0) < (System.currentTimeMillis() - (2 * 24 * 60 * 60 * 1000)) && prefs.getInt("startedinbetween", 1) > 3) {
                    //48 hours past, open
                    return true;
                } else {
                    return false;
                }
            }

        } catch (Exception e) {
        }
        // Reached only after an exception, since every branch above returns; a failure leads
        // toward showing the dialog.
        return true;
    }

    /**
     * When ext is true, the dialog adds "Remind me later" and "No, thanks"; when false, it offers
     * only rating or Close. prefs and context must already be set.
     */
    public void buildDialog(boolean ext) {
        try {
            prefs.putLong("lastshown", System.currentTimeMillis());
            prefs.putInt("startedinbetween", 0);

            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setTitle("Rate 5 stars");
            b.setMessage("If you enjoy using this app, please rate it 5 stars and encourage us to improve it in future versions. Thank you for your support! For questions you can always contact us.");

            if (ext) {
                b.setPositiveButton("Rate 5 stars", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            // Recorded before the store page opens. Each step has its own try, so
                            // a failure in one still lets the dialog close.
                            prefs.putBoolean("didclickrate", true);
                        } catch (Exception e) {
                        }
                        try {
                            StoreLinks.openStorePage(context, AppInfo.getStoreLink(context, ""));
                        } catch (Exception e) {
                        }

                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                        }

                    }
                });
                b.setNegativeButton("Remind me later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Only dismisses. The counters were reset when the dialog was shown, so
                        // the usual 48-hour and four-start rule applies again.
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });
                b.setNeutralButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            // Makes shouldShow return false from now on.
                            prefs.putBoolean("showagain", false);
                        } catch (Exception e) {
                        }
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });

            } else {
                b.setPositiveButton("Rate 5 stars", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            prefs.putBoolean("didclickrate", true);
                        } catch (Exception e) {
                        }
                        try {
                            StoreLinks.openStorePage(context, AppInfo.getStoreLink(context, ""));
                        } catch (Exception e) {
                        }

                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                        }

                    }
                });
                b.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });
            }

            // Assigned when the dialog is shown, before any button can be pressed, so the
            // listeners' dismiss calls see it.
            dialog = b.show();
        } catch (Exception e) {
            //fail silently
        }
    }
}
