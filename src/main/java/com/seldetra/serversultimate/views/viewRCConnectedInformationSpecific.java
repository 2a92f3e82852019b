/*
 * Shows a read-only information page for one saved server, using the DataSaveServers passed in the
 * intent. The page lists the server's status with uptime, its start count and total running time,
 * its creation and edit times, and its three unique IDs. onCreate builds the whole view tree in
 * code through ViewFactory instead of from a layout resource. The options menu adds a Copy entry
 * that opens a picker and puts the chosen value, only the unique ID, on the clipboard with a short
 * toast.
 */
package com.seldetra.serversultimate.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimatepro.R;

import java.util.Date;

import org.json.JSONObject;

public class viewRCConnectedInformationSpecific extends AppCompatActivity {

    String urlData = "";
    /**
     * Parsed form of urlData when that text is a JSON object; otherwise it stays null.
     */
    JSONObject info = null;
    ViewFactory layoutBuilder = new ViewFactory();
    DataSaveSettings settings = null;
    /**
     * Server whose details are shown. It defaults to an empty DataSaveServers so that the title
     * and rows below can read its fields.
     */
    DataSaveServers servers = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        // Missing extras or failed casts are skipped by the empty catch, and the defaults below
        // then apply.
        try {
            if (getIntent().getExtras()!=null) {
                settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
                servers = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");

                DataSaveServers servers = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
                urlData = getIntent().getExtras().getString("_url_data_string");
            }
        } catch (Exception p) {

        }

        if (settings==null)
            settings = new DataSaveSettings();
        if (servers==null)
            servers = new DataSaveServers();
        if (urlData==null) {
            urlData = "";
        } else {
            // When urlData parses as a JSON object, it is replaced by the object's toString form.
            // Text that does not parse keeps its original value, because the exception is dropped.
            try {
                info = new JSONObject(urlData);
                urlData = info.toString();
            } catch (Exception e) {

            }
        }


        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this) + "Information");
        getSupportActionBar().setSubtitle(ThemeUtils.getActivityPadding(this) + servers.general_name);


        setSupportProgressBarIndeterminateVisibility(false);


        // The nesting is parent_layout, then ll, then scrollview, then scrollview_layout. Rows go
        // into scrollview_layout, which has 10dp side padding, and parent_layout adds another 5dp
        // before it becomes the content view.
        LinearLayout ll = layoutBuilder.createVerticalLayout(this);


        ScrollView scrollview = layoutBuilder.createScrollView(this);
        LinearLayout scrollview_layout = layoutBuilder.createVerticalLayout(this);
        scrollview_layout.setPadding(NetworkUtils.dpToPx(this, 10), 0, NetworkUtils.dpToPx(this, 10), 0); //android:padding="10dip"
        scrollview.addView(scrollview_layout);
        ll.addView(scrollview);




        LinearLayout parent_layout = layoutBuilder.createVerticalLayout(this);
        parent_layout.addView(ll);




        // The connect help section appears only when ServerTypes returns non-empty instructions
        // for this server. The helper is called a second time to get the text itself.
        if (!ServerTypes.getConnectionInstructions(servers).equals("")) {

            scrollview_layout.addView(layoutBuilder.createSectionHeader(this, "Connect help"));
            scrollview_layout.addView(layoutBuilder.createTextView(this, ServerTypes.getConnectionInstructions(servers)));
            scrollview_layout.addView(layoutBuilder.createSpacer(this));
        }



        scrollview_layout.addView(layoutBuilder.createSectionHeader(this, "Status"));
            if (servers.general_is_started) {
                scrollview_layout.addView(layoutBuilder.createRow(this, "Running", "Yes"));
                // A start time of 0 or 1 counts as unknown and shows a fixed 00:00:00. Otherwise
                // uptime is the current time minus the start time; for example, a server started
                // 90,000 ms ago passes 90000 to formatDuration.
                if (servers.statistics_startedlast>1) {
                    long curDate = new Date().getTime();
                    scrollview_layout.addView(layoutBuilder.createRow(this, "Uptime", NetworkUtils.formatDuration(curDate-servers.statistics_startedlast)));
                } else {
                    scrollview_layout.addView(layoutBuilder.createRow(this, "Uptime", "00:00:00"));
                }
            } else {
                scrollview_layout.addView(layoutBuilder.createRow(this, "Running", "No"));
            }
        scrollview_layout.addView(layoutBuilder.createSpacer(this));


        scrollview_layout.addView(layoutBuilder.createSectionHeader(this, "More"));
            scrollview_layout.addView(layoutBuilder.createRow(this, "Started", servers.statistics_startedtimes + "x"));
            // For a running server the current session is added to the stored total; for example,
            // 3,600,000 plus 60,000 gives 3,660,000 ms. A stopped server shows the stored total
            // alone.
            if (servers.general_is_started && servers.statistics_startedlast>1) {
                long curDate = new Date().getTime();
                scrollview_layout.addView(layoutBuilder.createRow(this, "Total running time", NetworkUtils.formatDuration(servers.statistics_runningtime_total+(curDate-servers.statistics_startedlast))));
            } else {
                scrollview_layout.addView(layoutBuilder.createRow(this, "Total running time", NetworkUtils.formatDuration(servers.statistics_runningtime_total)));
            }
            scrollview_layout.addView(layoutBuilder.createRow(this, "Created", NetworkUtils.formatDateTime(servers.statistics_created)));
            scrollview_layout.addView(layoutBuilder.createRow(this, "Edited", NetworkUtils.formatDateTime(servers.statistics_edited)));

            scrollview_layout.addView(layoutBuilder.createRow(this, "ID Normal", servers.general_uniqueid));
            scrollview_layout.addView(layoutBuilder.createRow(this, "ID Short", servers.general_uniqueid_short));
            // Prefixing an empty string turns the numeric ID into the text that createRow takes.
            scrollview_layout.addView(layoutBuilder.createRow(this, "ID Number", "" + servers.general_uniqueid_number));



        parent_layout.setPadding(NetworkUtils.dpToPx(this, 5), 0, NetworkUtils.dpToPx(this, 5), 0); //android:padding="5dip"
        setContentView(parent_layout);

        
    }

    
    
    
    /**
     * Adds the Copy item with id 13, the id that onOptionsItemSelected checks for.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 13, Menu.NONE, "Copy").setIcon(R.drawable.icon_menu_copy_dark), 5);
    	
    	return true;
    }

    /**
     * Labels for the picker. The dialog callback indexes this array with which, and only the
     * 'Unique ID' label maps to a value, so any other label would copy an empty string.
     */
    String dialogItems[] = {"Unique ID"};
    @SuppressLint("NewApi")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 13) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(dialogItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    String ulog = "";
                    if (dialogItems[which].equals("Unique ID")) {
                        ulog = servers.general_uniqueid;
                    }

                    // Before Honeycomb only the text-based clipboard manager exists. Later
                    // versions take a ClipData labelled 'Copied data'.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(ulog);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = ClipData.newPlainText("Copied data", ulog);
                        clipboard.setPrimaryClip(clip);
                    }

                    try {
                        // A failure showing the toast is ignored, so the copy made above still
                        // stands.
                        Toast.makeText(viewRCConnectedInformationSpecific.this, "Copied: '" + ulog + "'!", Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {

                    }
                }
            });
            builder.setTitle("Copy");
            AlertDialog alert = builder.create();
            alert.show();
    		
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

        // Reached only after the Copy dialog has been shown, and reports the menu event as
        // handled.
        return true;
    }

}
