/*
 * Lets the user write a help article (optional author name, title, subtitle, HTML body and
 * category) and upload it through LocationClient. onCreate reads the category arrays and settings
 * from the intent extras, builds a scrolling form and keeps the input views in fields. The Save
 * menu item, the home arrow and the back key all lead to confirmSave, which offers to save or
 * disregard. Saving runs validateInput and then saveHelp, which sends the form as headers on a
 * background thread and closes the screen on success. The isSaving flag is set before that thread
 * starts and cleared when the request ends, and it blocks a second save meanwhile.
 */
package com.seldetra.serversultimate.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldetra.serversultimate.classes.LocationClient;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimatepro.R;

import java.util.HashMap;

public class viewHelpAdd extends androidx.appcompat.app.AppCompatActivity {
    ViewFactory viewFactory = new ViewFactory();
	/**
	 * Created in onCreate before super.onCreate. saveHelp sets the headers on it right before each
	 * fetch, so a request always carries the map built for it.
	 */
	LocationClient serverApi=null;
	
	DataSaveSettings saveSettings=null;
	/**
	 * The caller supplies these as parallel arrays. The spinner shows the In labels, and saveHelp
	 * sends the Out entry at the same position, so both arrays must be in the same order.
	 */
	String[] categoryItemsIn=null;
	String[] categoryItemsOut=null;
	/**
	 * Also parallel arrays: levelValues[i] is what gets sent for the label at position i, e.g.
	 * position 0 "Easy" sends "easy".
	 */
	String[] levelLabels=null;
	String[] levelValues=null;
	
	EditText nameEdit;
	EditText titleEdit;
	EditText subtitleEdit;
	EditText helpTextEdit;
	Spinner categorySpinner;
	Spinner levelSpinner;
	CheckBox rootCheckBox;
	
	/**
	 * True from the start of saveHelp until the worker thread reports back on the UI thread;
	 * confirmSave checks it to refuse a second upload.
	 */
	boolean isSaving=false;
	Thread saveThread=null;
	
	/**
	 * Written by the worker thread and read by the UI-thread runnables it posts. On success it
	 * holds the server status message, and after an exception it holds "Error: " plus the
	 * exception text.
	 */
	String resultMessage = "";
	
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		com.seldetra.serversultimate.classes.ThemeUtils.applyTheme(this);
		serverApi = new LocationClient(this);
		super.onCreate(saveInstanceState);
		
		try {
			// Without extras, the fields stay null here and the fallbacks below fill them in.
			if (getIntent().getExtras()!=null) {
				saveSettings=(DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
				categoryItemsIn=getIntent().getExtras().getStringArray("_data_categories_items_in");
				categoryItemsOut=getIntent().getExtras().getStringArray("_data_categories_items_out");
			}
		} catch (Exception e) {}
		
		// A restored state bundle takes precedence over the intent for the settings object.
		if (saveInstanceState!=null) {
			try {
				saveSettings=(DataSaveSettings)saveInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception e) {}
		}
		
		// The fallbacks keep the arrays non-null for createSpinner and the index lookups in
		// saveHelp. With empty category arrays the spinner has no items, and saving then fails
		// inside the worker thread.
		if (saveSettings==null) 
			saveSettings=new DataSaveSettings();
		if (categoryItemsIn==null) 
			categoryItemsIn=new String[0];
		if (categoryItemsOut==null) 
			categoryItemsOut=new String[0];

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(com.seldetra.serversultimate.classes.ThemeUtils.getActivityGap(this)+"Add help");

		setSupportProgressBarIndeterminateVisibility(false);				
		
		// The views nest as main -> lil_main -> scroll view -> lin_conf. Every form row below is
		// appended to lin_conf, so the whole form scrolls as one.
		final LinearLayout lil_main = viewFactory.createVerticalLayout(this);
		
		ScrollView lin_but1container = viewFactory.createScrollView(this);
		
		LinearLayout lin_conf = viewFactory.createVerticalLayout(this);
		// The 10 dp side padding is converted to pixels for the current screen density.
		lin_conf.setPadding(com.seldetra.serversultimate.classes.NetworkUtils.dpToPx(this, 10), 0, com.seldetra.serversultimate.classes.NetworkUtils.dpToPx(this, 10), 0);
		
		lin_but1container.addView(lin_conf);
		lil_main.addView(lin_but1container);
		
		
		
		final LinearLayout main = viewFactory.createVerticalLayout(this);
		
		main.addView(lil_main);
		
		TextView l_info = viewFactory.createSectionHeader(this, "Help extending the help topics");
		lin_conf.addView(l_info);
		
		TextView l_info2 = viewFactory.createTextView(this, "Maybe you have spent some time getting a server to work or maybe you want to post an example of how to use all the servers: just fill in all the information here and we'll make sure your help/manual will be included in the help topics!");
		lin_conf.addView(l_info2);
		
		TextView l_info3 = viewFactory.createSpacer(this);
		lin_conf.addView(l_info3);
		
		TextView l_category = viewFactory.createSectionHeader(this, "Category");
		lin_conf.addView(l_category);
		
		categorySpinner = viewFactory.createSpinner(this, categoryItemsIn);
		lin_conf.addView(categorySpinner);
		
		levelLabels = new String[]{"Easy", "Medium", "Hard"};
		levelValues = new String[]{"easy", "medium", "hard"};

		// Not shown; its default selection is still sent with the article
		levelSpinner = viewFactory.createSpinner(this, levelLabels);
		
		TextView l_ui_section3 = viewFactory.createSpacer(this);
		lin_conf.addView(l_ui_section3);

		TextView l_info4 = viewFactory.createSectionHeader(this, "Your name");
		lin_conf.addView(l_info4);
		
		TextView l_info3b = viewFactory.createTextView(this, "Optional if you want your name to be shown.");
		lin_conf.addView(l_info3b);
		
		nameEdit = viewFactory.createEditText(this, "");
		lin_conf.addView(nameEdit);
		
		TextView l_info4b = viewFactory.createSpacer(this);
		lin_conf.addView(l_info4b);
		
		TextView l_ui_section4 = viewFactory.createSectionHeader(this, "Title");
		lin_conf.addView(l_ui_section4);
		
		titleEdit = viewFactory.createEditText(this, "");
		lin_conf.addView(titleEdit);
		
		TextView l_ui_section5 = viewFactory.createSpacer(this);
		lin_conf.addView(l_ui_section5);

		TextView l_ui_section6 = viewFactory.createSectionHeader(this, "Subtitle");
		lin_conf.addView(l_ui_section6);
		
		subtitleEdit = viewFactory.createEditText(this, "");
		lin_conf.addView(subtitleEdit);
		
		TextView l_ui_section7 = viewFactory.createSpacer(this);
		lin_conf.addView(l_ui_section7);

		TextView l_ui_section8 = viewFactory.createSectionHeader(this, "Help");
		lin_conf.addView(l_ui_section8);

		TextView l_ui_section8b2 = viewFactory.createTextView(this, "The text area below allows multiple lines and supports html tags.");
		lin_conf.addView(l_ui_section8b2);
		
		helpTextEdit = viewFactory.createMultilineEdit(this, "", 10);
		lin_conf.addView(helpTextEdit);
		
		// Not shown; its default state is still sent with the article
		rootCheckBox = viewFactory.createCheckBox(this, "Is root required", false);
		
		
		
		
		setContentView(main);		
	}
	
	/**
	 * Item id 31 is the value onOptionsItemSelected matches to open the save dialog.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 31, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {  
		// The Save item and the home arrow both open the same dialog instead of closing directly,
		// so leaving the screen always asks first.
		if (menuItem.getItemId()==31) {
			confirmSave();
		} else if (menuItem.getItemId()==android.R.id.home) {
			confirmSave();
		} else {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
	}
	
	/**
	 * Returns true when the form is invalid, after an alert has been shown, and false when title,
	 * subtitle and help text are all non-blank after trimming. The name is optional and never
	 * checked. Checks stop at the first blank field, e.g. a blank title and a blank subtitle
	 * report only the title. An exception also counts as invalid.
	 */
	public boolean validateInput() {
		try {
			EditText e;
			
			e = titleEdit;
			if (e.getText().toString().trim().equals("")) {
				com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please fill in a title for your help article.");
				return true;
			}

			e = subtitleEdit;
			if (e.getText().toString().trim().equals("")) {
				com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please fill in a subtitle for your help article.");
				return true;
			}
			
			e = helpTextEdit;
			if (e.getText().toString().trim().equals("")) {
				com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "Please fill in help text for your help article.");
				return true;
			}
            
			return false;
		} catch (Exception e0) {
			com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "An error occured during the validation: "+e0.getMessage());
			return true;
		}
	}
	
	/**
	 * Reads the form on the worker thread and builds one header map: the trimmed texts, the root
	 * flag as "1" or "0", the level and category values by spinner position, and
	 * load_what/load_what_data both set to "adddata". The map is then posted to "help.all".
	 */
	public void saveHelp() {
		try {
			setSupportProgressBarIndeterminateVisibility(true);
			isSaving = true;
			
			saveThread = new Thread(new Runnable() {
				public void run() { 
					try {
						HashMap<String, String> info = new HashMap<>();
						info.put("data_name_created", nameEdit.getText().toString().trim());
						info.put("data_title", titleEdit.getText().toString().trim());
						info.put("data_subtitle", subtitleEdit.getText().toString().trim());
						info.put("data_text", helpTextEdit.getText().toString().trim());
						// The check box is never added to the layout, so it keeps its initial
						// state from onCreate.
						if (rootCheckBox.isChecked()) {
							info.put("data_rootneeded", "1");
						} else {
							info.put("data_rootneeded", "0");
						}
						info.put("data_level", levelValues[levelSpinner.getSelectedItemPosition()]);
						// An index past the end of categoryItemsOut throws here. The outer catch
						// then turns that into an error alert.
						info.put("data_category", categoryItemsOut[categorySpinner.getSelectedItemPosition()]);
						info.put("load_what", "adddata");
						info.put("load_what_data", "adddata");
						
						serverApi.setHeaders(info);
						LocationClient.ApiResponse response = serverApi.fetchLocation("help.all");
						
						// Toasts and closing the activity must run on the UI thread, so the
						// success handling is posted there.
						if (response.isSuccess()) {
							resultMessage = response.getStatusMessage();
							runOnUiThread(new Runnable() { public void run() { 
								try {
									isSaving = false;
									setSupportProgressBarIndeterminateVisibility(false);
									try {
										Toast.makeText(viewHelpAdd.this, resultMessage, Toast.LENGTH_LONG).show();
									} catch (Exception e) {}
									// Calls the superclass directly because this class overrides
									// onBackPressed to show the save dialog, and calling the
									// override here would reopen it.
									viewHelpAdd.super.onBackPressed();
								} catch (Exception e) {}
							} });
						} else {
							resultMessage = response.parseJson() == null ? "Error loading, please try again later" : response.getStatusMessage();
							if (response.parseJson() == null) {
								isSaving = false;
								setSupportProgressBarIndeterminateVisibility(false);
								runOnUiThread(new Runnable() { public void run() { com.seldetra.serversultimate.classes.NetworkUtils.showAlert(viewHelpAdd.this, "Error", resultMessage); } });
							} else {
								isSaving = false;
								setSupportProgressBarIndeterminateVisibility(false);
								runOnUiThread(new Runnable() { public void run() { com.seldetra.serversultimate.classes.NetworkUtils.showAlert(viewHelpAdd.this, "Error", resultMessage); } });
							}
						}
					} catch (Exception e) {
						// Any failure while reading the form or making the request lands here. It
						// is shown as an alert on the UI thread, and the saving state is cleared
						// so the user can try again.
						try {
							resultMessage = "Error: "+e.getMessage();
							runOnUiThread(new Runnable() { public void run() { try { 
								isSaving = false;
								setSupportProgressBarIndeterminateVisibility(false);
								com.seldetra.serversultimate.classes.NetworkUtils.showAlert(viewHelpAdd.this, "Error", resultMessage);
							} catch (Exception e) {} } });
						} catch (Exception e1) {}
					}
				}
			});
			
			saveThread.start();
		} catch (Exception e0) {
			com.seldetra.serversultimate.classes.NetworkUtils.showAlert(this, "Error", "An error occured during the saving: "+e0.getMessage());
		}
	}
	
	@Override
	public void onBackPressed() {
        confirmSave();
    }
	
	/**
	 * While a save is running, it only shows a short toast and returns, so no second dialog or
	 * upload can start.
	 */
	public void confirmSave() {
		if (isSaving) {
			try {
				Toast.makeText(this, "We're busy saving, please wait...", Toast.LENGTH_SHORT).show();
			} catch (Exception e1) {}
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Save")
			   .setMessage("Do you want to save and upload or disregard all the made changes and close? If you save the help article it will only be visible when we approved it.")
		       .setPositiveButton("Save", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // When validation fails, the validation alert stays up and the form is left
		        	   // as it was for correction.
		        	   if (!validateInput()) {
		        		   saveHelp();
					   }
		           }
		       })
		       .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Disregard ends the screen with RESULT_CANCELED and throws away everything
		        	   // typed.
		        	   setResult(RESULT_CANCELED, null);
		        	   finish();
		           }
		       })
		       .setCancelable(true)
		       .create().show();
	}

}
