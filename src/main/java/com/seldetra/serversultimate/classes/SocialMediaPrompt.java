/*
 * Decides when to offer a dialog of links to the developer's social-media pages, and shows it. The
 * decision state lives in a PrefsStore named "socialmedia1": a showagain flag, two launch
 * counters, the first-start time and the last-shown time. shouldShow is meant to be called once
 * per start, because it counts launches, and showPrompt when it returns true; showPrompt stamps
 * the time and resets the between-launch counter before showDialog builds the list, adapter and
 * click handling. The context and prefs fields are set by those entry points and later read by the
 * dialog's listeners.
 */
package com.seldetra.serversultimate.classes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SocialMediaPrompt {

    /**
     * Holds what builder.show returned so the button handlers can dismiss it; null until a dialog
     * has been shown.
     */
    Dialog dialog;

    // builds the dialog's views
    ViewFactory viewFactory = new ViewFactory();

    /**
     * Null until showPrompt or shouldShow runs; the "No, thanks" handler writes through it.
     */
    PrefsStore prefs = null;

    // list of items
    ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

    Context context = null;


    /**
     * Stamping lastshown and zeroing startedinbetween restarts the 48-hour and launch-count window
     * that shouldShow checks next time.
     */
    public void showPrompt(Context context) {
        try {
            this.context = context;
            prefs = new PrefsStore(context, "socialmedia1");
            prefs.putLong("lastshown", System.currentTimeMillis());
            prefs.putInt("startedinbetween", 0);
            showDialog(true);
        } catch (Exception e) {

            // The retry also clears showagain, so if the first attempt failed the prompt is not
            // offered again.
            try {
                prefs.putBoolean("showagain", false);
                prefs.putLong("lastshown", System.currentTimeMillis());
                prefs.putInt("startedinbetween", 0);
                showDialog(true);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Returns true only after enough time and enough launches have passed, and increments the
     * launch counters as a side effect.
     */
    public boolean shouldShow(Context context) {

        try {
            this.context = context;
            prefs = new PrefsStore(context, "socialmedia1");

            // Once showagain is false nothing is counted any more.
            if (!prefs.getBoolean("showagain", true)) return false;

            // Counters rise before the checks, so every call counts as one launch, including the
            // one that returns true.
            prefs.putInt("started", prefs.getInt("started", 0) + 1);
            prefs.putInt("startedinbetween", prefs.getInt("startedinbetween", 0) + 1);


            // check if we should show a message
            if (prefs.getLong("firsttimeappstarted", 0L) < 1) {
                // The very first call stores now plus 4 hours and returns false; since later
                // checks compare against this shifted value, the 72-hour wait effectively runs to
                // about 76 hours after the first start.
                prefs.putLong("firsttimeappstarted", System.currentTimeMillis() + (1000 * 60 * 60 * 4));
                return false;
            } else if (prefs.getLong("lastshown", 0L) < 1) {
                // Never shown yet: needs the stored start time older than 72 hours and started
                // above 6, that is at least 7 counted launches.
                if (prefs.getLong("firsttimeappstarted", 0L) < System.currentTimeMillis() - (1000 * 60 * 60 * 72))
                    if (prefs.getInt("started", 1) > 6)
                        return true;
            } else {
                // Shown before: needs more than 48 hours since lastshown and startedinbetween
                // above 4, so at least 5 launches since the last prompt.
                if (prefs.getLong("lastshown", 0L) < System.currentTimeMillis() - (1000 * 60 * 60 * 48))
                    if (prefs.getInt("startedinbetween", 1) > 4)
                        return true;
            }
            return false;

        } catch (Exception e) {
            // Any failure while reading or writing preferences is answered with true.
            return true;
        }
    }

    /**
     * With showtext true the dialog carries the message, a small top padding on the list and the
     * "Remind me later" and "No, thanks" buttons; with false it is a plain list with a Close
     * button.
     */
    public void showDialog(boolean showtext) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // set title and text
            builder.setTitle("Bluepeak Studio");
            if (showtext)
                builder.setMessage("If you enjoy using this app, please support us by liking or following us on your favorite social medium/media!");

            // set the view
            LinearLayout layout = viewFactory.createVerticalLayout(context);
            layout.setGravity(Gravity.CENTER);

            {
                // Clearing first keeps repeated calls from adding duplicate entries to the shared
                // list.
                items.clear();
                Map<String, Object> data;

                // Each entry's id selects the action in the click handler, while line1, line2 and
                // img are bound to the row views by the SimpleAdapter.
                data = new HashMap<String, Object>();
                data.put("id", "facebook");
                data.put("line1", "Facebook");
                data.put("line2", "facebook.com/BluepeakStudio");
                data.put("img", R.drawable.icon_facebook);
                items.add(data);
                data = new HashMap<String, Object>();
                data.put("id", "twitter");
                data.put("line1", "Twitter");
                data.put("line2", "twitter.com/BluepeakStudio");
                data.put("img", R.drawable.icon_twitter);
                items.add(data);
                data = new HashMap<String, Object>();
                data.put("id", "googleplus");
                data.put("line1", "Google Plus");
                data.put("line2", "plus.google.com/000000000000000000000");
                data.put("img", R.drawable.icon_googleplus);
                items.add(data);
                data = new HashMap<String, Object>();
                data.put("id", "linkedin");
                data.put("line1", "LinkedIn");
                data.put("line2", "linkedin.com/company/Bluepeak-Studio");
                data.put("img", R.drawable.icon_linkedin);
                items.add(data);
                data = new HashMap<String, Object>();
                data.put("id", "youtube");
                data.put("line1", "YouTube");
                data.put("line2", "youtube.com/BluepeakStudioMobile");
                data.put("img", R.drawable.icon_youtube);
                items.add(data);

                data = new HashMap<String, Object>();
                data.put("id", "website");
                data.put("line1", "Website");
                data.put("line2", "bluepeakstudio.example");
                data.put("img", R.drawable.icon_browser);
                items.add(data);


            }

            // The ListView shows this text only while its adapter has no items.
            TextView emptyView = viewFactory.createTextView(context, "Loading");
            layout.addView(emptyView);


            ListView listView = new ListView(context);

            if (showtext) listView.setPadding(0, NetworkUtils.dpToPx(context, 5), 0, 0);

            // A transparent cache hint keeps the list background from flashing while scrolling.
            listView.setCacheColorHint(0x00000000);
            listView.setEmptyView(emptyView);

            // Read from the default PrefsStore; any value other than "dark" uses the popup row
            // layout.
            String vSetting_ThemeType = new PrefsStore(context).getString("settings_themetype", "light");
            ListAdapter adapter = null;

            // setup the list adapter
            if (!vSetting_ThemeType.equals("dark"))
                adapter = new SimpleAdapter(context, items, R.layout.list_item1_popup, new String[]{"line1", "line2", "img"}, new int[]{R.id.text1, R.id.text2, R.id.image1});
            else
                adapter = new SimpleAdapter(context, items, R.layout.list_item1, new String[]{"line1", "line2", "img"}, new int[]{R.id.text1, R.id.text2, R.id.image1});

            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            layout.addView(listView);

            // open the chosen page
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long longid) {
                    try {
                        // The adapter shows items in list order, so the clicked position maps to
                        // the same entry.
                        Map<String, Object> data = items.get(position);
                        String id = "";
                        try {
                            id = (String) data.get("id");
                        } catch (Exception e) {
                        }
                        // A missing id falls through to no branch, so the click does nothing.
                        if (id == null) id = "";

                        if (id.equals("review")) {
                            StoreLinks.openStorePage(context, AppInfo.getStoreUrl(context, ""));
                        } else if (id.equals("facebook")) {
                            try {
                                // getPackageInfo throws when the native app is missing, which
                                // routes the click to the web page instead.
                                context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/BluepeakStudio"));
                                // The new-task flag lets startActivity work when the stored
                                // context is not an Activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/BluepeakStudio"));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                } catch (Exception e2) {
                                }
                            }
                        } else if (id.equals("twitter")) {
                            try {
                                // If no app handles the app scheme, startActivity throws and the
                                // web address is opened instead.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=BluepeakStudio"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com/BluepeakStudio"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }

                        } else if (id.equals("googleplus")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/000000000000000000000/posts"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else if (id.equals("website")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bluepeakstudio.example/"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else if (id.equals("linkedin")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.linkedin.com/company/Bluepeak-Studio"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else if (id.equals("youtube")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/user/bluepeakstudiomobile"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else if (id.equals("foursquare")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.foursquare.com/"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    } catch (Exception e) {
                    }
                }
            });

            layout.setPadding(NetworkUtils.dpToPx(context, 5), NetworkUtils.dpToPx(context, 5), NetworkUtils.dpToPx(context, 5), NetworkUtils.dpToPx(context, 5));

            builder.setView(layout);

            // The button set depends on showtext, matching the message shown above.
            if (showtext) {
                // set buttons
                builder.setPositiveButton("Remind me later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Dismisses through the stored dialog field; prefs are untouched, so
                            // shouldShow may offer the prompt again later.
                            SocialMediaPrompt.this.dialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });
                builder.setNeutralButton("No, thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Clearing showagain makes shouldShow return false on every later
                            // call.
                            prefs.putBoolean("showagain", false);
                        } catch (Exception e) {
                        }
                        try {
                            SocialMediaPrompt.this.dialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });
            } else {
                // set buttons
                builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            SocialMediaPrompt.this.dialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });
            }

            // show both displays the dialog and returns it, and that result is kept for the button
            // handlers.
            dialog = builder.show();

        } catch (Exception e) {
        }
    }

}
