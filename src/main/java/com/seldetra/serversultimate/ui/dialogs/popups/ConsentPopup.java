/*
 * A two-page ad consent dialog built on AlertPopup. The constructor inflates popup_consent and
 * finds its two sections. applyConfig fills the texts, the partner list and the three buttons, and
 * show rewires the dialog's negative button so its first press moves from page 1 to page 2 instead
 * of closing. The current page lives in state, and setState toggles the sections and relabels that
 * button, so it needs the dialog that show creates. Partner rows come from items, which should be
 * set with setItems before show.
 */
package com.seldetra.serversultimate.ui.dialogs.popups;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.tracking.popups.PopupTracker;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ConsentPopup extends AlertPopup {

	public ConsentPopup(Context context) {
		super(context);

		new PopupTracker(context, "popup_consent");
		
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// Inflated once here, so each applyConfig call configures this same view, which becomes
		// the dialog content at the end of applyConfig.
		view = layoutInflater.inflate(R.layout.popup_consent, null, false);
		
		section1 = (LinearLayout) view.findViewById(R.id.ll_popup1);
		section2 = (LinearLayout) view.findViewById(R.id.ll_popup2);
		
	}
	
	View view = null;
	LinearLayout section1 = null;
	LinearLayout section2 = null;
	
	/**
	 * The current page, 1 or 2; the dialog starts on the first page.
	 */
	int state = 1;
	/**
	 * Each map needs "line1" for the row text and "url" for the link button.
	 */
	ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	
	@Override
	public void applyConfig() {
		super.applyConfig();
	
		// The text is assembled as HTML so the question can be bold and the paragraphs separated
		// by line breaks. It is then parsed with the Html.fromHtml overload that suits the API
		// level.
		String dtxt = context.getString(R.string.care_about_privacy_security) + " ";
		dtxt += context.getString(R.string.keep_app_free_ads);
		dtxt += "<br /><br /><br />";
		dtxt += "<b>" + context.getString(R.string.can_we_continue_tailor_ads) + "</b>";
		dtxt += "<br /><br /><br />";
		dtxt += context.getString(R.string.change_choice_anytime_menu) + " ";
		dtxt += context.getString(R.string.partners_collect_data_show_ads);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			((TextView)view.findViewById(R.id.tv_popup1)).setText(Html.fromHtml(dtxt, Html.FROM_HTML_MODE_LEGACY));
		} else {
			((TextView)view.findViewById(R.id.tv_popup1)).setText(Html.fromHtml(dtxt));
		}
		
		String dtxt2 = "";
		dtxt2 += context.getString(R.string.change_choice_anytime_menu);
		dtxt2 += " ";
		dtxt2 += context.getString(R.string.learn_partners_collect_use_data);
				
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			((TextView)view.findViewById(R.id.tv_popup2)).setText(Html.fromHtml(dtxt2, Html.FROM_HTML_MODE_LEGACY));
		} else {
			((TextView)view.findViewById(R.id.tv_popup2)).setText(Html.fromHtml(dtxt2));
		}
			
		((Button)view.findViewById(R.id.bttn_popup2)).setText(R.string.partners);
		((Button)view.findViewById(R.id.bttn_popup2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the partner list's visibility and switches this button's label between
				// "partners" and "hide".
				if(((LinearLayout)view.findViewById(R.id.ll_popup2_lv)).getVisibility()==View.VISIBLE) {
					((Button)view.findViewById(R.id.bttn_popup2)).setText(R.string.partners);
					((LinearLayout)view.findViewById(R.id.ll_popup2_lv)).setVisibility(View.GONE);
				} else {
					((Button)view.findViewById(R.id.bttn_popup2)).setText(R.string.hide);
					((LinearLayout)view.findViewById(R.id.ll_popup2_lv)).setVisibility(View.VISIBLE);
				}
			}
		});
		
		((ListView)view.findViewById(R.id.lv_popup2)).setCacheColorHint(0);
		
		// The adapter is built over the list that items points to at this moment, so a list passed
		// to setItems afterwards is not displayed.
		SimpleAdapter adapter = new SimpleAdapter(context, items, R.layout.popup_consent_list_item1, new String[] {"line1"},
                new int[] {R.id.tv_1}){
		    // Provide a View for a specific row.
		    @Override
		    public View getView(final int position, View convertView, ViewGroup parent) {
		    	// Each row's link button is tinted with the theme color and opens that row's url
		    	// with ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it,
		    	// and any exception, such as no app to handle the link, is ignored.
		    	View view = super.getView(position, convertView, parent);
		    	((ImageButton)view.findViewById(R.id.ib_1)).setColorFilter(ThemeUtils.getPrimaryColor(context));
		    	((ImageButton)view.findViewById(R.id.ib_1)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(position).get("url").toString()));
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);
						} catch(Exception e) {}						
					}
				});
		    	return view;		    	
		    }
		 };
		 ((ListView)view.findViewById(R.id.lv_popup2)).setAdapter(adapter);
		 ((ListView)view.findViewById(R.id.lv_popup2)).setChoiceMode(ListView.CHOICE_MODE_SINGLE); // single choice
		
		// These labels replace any text passed to the setters, and the apply calls run whether or
		// not listeners were set. The positive text goes to the positive slot, "more information"
		// goes to the negative slot through the override below, and the pay option goes to the
		// neutral slot through the base class.
		positiveText = context.getString(R.string.yes_continue_relevant_ads);
		applyPositiveButton();
		neutralText = context.getString(R.string.more_information);
		applyNeutralButton();
		negativeText = context.getString(R.string.pay_for_ad_free_version);
		applyNegativeButton();
		
		builder.setView(view);
	}
	
	@Override
	public void show() {
		super.show();
		
		// override the default
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if(state==1) {
						setState(2);
						return;
					}
					if(neutralListener==null) { return; }
					neutralListener.onResult(null);
				} catch (Exception e) { }
			}
		});
		
	}
	
	@Override
	public void applyNeutralButton() {
		// Puts the neutral text in the dialog's negative slot. This dialog listener is replaced by
		// the one show installs, but it holds the same page logic.
		builder.setNegativeButton(neutralText, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				try {
					if(state==1) {
						setState(2);
						return;
					}
					if(neutralListener==null) { return; }
					neutralListener.onResult(null);
				} catch (Exception e) { }
				
			}
		});
	}
	
	public void setItems(ArrayList<HashMap<String, Object>> items) {
		this.items = items;
	}
	
	public void setState(int state) {
		// 1 = page 1
		// 2 = page 2
		
		this.state = state;
		// Values other than 1 and 2 are stored but change no view.
		if(state==1) {
			section1.setVisibility(View.VISIBLE);
			section2.setVisibility(View.GONE);
		} else if(state==2) {
			// Relabels the negative button, which first read "more information", to the decline
			// option. It uses dialog, so page 2 can only be set after show.
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(context.getString(R.string.no_see_ads_less_relevant));
			section2.setVisibility(View.VISIBLE);
			section1.setVisibility(View.GONE);
		}
	}

}
