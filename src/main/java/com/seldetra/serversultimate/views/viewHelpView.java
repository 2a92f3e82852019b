/*
 * Shows one help article fetched from the server in a WebView and lets the user e-mail it or vote
 * on it once. onCreate reads the article id from the intent. A background thread then requests the
 * article with load_what "getitem", and on the UI thread it stores the raw HTML in helpHtml
 * through HtmlGrabber and loads it into the WebView. The Email item sends the stored HTML as
 * styled text. Like and Dislike call vote, which posts an addlikedislike request and, on success,
 * records a per-article flag in PrefsStore so later votes on that article are refused.
 */
package com.seldetra.serversultimate.views;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.seldetra.serversultimate.classes.LocationClient;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimatepro.R;

import java.util.HashMap;

public class viewHelpView extends androidx.appcompat.app.AppCompatActivity {
    LocationClient serverApi = null;
	ViewFactory viewFactory = new ViewFactory();
	PrefsStore prefs;
	
	DataSaveSettings saveSettings=null;
	
	String helpId = "";
	String helpUrl = "";
	/**
	 * Stays empty until the article response arrives, so the Email action before then sends an
	 * empty body.
	 */
	String helpHtml = "";
	
	WebView webView;
	Thread requestThread=null;
	String resultMessage = "";
	/**
	 * Set by vote on the UI thread and read by its worker thread to choose the like or dislike
	 * counters.
	 */
	String voteType = "";

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		com.seldetra.serversultimate.classes.ThemeUtils.applyTheme(this);
		serverApi = new LocationClient(this);
		super.onCreate(saveInstanceState);
		
		prefs = new PrefsStore(this);
		
		try {
			if (getIntent().getExtras()!=null) {
				saveSettings=(DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
				helpId = getIntent().getExtras().getString("_uniqueid");
				helpUrl = getIntent().getExtras().getString("_url");
			}
		} catch (Exception e) {}
		
		if (saveInstanceState!=null) {
			try {
				saveSettings=(DataSaveSettings)saveInstanceState.getSerializable("_DataSaveSettings");
			} catch (Exception e) {}
		}
		
		if (saveSettings==null) 
			saveSettings=new DataSaveSettings();
		// Missing extras become empty strings. An empty helpId is still sent as load_what_data and
		// used in the vote flag key.
		if (helpId==null) 
			helpId="";
		if (helpUrl==null) 
			helpUrl="";

		getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(com.seldetra.serversultimate.classes.ThemeUtils.getActivityGap(this)+"View help");

		setSupportProgressBarIndeterminateVisibility(false);				
		
		// Both main and the WebView use MATCH_PARENT, so the article fills the whole content area.
		LinearLayout main = viewFactory.createVerticalLayout(this);
		main.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		webView = new WebView(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(layoutParams);
		main.addView(webView);
		webView.getSettings().setJavaScriptEnabled(false);
		// Every link tapped in the article becomes an ACTION_VIEW intent shown in a chooser, and
		// returning true keeps the WebView itself on the article. A failure to start the chooser
		// is ignored.
		webView.setWebViewClient(new WebViewClient() {
			 @Override
			 public boolean shouldOverrideUrlLoading(final WebView view, String url)
			 {
				 try {
					 Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					 viewHelpView.this.startActivity(Intent.createChooser(sendIntent, "How to send"));
				 } catch (Exception e) {}
				 return true;
			 }
		});
		
		setContentView(main);
		
		// The request runs off the UI thread. The header map starts from buildAppInfoMap and adds
		// the get-item keys. Any failure is swallowed, leaving the view empty.
		new Thread(new Runnable() { public void run() { 
			try {
				HashMap<String, String> info = com.seldetra.serversultimate.classes.NetworkUtils.buildAppInfoMap(viewHelpView.this);
				info.put("load_what", "getitem");
				info.put("load_what_data", helpId);
				serverApi.setHeaders(info);
                LocationClient.ApiResponse response = serverApi.fetchLocation("help.all");
			
				// A final copy is needed so the anonymous UI-thread runnable can read the
				// response.
				final LocationClient.ApiResponse finalstr=response;
		
				try {
					runOnUiThread(new Runnable() { public void run() { 
						try {
							// Keep the page so it can be e-mailed
							String body = finalstr.getRawBody();
							new HtmlGrabber().processHTML(body);
							// The raw body is loaded without changes, and the background is made
							// transparent so the activity's theme shows behind the page.
							webView.loadData(body, "text/html", "");
							webView.setBackgroundColor(Color.TRANSPARENT);
						} catch (Exception e) {}
					} });
				} catch (Exception e) {}
			} catch (Exception e) {}
				
		} }).start();
	}
	
	/**
	 * Ids 32, 33 and 34 are the values onOptionsItemSelected matches for Email, Like and Dislike.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {	    
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 32, Menu.NONE, "Email").setIcon(R.drawable.icon_menu_email_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 33, Menu.NONE, "Like").setIcon(R.drawable.icon_menu_ratinggood_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		androidx.core.view.MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 34, Menu.NONE, "Dislike").setIcon(R.drawable.icon_menu_ratingbad_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {  
		if (menuItem.getItemId()==33) {
			vote("like");
		} else if (menuItem.getItemId()==34) {
			vote("dislike");
		} else if (menuItem.getItemId()==32) {
			// The subject is the app name plus " - Help". The text is helpHtml converted by
			// Html.fromHtml, so tags become styling rather than literal markup.
			try {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
				i.putExtra(Intent.EXTRA_SUBJECT, AppInfo.getAppName(this, "") + " - Help");
				i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(helpHtml));
				i.setType("text/html");
				startActivity(Intent.createChooser(i, "How to send"));
			} catch (Exception e) {}
		} else if (menuItem.getItemId()==android.R.id.home) {
			// Home closes the screen directly, since there is nothing to save here.
			finish();
		} else {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
	}
	
	/**
	 * Refuses to vote when the prefs key "helplikedislike1_" plus helpId is already true, e.g. the
	 * key "helplikedislike1_42" for id 42. Otherwise it sends the vote on a background thread. The
	 * flag is stored only after a successful response, so a failed vote can be tried again.
	 */
	public void vote(final String type) {
		voteType=type;
		
		try {
			if (prefs.getBoolean("helplikedislike1_"+helpId, false)) {
				// Already voted, show message
				runOnUiThread(new Runnable() { public void run() { 
					try {
						setSupportProgressBarIndeterminateVisibility(false);
						com.seldetra.serversultimate.classes.NetworkUtils.showAlert(viewHelpView.this, "Error", "You already voted on this help item.");
					} catch (Exception e) {}
				} });
				return;
			}
		} catch (Exception e) {}
		
		try {
			setSupportProgressBarIndeterminateVisibility(true);
			
			requestThread=new Thread(new Runnable() { 
	            public void run() { 
	            	try {
	            		HashMap<String, String> info = new HashMap<>();
	            		// Any type other than "dislike" counts as a like. Each vote adds one to
	            		// exactly one counter: a like sends 1 like and 0 dislikes.
	            		if (voteType.equals("dislike")) {
	            			info.put("data_likes_add", "0");
		            		info.put("data_dislikes_add", "1");
							info.put("data_likedislike", "dislike");
	            		} else {
	            			info.put("data_likes_add", "1");
		            		info.put("data_dislikes_add", "0");
							info.put("data_likedislike", "like");
	            		}
						info.put("load_what", "addlikedislike");
						info.put("load_what_data", helpId);
	            		
	            		serverApi.setHeaders(info);
                        LocationClient.ApiResponse response = serverApi.fetchLocation("help.all");
	        			
	        			if (response.isSuccess()) {
							try {
								prefs.putBoolean("helplikedislike1_"+helpId, true);
							} catch (Exception e) {}

	        				resultMessage = response.getStatusMessage();
	        				runOnUiThread(new Runnable() { public void run() { 
	        					try {
	        						setSupportProgressBarIndeterminateVisibility(false);
	        						Toast.makeText(viewHelpView.this, resultMessage, Toast.LENGTH_LONG).show();
								} catch (Exception e) {}
							} });
						} else {
							// A body that cannot be parsed as JSON gets a generic retry message;
							// otherwise the server's own status message is shown.
							if (response.parseJson() == null) {
								resultMessage = "Error loading, please try again later";
								runOnUiThread(new Runnable() { public void run() { 
									try {
										setSupportProgressBarIndeterminateVisibility(false);
										com.seldetra.serversultimate.classes.NetworkUtils.showAlert(viewHelpView.this, "Error", resultMessage);
									} catch (Exception e) {}
								} });
	        				} else {
								resultMessage = response.getStatusMessage();
		        				runOnUiThread(new Runnable() { public void run() { 
									try {
	        							setSupportProgressBarIndeterminateVisibility(false);
	        							com.seldetra.serversultimate.classes.NetworkUtils.showAlert(viewHelpView.this, "Error", resultMessage);
									} catch (Exception e) {}
								} });
	        				}
	        			}
	            	} catch (Exception e) {
	            		// Exceptions from the request are reported as "Error: " plus their message
	            		// on the UI thread.
	            		try {
							resultMessage = "Error: "+e.getMessage();
		    				runOnUiThread(new Runnable() { public void run() { try { 
								setSupportProgressBarIndeterminateVisibility(false);
								com.seldetra.serversultimate.classes.NetworkUtils.showAlert(viewHelpView.this, "Error", resultMessage);
							} catch (Exception e) {} } });
						} catch (Exception e1) {}
	            	}
	            }
	        });
			requestThread.start();
		} catch (Exception e) {
			try {
				com.seldetra.serversultimate.classes.NetworkUtils.showAlert(viewHelpView.this, "Error", "An error occured: "+e.getMessage());
			} catch (Exception e1) {}
		}	
	}
	
    /**
     * Copies the page it is given into helpHtml. onCreate calls it directly on the UI thread
     * before loading the page, so the Email action always sees the most recently loaded article.
     */
    class HtmlGrabber {
         @JavascriptInterface
         public void processHTML(String html)
         {
             helpHtml=html;
         }
     }

}
