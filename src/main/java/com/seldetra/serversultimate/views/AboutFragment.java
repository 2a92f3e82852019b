/*
 * Builds an About screen entirely in code: a changelog section, an upgrade section shown only when
 * AppInfo.isPaid() is false, and a contact section, each with a button that starts its own action.
 * The actions are a StartupDialog, a store page opened through StoreLinks, and an email chooser.
 * The string passed to newInstance is stored in the arguments and read back into urlData when the
 * fragment is created. The title is set only when the host has no fragment_right view.
 */
package com.seldetra.serversultimate.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.SocialMediaPrompt;
import com.seldetra.serversultimate.classes.StartupDialog;
import com.seldetra.serversultimate.classes.StoreLinks;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimatepro.R;

public class AboutFragment extends Fragment {

	SocialMediaPrompt socialMediaPrompt = new SocialMediaPrompt();

	ViewFactory layoutBuilder = new ViewFactory();
	/**
	 * Starts empty and is reset to empty when the argument is missing, so it is never null after onCreate
	 * runs.
	 */
	String urlData = "";
	
	/**
	 * Stores the string under the key _url_data_string, the same key onCreate reads back into urlData.
	 */
	static AboutFragment newInstance(String _url_data_string) {
		AboutFragment f = new AboutFragment();
        
		
        Bundle args = new Bundle();
        args.putString("_url_data_string", _url_data_string);
        f.setArguments(args);

        return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


		// lll is the padded content column, sv scrolls it, linearLayout holds sv, and templl wraps
		// all of it so that the outer 5 dp side padding set at the end stays apart from the inner
		// 10 dp padding.
		LinearLayout linearLayout = layoutBuilder.createVerticalLayout(getActivity());
		ScrollView sv = layoutBuilder.createScrollView(getActivity());
		
		LinearLayout lll = layoutBuilder.createVerticalLayout(getActivity());
		lll.setPadding(NetworkUtils.dpToPx(getActivity(), 10), NetworkUtils.dpToPx(getActivity(), 10), NetworkUtils.dpToPx(getActivity(), 10), NetworkUtils.dpToPx(getActivity(), 10));
		sv.addView(lll);
		
		linearLayout.addView(sv);

		LinearLayout templl = layoutBuilder.createVerticalLayout(getActivity());
		templl.addView(linearLayout);
	
		
		//prepare view
		lll.addView(layoutBuilder.createSectionHeader(getActivity(), "Changelog"));
		
		String appVersionName = "";
		// Each lookup swallows its own failure, so the sentence below shows an empty name or code
		// 0 instead of aborting the view.
		try { appVersionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName; } catch (Exception e) { }
		int appVersionCode = 0;
		try { appVersionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode; } catch (Exception e) { }

		lll.addView(layoutBuilder.createTextView(getActivity(),
						"The current version is \"" + appVersionName + "\" (" + appVersionCode + "). Have a look at the changelog for new features and updates that this version has."));

		Button btn = layoutBuilder.createWeightedButton(getActivity());
		btn.setText("Changelog");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens only when isWebViewAvailable returns true; on false an alert is
				// shown and the click ends there.
				if (!NetworkUtils.isWebViewAvailable(getActivity())) {
					NetworkUtils.showAlert(getActivity(), "Error", "It seems like something went wrong during the installation of the app so we cannot show webviews. If this error continues to show after a reinstall please contact us.");
					return;
				}
				
				StartupDialog dialog = new StartupDialog(getActivity());
				dialog.createDialog().show();
			}
		});

		lll.addView(btn);
		lll.addView(layoutBuilder.createSpacer(getActivity()));

		// AppInfo supplies both the heading text and the store URL under the same key, paid.
		if(!AppInfo.isPaid()) {
			lll.addView(layoutBuilder.createSectionHeader(getActivity(), AppInfo.getAppText(getActivity(), "paid")));
			lll.addView(layoutBuilder.createTextView(getActivity(),
							"The paid version allows unlimited server instances running at the same time, contains no ads and you will support the development. So please have a look at it, thanks!"));
			
			Button btn2 = layoutBuilder.createWeightedButton(getActivity());
			btn2.setText("View");
			btn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StoreLinks.openStorePage(getActivity(), AppInfo.getAppUrl(getActivity(), "paid"));
				}
			});
	
			lll.addView(btn2);
			lll.addView(layoutBuilder.createSpacer(getActivity()));
		}

		lll.addView(layoutBuilder.createSectionHeader(getActivity(), "Contact"));
		lll.addView(layoutBuilder.createTextView(getActivity(),
						"If you can't get something to work and it's not explained in the help you can of course always contact us!"));
		
		Button btn3 = layoutBuilder.createWeightedButton(getActivity());
		btn3.setText("Contact");
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any exception while building or starting the intent is swallowed, so a failed
				// click leaves the screen unchanged.
				try {
					Intent intent = new Intent (Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { AppInfo.getSupportEmail(getActivity()) });
					intent.putExtra(Intent.EXTRA_SUBJECT, AppInfo.getAppText(getActivity(), "") + " - Help");
					intent.putExtra(Intent.EXTRA_TEXT, "\n\n");
					// The message/rfc822 type limits the chooser to apps that handle email
					// messages.
					intent.setType("message/rfc822");
					startActivity(Intent.createChooser(intent, "How to send"));
				} catch (Exception e) {
				}
			}
		});
		
		lll.addView(btn3);
		
		
		templl.setPadding(NetworkUtils.dpToPx(getActivity(), 5), 0, NetworkUtils.dpToPx(getActivity(), 5), 0);
		return templl;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If reading the argument throws, urlData keeps its empty default; a null result is
        // replaced by an empty string just below.
        try { urlData = getArguments().getString("_url_data_string"); } catch (Exception e) { }
        if(urlData == null) {
			urlData = "";
		}
		
		// The title text, the fragment gap from ThemeUtils followed by About, is passed on only
		// when getSupportActionBar() on the host is non-null and no fragment_right view exists.
		if(((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar() != null && getActivity().findViewById(R.id.fragment_right) == null) {
			((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar().setTitle(ThemeUtils.getFragmentGap(this) + "About");
		}
	}
}
