/*
 * Builds dialog contents for picking a file, folder, Wi-Fi network, installed app, server or plain
 * list item, from this device or from a remote device over HTTP, and hands back an
 * AlertDialog.Builder for the caller to finish and show. Each create method first stores the
 * context (and, where given, the server) in fields and builds a layout around mainList. The
 * browser dialogs then call browseFolder, which either reads the local file system into DataOther
 * records or starts a thread that downloads and deserializes a list from the remote device. Either
 * way the records reach showFileList, showWifiList or showAppList, which rebuild the rows maps
 * (keys line1, line2, img) behind a SimpleAdapter along with parallel lists of paths, SSIDs or
 * package names indexed by row position. All of this lives in instance fields that every create
 * call overwrites, so one instance serves one dialog at a time, and the caller reads the public
 * fields back after the user acts.
 */
package com.seldetra.serversultimate.classes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TextView;
import android.widget.Toast;

import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimatepro.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the state of the one dialog it is currently building; background threads report back
 * through handler, and list clicks map a row position onto the parallel lists below.
 */
public class ServerBrowser {
	/**
	 * Set by createTextDialog; the caller reads the typed text from it when the dialog's buttons
	 * are pressed.
	 */
	public EditText inputField;
	/**
	 * Set by createMessageDialog so the caller can check whether the user ticked the box.
	 */
	public CheckBox dontShowAgainBox;
	/**
	 * Kept so the button listeners in showLimitDialog can dismiss the dialog they belong to.
	 */
	Dialog dialog;

    ViewFactory viewFactory = new ViewFactory();

	
	/**
	 * Replaced by every create method; later adapters, alerts and posted runnables all use
	 * whichever context was stored last.
	 */
	Context context = null;
	/**
	 * Null means local mode (file system, local Wi-Fi, installed packages); non-null switches
	 * browseFolder, createWifiDialog and createAppListDialog to the remote HTTP endpoints built
	 * from its address, port and credentials.
	 */
	DataSaveServers server = null;
	
	
	public WifiManager wifiManager = null;
	public BroadcastReceiver wifiReceiver = null;
	
	/**
	 * filePaths and fileItems stay parallel to the rows of the file list, so a clicked position
	 * indexes all three.
	 */
	public List<String> filePaths = null;
	public List<DataOther> fileItems = null;
	
	/**
	 * basePath is where a browser dialog starts, requestedPath is the folder being loaded, and
	 * currentDir changes only after a listing loads without error.
	 */
	public String basePath = "/";
	public String requestedPath = "/";
	public String currentDir = "/";
	
	/**
	 * Null shows every file; otherwise a file is listed only if its name ends with one of these
	 * suffixes. Folders are always listed.
	 */
	String[] extensionFilter = null;
	
	LinearLayout contentLayout;
	/**
	 * The one list of most dialogs, and the left column of a two-column createListDialog.
	 */
	public ListView mainList = null;
	TextView pathView;

	/**
	 * Used only in two-column mode: secondList is the right column, touchedView the list the user
	 * last drove, and activeView latches the list that started the current gesture.
	 */
	ListView secondList = null;
	View touchedView = null;
	View activeView = null;
	/**
	 * Width of the wider of the two columns in pixels, or 0 when it couldn't be measured.
	 */
	public int columnWidth = 0;

	
	/**
	 * Set by createSaveFileDialog; the caller reads the chosen name from filenameField.
	 */
	public EditText filenameField;
	public String fileName;
	/**
	 * row is scratch space for the map being built; rows backs the adapter currently set on
	 * mainList.
	 */
	Map<String, Object> row;
	List<Map<String, Object>> rows = null;
	/**
	 * Picks the comparator branch while sorting local folder contents.
	 */
	String sortOrder = "";
	
	/**
	 * Keys supplied to createServerListDialog, in the same order as its rows.
	 */
	public List<String> serverKeys = null;
	
	/**
	 * Parallel to the rows of the app list, so position i gives the label and package of row i.
	 */
	public List<String> appNames = null;
	public List<String> packageNames = null;
	
	/**
	 * Parallel to the rows of the Wi-Fi list, refilled on each showWifiList.
	 */
	public List<String> ssids = null;
	public List<String> bssids = null;
	
	/**
	 * Each fetch method stores the thread it starts here.
	 */
	Thread wifiThread = null;
	Thread appsThread = null;
	Thread folderThread = null;
	Object loadedData = null;
	
	/**
	 * Posts results from the fetch threads back onto the thread that built this object.
	 */
	public Handler handler = null;
	/**
	 * Handler() binds to the current thread's Looper, so build this object on a thread that has
	 * one (normally the UI thread). Otherwise the exception is swallowed, handler stays null, and
	 * the remote fetches have nothing to post to.
	 */
	public ServerBrowser() {
		try{
			handler = new Handler();
		} catch(Exception e) { }
	}
	
	/**
	 * Shows the "can't add more items" notice with Purchase, Rate and Close buttons; the shown
	 * dialog is kept in the dialog field so each button can dismiss it.
	 */
	public void showLimitDialog(final Context context) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle("Information");

        LinearLayout contentLayoutSubAll = viewFactory.createVerticalLayout(context);
        LinearLayout contentLayoutSubD = viewFactory.createVerticalLayout(context);
        ScrollView scroll = viewFactory.createScrollView(context);
        scroll.addView(contentLayoutSubD);
        contentLayoutSubAll.addView(scroll);

		TextView ddd = new TextView(context);

        // The custom text style applies unless the theme setting is "dark"; an absent setting
        // counts as "light".
        if (!new PrefsStore(context).getString("settings_themetype", "light").equals("dark"))
            ddd.setTextAppearance(context, R.style.AlertDialogCustom);

        ddd.setText("You can't add more items in this free version. Remove some items and try again.\n\nPlease consider buying " + AppInfo.getAppName(context, "paid") + " to help development, remove advertisements and add unlimited items!" + " And if not we would really appreciate it if you could rate this app.\n\nFor help or questions you can contact us at support@appdev.example");
        contentLayoutSubD.addView(ddd);

        // Pads the content by 5 dp on every side, converted to pixels for this screen.
        contentLayoutSubAll.setPadding(NetworkUtils.dpToPx(context, 5), NetworkUtils.dpToPx(context, 5), NetworkUtils.dpToPx(context, 5), NetworkUtils.dpToPx(context, 5));
        alertDialogBuilder.setView(contentLayoutSubAll);



		// set dialog message 
		alertDialogBuilder
			.setPositiveButton("Purchase", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int id) {
					// Purchase opens the store page for the paid edition.
					StoreLinks.openStorePage(context, AppInfo.getStoreLink(context, "paid"));
					
					try {
						// Dismisses through the field set at the end of this method; the catch
						// covers a dialog field that isn't set.
						ServerBrowser.this.dialog.dismiss();
					} catch (Exception e) {}
				}
			})
			.setNegativeButton("Rate", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int id) {
					// Rate opens a store link taken from AppInfo with a different key from the
					// Purchase button.
					StoreLinks.openStorePage(context, AppInfo.getStoreLink(context, ""));
					
					try {
						ServerBrowser.this.dialog.dismiss();
					} catch (Exception e) {}
				}
			})
			.setNeutralButton("Close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int id) {

                    try {
                        ServerBrowser.this.dialog.dismiss();
                    } catch (Exception e) {}

				}
			});
		
		// show() both creates and displays the dialog; its return value is what the buttons above
		// dismiss.
		dialog = alertDialogBuilder.show();
	}
	
	/**
	 * Tells the user the trial is over and offers the store page of the paid edition.
	 */
	public void showTrialEndedDialog(final Context context) {

        // setCancelable(false) below means back and outside taps don't close it; only the two
        // buttons do.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Information")
                .setMessage("Your trial of " + AppInfo.getAppName(context, "") + " has ended. In order to continue using this app you will need to buy " + AppInfo.getAppName(context, "paid") + " from " + StoreLinks.getStoreName(context) + ".\n\nUnfortunately we can't offer a free version since we would be losing money and would not be able to implement all the servers. If you have questions or comments you can always contact us at support@appdev.example")
                .setPositiveButton("Show on " + StoreLinks.getStoreName(context), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        StoreLinks.openStorePage(context, AppInfo.getStoreLink(context, "paid"));
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setCancelable(false).create();
        dialog.show();

	}
	
	/**
	 * Runs on a new thread: asks the remote device to list requestedPath, downloads the serialized
	 * reply, checks its shape and posts showFileList to handler so the views are updated on the
	 * handler's thread.
	 */
	public void fetchRemoteFiles() {

		folderThread = new Thread(new Runnable() {
	        public void run() {
	        	try {
                    // The path and credentials are URL-encoded as UTF-8 so slashes, spaces and
                    // symbols survive the query string.
                    URL urls = new URL("http://" + server.general_ip + ":" + server.general_port1 + "/other/download/?action=dirfilelist&action1=" + URLEncoder.encode(requestedPath, "UTF-8") + "&username=" + URLEncoder.encode(server.general_username, "UTF-8") + "&password=" + URLEncoder.encode(server.general_password, "UTF-8") + "&conntype=app");

                    try {
                        // A first connect() only probes reachability; if it fails, one "couldn't
                        // connect" alert is posted and the thread ends without reading.
                        urls.openConnection().connect();
                    }
                    catch(Exception e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                NetworkUtils.showAlert(context, "Error", "We couldn't connect to the 'Remote Control App' server of the device you are trying to connect to. Is the 'Remote Control App' server running on the other device?");
                            }
                        });

                        return;
                    }

                    // openStream opens a fresh connection for the actual download.
                    InputStream urlread = new BufferedInputStream(urls.openStream());
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buff = new byte[1024];
                    int bytesRead = 0;
                    try {
                        // Copies the whole body into memory in 1024-byte chunks until read returns
                        // -1 at the end of the stream.
                        while( (bytesRead = urlread.read(buff)) != -1) {
                            bos.write(buff, 0, bytesRead);
                        }
                    } finally {
                        // Closes the stream even when a read throws; the exception still reaches
                        // the outer catch.
                        urlread.close();
                    }
                    bos.flush();
                    byte[] responseBytes = bos.toByteArray();
                    bos.close();

                    final Object loadedData = DataSaveUtils.deserialize(responseBytes);

					// Accepts an ArrayList that is empty or whose first element is a DataOther;
					// only element 0 is checked. An empty list passes here and is then reported by
					// showFileList.
					if(!(loadedData instanceof ArrayList<?>) || (((ArrayList<?>)loadedData).size() != 0 && !(((ArrayList<?>)loadedData).get(0) instanceof DataOther))) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                NetworkUtils.showAlert(context, "Error", "The data returned is not valid. Do you have a stable internet connection for this device and the server?");
                            }
                        });

						return;
					}
					
					// The cast and showFileList run on the handler's thread because they touch
					// views.
					handler.post(new Runnable() {
						@Override
						public void run() {
							@SuppressWarnings("unchecked")
							ArrayList<DataOther> alD = (ArrayList<DataOther>) loadedData;
							showFileList(alD);
						}
					});
	        	} catch(Exception e) {
	        		String errormssg = "Error:" + e.getMessage();
                    // Every other failure (bad URL, read error, deserialize error) ends in the
                    // same "data not valid" alert.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            NetworkUtils.showAlert(context, "Error", "The data returned is not valid. Do you have a stable internet connection for this device and the server?");
                        }
                    });
	        	}
	        }
	    });
		folderThread.start();
		
	}
	
	/**
	 * Returns currentDir with exactly one trailing slash added when missing: "/sdcard" gives
	 * "/sdcard/", "/sdcard/" is returned as is, and null gives "/".
	 */
	public String getCurrentDir() {
		if(currentDir == null)
			return "/";
		if(currentDir.endsWith("/"))
			return currentDir;
		return currentDir + "/";
	}
	
	/**
	 * Returns a builder holding one text field created from dir; the caller adds the buttons and
	 * reads inputField.
	 */
	public AlertDialog.Builder createTextDialog(final Context ctx, final String msg, final String dir) {

		context = ctx;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(msg);
		LinearLayout contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		
		inputField = viewFactory.createEditText(context, dir);

		contentLayout.addView(inputField);
		builder.setView(contentLayout);

		return builder;

	}



	/**
	 * Turns a listing into list rows. Element 0 must be the info record (parent folder, top-folder
	 * flag, load error); the rest are files and folders. Successful calls replace currentDir and
	 * the parallel filePaths, fileItems and rows lists.
	 */
	public void showFileList(ArrayList<DataOther> alD) {

        try {


            // An empty listing has no info record, so it is reported and the current list is left
            // as it was.
            if (alD.size() == 0) {
                NetworkUtils.showAlert(context, "Error", "The returned data was not valid, please try again.");
                return;
            }
            DataOther DOinfo = alD.get(0);
            // A load error is shown and returns before currentDir changes, so the dialog stays on
            // the folder it was showing.
            if (DOinfo._filelist_info_loadingerror) {
                NetworkUtils.showAlert(context, "Error", "Error loading: " + DOinfo._filelist_info_loadingerrormssg);
                return;
            }

            // currentDir only changes here, once the listing is known to be usable.
            currentDir = requestedPath;

            // pathView may not be set, so a failure to update the label is ignored rather than
            // abandoning the list.
            try {
                pathView.setText(currentDir);
            } catch(Exception e) {}

            // Fresh lists each time, so positions always refer to the listing now shown.
            filePaths = new ArrayList<String>();
            fileItems = new ArrayList<DataOther>();
            rows = new ArrayList<Map<String, Object>>();

            // Outside the top folder an "../" row goes first. Its fileItems entry is the info
            // record and its filePaths entry the parent, so a click on row 0 navigates up.
            if (!DOinfo._filelist_info_istopfolder) {
                filePaths.add(DOinfo._filelist_info_topfolder);

                row = new HashMap<String, Object>();
                row.put("line1", "../");
                row.put("line2", "go one folder up");
                row.put("img", android.R.drawable.ic_menu_revert);
                rows.add(row);
                fileItems.add(DOinfo);
            }

            // The info record is also in alD, but its generaltype isn't "file", so the check below
            // skips it.
            for (DataOther item : alD) {

                if (!item._filelist_generaltype.equals("file"))
                    continue;

                // Folders are listed whatever extensionFilter holds.
                if (!item._filelist_file_isfile) {
                    //folder
                    filePaths.add(item._filelist_file_path);
                    fileItems.add(item);

                    row = new HashMap<String, Object>();
                    row.put("line1", item._filelist_file_name + "/");

                    // lastmodified is formatted as a date only, for example " (2020-01-31)".
                    String extraLogText = " (" + new SimpleDateFormat("yyyy-MM-dd").format(item._filelist_file_lastmodified) + ")";
                    String temp = "-";
                    // The child count shows only for readable folders: 1 gives "1 file", 0 or 3
                    // give "0 files" or "3 files", unreadable gives "-".
                    if (item._filelist_file_canberead) {
                        if (item._filelist_file_containsamountfiles == 1)
                            temp = item._filelist_file_containsamountfiles + " file";
                        else
                            temp = item._filelist_file_containsamountfiles + " files";
                    }
                    row.put("line2", temp + extraLogText);
                    row.put("img", NetworkUtils.getIconForFileName("folder"));

                    rows.add(row);
                } else {

                    String filename = item._filelist_file_name;

                    // Without a filter every file gets a row showing its size and date.
                    if (extensionFilter == null) {
                        fileItems.add(item);
                        filePaths.add(item._filelist_file_path);

                        row = new HashMap<String, Object>();
                        row.put("line1", filename);

                        String extraLogText = " (" + new SimpleDateFormat("yyyy-MM-dd").format(item._filelist_file_lastmodified) + ")";
                        String temp = FileUtils.formatFileSize(item._filelist_file_size);
                        row.put("line2", temp + extraLogText);
                        row.put("img", NetworkUtils.getIconForFileName(filename));

                        rows.add(row);
                    } else {
                        // Suffixes are matched with endsWith, so case matters. With {".txt",
                        // ".log"}, "a.log" matches on the second pass, "a.LOG" matches nothing,
                        // and the break keeps a file from being added twice.
                        for (int tel = 0; tel < extensionFilter.length; tel++) {
                            if (filename.endsWith(extensionFilter[tel])) {
                                fileItems.add(item);
                                filePaths.add(item._filelist_file_path);

                                row = new HashMap<String, Object>();
                                row.put("line1", filename);

                                String extraLogText = " (" + new SimpleDateFormat("yyyy-MM-dd").format(item._filelist_file_lastmodified) + ")";
                                String temp = FileUtils.formatFileSize(item._filelist_file_size);
                                row.put("line2", temp + extraLogText);
                                row.put("img", NetworkUtils.getIconForFileName(filename));

                                rows.add(row);
                                break;
                            }
                        }
                    }
                }

            }

            SimpleAdapter adapter = null;


            // The popup row layout is used unless the theme is dark.
            if (!new PrefsStore(context).getString("settings_themetype", "light").equals("dark")) {
                adapter = new SimpleAdapter(
                        context, rows, R.layout.list_item1_popup,
                        new String[]{"line1", "line2", "img"},
                        new int[]{R.id.text1, R.id.text2, R.id.image1});
            } else {
                adapter = new SimpleAdapter(
                        context, rows, R.layout.list_item1,
                        new String[]{"line1", "line2", "img"},
                        new int[]{R.id.text1, R.id.text2, R.id.image1});
            }
            // Only Bitmap images are bound here; returning false leaves every other value to
            // SimpleAdapter's default binding. The single & evaluates both instanceof tests.
            adapter.setViewBinder(new ViewBinder() {
                                      @Override
                                      public boolean setViewValue(View view, Object data, String textRepresentation) {
                                          if (view instanceof ImageView & data instanceof Bitmap) {
                                              ImageView iv = (ImageView) view;
                                              iv.setImageBitmap((Bitmap) data);
                                              return true;
                                          } else
                                              return false;
                                      }
                                  }
            );
            mainList.setAdapter(adapter);

        } catch (Exception e) {
            NetworkUtils.showAlert(context, "Error", "The returned data was not valid, please try again.");
        }
	}
	
	/**
	 * Returns a builder with a scrollable message and a "Don't show again" box; the caller adds
	 * the buttons and reads dontShowAgainBox.
	 */
	public AlertDialog.Builder createMessageDialog(Context ctx, final String title, final String msg) {
		
		context = ctx;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		LinearLayout contentLayoutSubAll = new LinearLayout(context);
		contentLayoutSubAll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout contentLayoutSubD = new LinearLayout(context);
		contentLayoutSubD.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(context);
		
		TextView ddd = new TextView(context);


        // Both the message and the checkbox get the custom style unless the theme is dark.
        if (!new PrefsStore(ctx).getString("settings_themetype", "light").equals("dark"))
            ddd.setTextAppearance(ctx, R.style.AlertDialogCustom);

		ddd.setText(msg);
		contentLayoutSubD.addView(ddd);

        dontShowAgainBox = viewFactory.createCheckBox(context, "Don't show again.", false);


        if (!new PrefsStore(ctx).getString("settings_themetype", "light").equals("dark"))
            dontShowAgainBox.setTextAppearance(ctx, R.style.AlertDialogCustom);

        contentLayoutSubD.addView(dontShowAgainBox);

        // Only the message and checkbox scroll; the outer layout carries the 5 dp padding.
        scroll.addView(contentLayoutSubD);
		contentLayoutSubAll.addView(scroll);
		
		contentLayoutSubAll.setPadding(NetworkUtils.dpToPx(ctx, 5), NetworkUtils.dpToPx(ctx, 5), NetworkUtils.dpToPx(ctx, 5), NetworkUtils.dpToPx(ctx, 5));
		builder.setView(contentLayoutSubAll);
		
		return builder;
	}


    /**
     * Shows caller-supplied rows (maps with line1, line2, img) in one list or split into two
     * columns, and reports a click as an index into rows for both layouts.
     */
    @SuppressLint("NewApi")
    public AlertDialog.Builder createListDialog(Context ctx, final String title, View header, boolean twoColumns, final ArrayList<Map<String, Object>> rows, final IntCallback callback) {
		context = ctx;

        // The theme is read once and picks the divider drawables below.
        final boolean darkTheme = new PrefsStore(context).getString("settings_themetype", "light").equals("dark");

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // A null or empty title leaves the dialog without a title bar.
        if (title != null && !title.equals(""))
            builder.setTitle(title);

		LinearLayout contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);

        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        // Horizontal padding of 10 dp; no vertical padding.
        contentLayout.setPadding(NetworkUtils.dpToPx(context, 10), 0, NetworkUtils.dpToPx(context, 10), 0);


        // An optional header view is followed by a divider as tall as the drawable's intrinsic
        // height.
        if (header != null) {
            contentLayout.addView(header);

			View View01 = new View(context);
			Drawable dividerDrawable = null;
			if (darkTheme) {
				dividerDrawable = context.getResources().getDrawable(R.drawable.list_divider_holo_dark);
            } else {
				dividerDrawable = context.getResources().getDrawable(R.drawable.list_divider_holo_light);
            }
			// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	        	View01.setBackgroundDrawable(dividerDrawable);
	        } else {
	        	View01.setBackground(dividerDrawable);
	        }
			int dividerHeight = dividerDrawable.getIntrinsicHeight();
			View01.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));
			contentLayout.addView(View01);
        }

        // Cleared so no list or touch state from an earlier dialog carries into this one.
        mainList = null;
        secondList = null;
        touchedView = null;
        activeView = null;
        // Two columns: rows are split between two ListViews that scroll and click as one grid.
        if (twoColumns) {

            //double view
			View View02 = new View(context);
			Drawable dividerDrawable = null;
			if (darkTheme) {
				dividerDrawable = context.getResources().getDrawable(R.drawable.list_divider_holo_dark);
            } else {
				dividerDrawable = context.getResources().getDrawable(R.drawable.list_divider_holo_light);
            }
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	        	View02.setBackgroundDrawable(dividerDrawable);
	        } else {
	        	View02.setBackground(dividerDrawable);
	        }
			int dividerHeight = dividerDrawable.getIntrinsicHeight();
			View02.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));
			contentLayout.addView(View02);

            // rows are dealt alternately to the left and the right column
            ArrayList<Map<String, Object>> mapLeftMain = new ArrayList<Map<String, Object>>();
            ArrayList<Map<String, Object>> mapRightMain = new ArrayList<Map<String, Object>>();

            // rightTotal counts rows placed on the left and leftTotal those on the right, so a row
            // goes left whenever the columns are even. For rows 0 to 4 that gives left 0, 2, 4 and
            // right 1, 3, which is the index mapping the click listeners undo.
            int leftTotal = 0;
            int rightTotal = 0;

            for (Map<String, Object> map : rows) {
                if ((rightTotal <= leftTotal)) {
                    mapLeftMain.add(map);
                    rightTotal++;
                } else {
                    mapRightMain.add(map);
                    leftTotal++;
                }

            }



            // The horizontal row holding both columns, with a divider drawn only between them.
            LinearLayout ly = new LinearLayout(context, null);
            ly.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
	        ly.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        ly.setOrientation(LinearLayout.HORIZONTAL);

            if (darkTheme) {
            	ly.setDividerDrawable(context.getResources().getDrawable(R.drawable.list_divider_holo_dark));
            } else {
            	ly.setDividerDrawable(context.getResources().getDrawable(R.drawable.list_divider_holo_light));
            }

	        // Left-column adapter over the even-indexed rows.
	        SimpleAdapter adapterTop = new SimpleAdapter(context,
	        		mapLeftMain, R.layout.list_item1,
	        		new String[] { "line1", "line2", "img"}, new int[] { R.id.text1, R.id.text2, R.id.image1});

	        adapterTop.setViewBinder(new ViewBinder() {
	        	@Override
	        	public boolean setViewValue(View view, Object data,String textRepresentation) {
	        		// A null value hides its view and returns true to skip default binding; a
	        		// non-null value makes the view visible again, since list rows are reused.
	        		if(data == null) {
	        			view.setVisibility(View.GONE);
	        			return true;
	        		} else {
	        			view.setVisibility(View.VISIBLE);
	        		}
	        		// A Drawable image is set and then tinted with the theme's primary color; the
	        		// row's image view is cast to ImageViewColor to take the tint.
	        		if (data instanceof Drawable & view instanceof ImageView) {
	        			ImageView iv = (ImageView) view;
	        			iv.setImageDrawable((Drawable) data);

	        			// One state (enabled) mapped to one color, so enabled images get the
	        			// primary color.
	        			ColorStateList colorStates = new ColorStateList(new int[][]{{android.R.attr.state_enabled}}, new int[]{ThemeUtils.getPrimaryColor(context)});
	        			((ImageViewColor) view).setColorFilter(colorStates);

	        			return true;
	        		} else
	        			return false;
                }
	        });

			// Right-column adapter over the odd-indexed rows, bound the same way as the left.
			final SimpleAdapter adapterRight = new SimpleAdapter(context,
	        		mapRightMain, R.layout.list_item1,
	        		new String[] { "line1", "line2", "img"}, new int[] { R.id.text1, R.id.text2, R.id.image1});

	        adapterRight.setViewBinder(new ViewBinder() {
	        	@Override
	        	public boolean setViewValue(View view, Object data,String textRepresentation) {
	        		if(data == null) {
	        			view.setVisibility(View.GONE);
	        			return true;
	        		} else {
	        			view.setVisibility(View.VISIBLE);
	        		}
	        		if (data instanceof Drawable & view instanceof ImageView) {
	        			ImageView iv = (ImageView) view;
	        			iv.setImageDrawable((Drawable) data);

	        			ColorStateList colorStates = new ColorStateList(new int[][]{{android.R.attr.state_enabled}}, new int[]{ThemeUtils.getPrimaryColor(context)});
	        			((ImageViewColor) view).setColorFilter(colorStates);
	        			
	        			return true;
	        		} else
	        			return false;
                }
	        });

            // both columns get the width of the widest one
            columnWidth = Math.max(NetworkUtils.measureListWidth(context, adapterTop), NetworkUtils.measureListWidth(context, adapterRight));

            LinearLayout.LayoutParams linearParams = null;
            LinearLayout.LayoutParams lp = null;

            LinearLayout ld2 = viewFactory.createVerticalLayout(context);
            // Columns get 5 % more than the measured width (200 px gives 210), or wrap their
            // content when nothing was measured.
            if (columnWidth != 0)
                linearParams = new LinearLayout.LayoutParams((int)(columnWidth * 1.05), LinearLayout.LayoutParams.MATCH_PARENT);
            else
                linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

		    // Weight 1 on both columns shares any leftover width equally.
		    linearParams.weight = 1;
            ld2.setLayoutParams(linearParams);
            ld2.setOrientation(LinearLayout.VERTICAL);

            // Scrollbars are off on both lists, as they scroll together.
            mainList = new ListView(context);
            mainList.setFastScrollEnabled(false);
            mainList.setVerticalScrollBarEnabled(false);
            mainList.setCacheColorHint(0);

	        mainList.setAdapter(adapterTop);

            mainList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            mainList.setLayoutParams(lp);
            ld2.addView(mainList);
            ly.addView(ld2);

            // a touch on one list is mirrored to the other so both scroll together
            mainList.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    if (activeView == null)
                        activeView = arg0;
                    if (arg0 == activeView) {
                        touchedView = arg0;
                        // secondList is created further down in this method, before the dialog can
                        // receive any touch.
                        secondList.dispatchTouchEvent(arg1);
                        if (arg1.getAction() == MotionEvent.ACTION_UP) {
                            touchedView = arg0;
                            activeView = null;
                            arg0.performClick();
                        }

                    }

                    return false;
                }
            });
            // Only the list the user touched reports clicks, so the copied touch can't report a
            // second index. Left position 3 maps to rows index 6.
            mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
                    if (callback != null && parent == touchedView) {
                        int posH = position * 2;
                        callback.onIndexSelected(posH);
                    }
                }
            });
            // Only the driving list pushes its first visible row and pixel offset to the other,
            // keeping the rows lined up without feedback.
            mainList.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView arg0, int arg1) {
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (view == touchedView)
                        secondList.setSelectionFromTop(firstVisibleItem, 0 + view.getChildAt(0).getTop());
                }
            });

            //right column
            LinearLayout ld3 = viewFactory.createVerticalLayout(context);
            if (columnWidth != 0)
                linearParams = new LinearLayout.LayoutParams((int)(columnWidth * 1.05), LinearLayout.LayoutParams.MATCH_PARENT);
            else
                linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		    linearParams.weight = 1;
            ld3.setLayoutParams(linearParams);
            // Only the right column gets a weight sum.
            ld3.setWeightSum(1);
            ld3.setOrientation(LinearLayout.VERTICAL);
            secondList = new ListView(context);
            secondList.setFastScrollEnabled(false);
            secondList.setVerticalScrollBarEnabled(false);
            secondList.setCacheColorHint(0);
	        
	        secondList.setAdapter(adapterRight);
            secondList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            secondList.setLayoutParams(lp);
            ld3.addView(secondList);
            ly.addView(ld3);

            secondList.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    if (activeView == null)
                        activeView = arg0;
                    if (arg0 == activeView) {
                        touchedView = arg0;
                        mainList.dispatchTouchEvent(arg1);
                        if (arg1.getAction() == MotionEvent.ACTION_UP) {
                            touchedView = arg0;
                            activeView = null;
                            arg0.performClick();
                        }

                    }

                    return false;
                }
            });
            // Right position 2 maps back to rows index 5, the odd counterpart of the left mapping.
            secondList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
                    if (callback != null && parent == touchedView) {
                        int posH = position * 2 + 1;
                        callback.onIndexSelected(posH);
                    }
                }
            });
            secondList.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView arg0, int arg1) {
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (view == touchedView)
                        mainList.setSelectionFromTop(firstVisibleItem, 0 + view.getChildAt(0).getTop());
                }
            });
            contentLayout.addView(ly);
        } else {

            //single view
            mainList = new ListView(context);
            mainList.setFastScrollEnabled(true);
            mainList.setCacheColorHint(0);
            SimpleAdapter adapter = new SimpleAdapter(
                    context, rows, R.layout.list_item1,
                    new String[]{"line1", "line2", "img"},
                    new int[]{R.id.text1, R.id.text2, R.id.image1});
            adapter.setViewBinder(new ViewBinder() {

                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    if (data == null) {
                        view.setVisibility(View.GONE);
                        return true;
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (data instanceof Drawable & view instanceof ImageView) {
                        ImageView iv = (ImageView) view;
                        iv.setImageDrawable((Drawable) data);

                        ColorStateList colorStates = new ColorStateList(new int[][]{{android.R.attr.state_enabled}}, new int[]{ThemeUtils.getPrimaryColor(context)});
                        ((ImageViewColor) view).setColorFilter(colorStates);

                        return true;
                    } else
                        return false;
                }
            });
            mainList.setAdapter(adapter);
            mainList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            contentLayout.addView(mainList);
            mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
                    if (callback != null)
                        callback.onIndexSelected(position);
                }
            });
        }

		builder.setView(contentLayout);



		
		return builder;
	}
	
	/**
	 * Resolves a start folder and builds a path label, a Paths button, a divider and the list,
	 * then loads the first folder. The caller adds buttons and reads currentDir, filePaths or
	 * fileItems afterwards.
	 */
	public AlertDialog.Builder createFileBrowserDialog(Context ctx, final String title, final String[] filter, String startingDir, final DataSaveServers server1) {
			context = ctx;

        try {
            // A null or empty start becomes the external storage root plus "/" when storage is
            // mounted, else "/". Remote mode always uses "/".
            if (startingDir == null || startingDir.equals("")) {
                if (server1 == null) {
                    String state = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                        startingDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                    else
                        startingDir = "/";
                } else {
                    startingDir = "/";
                }
            }
        } catch(Exception e) {
            startingDir = "/";
        }

			// These fields must be set before browseFolder, which reads extensionFilter and
			// server.
			extensionFilter = filter;
			basePath = startingDir;
			server = server1;
			
			
			try{
				// Locally an existing file is replaced by its folder ("/sdcard/a.txt" gives
				// "/sdcard"); a missing path becomes "/". Remote mode also lands in the else
				// branch, so a remote browser always starts at "/".
				if (FileUtils.fileExists(basePath) && server == null) {
					if (new File(basePath).isFile()) {
						basePath = new File(basePath).getParent();
					}
				} else {
					basePath = "/";
				}
			} catch(Exception e) { basePath = "/"; }
			
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			contentLayout = new LinearLayout(context);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
			
			LayoutInflater mInflater = LayoutInflater.from(context);
            // TextView01 in this inflated row is the path label and Button01 the Paths button.
            View toInflate = mInflater.inflate(R.layout.part_textviewbutton1, contentLayout, false);
            toInflate.setPadding(0, 0, 0, 0);
			
			pathView = (TextView)toInflate.findViewById(R.id.TextView01);

            if (!new PrefsStore(ctx).getString("settings_themetype", "light").equals("dark"))
                pathView.setTextAppearance(ctx, R.style.AlertDialogCustom);

            ((Button)toInflate.findViewById(R.id.Button01)).setText("Paths");
			((Button)toInflate.findViewById(R.id.Button01)).setOnClickListener(new PathsButtonListener());
			contentLayout.addView(toInflate);
			
			
			// Paths is hidden when external storage isn't mounted; Error is caught as well as
			// Exception.
			try {
				String state = Environment.getExternalStorageState();
				if(!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					((Button)toInflate.findViewById(R.id.Button01)).setVisibility(View.GONE);
				}
			} catch(Exception e) { } catch(Error err) { }
			
			
			// The presets are local folders, so Paths is hidden in remote mode.
			if (server1 != null) {
				try {
                    ((Button) toInflate.findViewById(R.id.Button01)).setVisibility(View.GONE);
                }catch(Exception e) { } catch(Error err) { }
			}
			

			if (new PrefsStore(context).getString("settings_themetype", "light").equals("dark")) {
	    		contentLayout.addView(mInflater.inflate(R.layout.part_divider_horiz_dark, contentLayout, false));
	    	} else {
				contentLayout.addView(mInflater.inflate(R.layout.part_divider_horiz_light, contentLayout, false));
	    	}
			
			
			mainList = new ListView(context);
			mainList.setCacheColorHint(0);
			// A click opens the folder at that row's position; file rows are ignored.
			mainList.setOnItemClickListener(new FolderRowListener());
			contentLayout.addView(mainList);
			
			
			// Fills the list before the builder returns in local mode; remote mode fills it later
			// from the fetch thread.
			browseFolder(basePath);
			
			builder.setView(contentLayout);
			return builder;
		
	}




    /**
     * Records input as requestedPath, then builds the listing locally (info record plus one record
     * per entry, passed to showFileList) or leaves it to fetchRemoteFiles, which reads
     * requestedPath.
     */
    public void browseFolder(String input) {
        try {

            requestedPath = input;

            if (server == null) {
                //local

                File rootFolder = new File(requestedPath);

                ArrayList<DataOther> alD = new ArrayList<DataOther>();
                DataOther DOinfo = new DataOther();
                DOinfo._filelist_generaltype = "info";
                DOinfo._filelist_file_isfile = false;
                DOinfo._filelist_file_canberead = true;
                DOinfo._filelist_file_canbewritten = true;
                // Only "/" counts as the top folder; any other path gets an up row.
                if (!requestedPath.equals("/"))
                    DOinfo._filelist_info_istopfolder = false;
                else
                    DOinfo._filelist_info_istopfolder = true;
                // File drops a trailing slash, so "/storage/emulated/0/" has parent
                // "/storage/emulated". At "/" the parent is null, but no up row is shown there.
                DOinfo._filelist_info_topfolder = rootFolder.getParent();
                DOinfo._filelist_file_path = rootFolder.getParent();

                // An unreadable folder sets a load error that showFileList reports instead of
                // changing folder.
                if (rootFolder.isDirectory()) {
                    if (!rootFolder.canRead()) {
                        DOinfo._filelist_info_loadingerror = true;
                        DOinfo._filelist_info_loadingerrormssg = "'" + rootFolder.getName() + "' can't be read";
                    } else {
                        DOinfo._filelist_info_loadingerror = false;
                    }
                } else {
                    // A path that isn't a folder raises no error here: listFiles gives null, the
                    // sort throws, the inner catch keeps only the info record, and the list shows
                    // just the up row.
                    DOinfo._filelist_info_loadingerror = false;
                    DOinfo._filelist_info_loadingerrormssg = "";
                }


                alD.add(DOinfo);
                try {

                    File[] files_array = rootFolder.listFiles();
                    // Set just before sorting, so every local listing is sorted by name,
                    // case-insensitively, A to Z.
                    sortOrder = "nameasc";
                    // The date branches and the fallback compare lastModified as decimal strings;
                    // the fallback puts the larger value first.
                    Arrays.sort(files_array, new Comparator<File>() {
                        @Override
                        public int compare(File f1, File f2) {
                            if (sortOrder.equals("dateasc")) {
                                return String.valueOf(f1.lastModified()).compareTo(String.valueOf(f2.lastModified()));
                            } else if (sortOrder.equals("datedesc")) {
                                return String.valueOf(f2.lastModified()).compareTo(String.valueOf(f1.lastModified()));
                            } else if (sortOrder.equals("nameasc")) {
                                return String.valueOf(f1.getName()).compareToIgnoreCase(String.valueOf(f2.getName()));
                            } else if (sortOrder.equals("namedesc")) {
                                return String.valueOf(f2.getName()).compareToIgnoreCase(String.valueOf(f1.getName()));
                            }

                            return String.valueOf(f2.lastModified()).compareTo(String.valueOf(f1.lastModified()));
                        }
                    });

                    for (File item : files_array) {
                        DataOther DOfile = new DataOther();
                        DOfile._filelist_generaltype = "file";
                        DOfile._filelist_file_name = item.getName();
                        DOfile._filelist_file_path = item.getPath();
                        DOfile._filelist_file_lastmodified = item.lastModified();
                        // Folders store their child count; an unreadable folder makes listFiles
                        // return null, the length access throws, and the folder is marked
                        // unreadable.
                        if (item.isDirectory()) {
                            DOfile._filelist_file_isfile = false;
                            try {
                                DOfile._filelist_file_containsamountfiles = new File(item.getPath()).listFiles().length;
                                DOfile._filelist_file_canberead = true;
                            } catch (Exception e) {
                                DOfile._filelist_file_canberead = false;
                            }
                            DOfile._filelist_file_canbewritten = item.canWrite();
                        } else {
                            // Files store size and read and write flags; the child count stays 0.
                            DOfile._filelist_file_isfile = true;
                            DOfile._filelist_file_size = item.length();
                            DOfile._filelist_file_containsamountfiles = 0;
                            DOfile._filelist_file_canberead = item.canRead();
                            DOfile._filelist_file_canbewritten = item.canWrite();
                        }
                        alD.add(DOfile);
                    }
                } catch (Exception e) {
                }


                showFileList(alD);


            } else {
                //remote
                fetchRemoteFiles();
            }
        } catch(Exception e){}
	}
	
	

	/**
	 * Maps a clicked position to fileItems, which run parallel to the rows including the up row at
	 * 0. Folder rows (and the up row, whose record isn't a file) open via browseFolder; file rows
	 * do nothing.
	 */
	final class FolderRowListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View iv, int position,long id) {
			try {
				DataOther item = fileItems.get(position);
				if(item._filelist_file_isfile)
					return;
				
				try{
					browseFolder(item._filelist_file_path);
				} catch(Exception e) {
					// If browsing the record's path throws, the path stored for the same position
					// is used instead.
					browseFolder(filePaths.get(position));
				}
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Offers preset local folders: the app's external files folder, its parent, the external
	 * storage root and the standard media folders. Two parallel lists keep the labels with
	 * permissions apart from the plain paths used to browse.
	 */
	final class PathsButtonListener implements View.OnClickListener {
		@Override
		@SuppressLint("NewApi")
		public void onClick(View v) {
			try{
				List<String> paths2 = new ArrayList<String>();
				List<String> paths_empty2 = new ArrayList<String>();
				
				
				
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					// getExternalFilesDir(null) is the app's own folder on external storage; its
					// parent is listed next.
					paths2.add(context.getExternalFilesDir(null).getAbsolutePath() + "/");
					paths_empty2.add(context.getExternalFilesDir(null).getAbsolutePath() + "/");
					
					paths2.add(context.getExternalFilesDir(null).getParentFile().getAbsolutePath() + "/");
					paths_empty2.add(context.getExternalFilesDir(null).getParentFile().getAbsolutePath() + "/");
					
					// Before API 8 the standard folders are built by name under the storage root,
					// since getExternalStoragePublicDirectory arrived in API 8.
					if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
						paths2.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
						paths_empty2.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
						
						paths2.add(new File(Environment.getExternalStorageDirectory(), "DCIM").getAbsolutePath() + "/");
						paths_empty2.add(new File(Environment.getExternalStorageDirectory(), "DCIM").getAbsolutePath() + "/");
						
						paths2.add(new File(Environment.getExternalStorageDirectory(), "Documents").getAbsolutePath() + "/");
						paths_empty2.add(new File(Environment.getExternalStorageDirectory(), "Documents").getAbsolutePath() + "/");
						
						paths2.add(new File(Environment.getExternalStorageDirectory(), "Downloads").getAbsolutePath() + "/");
						paths_empty2.add(new File(Environment.getExternalStorageDirectory(), "Downloads").getAbsolutePath() + "/");
						
						paths2.add(new File(Environment.getExternalStorageDirectory(), "Movies").getAbsolutePath() + "/");
						paths_empty2.add(new File(Environment.getExternalStorageDirectory(), "Movies").getAbsolutePath() + "/");
						
						paths2.add(new File(Environment.getExternalStorageDirectory(), "Music").getAbsolutePath() + "/");
						paths_empty2.add(new File(Environment.getExternalStorageDirectory(), "Music").getAbsolutePath() + "/");
						
						paths2.add(new File(Environment.getExternalStorageDirectory(), "Pictures").getAbsolutePath() + "/");
						paths_empty2.add(new File(Environment.getExternalStorageDirectory(), "Pictures").getAbsolutePath() + "/");
					} else {
						paths2.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
						paths_empty2.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
						
						paths2.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/");
						paths_empty2.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/");
						
						paths2.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/");
						paths_empty2.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/");
						
						paths2.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/");
						paths_empty2.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/");
						
						paths2.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/");
						paths_empty2.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/");
						
						paths2.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/");
						paths_empty2.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/");
						
						paths2.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/");
						paths_empty2.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/");
					}
				}
				
				
				// prefix each shown path with its read/write/execute permissions
				int pos = 0;
				for (String dd : paths2) {
					String dirperms = "";
					File dir = new File(dd);
					if(dir.canRead()) {
						dirperms = dirperms + "R";
					}
					if(dir.canWrite()) {
						dirperms = dirperms + "W";
					}
					if(dir.canExecute()) {
						dirperms = dirperms + "X";
					}
					if(dirperms.equals("")) {
						dirperms = "-";
					}
					dirperms = "[" + dirperms + "] ";

					// set only replaces an element, so the size doesn't change and the for-each
					// iterator keeps working.
					paths2.set(pos, (dirperms + dd));
					pos++;
				}
				
				
				final String[] paths = paths2.toArray(new String[0]);
				final String[] paths_empty = paths_empty2.toArray(new String[0]);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// which indexes the plain path list, so the permission prefix never reaches
				// browseFolder.
				builder.setItems(paths, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
						String temppp = paths_empty[which];


						browseFolder(temppp);

					}
				});
				builder.show();
				
			} catch(Exception e) { } catch(Error err) { }
		}
	}
	
	/**
	 * Locally it turns Wi-Fi on if needed, registers a receiver for scan results and starts a
	 * scan; remotely it downloads the other device's list. Both paths end in showWifiList, which
	 * fills the list and ssids/bssids.
	 */
	public AlertDialog.Builder createWifiDialog(Context ctx, DataSaveServers server1, String title) {
		context = ctx;
		server = server1;
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		

		mainList = new ListView(context);
		mainList.setCacheColorHint(0);
		// The empty view shows its text while no scan results are listed.
		mainList.setEmptyView(viewFactory.createTextView(context, "No results yet, try refresh..."));
		contentLayout.addView(mainList);
		ssids = new ArrayList<String>();
		bssids = new ArrayList<String>();
		
		rows = new ArrayList<Map<String, Object>>();
		
		try{
			// The receiver is built in both modes but registered only in local mode; it stays
			// registered until someone unregisters it through the public field.
			wifiReceiver = new BroadcastReceiver(){  
				public void onReceive(Context context, Intent intent){
					try{
						List<ScanResult> results = wifiManager.getScanResults();
						
						ArrayList<DataOther> alD = new ArrayList<DataOther>();
						WifiInfo wifiinfo = wifiManager.getConnectionInfo();
						for (ScanResult result : results) {
							DataOther bll = new DataOther();
							bll._wifilist_bssid = result.BSSID;
							bll._wifilist_ssid = result.SSID;
							bll._wifilist_level = result.level;
							bll._wifilist_frequency = result.frequency;
							
							// A result is marked connected when its BSSID equals that of the
							// current connection; no connection info or no BSSID leaves every flag
							// false.
							if (wifiinfo != null) {
								if (wifiinfo.getBSSID() != null)
									if(result.BSSID.equals(wifiinfo.getBSSID()))
										bll._wifilist_isconnected = true;
							}

							alD.add(bll);
						}
						
						// Broadcasts are delivered on the main thread here, so the list can be
						// updated directly.
						showWifiList(alD);
						
					} catch(Exception e) {}
	             }  
			};  
		} catch(Exception e){}
		
		if(server == null) {
			//run locally
			wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	        if (!wifiManager.isWifiEnabled()) {
	        	try{
	        		Toast.makeText(context, "Enabling WIFI", Toast.LENGTH_SHORT).show();
	        		// Wi-Fi is only switched on when off; any failure is ignored and the scan is
	        		// still started.
	        		wifiManager.setWifiEnabled(true);
	        	} catch(Exception e) {}
	        }
	        
	        
	        try{
	        	context.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	        } catch(Exception e){}
	        // Results arrive later through wifiReceiver; until then the empty view shows.
	        wifiManager.startScan(); 
		} else {
			//run remotely
			fetchWifiNetworks();
		}
		
		
		
		

		builder.setView(contentLayout);

		return builder;
	}


	/**
	 * Refills rows, ssids and bssids in the same loop, so index i of each is the same network.
	 * SSID "Home" at -60 while connected gives "Home (-60dBm) - CONNECTED" with "(freq: 2412)"
	 * after its BSSID.
	 */
	public void showWifiList(ArrayList<DataOther> alD) {
		rows.clear();
		ssids.clear();
		bssids.clear();
		
		for (DataOther item : alD) {
			String temp = "";
			
			temp = item._wifilist_ssid + " (" + item._wifilist_level + "dBm)";
			if (item._wifilist_isconnected)
				temp = temp + " - CONNECTED";
			
			
			row = new HashMap<String, Object>();
			row.put("line1", temp);
			row.put("line2", item._wifilist_bssid + " (freq: " + item._wifilist_frequency + ")");
			try{
				// If the icon can't be loaded the row has no image.
				row.put("img", context.getResources().getDrawable(R.drawable.icon2_wifi));
			} catch(Exception e) {}
			rows.add(row);
			ssids.add(item._wifilist_ssid);
			bssids.add(item._wifilist_bssid);
		}
		
		SimpleAdapter adapter = null;

        if (!new PrefsStore(context).getString("settings_themetype", "light").equals("dark")) {
            adapter = new SimpleAdapter(
                    context, rows, R.layout.list_item1_popup,
                    new String[]{"line1", "line2", "img"},
                    new int[]{R.id.text1, R.id.text2, R.id.image1});
        } else {
            adapter = new SimpleAdapter(
                    context, rows, R.layout.list_item1,
                    new String[]{"line1", "line2", "img"},
                    new int[]{R.id.text1, R.id.text2, R.id.image1});
        }
        // Drawable icons are set and tinted with the theme's primary color; other values get
        // default binding.
        adapter.setViewBinder(new ViewBinder() {
                                  @Override
                                  public boolean setViewValue(View view, Object data, String textRepresentation) {
                                      if(data instanceof Drawable & view instanceof ImageView) {
                                          ImageView iv = (ImageView) view;
                                          iv.setImageDrawable((Drawable)data);

                                          ColorStateList colorStates5 = new ColorStateList(new int[][]{{android.R.attr.state_enabled}}, new int[]{ThemeUtils.getPrimaryColor(context)});
                                          ((ImageViewColor) view).setColorFilter(colorStates5);

                                          return true;
                                      } else return false;
                                  }
                              }

        );
		mainList.setAdapter(adapter);
	}
	
	/**
	 * Runs on a new thread: POSTs a rescan request to the remote device, waits, then downloads and
	 * checks its Wi-Fi list and posts showWifiList to handler.
	 */
	public void fetchWifiNetworks() {
		
		wifiThread = new Thread(new Runnable() {
	        public void run() {
	        	try {
	        		
	        		String qs = "";
	    			qs += "&username=" + URLEncoder.encode(server.general_username, "UTF-8");
	    			qs += "&password=" + URLEncoder.encode(server.general_password, "UTF-8");
	    			qs += "&conntype=app";
	    			
	    			String url = "http://" + server.general_ip + ":" + server.general_port1 + "/other/action/?action=refreshwifinetworkslist" + qs;
	    			
	    			// ask the remote device to rescan before downloading its list
	    			LocationClient.requestPost(url, null, null, null);
                    
		        	// The list is downloaded only after a fixed 200 ms pause; an interrupted sleep
		        	// is ignored.
		        	try {Thread.sleep(200);} catch (Exception e) {}
	
                    // Same reachability probe, full read and shape check as the file fetch,
                    // against the Wi-Fi list action.
                    URL urls = new URL("http://" + server.general_ip + ":" + server.general_port1 + "/other/download/?action=wifinetworkslist&username=" + URLEncoder.encode(server.general_username, "UTF-8") + "&password=" + URLEncoder.encode(server.general_password, "UTF-8") + "&conntype=app");

                    try {
                        urls.openConnection().connect();
                    }
                    catch(Exception e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                NetworkUtils.showAlert(context, "Error", "We couldn't connect to the 'Remote Control App' server of the device you are trying to connect to. Is the 'Remote Control App' server running on the other device?");
                            }
                        });

                        return;
                    }

                    InputStream urlread = new BufferedInputStream(urls.openStream());
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buff = new byte[1024];
                    int bytesRead = 0;
                    try {
                        while( (bytesRead = urlread.read(buff)) != -1) {
                            bos.write(buff, 0, bytesRead);
                        }
                    } finally {
                        urlread.close();
                    }
                    bos.flush();
                    byte[] responseBytes = bos.toByteArray();
                    bos.close();

                    final Object loadedData = DataSaveUtils.deserialize(responseBytes);

					if(!(loadedData instanceof ArrayList<?>) || (((ArrayList<?>)loadedData).size() != 0 && !(((ArrayList<?>)loadedData).get(0) instanceof DataOther))) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                NetworkUtils.showAlert(context, "Error", "The data returned is not valid. Do you have a stable internet connection for this device and the server?");
                            }
                        });

						return;
					}

                    handler.post(new Runnable() {
						@Override
						public void run() {
							@SuppressWarnings("unchecked")
							ArrayList<DataOther> alD = (ArrayList<DataOther>) loadedData;
							try{
								// An empty list shows a toast about the remote app's Wi-Fi
								// permission, and showWifiList still runs to clear the rows.
								if (alD.size() == 0) {
									Toast.makeText(context, "Make sure the server app has WIFI permission. Give access on the settings page of that device.", Toast.LENGTH_LONG).show();
								}
							}catch(Exception e) { }
							
	        				showWifiList(alD);
						}
					});
	        	} catch(Exception e) {
	        		String errormssg = "Error:" + e.getMessage();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            NetworkUtils.showAlert(context, "Error", "The data returned is not valid. Do you have a stable internet connection for this device and the server?");
                        }
                    });
	        	}
	        }
	    });
		wifiThread.start();
	}

    /**
     * Sets up fields and the dialog body the same way as createFileBrowserDialog: folder
     * resolution, path label, Paths button, divider and a list that loads basePath at once.
     */
    public AlertDialog.Builder createFolderDialog(Context ctx, final String title, final  String[] filter, String startingDir, final  DataSaveServers server1) {
        context = ctx;

        try {
            if (startingDir == null || startingDir.equals("")) {
                if (server1 == null) {
                    String state = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                        startingDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                    else
                        startingDir = "/";
                } else {
                    startingDir = "/";
                }
            }
        } catch(Exception e) {
            startingDir = "/";
        }

        extensionFilter = filter;
        basePath = startingDir;
        server = server1;


        try{
            // As in the file browser: an existing local file becomes its folder; a missing path or
            // remote mode gives "/".
            if (FileUtils.fileExists(basePath) && server == null) {
                if (new File(basePath).isFile()) {
                    basePath = new File(basePath).getParent();
                }
            } else {
                basePath = "/";
            }
        } catch(Exception e) { basePath = "/"; }



        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater mInflater = LayoutInflater.from(context);
        View toInflate = mInflater.inflate(R.layout.part_textviewbutton1, contentLayout, false);
        toInflate.setPadding(0, 0, 0, 0);

        pathView = (TextView)toInflate.findViewById(R.id.TextView01);

        if (!new PrefsStore(ctx).getString("settings_themetype", "light").equals("dark"))
            pathView.setTextAppearance(ctx, R.style.AlertDialogCustom);

        ((Button)toInflate.findViewById(R.id.Button01)).setText("Paths");
        ((Button)toInflate.findViewById(R.id.Button01)).setOnClickListener(new PathsButtonListener());
        contentLayout.addView(toInflate);


        try {
            String state = Environment.getExternalStorageState();
            if(!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                ((Button)toInflate.findViewById(R.id.Button01)).setVisibility(View.GONE);
            }
        } catch(Exception e) { } catch(Error err) { }


        if (server1 != null) {
            try {
                ((Button) toInflate.findViewById(R.id.Button01)).setVisibility(View.GONE);
            }catch(Exception e) { } catch(Error err) { }
        }


        if (new PrefsStore(context).getString("settings_themetype", "light").equals("dark")) {
            contentLayout.addView(mInflater.inflate(R.layout.part_divider_horiz_dark, contentLayout, false));
        } else {
            contentLayout.addView(mInflater.inflate(R.layout.part_divider_horiz_light, contentLayout, false));
        }


        mainList = new ListView(context);
        mainList.setCacheColorHint(0);
        mainList.setOnItemClickListener(new FolderRowListener());
        contentLayout.addView(mainList);


        browseFolder(basePath);

        builder.setView(contentLayout);
        return builder;

    }

    /**
     * Same browser as createFileBrowserDialog with a filename label and field above the path row;
     * the caller reads filenameField and currentDir to build the target path.
     */
    public AlertDialog.Builder createSaveFileDialog(Context ctx, final String title, String defaultFileName, final String[] filter, String startingDir, final DataSaveServers server1) {
        context = ctx;

        try {
            if (startingDir == null || startingDir.equals("")) {
                if (server == null) {
                    startingDir = FileUtils.getStoragePath(context);
                } else {
                    startingDir = "/";
                }
            }
        } catch(Exception e) {
            startingDir = "/";
        }

        extensionFilter = filter;
        basePath = startingDir;
        // The default name goes into filenameField when the field is created below.
        fileName = defaultFileName;
        server = server1;


        try{
            if (FileUtils.fileExists(basePath) && server == null) {
                if (new File(basePath).isFile()) {
                    basePath = new File(basePath).getParent();
                }
            } else {
                basePath = "/";
            }
        } catch(Exception e) { basePath = "/"; }



        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        TextView filenameLabel = new TextView(context);
        if (!new PrefsStore(ctx).getString("settings_themetype", "light").equals("dark"))
            filenameLabel.setTextAppearance(ctx, R.style.AlertDialogCustom);
        filenameLabel.setText("Filename");
        contentLayout.addView(filenameLabel);

        filenameField = new EditText(context);
        filenameField.setText(fileName);
        filenameField.setImeOptions(18);
        // Plain single-line text input.
        filenameField.setInputType(InputType.TYPE_CLASS_TEXT);
        contentLayout.addView(filenameField);

        LayoutInflater mInflater = LayoutInflater.from(context);
        View toInflate = mInflater.inflate(R.layout.part_textviewbutton1, contentLayout, false);
        toInflate.setPadding(0, 0, 0, 0);

        pathView = (TextView)toInflate.findViewById(R.id.TextView01);

        if (!new PrefsStore(ctx).getString("settings_themetype", "light").equals("dark"))
            pathView.setTextAppearance(ctx, R.style.AlertDialogCustom);

        ((Button)toInflate.findViewById(R.id.Button01)).setText("Paths");
        ((Button)toInflate.findViewById(R.id.Button01)).setOnClickListener(new PathsButtonListener());
        contentLayout.addView(toInflate);


        try {
            String state = Environment.getExternalStorageState();
            if(!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                ((Button)toInflate.findViewById(R.id.Button01)).setVisibility(View.GONE);
            }
        } catch(Exception e) { } catch(Error err) { }


        if (server1 != null) {
            try {
                ((Button) toInflate.findViewById(R.id.Button01)).setVisibility(View.GONE);
            }catch(Exception e) { } catch(Error err) { }
        }


        if (new PrefsStore(context).getString("settings_themetype", "light").equals("dark")) {
            contentLayout.addView(mInflater.inflate(R.layout.part_divider_horiz_dark, contentLayout, false));
        } else {
            contentLayout.addView(mInflater.inflate(R.layout.part_divider_horiz_light, contentLayout, false));
        }


        mainList = new ListView(context);
        mainList.setCacheColorHint(0);
        mainList.setOnItemClickListener(new FolderRowListener());
        contentLayout.addView(mainList);


        browseFolder(basePath);

        builder.setView(contentLayout);
        return builder;

    }

    /**
     * Lists apps either from this device's package manager or from the remote device, and keeps
     * appNames and packageNames parallel to the rows.
     */
    public AlertDialog.Builder createAppListDialog(Context ctx, DataSaveServers server1, String title) {
	
		context = ctx;
		server = server1;
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		

		mainList = new ListView(context);
		mainList.setCacheColorHint(0);
		mainList.setEmptyView(viewFactory.createTextView(context, "No apps..."));
		contentLayout.addView(mainList);
		appNames = new ArrayList<String>();
		packageNames = new ArrayList<String>();
		
		rows = new ArrayList<Map<String, Object>>();
	
		
		if(server == null) {
			//run locally
			List<ApplicationInfo> packages;
			PackageManager pm;
			pm = context.getPackageManager();
			// GET_META_DATA includes each app's meta-data; the list is then sorted by the label
			// shown to users.
			packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
			Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
			
			ArrayList<DataOther> alD = new ArrayList<DataOther>();
			for (final ApplicationInfo packageInfo : packages) {
				DataOther pks = new DataOther();
				// Label and icon are loaded for every installed app on the calling thread, which
				// can be slow with many apps.
				pks._applist_name = packageInfo.loadLabel(pm).toString();
				pks._applist_packagename = packageInfo.packageName;
				pks._applist_image = packageInfo.loadIcon(pm);
				alD.add(pks);
		    }

			// Local icons keep their own colors.
			showAppList(alD, false);
		} else {
			//run remotely
			fetchInstalledApps();
		}
		
		
		
		

		builder.setView(contentLayout);

		return builder;
	}


	/**
	 * Rebuilds rows, appNames and packageNames from the records. A record without an image gets
	 * the package icon. covertToGray chooses whether Drawable icons are tinted with the theme's
	 * primary color.
	 */
	public void showAppList(ArrayList<DataOther> alD, final boolean covertToGray) {
		rows.clear();
		appNames.clear();
		packageNames.clear();
		
		for (DataOther item : alD) {
			appNames.add(item._applist_name);
			packageNames.add(item._applist_packagename);
			
			HashMap<String, Object> temp2 = new HashMap<String, Object>();
			temp2.put("line1", item._applist_name);
			temp2.put("line2", item._applist_packagename);
			
			if(item._applist_image == null) {
				temp2.put("img", context.getResources().getDrawable(R.drawable.icon2_package));
			} else {
				temp2.put("img", item._applist_image);
			}
			
			rows.add(temp2);
		}
		
		SimpleAdapter adapter = null;

        if (!new PrefsStore(context).getString("settings_themetype", "light").equals("dark")) {
            adapter = new SimpleAdapter(
                    context, rows, R.layout.list_item1_popup,
                    new String[]{"line1", "line2", "img"},
                    new int[]{R.id.text1, R.id.text2, R.id.image1});
        } else {
            adapter = new SimpleAdapter(
                    context, rows, R.layout.list_item1,
                    new String[]{"line1", "line2", "img"},
                    new int[]{R.id.text1, R.id.text2, R.id.image1});
        }
        adapter.setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				// & binds tighter than &&, so each later test reads (Drawable & ImageView) &&
				// flag; Bitmaps are set without a tint in either mode.
				if (view instanceof ImageView & data instanceof Bitmap) {
					ImageView iv = (ImageView) view;
					iv.setImageBitmap((Bitmap) data);
					return true;
				} else if(data instanceof Drawable & view instanceof ImageView && !covertToGray) {
					ImageView iv = (ImageView) view;
					iv.setImageDrawable((Drawable)data);
					return true;
				} else if(data instanceof Drawable & view instanceof ImageView && covertToGray) {
					ImageView iv = (ImageView) view;
					iv.setImageDrawable((Drawable)data);
					
					ColorStateList colorStates = new ColorStateList(
							new int[][] {
			                	new int[] { android.R.attr.state_enabled},
							},
			                new int[] {
							ThemeUtils.getPrimaryColor(context)
					});
					((ImageViewColor)view).setColorFilter(colorStates);
					return true;
				} else
					return false;
			}
		});
		mainList.setAdapter(adapter);
	}
	
	/**
	 * Runs on a new thread: downloads the remote device's installed-app list with the same probe,
	 * read and shape check as the other fetches, then posts showAppList with tinting on.
	 */
	public void fetchInstalledApps() {
		
		appsThread = new Thread(new Runnable() {
	        public void run() {
	        	try {
                    URL urls = new URL("http://" + server.general_ip + ":" + server.general_port1 + "/other/download/?action=installedappslist&username=" + URLEncoder.encode(server.general_username, "UTF-8") + "&password=" + URLEncoder.encode(server.general_password, "UTF-8") + "&conntype=app");

                    try {
                        urls.openConnection().connect();
                    }
                    catch(Exception e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                NetworkUtils.showAlert(context, "Error", "We couldn't connect to the 'Remote Control App' server of the device you are trying to connect to. Is the 'Remote Control App' server running on the other device?");
                            }
                        });

                        return;
                    }

                    InputStream urlread = new BufferedInputStream(urls.openStream());
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buff = new byte[1024];
                    int bytesRead = 0;
                    try {
                        while( (bytesRead = urlread.read(buff)) != -1) {
                            bos.write(buff, 0, bytesRead);
                        }
                    } finally {
                        urlread.close();
                    }
                    bos.flush();
                    byte[] responseBytes = bos.toByteArray();
                    bos.close();

                    final Object loadedData = DataSaveUtils.deserialize(responseBytes);

					if(!(loadedData instanceof ArrayList<?>) || (((ArrayList<?>)loadedData).size() != 0 && !(((ArrayList<?>)loadedData).get(0) instanceof DataOther))) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                NetworkUtils.showAlert(context, "Error", "The data returned is not valid. Do you have a stable internet connection for this device and the server?");
                            }
                        });

						return;
					}
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							@SuppressWarnings("unchecked")
							ArrayList<DataOther> alD = (ArrayList<DataOther>) loadedData;
	        				showAppList(alD, true);
						}
					});
	        	} catch(Exception e) {
	        		String errormssg = "Error:" + e.getMessage();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            NetworkUtils.showAlert(context, "Error", "The data returned is not valid. Do you have a stable internet connection for this device and the server?");
                        }
                    });
	        	}
	        }
	    });
	    appsThread.start();
		
	}
	
	

	/**
	 * Shows caller-built rows and keeps keys alongside, so the clicked position gives
	 * serverKeys.get(position).
	 */
	public AlertDialog.Builder createServerListDialog(Context ctx, final String title, List<Map<String, Object>> rows_, List<String> names, List<String> keys) {
		context = ctx;
		serverKeys = keys;
		// The field refers to the caller's list itself, so the adapter reads that list directly.
		rows = rows_;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);


		mainList = new ListView(context);
		mainList.setCacheColorHint(0);
		mainList.setEmptyView(viewFactory.createTextView(context, "No servers..."));
		contentLayout.addView(mainList);

		SimpleAdapter adapter = null;

        if (!new PrefsStore(context).getString("settings_themetype", "light").equals("dark")) {
            adapter = new SimpleAdapter(
                    context, rows, R.layout.list_item1_popup,
                    new String[]{"line1", "line2", "img"},
                    new int[]{R.id.text1, R.id.text2, R.id.image1});
        } else {
            adapter = new SimpleAdapter(
                    context, rows, R.layout.list_item1,
                    new String[]{"line1", "line2", "img"},
                    new int[]{R.id.text1, R.id.text2, R.id.image1});
        }

        // Drawable icons are tinted with the theme's primary color; all else uses SimpleAdapter's
        // default binding.
        adapter.setViewBinder(new ViewBinder() {
								  @Override
								  public boolean setViewValue(View view, Object data, String textRepresentation) {
									  if(data instanceof Drawable & view instanceof ImageView) {
										  ImageView iv = (ImageView) view;
										  iv.setImageDrawable((Drawable)data);

										  ColorStateList colorStates5 = new ColorStateList(new int[][]{{android.R.attr.state_enabled}}, new int[]{ThemeUtils.getPrimaryColor(context)});
										  ((ImageViewColor) view).setColorFilter(colorStates5);

										  return true;
									  } else return false;
								  }
							  }

        );
		mainList.setAdapter(adapter);

		builder.setView(contentLayout);
		return builder;
	}

}
