/*
 * Shows a browsable help list fetched from the help.all source through LocationClient. loadData
 * runs on a background thread. On first use it fetches the full category list and keeps it for the
 * Add Help screen. It then fetches the entries for the current loadAction and categoryId, turns
 * each into a row map with text, icon, id and type, and posts the result to the UI thread. Tapping
 * a row acts on its type, and both goBack and the home menu item return to the top level before
 * leaving.
 */
package com.seldetra.serversultimate.views;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.ListFragment;

import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.classes.ImageViewColor;
import com.seldetra.serversultimate.classes.LocationClient;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpFragment extends ListFragment {

    /**
     * Stays null until onActivityCreated creates it, so loadData must not run before that.
     */
    LocationClient dataLoader = null;

	/**
	 * Parsed from the argument string and read only for its gethelpdata value when an item row
	 * opens. It stays null if the argument is not valid JSON.
	 */
	JSONObject helpData = null;
	String urlData = "";
	/**
	 * Sent as the load_what header, alongside categoryId as load_what_data. An empty categoryId
	 * means the top level.
	 */
	String loadAction = "getcategory";
	String categoryId = "";
	/**
	 * Parallel to categoryIds, so index i holds the name and id of the same category. Both are
	 * filled once and never cleared, so the category fetch repeats only while either list is
	 * empty.
	 */
	List<String> categoryNames = new ArrayList<String>();
	List<String> categoryIds = new ArrayList<String>();

	//cached values
	List<Map<String, Object>> listItems = new ArrayList<>();

	//threads
	Thread t = null;
	
	//status text
	String statusText = "";

	/**
	 * Same argument key and pattern as the About screen; onActivityCreated reads the value back and parses it as
	 * JSON.
	 */
	static HelpFragment newInstance(String _url_data_string) {
		HelpFragment f = new HelpFragment();


        Bundle args = new Bundle();
        args.putString("_url_data_string", _url_data_string);
        f.setArguments(args);

        return f;
    }

	/**
	 * Finds the tapped row by its position in listItems and acts on its type. For example, a
	 * category row with uniqueid 7 sets categoryId to 7 and reloads. A back row matches none of
	 * the named types, so it falls to the last branch and reloads the top level.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// A row without a type makes the equals checks below throw on null; the outer catch
			// logs it and nothing happens.
			Map<String, Object> this_item_map = listItems.get(position);
			
			String this_item_uniqueid = (String) this_item_map.get("uniqueid");

			if(((String)this_item_map.get("type")).equals("email")) {
				try {
					Intent intent = new Intent (Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { AppInfo.getSupportEmail(getActivity()) });
					intent.putExtra(Intent.EXTRA_SUBJECT, AppInfo.getAppText(getActivity(), "") + " - Help");
					intent.putExtra(Intent.EXTRA_TEXT, "\n\n");
					intent.setType("message/rfc822");
					startActivity(Intent.createChooser(intent, "How to send"));
				} catch (Exception e) {
				}

			} else if(((String)this_item_map.get("type")).equals("category")) {
				//here we load a new one
				this.loadAction = "getcategory";
				this.categoryId = this_item_uniqueid;
				loadData();

			} else if(((String)this_item_map.get("type")).equals("item")) {
				// As on the About screen, an item opens only when isWebViewAvailable returns true;
				// otherwise an alert is shown.
				if(!NetworkUtils.isWebViewAvailable(getActivity()))
				{
					NetworkUtils.showAlert(getActivity(), "Error", "It seems like something went wrong during the installation of the app so we cannot show webviews. If this error continues to show after a reinstall please contact us.");
					return;
				}
			
				//launch new activity showing the proper item, or is this a fragment?
				Intent intent = new Intent(getActivity(), viewHelpView.class);
				intent.putExtra("_uniqueid",this_item_uniqueid);
				try {
					// If helpData is null or lacks gethelpdata, the exception is swallowed and
					// viewHelpView starts with no _url extra.
					intent.putExtra("_url",helpData.getString("gethelpdata"));
				} catch (Exception e) {
				}
				startActivity(intent);
					
			} else {
				// Any other type, including back, clears categoryId so the top-level list is
				// loaded.
				this.loadAction = "getcategory";
				this.categoryId = "";
				loadData();
			}						

		} catch (Exception e) {
			Log.e("AA", "AA", e);
		}
	}

	/**
	 * Binds the keys line1, line2 and img of each row map to text1, text2 and image1 in
	 * list_item1.
	 */
	public void showListItems() {
		// Use a ListAdapter that reads the list data from a List
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), listItems, R.layout.list_item1,
				new String[] {"line1", "line2", "img" }, new int[] {R.id.text1, R.id.text2, R.id.image1});

		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			// Returning true means this binder has set the image itself; returning false leaves
			// SimpleAdapter to bind the value its usual way, as for the two text keys.
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				if (data instanceof Drawable && view instanceof ImageView) {
					((ImageView) view).setImageDrawable((Drawable)data);
					
			        // A single-state list for the enabled state tints every icon with the theme's
			        // primary color. The cast assumes image1 is an ImageViewColor.
			        ColorStateList csl = new ColorStateList(
			                new int[][] { new int[] { android.R.attr.state_enabled}},
			                new int[] {ThemeUtils.getPrimaryColor(getActivity())}
			                );
			        
			        ((ImageViewColor) view).setColorFilter(csl);			        
					return true;
				}
				else
					return false;
			}
		});

		setListAdapter(adapter);
		
		// Pairs with the setListShown(false) call at the start of loadData; any exception is ignored.
		try { setListShown(true); } catch (Exception e) { }
	}
	
	/**
	 * Inside a category, reloads the top level and stays on this screen; only at the top level
	 * does it call onBackPressed on getActivity().
	 */
	public void goBack() {
		if(!this.categoryId.equals("")) {
			this.loadAction = "getcategory";
			this.categoryId = "";
			loadData();
				
		} else { 
			getActivity().onBackPressed(); 
		}

	}
	
	public void loadData() {
		// Runs on the calling thread before the worker starts, so the old rows are cleared before
		// any new ones are added.
		try { setListShown(false); listItems.clear(); } catch (Exception e) { }
		// A new thread starts on every call; each one builds its own rows and writes statusText,
		// and only the latest thread's rows are placed in listItems on the UI thread.
		t = new Thread(new Runnable() {
			public void run() {
				final Thread self = Thread.currentThread();
				final List<Map<String, Object>> rows = new ArrayList<>();
				try {
					//load categories
					if(categoryNames.size() == 0 || categoryIds.size() == 0) {
						// This request starts from an empty header map, while the entry request
						// below starts from NetworkUtils.buildAppInfoMap.
						HashMap<String, String> headers = new HashMap<>();
						headers.put("load_what", "getallcategories");
						headers.put("load_what_data", categoryId);
						dataLoader.setHeaders(headers);
                        LocationClient.ApiResponse response = dataLoader.fetchLocation("help.all");

                        // On failure, a body that does not parse as JSON gives a generic message,
                        // otherwise the response's status message is shown. Either way the adapter
                        // is cleared and the thread returns without loading entries.
                        if (!response.isSuccess()) {
                            JSONObject jsonData = response.parseJson();
                            if (jsonData == null) {
                                statusText = "Error loading, please try again later";
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            setEmptyText(statusText);
                                            setListAdapter((ListAdapter) null);
                                        } catch (Exception e) { }
                                    }
                                });
                                return;
                            }

                            statusText = response.getStatusMessage();
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        setEmptyText(statusText);
                                        setListAdapter((ListAdapter) null);
                                    } catch (Exception e) { }
                                }
                            });
                            return;
                        }

                        JSONArray data = response.getDataArray();
                        // JSONObject.get throws when name or uniqueid is missing, which sends the
                        // thread to the outer catch and its "Error: " message.
                        for(int i = 0; i < data.length(); i++){
                            JSONObject c = data.getJSONObject(i);
                            categoryNames.add((String) c.get("name"));
                            categoryIds.add((String) c.get("uniqueid"));
                        }
                    }

                    HashMap<String, String> headers = NetworkUtils.buildAppInfoMap(getActivity());
                    headers.put("load_what", loadAction);
                    headers.put("load_what_data", categoryId);
                    dataLoader.setHeaders(headers);
                    LocationClient.ApiResponse response = dataLoader.fetchLocation("help.all");

                    if (!response.isSuccess()) {
                        JSONObject jsonData = response.parseJson();
                        if (jsonData == null) {
                            statusText = "Error loading, please try again later";
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        setEmptyText(statusText);
                                        setListAdapter((ListAdapter) null);
                                    } catch (Exception e) { }
                                }
                            });
                            return;
                        }

                        statusText = response.getStatusMessage();
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    setEmptyText(statusText);
                                    setListAdapter((ListAdapter) null);
                                } catch (Exception e) { }
                            }
                        });
                        return;
                    }

                    JSONArray data = response.getDataArray();
                    // Each field except type is copied under its own try, so a missing line2 just
                    // leaves that key out. The type is read without a guard, so an entry with no
                    // type aborts the whole load through the outer catch.
                    for(int i = 0; i < data.length(); i++){
                        JSONObject c = data.getJSONObject(i);
                        Map<String, Object> listItem = new HashMap<String, Object>();

                        try { listItem.put("line1", (String) c.get("line1")); } catch (Exception e) { }
                        try { listItem.put("line2", (String) c.get("line2")); } catch (Exception e) { }
                        // Icons follow the type: back gets an arrow, email an envelope, category a
                        // folder, item a report icon. Other types get no img, and the row shows
                        // text only.
                        if(((String) c.get("type")).equals("back")) {
                            try { listItem.put("img", getActivity().getResources().getDrawable(R.drawable.icon2_arrow_left)); } catch (Exception e) { }
                        } else if(((String) c.get("type")).equals("email")) {
                            try { listItem.put("img", getActivity().getResources().getDrawable(R.drawable.icon2_email)); } catch (Exception e) { }
                        } else if(((String) c.get("type")).equals("category")) {
                            try { listItem.put("img", getActivity().getResources().getDrawable(R.drawable.icon2_folder)); } catch (Exception e) { }
                        } else if(((String) c.get("type")).equals("item")) {
                            try { listItem.put("img", getActivity().getResources().getDrawable(R.drawable.icon2_report)); } catch (Exception e) { }
                        }
                        try { listItem.put("uniqueid", (String) c.get("uniqueid")); } catch (Exception e) { }
                        try { listItem.put("type", (String) c.get("type")); } catch (Exception e) { }
                        rows.add(listItem);
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                if (t != self) return;
                                listItems = rows;
                                // An empty result shows the text "No data yet..." and no adapter,
                                // instead of an empty list.
                                if(listItems.size()==0) {
                                    setEmptyText("No data yet...");
                                    setListAdapter((ListAdapter) null);
                                } else { 
                                    showListItems(); 
                                }
                            } catch (Exception e) { }
                        }
                    });
                    return;
                    
                } catch (Exception e) {
                	// The inner try stops a failure while posting the error message from escaping
                	// the worker thread.
                	try {
                		statusText = "Error: " + e.getMessage();
	                    getActivity().runOnUiThread(new Runnable() {
	                        public void run() {
	                            try {
	                                setEmptyText(statusText);
	                                setListAdapter((ListAdapter) null);
	                            } catch (Exception e) { }
	                        }
	                    });
                	} catch (Exception e2) { }
                }
			}
		});
		t.start();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Created first because loadData, called at the end of this method, uses it on the worker
        // thread.
        dataLoader = new LocationClient(getActivity());

		try { urlData = getArguments().getString("_url_data_string"); } catch (Exception e) { }
		if(urlData == null) {
			urlData = "";
		} else {
			try {
				// Valid JSON is parsed and then written back in normalized form. Invalid JSON
				// leaves helpData null and urlData as received.
				helpData = new JSONObject(urlData);
				urlData = helpData.toString();
			} catch (Exception e) { }
		}
		
		if(((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar() != null && getActivity().findViewById(R.id.fragment_right) == null) {
			((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar().setTitle(ThemeUtils.getFragmentGap(this) + "Help");
		}
			
		setHasOptionsMenu(true);
		
		
		
		// The initial text stays visible until the first load posts either rows or a message.
		setEmptyText("No help yet");
		
		// Starts the first fetch: the categories if none are cached yet, then the top level, since
		// categoryId is still empty.
		loadData();
	}

	
	/**
	 * The ids 13 and 14 match the items added in onCreateOptionsMenu. Handled ids return true,
	 * and unknown ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			goBack();
	        
	    } else if(item.getItemId() == 13) {
	    	// The add screen needs the cached categories, so it opens only after the category
	    	// fetch has filled both lists.
	    	if(categoryNames.size() == 0 || categoryIds.size() == 0) {
	    		NetworkUtils.showAlert(getActivity(), "Error", "Something went wrong with loading all the data correctly, please try again later.");
	    		return true;
	    	}
	    	
	    	//then go to new view and add
	        Intent intent = new Intent(getActivity(), viewHelpAdd.class);
	        // The names and ids are passed as two parallel arrays in the same order, so the add
	        // screen can map a chosen name back to its id.
	        intent.putExtra("_data_categories_items_in",  categoryNames.toArray(new String[0]));
	        intent.putExtra("_data_categories_items_out",  categoryIds.toArray(new String[0]));
	        startActivity(intent);
	        
	    } else if(item.getItemId() == 14) {
	        // Reloads the current view with the loadAction and categoryId already set.
	        loadData();
	        
	    } else if(item.getItemId() == 8) {
	        
	    } else {
	    	return super.onOptionsItemSelected(item);
	    }
		
		return true;	
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Adds Add Help as id 13 and Refresh as id 14; the handling is in onOptionsItemSelected.
		MenuItem item = menu.add(Menu.NONE, 13, Menu.NONE, "Add Help").setIcon(R.drawable.icon_menu_new_dark);
		androidx.core.view.MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		item = menu.add(Menu.NONE, 14, Menu.NONE, "Refresh").setIcon(R.drawable.icon_menu_refresh_dark);
		androidx.core.view.MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		super.onCreateOptionsMenu(menu, inflater);
	}
}
