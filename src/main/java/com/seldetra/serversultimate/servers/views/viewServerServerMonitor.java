/*
 * Builds the screen for editing the settings of a server-monitor entry as a set of five tabs. The
 * activity loads the server record, the server list and the app settings from its launch extras or
 * saved state, puts them in one bundle, and hands that bundle to every tab fragment. Two inner
 * fragments edit the monitored host and check rules and the alert channels. When the user saves,
 * each tab is validated in tab order, then each tab writes its values into the same record, which
 * is returned as the activity result. When the user closes, the tabs are asked for unsaved changes
 * first.
 */
package com.seldetra.serversultimate.servers.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.classes.TabPagerAdapter;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.views.ServerGeneralFragment;
import com.seldetra.serversultimate.views.NotificationsFragment;
import com.seldetra.serversultimate.views.StartStopListFragment;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Hosts the tab pager and coordinates validation, change detection and saving across the five tab
 * fragments; the fragments never talk to each other, only to this activity through the lookups in
 * validateTabs, hasUnsavedChanges and saveServers.
 */
public class viewServerServerMonitor extends AppCompatActivity {

    /**
     * Used only to remember whether the first-run information dialog should stay hidden.
     */
    PrefsStore preferences;

    ViewPager pager;
    TabPagerAdapter pagerAdapter;

    String title = "Server Monitor";
    /**
     * Written into general_servertype of a newly created record and returned beside the record in
     * the result intent under "_servertype".
     */
    String serverType = "servermonitor1";

    /**
     * Builds the first-run dialog; its dontShowAgainBox is read back when that dialog is
     * confirmed.
     */
    ServerBrowser dialogs = new ServerBrowser();

    /**
     * Passed to ServerTypes.applyPortSettings for new records and forwarded unchanged to every
     * tab.
     */
    DataSaveServers connectInfo = null;
    /**
     * The record being edited; saveServers fills it from every tab and returns it as the result.
     */
    DataSaveServers servers = null;
    DataSaveSettings settings = null;
    /**
     * Forwarded to the tabs and to applyPortSettings; replaced by an empty list when neither
     * extras nor saved state supply one.
     */
    ArrayList<DataSaveServersMini> miniServers = null;


    /**
     * Tab at position 1: edits the monitor type, the target host, port and timeouts, the optional
     * text or regex check, and the check interval flags.
     */
    public static class SpecificFragment extends Fragment {

        ViewFactory viewBuilder = new ViewFactory();

        ServerBrowser dialogs = new ServerBrowser();

        /**
         * The record as received in the bundle; hasChanges compares against it and applyTo uses it
         * for fallback values, but it is never written to.
         */
        DataSaveServers servers = null;

        /**
         * TypeA_label and TypeA are parallel arrays: the spinner shows the labels and every
         * position is mapped back through TypeA, so both must keep the same order and length.
         */
        Spinner TypeS;
        String[] TypeA_label;
        String[] TypeA;
        EditText Host;
        EditText Port;
        EditText Timeout;
        EditText EveryTimeout;
        CheckBox AfterStart; 
        CheckBox StopAfter;
        
        /**
         * Container for the text-check widgets; hidden unless the type is "http", which also makes
         * validateInput skip the check value because isShown() is then false.
         */
        LinearLayout CheckText;
        Spinner CheckType;
        /**
         * CheckType_label and CheckType_val are parallel, nine entries each; position 0 must stay
         * "nothing" for the enable rules below.
         */
        String[] CheckType_label;
        String[] CheckType_val;
        
        EditText CheckValue;
        
        /**
         * A public no-argument constructor lets the framework recreate the fragment; all data
         * arrives through the bundle instead.
         */
        public SpecificFragment(){
            
        }

        @Override
        public void onDestroy(){
            super.onDestroy();
        } 

        /**
         * Reads the record stored under "_DataSaveServers" in the bundle returned by getArguments(); any
         * failure is ignored, and an empty DataSaveServers is substituted so onCreateView and
         * hasChanges can read fields without null checks.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState); 
            try {
                if (getArguments()!=null){
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    DataSaveServers ServerConnectInfo = (DataSaveServers)getArguments().getSerializable("_DataSaveServersConnectInfo");
                }
            } catch (Exception e) { }
            if (servers==null) servers = new DataSaveServers();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Layout is Main, then a ScrollView, then Subview, which gets all the widgets, so long
            // forms scroll inside the tab.
            LinearLayout Main = viewBuilder.createVerticalLayout(getActivity());
            ScrollView ScrollMain = viewBuilder.createScrollView(getActivity());
            LinearLayout Subview = viewBuilder.createVerticalLayout(getActivity());
            Subview.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            
            ScrollMain.addView(Subview);
            Main.addView(ScrollMain);
            
            // Created before the type spinner because the spinner's listener shows and hides it.
            CheckText = viewBuilder.createVerticalLayout(getActivity());
            
            Subview.addView(viewBuilder.createSectionHeader(getActivity(), "Server"));
            
            Subview.addView(viewBuilder.createSpacer(getActivity()));
            Subview.addView(viewBuilder.createTextView(getActivity(), "Type"));
            
            TypeA_label = new String[]{"Socks","HTTP","Is reachable"};
            TypeA = new String[]{"socks","http","isreachable"};
            // Final copy so the anonymous listener can capture the array.
            final String Type_val[] = TypeA;           
            TypeS = viewBuilder.createSpinner(getActivity(), TypeA_label);
            // On each selection, "http" shows the text-check section, and "http" or "isreachable"
            // disable the port field; for example position 0 ("socks") shows the port field
            // enabled and hides the text section.
            TypeS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View arg1,
                        int position, long id) {
                    // Any exception inside the listener is swallowed, so a selection never crashes
                    // the screen.
                    try {
                        if (Type_val[position].equals("http")){
                            CheckText.setVisibility(View.VISIBLE);
                        } else {
                            CheckText.setVisibility(View.GONE); 
                        }
                    
                        // Port.isEnabled() doubles as the flag for whether host, port and timeout
                        // are required in validateInput.
                        if (Type_val[position].equals("isreachable") || Type_val[position].equals("http")){
                            Port.setEnabled(false);
                        } else {
                            Port.setEnabled(true);
                        }                 
                    } catch (Exception e) {}                    
                } 
                @Override public void onNothingSelected(AdapterView<?> arg0) {}
            });          
            Subview.addView(TypeS);
            // Preselects the stored type by matching values, not labels; if no value matches, no
            // setSelection call is made.
            for (int i = 0; i < TypeA.length ; i++) {
                if (TypeA[i].equals(servers._servermonitor_type)) {
                    TypeS.setSelection(i);
                    break;
                }
            }
            
            Subview.addView(viewBuilder.createSpacer(getActivity()));
            Subview.addView(viewBuilder.createTextView(getActivity(), "Host"));
            Host = viewBuilder.createEditText(getActivity(), servers._servermonitor_host);
            Subview.addView(Host);
            
            Subview.addView(viewBuilder.createSpacer(getActivity()));
            Subview.addView(viewBuilder.createTextView(getActivity(), "Port"));
            Port = viewBuilder.createRangeIntEdit(getActivity(), servers._servermonitor_port, 1, 65535);
            Subview.addView(Port);  
            
            Subview.addView(viewBuilder.createSpacer(getActivity()));
            Subview.addView(viewBuilder.createTextView(getActivity(), "Timeout (ms)"));
            // Timeout allows 0 while port and the check interval start at 1.
            Timeout = viewBuilder.createRangeIntEdit(getActivity(), servers._servermonitor_timeout, 0, 999999);
            Subview.addView(Timeout);   
            
            CheckText.addView(viewBuilder.createSpacer(getActivity()));
            CheckText.addView(viewBuilder.createSectionHeader(getActivity(), "Text"));
            CheckText.addView(viewBuilder.createSpacer(getActivity())); 
            CheckText.addView(viewBuilder.createTextView(getActivity(), "Type")); 
                      
            CheckType_label = new String[]{"Nothing","Text found -> online","Text found -> offline","Text not found -> online","Text not found -> offline","Regex validated -> online","Regex validated -> offline","Regex not validated -> online","Regex not validated -> offline"};
            CheckType_val = new String[]{"nothing","textfound_online","textfound_offline","textnotfound_online","textnotfound_offline","regexok_online","regexok_offline","regexnotok_online","regexnotok_offline"};
            // Final copy captured by the check-type listener.
            final String CheckType_val_f[] = CheckType_val;
            CheckType = viewBuilder.createSpinner(getActivity(), CheckType_label);
            CheckText.addView(CheckType);
            // Disables the value field whenever "nothing" is chosen, so validateInput never
            // demands a value then; CheckValue is assigned further down but before the user can
            // change the selection.
            CheckType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View arg1,
                        int position, long id) {
                    try {
                        if (CheckType_val_f[position].equals("nothing")){
                            CheckValue.setEnabled(false);
                        } else {
                            CheckValue.setEnabled(true); 
                        }
                    } catch (Exception e) {}
                } 
                @Override public void onNothingSelected(AdapterView<?> arg0) {}
            });
            // Loops over the label array but indexes the value array, which relies on both arrays
            // having equal length.
            for (int i = 0; i < CheckType_label.length ; i++) {
                if (CheckType_val_f[i].equals(servers._servermonitor_text_type)) {
                    CheckType.setSelection(i);
                    break;
                }
            }
            
            CheckText.addView(viewBuilder.createSpacer(getActivity())); 
            CheckText.addView(viewBuilder.createTextView(getActivity(), "Value")); 
                       
            // Prefilled with the stored text or regex value.
            CheckValue = viewBuilder.createEditText(getActivity(), servers._servermonitor_text_value);
            CheckText.addView(CheckValue);
            
            // Added visible here; the real visibility is set below from the stored type.
            CheckText.setVisibility(View.VISIBLE);
            Subview.addView(CheckText);
            
            Subview.addView(viewBuilder.createSpacer(getActivity())); 
            Subview.addView(viewBuilder.createSectionHeader(getActivity(), "Check"));
            Subview.addView(viewBuilder.createSpacer(getActivity())); 
            Subview.addView(viewBuilder.createTextView(getActivity(), "Timeout (minutes)")); 
                        
            EveryTimeout = viewBuilder.createRangeIntEdit(getActivity(), servers._servermonitor_check_timeout, 1, 999999);
            Subview.addView(EveryTimeout);  
            
            Subview.addView(viewBuilder.createSpacer(getActivity())); 
            
            AfterStart = viewBuilder.createCheckBox(getActivity(), "Check directly after this server started", servers._servermonitor_check_afterstartcheck);
            Subview.addView(AfterStart);

            StopAfter = viewBuilder.createCheckBox(getActivity(), "Stop this server directly after first check", servers._servermonitor_check_aftercheckstop);
            Subview.addView(StopAfter);            

                              
            // Applies the same visibility and port rules as the type listener directly from the
            // stored values, so the form starts out consistent without depending on when the
            // listener first runs.
            if (servers._servermonitor_type.equals("http")){
                CheckText.setVisibility(View.VISIBLE);
            } else {
                CheckText.setVisibility(View.GONE); 
            }
        
            if (servers._servermonitor_type.equals("isreachable") || servers._servermonitor_type.equals("http")){
                Port.setEnabled(false);
            } else {
                Port.setEnabled(true);
            }      
            
            // Mirrors the check-type listener for the initial selection, e.g. a stored "nothing"
            // leaves the value field disabled.
            if (CheckType_val[CheckType.getSelectedItemPosition()].equals("nothing")){
                CheckValue.setEnabled(false);
            }
            
            return Main;
        }
        
        /**
         * Returns true when the tab has an error, after showing an alert for the first failing
         * rule; false means valid, which is the reverse of what callers might expect from the
         * name.
         */
        public boolean validateInput(){
        	try{        	        	      	
        		// The check value is required only when its section is visible and a check type
        		// other than "nothing" is selected.
        		if (CheckValue.isShown() && CheckValue.isEnabled() && CheckValue.getText().toString().trim().equals("")){
        			NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid value for the text type on the 'Specific' tab."); return true;
        		}
            	// The check interval is required for every monitor type.
            	if (EveryTimeout.getText().toString().trim().equals("")){
        			NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid timeout on the 'Specific' tab."); return true;
        		}
                // The host is required for every monitor type; port and timeout are required only
                // while the port field is enabled, which is the case only for "socks".
                if (Host.getText().toString().trim().equals("")){
        			NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid host on the 'Specific' tab."); return true;
        		}
                if (Port.isEnabled() && Port.getText().toString().trim().equals("")){
        			NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid port on the 'Specific' tab."); return true;
        		}
                if (Port.isEnabled() && Timeout.getText().toString().trim().equals("")){
        			NetworkUtils.showAlert(getActivity(), "Error", "You need fill in a valid timeout on the 'Specific' tab."); return true;
        		}
                        										
        		return false;
        	} catch (Exception e) {
        		NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Specific' tab: "+e.getMessage());
        		return true;
        	}
        }
        
        /**
         * Returns true if any widget differs from the record loaded in onCreate; text fields are
         * trimmed before comparing.
         */
        public boolean hasChanges(){            
        	try{        	   
        	    // Unparseable numeric text falls back to the stored value, so an empty or cleared
        	    // port field, for example, compares equal to the stored port and is not reported
        	    // as a change.
        	    int Port_tmp = servers._servermonitor_port;
        	    try {
        	        Port_tmp = Integer.parseInt(Port.getText().toString());
                } catch (Exception e) {}
        	    
        	    int CheckTimeout_tmp = servers._servermonitor_check_timeout;
        	    try {
        	        CheckTimeout_tmp = Integer.parseInt(EveryTimeout.getText().toString());
                } catch (Exception e) {}
        	    
        	    int Timeout_tmp = servers._servermonitor_timeout;
        	    try {
        	        Timeout_tmp = Integer.parseInt(Timeout.getText().toString());
                } catch (Exception e) {}
                
        	   // Maps spinner positions back through the value arrays before comparing them with
        	   // the stored strings.
        	   if (!TypeA[TypeS.getSelectedItemPosition()].equals(servers._servermonitor_type) 
        		|| !Host.getText().toString().trim().equals(servers._servermonitor_host)
        		|| Port_tmp != servers._servermonitor_port 
        		|| Timeout_tmp != servers._servermonitor_timeout 
        		|| CheckTimeout_tmp != servers._servermonitor_check_timeout
        		|| AfterStart.isChecked() != servers._servermonitor_check_afterstartcheck
        		|| StopAfter.isChecked() != servers._servermonitor_check_aftercheckstop                         
        		|| !CheckType_val[CheckType.getSelectedItemPosition()].equals(servers._servermonitor_text_type)
        		|| !CheckValue.getText().toString().trim().equals(servers._servermonitor_text_value)
        	   		 		
        		){	
        		return true;	         			
        	   }       
		        										
        		return false;
        	} catch (Exception e) {
        		return false;
        	}
        }
        
        /**
         * Writes this tab's values into the given record and returns that same object; numbers
         * that do not parse keep the value from the fragment's own record, not the target's, e.g.
         * an empty timeout field writes the originally loaded timeout.
         */
        public DataSaveServers applyTo(DataSaveServers servers){
        	try{
        	    int Port_tmp = this.servers._servermonitor_port;
        	    try {
        	        Port_tmp = Integer.parseInt(Port.getText().toString());
                } catch (Exception e) {}
        	    
        	    int CheckTimeout_tmp = this.servers._servermonitor_check_timeout;
        	    try {
        	        CheckTimeout_tmp = Integer.parseInt(EveryTimeout.getText().toString());
                } catch (Exception e) {}
                
        	    int Timeout_tmp = this.servers._servermonitor_timeout;
        	    try {
        	        Timeout_tmp = Integer.parseInt(Timeout.getText().toString());
                } catch (Exception e) {}
        	    
        	    // The parameter shadows the field, so these assignments change the passed record
        	    // while the fallbacks above read this.servers.
        	    servers._servermonitor_type = TypeA[TypeS.getSelectedItemPosition()];
        	    servers._servermonitor_host = Host.getText().toString().trim();
        	    servers._servermonitor_port = Port_tmp;
        	    servers._servermonitor_timeout = Timeout_tmp;
        	    servers._servermonitor_check_timeout = CheckTimeout_tmp;
        	    servers._servermonitor_check_afterstartcheck = AfterStart.isChecked();
        	    servers._servermonitor_check_aftercheckstop = StopAfter.isChecked();
        	    servers._servermonitor_text_type = CheckType_val[CheckType.getSelectedItemPosition()];
        	    servers._servermonitor_text_value = CheckValue.getText().toString().trim();
			          			        	          	  
        	} catch (Exception e) { }   
        	return servers;
        }
       
    }	

    /**
     * Tab at position 2: edits which alert channels fire when the monitored server goes online or
     * offline, plus the recipients for email and SMS.
     */
    public static class AlertsFragment extends Fragment {

        ViewFactory viewBuilder = new ViewFactory();

        ServerBrowser dialogs = new ServerBrowser();

        DataSaveServers servers = null;
        /**
         * Used only to warn when email or SMS sending is switched off in the app settings.
         */
        DataSaveSettings settings = null;
        
        CheckBox OnlyOnce;         
        CheckBox EmailOn; 
        EditText EmailOnData;
        CheckBox EmailOff;
        EditText EmailOffData;
        CheckBox SMSOn;
        TextView SMSOnText;
        EditText SMSOnData;
        CheckBox SMSOff;
        TextView SMSOffText;
        EditText SMSOffData;

        TextView EmailOnText;
        TextView EmailOffText;

        CheckBox NotifOn; 
        CheckBox NotifOff;
        CheckBox VibrateOn; 
        CheckBox VibrateOff;
        CheckBox ToastOn; 
        CheckBox ToastOff;
        
        /**
         * Public no-argument constructor so the framework can recreate the fragment.
         */
        public AlertsFragment(){
            
        }

        /**
         * Reads the record and the app settings from the bundle returned by getArguments(); missing or
         * unreadable entries are replaced by empty objects, which the listeners and checks below
         * depend on.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments()!=null){
                    DataSaveServers ServerConnectInfo = (DataSaveServers)getArguments().getSerializable("_DataSaveServersConnectInfo");
                    servers = (DataSaveServers) getArguments().getSerializable("_DataSaveServers");
                    settings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
                }
            } catch (Exception e) { }
            if (servers==null) servers = new DataSaveServers();
            if (settings==null) settings = new DataSaveSettings();
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout Main = viewBuilder.createVerticalLayout(getActivity());
            ScrollView ScrollMain = viewBuilder.createScrollView(getActivity());
            LinearLayout Subview = viewBuilder.createVerticalLayout(getActivity());
            Subview.setPadding(NetworkUtils.dpToPx(getActivity(), 10), 0, NetworkUtils.dpToPx(getActivity(), 10), 0);
            
            ScrollMain.addView(Subview);
            Main.addView(ScrollMain);
            
            // Each checkbox starts with its stored flag; none of these values are read back until
            // hasChanges or applyTo.
            OnlyOnce = viewBuilder.createCheckBox(getActivity(), "Notify only once", servers._servermonitor_notif_onlyonce);
            Subview.addView(OnlyOnce);
            
            EmailOn = viewBuilder.createCheckBox(getActivity(), "Email on online", servers._servermonitor_notif_emailonline);
            Subview.addView(EmailOn);
            
            // Registered after the checkbox already holds its stored state, so it runs only on
            // later toggles, when EmailOnText and EmailOnData are already assigned.
            EmailOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    if (arg1){
                        EmailOnText.setVisibility(View.VISIBLE);
                        EmailOnData.setVisibility(View.VISIBLE);
                        // Only warns; the checkbox stays checked and the address list is still
                        // saved even while sending is off globally.
                        if (!settings.settings_email_enable){
            				NetworkUtils.showAlert(getActivity(), "Information", "You havn't enabled the sending of email on the settings page of this app. The sending of email will not work till you enable it manually.");
            			}
                    } else {
                        EmailOnText.setVisibility(View.GONE);
                        EmailOnData.setVisibility(View.GONE);
                    }                    
                }
            });
            
            // The recipients are kept as one string; this fragment never splits it on ';'.
            EmailOnText = viewBuilder.createTextView(getActivity(), "Fill in multiple emails seperated with ';'");
            Subview.addView(EmailOnText);
            
            EmailOnData = viewBuilder.createEditText(getActivity(), servers._servermonitor_notif_emailonline_data);
            Subview.addView(EmailOnData);
            
            // Initial visibility follows the stored flag, since the listener did not run for the
            // initial state.
            if (!servers._servermonitor_notif_emailonline){
                EmailOnText.setVisibility(View.GONE);
                EmailOnData.setVisibility(View.GONE);
            } 
            
            EmailOff = viewBuilder.createCheckBox(getActivity(), "Email on offline", servers._servermonitor_notif_emailoffline);
            Subview.addView(EmailOff);
            
            // Same show, hide and warn pattern as for online email, using the offline fields.
            EmailOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    if (arg1){
                        EmailOffText.setVisibility(View.VISIBLE);
                        EmailOffData.setVisibility(View.VISIBLE);
                        if (!settings.settings_email_enable){
            				NetworkUtils.showAlert(getActivity(), "Information", "You havn't enabled the sending of email on the settings page of this app. The sending of email will not work till you enable it manually.");
            			}
                    } else {
                        EmailOffText.setVisibility(View.GONE);
                        EmailOffData.setVisibility(View.GONE);
                    }                    
                }
            });
            
            EmailOffText = viewBuilder.createTextView(getActivity(), "Fill in multiple emails seperated with ';'");
            Subview.addView(EmailOffText);
            
            EmailOffData = viewBuilder.createEditText(getActivity(), servers._servermonitor_notif_emailoffline_data);
            Subview.addView(EmailOffData);
            
            // Hides the offline recipients on load when that channel is stored as off.
            if (!servers._servermonitor_notif_emailoffline){
                EmailOffText.setVisibility(View.GONE);
                EmailOffData.setVisibility(View.GONE);
            } 
            
            SMSOn = viewBuilder.createCheckBox(getActivity(), "SMS on online", servers._servermonitor_notif_smsonline);
            Subview.addView(SMSOn);
            
            // SMS toggles follow the email pattern but check settings_sms_enable for the warning.
            SMSOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    if (arg1){
                        SMSOnText.setVisibility(View.VISIBLE);
                        SMSOnData.setVisibility(View.VISIBLE);
                        if (!settings.settings_sms_enable){
            				NetworkUtils.showAlert(getActivity(), "Information", "You havn't enabled the sending of sms on the settings page of this app. The sending of sms will not work till you enable it manually.");
            			}
                    } else {
                        SMSOnText.setVisibility(View.GONE);
                        SMSOnData.setVisibility(View.GONE);
                    }                    
                }
            });
            
            // Phone numbers are kept as one string, just like the email addresses.
            SMSOnText = viewBuilder.createTextView(getActivity(), "Fill in multiple numbers seperated with ';'");
            Subview.addView(SMSOnText);
            
            SMSOnData = viewBuilder.createEditText(getActivity(), servers._servermonitor_notif_smsonline_data);
            Subview.addView(SMSOnData);
            
            if (!servers._servermonitor_notif_smsonline){
                SMSOnText.setVisibility(View.GONE);
                SMSOnData.setVisibility(View.GONE);
            } 
            
            SMSOff = viewBuilder.createCheckBox(getActivity(), "SMS on offline", servers._servermonitor_notif_smsoffline);
            Subview.addView(SMSOff);
            
            SMSOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    if (arg1){
                        SMSOffText.setVisibility(View.VISIBLE);
                        SMSOffData.setVisibility(View.VISIBLE);
                        if (!settings.settings_sms_enable){
            				NetworkUtils.showAlert(getActivity(), "Information", "You havn't enabled the sending of sms on the settings page of this app. The sending of sms will not work till you enable it manually.");
            			}
                    } else {
                        SMSOffText.setVisibility(View.GONE);
                        SMSOffData.setVisibility(View.GONE);
                    }                    
                }
            });
            
            SMSOffText = viewBuilder.createTextView(getActivity(), "Fill in multiple numbers seperated with ';'");
            Subview.addView(SMSOffText);
            
            SMSOffData = viewBuilder.createEditText(getActivity(), servers._servermonitor_notif_smsoffline_data);
            Subview.addView(SMSOffData);
            
            // Hides the offline numbers on load when that channel is stored as off.
            if (!servers._servermonitor_notif_smsoffline){
                SMSOffText.setVisibility(View.GONE);
                SMSOffData.setVisibility(View.GONE);
            } 
                               
            // The notification, vibrate and toast options have no extra data, so they need no
            // listeners or validation.
            NotifOn = viewBuilder.createCheckBox(getActivity(), "Notification on online", servers._servermonitor_notif_notifonline);
            Subview.addView(NotifOn);
            
            NotifOff = viewBuilder.createCheckBox(getActivity(), "Notification on offline", servers._servermonitor_notif_notifoffline);
            Subview.addView(NotifOff);
            
            VibrateOn = viewBuilder.createCheckBox(getActivity(), "Vibrate on online", servers._servermonitor_notif_vibrateonline);
            Subview.addView(VibrateOn);
            
            VibrateOff = viewBuilder.createCheckBox(getActivity(), "Vibrate on offline", servers._servermonitor_notif_vibrateoffline);
            Subview.addView(VibrateOff);
            
            ToastOn = viewBuilder.createCheckBox(getActivity(), "Show toast on online", servers._servermonitor_notif_toastonline);
            Subview.addView(ToastOn);
            
            ToastOff = viewBuilder.createCheckBox(getActivity(), "Show toast on offline", servers._servermonitor_notif_toastoffline);
            Subview.addView(ToastOff);
                        
            return Main;
        }
        
        /**
         * Returns true, after an alert, when a checked email or SMS channel has no recipients;
         * unchecked channels are ignored even if their text is empty.
         */
        public boolean validateInput(){
        	try{   
        	    if (EmailOn.isChecked() && EmailOnData.getText().toString().trim().equals("")){
        			NetworkUtils.showAlert(getActivity(), "Error", "You need to add at least one email on the 'Notifications' tab."); return true;
        		}                                  	        	      	
        	    if (EmailOff.isChecked() && EmailOffData.getText().toString().trim().equals("")){
        			NetworkUtils.showAlert(getActivity(), "Error", "You need to add at least one email on the 'Notifications' tab."); return true;
        		}  
        	    if (SMSOn.isChecked() && SMSOnData.getText().toString().trim().equals("")){
        			NetworkUtils.showAlert(getActivity(), "Error", "You need to add at least one number on the 'Notifications' tab."); return true;
        		}                                  	        	      	
        	    if (SMSOff.isChecked() && SMSOffData.getText().toString().trim().equals("")){
        			NetworkUtils.showAlert(getActivity(), "Error", "You need to add at least one number on the 'Notifications' tab."); return true;
        		}
        			
        		return false;
        	} catch (Exception e) {
        		NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Notifications' tab: "+e.getMessage());
        		return true;
        	}
        }
                
        /**
         * Compares every checkbox and trimmed recipient string with the loaded record; any
         * exception counts as no change.
         */
        public boolean hasChanges(){
        	try{ 

                if (OnlyOnce.isChecked() != servers._servermonitor_notif_onlyonce
            		|| EmailOn.isChecked() != servers._servermonitor_notif_emailonline
            		|| !EmailOnData.getText().toString().trim().equals(servers._servermonitor_notif_emailonline_data)
            		|| EmailOff.isChecked() != servers._servermonitor_notif_emailoffline
            		|| !EmailOffData.getText().toString().trim().equals(servers._servermonitor_notif_emailoffline_data)  
            		|| SMSOn.isChecked() != servers._servermonitor_notif_smsonline
            		|| !SMSOnData.getText().toString().trim().equals(servers._servermonitor_notif_smsonline_data)
            		|| SMSOff.isChecked() != servers._servermonitor_notif_smsoffline
            		|| !SMSOffData.getText().toString().trim().equals(servers._servermonitor_notif_smsoffline_data)
            		
            		|| NotifOn.isChecked() != servers._servermonitor_notif_notifonline
            		|| NotifOff.isChecked() != servers._servermonitor_notif_notifoffline
            		|| VibrateOn.isChecked() != servers._servermonitor_notif_vibrateonline   
            		|| VibrateOff.isChecked() != servers._servermonitor_notif_vibrateoffline 
            		|| ToastOn.isChecked() != servers._servermonitor_notif_toastonline
            		|| ToastOff.isChecked() != servers._servermonitor_notif_toastoffline                 		
                   		 		
            		){	
            		return true;	         			
            	   }       
		        										
            		return false;
            	} catch (Exception e) {
            		return false;
            	}
            }
        
        /**
         * Copies all flags and trimmed recipient strings into the given record; recipient text is
         * kept even for unchecked channels, so it survives turning a channel off and on again.
         */
        public DataSaveServers applyTo(DataSaveServers servers){
        	try{	
        	    servers._servermonitor_notif_onlyonce = OnlyOnce.isChecked();
        	    
        	    servers._servermonitor_notif_emailonline = EmailOn.isChecked();
        	    servers._servermonitor_notif_emailonline_data = EmailOnData.getText().toString().trim();
        	    servers._servermonitor_notif_emailoffline = EmailOff.isChecked();
        	    servers._servermonitor_notif_emailoffline_data = EmailOffData.getText().toString().trim();
        	    
        	    servers._servermonitor_notif_smsonline = SMSOn.isChecked();
        	    servers._servermonitor_notif_smsonline_data = SMSOnData.getText().toString().trim();
        	    servers._servermonitor_notif_smsoffline = SMSOff.isChecked();
        	    servers._servermonitor_notif_smsoffline_data = SMSOffData.getText().toString().trim();
			          			        	
        	    servers._servermonitor_notif_notifonline = NotifOn.isChecked();
        	    servers._servermonitor_notif_notifoffline = NotifOff.isChecked();
        	    
        	    servers._servermonitor_notif_vibrateonline = VibrateOn.isChecked();
        	    servers._servermonitor_notif_vibrateoffline = VibrateOff.isChecked();
        	    
        	    servers._servermonitor_notif_toastonline = ToastOn.isChecked();
        	    servers._servermonitor_notif_toastoffline = ToastOff.isChecked();
        	    			          			        	
        	} catch (Exception e) { }   
        	return servers;
        }
            	
    }	
	
    /**
     * Back goes through the same unsaved-changes prompt as the home button.
     */
    @Override
    public void onBackPressed() {                 
        closeMonitor();
    } 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the views created afterwards use it.
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);	
				
		preferences = new PrefsStore(this);
        
        try {
            // Launch extras supply the initial record, server list, connect info and settings;
            // read failures are ignored.
            if (getIntent().getExtras()!=null){
            	connectInfo = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServersConnectInfo");
            	servers = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
            	miniServers = (ArrayList<DataSaveServersMini>)getIntent().getExtras().getSerializable("_DataSaveServersMini_Array");
            	settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) { }        	
                
        // On recreation the saved copies replace whatever the extras supplied.
        if (savedInstanceState!=null){
            try {
                miniServers = (ArrayList<DataSaveServersMini>)savedInstanceState.getSerializable("_DataSaveServersMini_Array");
                connectInfo = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServersConnectInfo");
                servers = (DataSaveServers)savedInstanceState.getSerializable("_DataSaveServers");
                settings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) { }
        }  
        if (miniServers==null) miniServers = new ArrayList<DataSaveServersMini>();
        // A record missing from both sources is treated as a new server: it gets this screen's
        // type and port defaults from ServerTypes.applyPortSettings, which also receives the
        // connect info and server list.
        if (servers==null){
        	servers = new DataSaveServers(); 
        	servers.general_servertype = serverType;

        	ServerTypes.applyPortSettings(this, connectInfo, miniServers, servers); 
        }  
        if (settings==null){
            settings = new DataSaveSettings();
        }        
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);     
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// The same R.id.pager is used for the fragment lookups through
		// NetworkUtils.getSwitcherTag, so the id and the positions must stay in step.
		pager = new ViewPager(this);
		pager.setId(R.id.pager);
		// A limit of 20 exceeds the four neighbours of any page, so each of the five tab fragments
		// stays alive once created, which the lookups in validateTabs, hasUnsavedChanges and
		// saveServers depend on.
		pager.setOffscreenPageLimit(20);
		setContentView(pager);
		
		pagerAdapter = new TabPagerAdapter(this, pager);		

		// One shared bundle gives every tab the same four objects under the same keys that the
		// fragments read back.
		Bundle options = new Bundle();
		options.putSerializable("_DataSaveServersConnectInfo", connectInfo);
		options.putSerializable("_DataSaveServers", servers);
		options.putSerializable("_DataSaveServersMini_Array", miniServers);  
		options.putSerializable("_DataSaveSettings", settings); 

		// The order tabs are added fixes their positions 0 to 4, which the lookups below
		// hard-code: General, Specific, Alerts, Start/Stop, Notifications.
		ActionBar.Tab generalTab = getSupportActionBar().newTab();
		generalTab.setText("General");
		pagerAdapter.addTab(generalTab, ServerGeneralFragment.class, options);
		ActionBar.Tab specificTab = getSupportActionBar().newTab();
		specificTab.setText("Specific");
		pagerAdapter.addTab(specificTab, com.seldetra.serversultimate.servers.views.viewServerServerMonitor.SpecificFragment.class, options);
		ActionBar.Tab alertsTab = getSupportActionBar().newTab();
		alertsTab.setText("Alerts");
        pagerAdapter.addTab(alertsTab, com.seldetra.serversultimate.servers.views.viewServerServerMonitor.AlertsFragment.class, options);
		ActionBar.Tab startStopTab = getSupportActionBar().newTab();
		startStopTab.setText("Start/Stop");
        pagerAdapter.addTab(startStopTab, StartStopListFragment.class, options);
		ActionBar.Tab notificationsTab = getSupportActionBar().newTab();
		notificationsTab.setText("Notifications");
		pagerAdapter.addTab(notificationsTab, NotificationsFragment.class, options);
		
		// A recreated activity restores its selected tab index; otherwise the first-run
		// information dialog appears unless it was dismissed permanently before.
		if (savedInstanceState!=null){
			try{								
				getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));			
			} catch (Exception e){
			}        
        } else if (!preferences.getBoolean("servermonitor1_wrg43t", false)){
		    AlertDialog.Builder dialog = dialogs.createMessageDialog(this, "Information", "The Server Monitor is not really a server, but for easy management we listed it in the servers list.\n\nWhen you start the server it will start the checking of the specified server.");
        	dialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() { 
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			// Stores the box state only when Continue is pressed; if left unchecked the
        			// dialog returns on the next fresh open.
        			boolean checked = dialogs.dontShowAgainBox.isChecked();
        			preferences.putBoolean("servermonitor1_wrg43t", checked);
                } 
            });   
            dialog.show();
                                     
	    }	

	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		// Adds the Save item with id 3, which onOptionsItemSelected matches.
		androidx.core.view.MenuItemCompat.setShowAsAction(
				menu.add(Menu.NONE, 3, Menu.NONE, "Save")
				.setIcon(R.drawable.icon_menu_save_dark),
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);			
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		if(item.getItemId() == 3) {   
		    // validateTabs returns true on error, so saving happens only when it returns false.
		    if (!validateTabs()) saveServers();       
		} else if(item.getItemId() == android.R.id.home) {
            // The home button takes the same close path as back.
            closeMonitor();                
	    } else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		// Stores the tab index and the four objects; servers is only changed inside saveServers,
		// so this keeps the record as loaded, not the unsaved widget contents.
		try {                
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("_DataSaveServersConnectInfo", connectInfo); 
			outState.putSerializable("_DataSaveServers", servers); 
			outState.putSerializable("_DataSaveServersMini_Array", miniServers);
			outState.putSerializable("_DataSaveSettings", settings);
		} catch (Exception e) { }
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Runs each tab's check in tab order and stops at the first one that reports a problem,
	 * returning true; each tab shows its own alert, so at most one alert appears.
	 */
	public boolean validateTabs(){
		try{
    	    ServerGeneralFragment fragment00 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));	
    	    SpecificFragment fragment01 = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
    	    AlertsFragment fragment011 = (AlertsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
    	    StartStopListFragment fragment02 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
    	    NotificationsFragment fragment03 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			if (fragment00.validateForm()){ return true; }
			if (fragment01.validateInput()){ return true; }
    		if (fragment011.validateInput()){ return true; }
			if (fragment02.hasErrors()){ return true; }
			if (fragment03.checkRequirements()){ return true; }
		} catch (Exception e) {
			NetworkUtils.showAlert(this, "Error", "An error occured during the validation: "+e.getMessage());
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true as soon as any tab reports a change; an exception returns false, and
	 * closeMonitor then closes without asking.
	 */
	public boolean hasUnsavedChanges(){
		try {
		    ServerGeneralFragment fragment00 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));	
    	    SpecificFragment fragment01 = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
    	    AlertsFragment fragment011 = (AlertsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
    	    StartStopListFragment fragment02 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
    	    NotificationsFragment fragment03 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
    	    
			if (fragment00.hasFormChanges()){ return true; }
		    if (fragment01.hasChanges()){ return true; }
		    if (fragment011.hasChanges()){ return true; }
            if (fragment02.isModified()){ return true; }
            if (fragment03.hasChanges()){ return true; }
		} catch (Exception e) {} 	
		return false;		
	}
	
	public void saveServers(){	
		try {
		    // Looks up all five fragments by pager tag before writing anything, so a failing
		    // lookup aborts before the record is touched.
		    ServerGeneralFragment fragment00 = (ServerGeneralFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 0));
    	    SpecificFragment fragment01 = (SpecificFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 1));
    	    AlertsFragment fragment011 = (AlertsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 2));
    	    StartStopListFragment fragment02 = (StartStopListFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 3));
    	    NotificationsFragment fragment03 = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, 4));
			// each tab writes its values into the same servers object
			fragment00.applyFormTo(servers);
			fragment01.applyTo(servers);
			fragment011.applyTo(servers); 
			fragment02.shareStartStopRules(servers);
			fragment03.attachNotifications(servers);
			// The creation time is set only once, e.g. a new record with statistics_created of 0
			// gets the current time, while the edit time is refreshed on every save.
			if (servers.statistics_created<1){ servers.statistics_created = new Date().getTime(); }
			servers.statistics_edited = new Date().getTime();
			// The filled record and the server type go back to the caller under fixed extra keys.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("_DataSaveServers",servers);   
			returnIntent.putExtra("_servertype",serverType);
			// -1 equals Activity.RESULT_OK; finish happens only after the result is set.
			setResult(RESULT_OK,returnIntent); 
			finish();  
		} catch (Exception e) {
			// A failure leaves the activity open with an alert and no result set.
			NetworkUtils.showAlert(this, "Error", "An error occured during the saving: "+e.getMessage());
		}
	}
	
	/**
	 * Closes directly with a cancelled result when nothing changed; otherwise asks whether to save
	 * or discard, and the dialog can be dismissed to keep editing.
	 */
	public void closeMonitor(){
        if (hasUnsavedChanges()){
            new AlertDialog.Builder(this)
                .setTitle("Save")
                .setMessage("Do you want to save or disregard all the made changes and close?")
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Failed validation shows the tab's alert and leaves the activity open.
                    if (!validateTabs()) saveServers();
                }
                })
                .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) { 
                	// 0 equals Activity.RESULT_CANCELED, sent with no data, so the caller receives
                	// no record.
                	setResult(RESULT_CANCELED,null); 
        			finish();
                }
                }).setCancelable(true)
                .create().show();
        } else {
        	setResult(RESULT_CANCELED,null); 		
		    finish();
        }	
	}
	
}
