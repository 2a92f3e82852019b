/*
 * Lets the user view and change the settings of a remote device that runs the 'Remote Control App'
 * server, over plain HTTP. When the view is created, onCreateView builds an empty scrolling frame
 * and calls fetchSettings. That method downloads a serialized DataSaveSettings on a background
 * thread and, on the UI thread, passes it to buildSettingsUi, which creates one input per setting.
 * When Save is pressed, validateInput runs first; only if it passes does saveSettings copy every
 * input back into the same settings object, and uploadSettings then posts it on another thread.
 * The settings field and all input widgets are shared state, written by these steps in that order.
 */
package com.seldetra.serversultimate.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.seldetra.serversultimate.classes.AesCrypto;
import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.LocationClient;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.TrialManager;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimatepro.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class RemoteSettingsFragment extends Fragment {
	
	/**
	 * Filled from the fragment arguments in onCreate and set to an empty string when the argument
	 * is absent.
	 */
	String urlData = "";
	
	ViewFactory viewFactory = new ViewFactory();
	/**
	 * Used for two things: the trial-ended dialog in validateInput and the remote file picker in
	 * BrowseLogClickListener. After the picker's Save button is pressed, its filenameField and
	 * current directory are read back.
	 */
	ServerBrowser fileBrowser = new ServerBrowser();
	
	/**
	 * Connection details for both the download and the upload URL: address, first port, username
	 * and password. onCreate replaces a missing value with a new DataSaveServers, so later reads
	 * of its fields don't start from null.
	 */
	DataSaveServers serverInfo = null;
	/**
	 * Null until a download succeeds. It is assigned on the download thread and then edited in
	 * place by saveSettings, so the upload sends the downloaded object with the user's changes
	 * applied.
	 */
	DataSaveSettings settings = null;
	
	/**
	 * Holds the open log file picker so that its Cancel button can dismiss it.
	 */
	AlertDialog browseDialog = null;
	
	/**
	 * Written on both the download and upload paths: true once the server answered, false when it
	 * could not be reached.
	 */
	boolean isConnected;
	
	/**
	 * Root of the generated form inside the scroll view. It shows a loading text until
	 * buildSettingsUi clears it and fills it again.
	 */
	LinearLayout settingsContainer;
	
	CheckBox passwordProtectCheck;
	EditText passwordInput;
	
	CheckBox encryptEnableCheck;
	EditText encryptPasswordInput;
	
	CheckBox wifiLockCheck;
	CheckBox keepAliveCheck;
	CheckBox keepScreenOnCheck;
	CheckBox startOnBootCheck;
	
	/**
	 * themeNames and themeValues are parallel arrays built in buildSettingsUi. The spinner shows a
	 * name, and saveSettings stores the value at the same index.
	 */
	Spinner themeSpinner;
	String[] themeNames;
	String[] themeValues;
	
	/**
	 * Each checkbox is created in buildSettingsUi with the value of its settings field and read
	 * back into that field by saveSettings.
	 */
	CheckBox showServiceIconCheck;
	CheckBox serviceIconPackACheck;
	CheckBox serviceIconPackBCheck;
	CheckBox serviceIconPackCCheck;
	CheckBox serviceIconPackDCheck;
	CheckBox serviceIconPackECheck;
	CheckBox serviceIconPackFCheck;
	
	
	/**
	 * All widget fields stay null until buildSettingsUi runs after a successful download.
	 */
	EditText maxLogItemsInput;
	CheckBox emailLogCheck;
	CheckBox saveToSdCardCheck;
	
	TextView emailHintText;
	EditText emailRecipientsInput;
	
	CheckBox emailEnableCheck;
	EditText emailHostInput;
	EditText emailPortInput;
	EditText emailUsernameInput;
	EditText emailPasswordInput;
	
	CheckBox smsEnableCheck;
	
	CheckBox logToFileCheck;
	EditText logFileLocationInput;
	EditText maxLogFileSizeInput;
	EditText maxLogFilesInput;
	
	/**
	 * The argument keys written here are the ones onCreate reads back, so they must change
	 * together. The server info travels as a Serializable inside the Bundle.
	 */
	static RemoteSettingsFragment newInstance(String _url_data_string, DataSaveServers _client_info) {
		RemoteSettingsFragment f = new RemoteSettingsFragment();

		Bundle args = new Bundle();
		args.putString("_url_data_string", _url_data_string);
		args.putSerializable("_DataSaveServersConnectInfo", _client_info);

		f.setArguments(args);

		return f;
	}
	
	/**
	 * Item id 13 is the Save entry added in onCreateOptionsMenu. validateInput returns false for
	 * acceptable input, so the negation means saving happens only after every check has passed.
	 * Any exception is swallowed, and the event is still reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case 13:
				if(!validateInput())
					saveSettings();
				return true;

			default:
				return super.onOptionsItemSelected(item);
			}
		} catch (Exception e1) {
		}
		return true;
	}
	
	/**
	 * Reads the values passed to newInstance and replaces missing ones with defaults, so
	 * fetchSettings can build its URL without null checks. setHasOptionsMenu makes the framework
	 * call onCreateOptionsMenu, which adds the Save item.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			if(getArguments()!=null) {
				serverInfo = (DataSaveServers) getArguments().getSerializable("_DataSaveServersConnectInfo");
				urlData = getArguments().getString("_url_data_string");
			}
		} catch (Exception e) {
		}
		try {
			if(serverInfo==null)
				serverInfo = new DataSaveServers();
			if(urlData==null)
				urlData = "";

			// The title is only set when the activity has no fragment_right view, the same
			// condition uploadSettings uses before going back after a save.
			if(((AppCompatActivity) getActivity()).getSupportActionBar()!=null)
				if(getActivity().findViewById(R.id.fragment_right)==null)
					((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(ThemeUtils.getFragmentGap(this) + "Settings");
			setHasOptionsMenu(true);
		} catch (Exception e1) {
		}
	}
	
	// Returns true when the input is not valid and an error has been shown.
	public boolean validateInput() {
		// Checks run in a fixed order, and the first one that fails shows its own alert and
		// returns. The trial check comes first, so an expired trial blocks saving whatever the
		// inputs hold.
		try {
			//validate trial
			if(!AppInfo.isFullVersion() && TrialManager.isTrialExpired(getActivity())) {
				fileBrowser.showTrialEndedDialog(getActivity());
				return true;
			}
			
			// Blank or non-numeric text keeps 500, which is in range, so it passes here. For the
			// same text, saveSettings keeps the downloaded value instead of 500. Example: '50'
			// parses to 50 and fails, while '' becomes 500 and passes.
			int temp_int_logmax = 500;
			try {
				temp_int_logmax = Integer.parseInt(maxLogItemsInput.getText().toString());
			} catch (Exception e1) {
			}
			if(temp_int_logmax<100 || temp_int_logmax>1000000) {
				NetworkUtils.showAlert(getActivity(), "Error", "Please enter a value between 100-1000000 for the maximum amount of log items.");
				return true;
			}
			
			// getParentFile returns null when the path has no directory part. So
			// 'serversultimate.log' is rejected, while '/sdcard/serversultimate.log' passes with
			// the parent '/sdcard'.
			if(logToFileCheck.isChecked() && (logFileLocationInput.getText().toString().trim().equals("") || (new File(logFileLocationInput.getText().toString().trim())).getParentFile()==null)) {
				NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid log file location.");
				return true;
			}
			
			// Only emptiness is tested here. Non-empty text that doesn't parse as a number makes
			// saveSettings keep the downloaded value.
			if(logToFileCheck.isChecked() && maxLogFileSizeInput.getText().toString().trim().equals("")) {
				NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid maximum log file size.");
				return true;
			}
			
			if(logToFileCheck.isChecked() && maxLogFilesInput.getText().toString().trim().equals("")) {
				NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a valid amount of maximum log files.");
				return true;
			}
			
			// Recipients are needed only when automatic log emailing is switched on; otherwise an
			// empty field is accepted.
			if(emailLogCheck.isChecked() && emailRecipientsInput.getText().toString().trim().equals("")) {
				NetworkUtils.showAlert(getActivity(), "Error", "You need to add at least one email for the automatic sending of the log.");
				return true;
			}
			
			// Host and port are required only when email sending is on. The username and password
			// may stay blank.
			if(emailEnableCheck.isChecked()) {
				
				if(emailHostInput.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter an email host.");
					return true;
				}
				
				if(emailPortInput.getText().toString().trim().equals("")) {
					NetworkUtils.showAlert(getActivity(), "Error", "You need to enter an email port.");
					return true;
				}
				
			}
			
			// Both password checks use the trimmed text, just as saveSettings stores the trimmed
			// text.
			if(passwordProtectCheck.isChecked() && passwordInput.getText().toString().trim().equals("")) {
				NetworkUtils.showAlert(getActivity(), "Error", "You need to enter a password.");
				return true;
			}
			
			if(encryptEnableCheck.isChecked() && encryptPasswordInput.getText().toString().trim().equals("")) {
				NetworkUtils.showAlert(getActivity(), "Error", "You need to enter an encryption password.");
				return true;
			}
			
		} catch (Exception e1) {
			// Before buildSettingsUi has run, the widget fields are null. The first checkbox read
			// then throws and ends up here, so the input is reported as invalid and nothing is
			// saved.
			NetworkUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the settings: " + e1.getMessage());
			return true;
		}
		return false;
	}
	
	/**
	 * Copies every widget back into the downloaded settings object and starts the upload. It needs
	 * both settings and the widgets to exist; otherwise the exception is swallowed and nothing is
	 * sent.
	 */
	public void saveSettings() {
		try {
			// Each number falls back to the downloaded value when its text doesn't parse. For
			// example, an email port of '' or '25a' leaves settings_email_port unchanged, while
			// '587' replaces it.
			int temp_int_logmax = settings.settings_log_maxlogkeep;
			try {
				temp_int_logmax = Integer.parseInt(maxLogItemsInput.getText().toString());
			} catch (Exception e1) {
			}
			
			int temp_int_mailport = settings.settings_email_port;
			try {
				temp_int_mailport = Integer.parseInt(emailPortInput.getText().toString());
			} catch (Exception e1) {
			}

			int temp_int_logmax_fsize = settings.settings_log_logtofile_maxfilesize;
			try {
				temp_int_logmax_fsize = Integer.parseInt(maxLogFileSizeInput.getText().toString());
			} catch (Exception e1) {
			}
			
			int temp_int_logmax_files = settings.settings_log_logtofile_maxfiles;
			try {
				temp_int_logmax_files = Integer.parseInt(maxLogFilesInput.getText().toString());
			} catch (Exception e1) {
			}
			
			
			
			// Values are saved even for inputs that are currently hidden. For example,
			// keepScreenOnCheck is still written while 'Keep the device alive' is unchecked and
			// the box is hidden.
			settings.settings_keepwifilock = wifiLockCheck.isChecked();
			settings.settings_keepdevicealive = keepAliveCheck.isChecked();
			settings.settings_keepdevicealive_full = keepScreenOnCheck.isChecked();
			settings.settings_startonboot =  startOnBootCheck.isChecked();
			
			settings.settings_showserviceicon = showServiceIconCheck.isChecked();
			
			settings.settings_showserviceicon_packa = serviceIconPackACheck.isChecked();
			settings.settings_showserviceicon_packb = serviceIconPackBCheck.isChecked();
			settings.settings_showserviceicon_packc = serviceIconPackCCheck.isChecked();
			settings.settings_showserviceicon_packd = serviceIconPackDCheck.isChecked();
			settings.settings_showserviceicon_packe = serviceIconPackECheck.isChecked();
			settings.settings_showserviceicon_packf = serviceIconPackFCheck.isChecked();
			
			settings.settings_log_maxlogkeep = temp_int_logmax;
			settings.settings_log_limitreachemail = emailLogCheck.isChecked();
			// The recipients text is stored as one string, with addresses separated by ';' as the
			// hint asks. Only leading and trailing spaces are trimmed.
			settings.settings_log_limitreachemail_data = emailRecipientsInput.getText().toString().trim();
			
			settings.settings_log_logtofile = logToFileCheck.isChecked();
			settings.settings_log_logtofile_maxfilesize = temp_int_logmax_fsize;
			settings.settings_log_logtofile_maxfiles = temp_int_logmax_files;
			settings.settings_log_logtofile_fileloc = logFileLocationInput.getText().toString().trim();
			
			settings.settings_saveloc_tosdcard = saveToSdCardCheck.isChecked();
			
			settings.settings_email_enable = emailEnableCheck.isChecked();
			settings.settings_email_host = emailHostInput.getText().toString().trim();
			settings.settings_email_port = temp_int_mailport;
			settings.settings_email_username = emailUsernameInput.getText().toString().trim();
			settings.settings_email_password = emailPasswordInput.getText().toString().trim();
			
			// The SMS checkbox is not part of this screen, so keep the downloaded value when it is missing
			if(smsEnableCheck!=null)
				settings.settings_sms_enable = smsEnableCheck.isChecked();
			
			settings.settings_protect_enable = passwordProtectCheck.isChecked();
			settings.settings_protect_password = passwordInput.getText().toString().trim();
			// The spinner position indexes themeValues, which shares its indexes with themeNames.
			// So position 2 ('Blue') stores 'light_blue_1'.
			settings.settings_layout_type = themeValues[themeSpinner.getSelectedItemPosition()];
			
			settings.settings_encrypt_enabled = encryptEnableCheck.isChecked();
			// The encryption password is stored in its AesCrypto form, matching buildSettingsUi,
			// which decrypts it for display. Turning encryption off clears the stored value.
			if(encryptEnableCheck.isChecked())
				settings.settings_encrypt_password = AesCrypto.encryptString(encryptPasswordInput.getText().toString().trim());
			else
				settings.settings_encrypt_password = "";
			
			
			// The upload runs on its own thread, so this method returns before the server answers.
			uploadSettings(settings);
		} catch (Exception e1) {
		}
	}
	
	LinearLayout emailContainer;
	LinearLayout passwordContainer;
	LinearLayout encryptContainer;
	LinearLayout logFileContainer;
	
	/**
	 * Downloads all settings on a new thread. onFetchStarted runs first, on the calling thread.
	 * Every outcome posts its result to the UI thread, and only a DataSaveSettings result leads to
	 * buildSettingsUi.
	 */
	public void fetchSettings() {
		onFetchStarted();
		downloadThread = new Thread(new Runnable() {
			public void run() {
				try {
					// The username and password are URL-encoded as UTF-8 so characters such as '&'
					// or spaces don't break the query string. The IP and port are inserted as they
					// are.
					String DownloadUrl = ("http://"+serverInfo.general_ip+":"+serverInfo.general_port1+"/settings/download/?action=allsettings&username="+URLEncoder.encode(serverInfo.general_username, "UTF-8")+"&password="+URLEncoder.encode(serverInfo.general_password, "UTF-8")+"&conntype=app");
					URL url = new URL(DownloadUrl);

					try {
						// This separate connect attempt comes first so that an unreachable server
						// gets its own message, apart from failures while reading or decoding
						// later.
						url.openConnection().connect();
					} catch (Exception e) {
						// Widgets and dialogs may only be touched on the UI thread, so each
						// outcome is posted there.
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								try {
									isConnected = false;
									onLoadComplete();
									NetworkUtils.showAlert(getActivity(), "Error", "We couldn't connect to the 'Remote Control App' server of the device you are trying to connect to. Is the 'Remote Control App' server running on the other device?");
								} catch (Exception e) {
								}
							}
						});
						return;
					}
					
					// The whole response is read into memory in 1024-byte chunks, because
					// deserialize needs the complete byte array.
					InputStream _is = new BufferedInputStream(url.openStream());
					ByteArrayOutputStream _baos = new ByteArrayOutputStream();

					byte[] buffer = new byte[1024];
					int len = 0;
					try {
						while ((len = _is.read(buffer)) != -1) {
							_baos.write(buffer, 0, len);
						}
					} finally {
						_is.close();
					}
					_baos.flush();

					byte[] return_byte = _baos.toByteArray();

					_is.close();
					_baos.close();

					// Any other result, including null, is treated as invalid data, because
					// instanceof is false for both.
					Object returnData = DataSaveUtils.deserialize(return_byte);

					if (returnData instanceof DataSaveSettings) {
						// Assigned on this worker thread before the UI runnable is posted, so
						// buildSettingsUi sees the new object.
						settings = (DataSaveSettings) returnData;
						
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								try {
									isConnected = true;
									onLoadComplete();
									buildSettingsUi();
								} catch (Exception e) {
								}
							}
						});
						
					} else {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								try {
									// isConnected is true here because the server answered, even
									// though the content could not be used.
									isConnected = true;
									onLoadComplete();
									NetworkUtils.showAlert(getActivity(), "Error", "The data returned is not valid. Do you have a stable internet connection for this device and the server?");
								} catch (Exception e) {
								}
							}
						});
					}
				} catch (Exception e) {
					// This extra try guards the posting itself. getActivity() returns null once
					// the fragment is detached, and the resulting NullPointerException is dropped.
					try {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									onLoadComplete();
									NetworkUtils.showAlert(getActivity(), "Error", "The data returned is not valid. Do you have a stable internet connection for this device and the server?");
								} catch (Exception e) {
								}
							}
						});
					} catch (Exception | Error e4) {
					}
				}
			}
		});
		downloadThread.start(); // Start downloading
	}
	
	/**
	 * Rebuilds the form from settings section by section. Each widget is created with its current
	 * value and kept in a field for saveSettings. It must run on the UI thread, after onCreateView
	 * has created the four sub-containers that this method fills and attaches.
	 */
	public void buildSettingsUi() {
		try {
			// A null stored password is replaced by an empty string, so the later decryptString
			// call always receives a String.
			if(settings.settings_encrypt_password==null)
				settings.settings_encrypt_password = "";
			
			// Removes the 'Loading...' placeholder added in onCreateView.
			settingsContainer.removeAllViews();
			
			settingsContainer.addView(viewFactory.createSectionHeader(getActivity(), "Theme"));
			themeSpinner = new Spinner(getActivity());
			themeNames = new String[] { "Default (blue)", "Dark grey", "Blue", "Red", "Green", "Orange", "Black and White" };
			themeValues = new String[] { "default", "dark_grey_1", "light_blue_1", "light_red_1", "light_green_1", "light_orange_1", "light_bw_1" };
			ArrayAdapter<String> theme_adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, themeNames);
			theme_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			themeSpinner.setAdapter(theme_adapter);
			settingsContainer.addView(themeSpinner);
			// Selects the stored theme. If the stored value matches none of the entries, the
			// spinner stays at position 0 and the next save writes 'default'.
			for(int i=0; i<themeValues.length; i++) {
				if(themeValues[i].equals(settings.settings_layout_type)) {
					themeSpinner.setSelection(i);
					break;
				}
			}
			
			settingsContainer.addView(viewFactory.createSpacer(getActivity()));
			settingsContainer.addView(viewFactory.createSectionHeader(getActivity(), "General"));
			wifiLockCheck = viewFactory.createCheckBox(getActivity(), "Keep a WIFI lock", settings.settings_keepwifilock); settingsContainer.addView(wifiLockCheck);
			keepAliveCheck = viewFactory.createCheckBox(getActivity(), "Keep the device alive", settings.settings_keepdevicealive); settingsContainer.addView(keepAliveCheck);
			// keepScreenOnCheck is only created two lines later. This still works because the
			// listener runs only when the user toggles the box afterwards.
			keepAliveCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked) {
						keepScreenOnCheck.setVisibility(View.VISIBLE);
					} else {
						keepScreenOnCheck.setVisibility(View.GONE);
					}
				}
			});
			keepScreenOnCheck = viewFactory.createCheckBox(getActivity(), "Keep the device screen on", settings.settings_keepdevicealive_full); settingsContainer.addView(keepScreenOnCheck);
			// The starting visibility follows the stored flag, because the listener does not fire
			// for the initial state.
			if(!settings.settings_keepdevicealive)
				keepScreenOnCheck.setVisibility(View.GONE);
			
			startOnBootCheck = viewFactory.createCheckBox(getActivity(), "Start the app on boot", settings.settings_startonboot); settingsContainer.addView(startOnBootCheck);
			
			settingsContainer.addView(viewFactory.createSpacer(getActivity()));
			settingsContainer.addView(viewFactory.createSectionHeader(getActivity(), "Service icon"));
			
			showServiceIconCheck = viewFactory.createCheckBox(getActivity(), "Show service icon", settings.settings_showserviceicon); settingsContainer.addView(showServiceIconCheck);
			// The warning appears only when the box is unchecked. The listener is attached after
			// createCheckBox returns, so building the form raises no alert.
			showServiceIconCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!isChecked) {
						NetworkUtils.showAlert(getActivity(), "Warning", "When hiding the service icon the service can be closed by the Android system when there are not enough resources. So by disabling this option this app will not be stable!");
					}
				}
			});
			
			// Packs A to F repeat the same pattern, each with the same warning text and its own
			// settings field.
			serviceIconPackACheck = viewFactory.createCheckBox(getActivity(), "If installed, show service icon pack A", settings.settings_showserviceicon_packa); settingsContainer.addView(serviceIconPackACheck);
			serviceIconPackACheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!isChecked) {
						NetworkUtils.showAlert(getActivity(), "Warning", "When hiding the service icon the service can be closed by the Android system when there are not enough resources. So by disabling this option the servers from this pack will not be stable!");
					}
				}
			});
			serviceIconPackBCheck = viewFactory.createCheckBox(getActivity(), "If installed, show service icon pack B", settings.settings_showserviceicon_packb); settingsContainer.addView(serviceIconPackBCheck);
			serviceIconPackBCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!isChecked) {
						NetworkUtils.showAlert(getActivity(), "Warning", "When hiding the service icon the service can be closed by the Android system when there are not enough resources. So by disabling this option the servers from this pack will not be stable!");
					}
				}
			});
			serviceIconPackCCheck = viewFactory.createCheckBox(getActivity(), "If installed, show service icon pack C", settings.settings_showserviceicon_packc); settingsContainer.addView(serviceIconPackCCheck);
			serviceIconPackCCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!isChecked) {
						NetworkUtils.showAlert(getActivity(), "Warning", "When hiding the service icon the service can be closed by the Android system when there are not enough resources. So by disabling this option the servers from this pack will not be stable!");
					}
				}
			});
			serviceIconPackDCheck = viewFactory.createCheckBox(getActivity(), "If installed, show service icon pack D", settings.settings_showserviceicon_packd); settingsContainer.addView(serviceIconPackDCheck);
			serviceIconPackDCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!isChecked) {
						NetworkUtils.showAlert(getActivity(), "Warning", "When hiding the service icon the service can be closed by the Android system when there are not enough resources. So by disabling this option the servers from this pack will not be stable!");
					}
				}
			});
			serviceIconPackECheck = viewFactory.createCheckBox(getActivity(), "If installed, show service icon pack E", settings.settings_showserviceicon_packe); settingsContainer.addView(serviceIconPackECheck);
			serviceIconPackECheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!isChecked) {
						NetworkUtils.showAlert(getActivity(), "Warning", "When hiding the service icon the service can be closed by the Android system when there are not enough resources. So by disabling this option the servers from this pack will not be stable!");
					}
				}
			});
			serviceIconPackFCheck = viewFactory.createCheckBox(getActivity(), "If installed, show service icon pack F", settings.settings_showserviceicon_packf); settingsContainer.addView(serviceIconPackFCheck);
			serviceIconPackFCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!isChecked) {
						NetworkUtils.showAlert(getActivity(), "Warning", "When hiding the service icon the service can be closed by the Android system when there are not enough resources. So by disabling this option the servers from this pack will not be stable!");
					}
				}
			});
			
			settingsContainer.addView(viewFactory.createSpacer(getActivity()));
			settingsContainer.addView(viewFactory.createSectionHeader(getActivity(), "Log"));
			settingsContainer.addView(viewFactory.createTextView(getActivity(), "Maximum amount of log items to keep"));
			// The number typed here is checked again by validateInput against the range 100 to
			// 1000000 before anything is saved.
			maxLogItemsInput = viewFactory.createRangeIntEdit(getActivity(), settings.settings_log_maxlogkeep, 1, 999999); settingsContainer.addView(maxLogItemsInput);
			emailLogCheck = viewFactory.createCheckBox(getActivity(), "Email log automatically", settings.settings_log_limitreachemail); settingsContainer.addView(emailLogCheck);
			// emailHintText and emailRecipientsInput are created below this listener, and the
			// listener shows or hides them together with the box.
			emailLogCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked) {
						emailHintText.setVisibility(View.VISIBLE);
						emailRecipientsInput.setVisibility(View.VISIBLE);
						NetworkUtils.showAlert(getActivity(), "Information", "The log will automatically be emailed and cleared when the limit has been reached.");
					} else {
						emailHintText.setVisibility(View.GONE);
						emailRecipientsInput.setVisibility(View.GONE);
					}
				}
			});
			emailHintText = viewFactory.createTextView(getActivity(), "Fill in multiple emails seperated with ';'"); settingsContainer.addView(emailHintText);
			emailRecipientsInput = viewFactory.createEditText(getActivity(), settings.settings_log_limitreachemail_data); settingsContainer.addView(emailRecipientsInput);
			if(!settings.settings_log_limitreachemail) {
				emailHintText.setVisibility(View.GONE);
				emailRecipientsInput.setVisibility(View.GONE);
			}
			
			
			// logFileContainer is attached to the form at the end of this statement and filled
			// afterwards. It holds the location, the Browse button and the size and count limits.
			logToFileCheck = viewFactory.createCheckBox(getActivity(), "Enable logging to file", settings.settings_log_logtofile); settingsContainer.addView(logToFileCheck);
			logToFileCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!isChecked) {
						logFileContainer.setVisibility(View.GONE);
					} else {
						logFileContainer.setVisibility(View.VISIBLE);
						NetworkUtils.showAlert(getActivity(), "Information", "If you have a lot of lof items and you enable this option the app might become slow. If that happens please disable the logging to a file.");
					}
				}
			}); settingsContainer.addView(logFileContainer);
			
			
			logFileContainer.addView(viewFactory.createSpacer(getActivity()));
			logFileContainer.addView(viewFactory.createTextView(getActivity(), "Log file"));
			logFileLocationInput = viewFactory.createEditText(getActivity(), settings.settings_log_logtofile_fileloc); logFileContainer.addView(logFileLocationInput);
			// Disabled so that the path can only be set through the Browse dialog, which writes
			// the chosen remote path into it.
			logFileLocationInput.setEnabled(false);
			Button browseBtn = viewFactory.createWeightedButton(getActivity());
			browseBtn.setText("Browse");
			browseBtn.setOnClickListener(new BrowseLogClickListener());
			logFileContainer.addView(browseBtn);
			logFileContainer.addView(viewFactory.createSpacer(getActivity()));
			logFileContainer.addView(viewFactory.createTextView(getActivity(), "Maximum log file size (kB)"));
			// Size and count are read back by saveSettings; validateInput only requires them to be
			// non-empty while logging to file is on.
			maxLogFileSizeInput = viewFactory.createRangeIntEdit(getActivity(), settings.settings_log_logtofile_maxfilesize, 0, 999999); logFileContainer.addView(maxLogFileSizeInput);
			logFileContainer.addView(viewFactory.createSpacer(getActivity()));
			logFileContainer.addView(viewFactory.createTextView(getActivity(), "Maximum log files)"));
			maxLogFilesInput = viewFactory.createRangeIntEdit(getActivity(), settings.settings_log_logtofile_maxfiles, 0, 999999); logFileContainer.addView(maxLogFilesInput);
			
			if(!settings.settings_log_logtofile) {
				logFileContainer.setVisibility(View.GONE);
			}
			
			
			settingsContainer.addView(viewFactory.createSpacer(getActivity()));
			settingsContainer.addView(viewFactory.createSectionHeader(getActivity(), "Backup"));
			saveToSdCardCheck = viewFactory.createCheckBox(getActivity(), "Save all the data default to the sdcard", settings.settings_saveloc_tosdcard); settingsContainer.addView(saveToSdCardCheck);
			saveToSdCardCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					NetworkUtils.showAlert(getActivity(), "Information", "If the sdcard is in use or not available it might be possible the servers cannot be loaded correctly. If that happens please make the sdcard available and restart the app (by using the exit button on the main page).\n\nAlso, if you ever install an update and all your settings/servers disappeared you can use the import function from the 'Settings' page to import the saved file from your SDCard.");
				}
			});
			
			
			settingsContainer.addView(viewFactory.createSpacer(getActivity()));
			settingsContainer.addView(viewFactory.createSectionHeader(getActivity(), "Email"));
			// The checkbox is added to the form after its listener is attached. emailContainer is
			// added right after the fields it reveals are created.
			emailEnableCheck = viewFactory.createCheckBox(getActivity(), "Enable app sending email", settings.settings_email_enable); 
			emailEnableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!isChecked) {
						emailContainer.setVisibility(View.GONE);
						NetworkUtils.showAlert(getActivity(), "Information", "When you disable this option, all email sending rules you have set for servers will not work.");
					} else {
						emailContainer.setVisibility(View.VISIBLE);
						NetworkUtils.showAlert(getActivity(), "Information", "Fill in the email server details so this app can send email.");
					}
				}
			}); settingsContainer.addView(emailEnableCheck);
			
			
			emailContainer.addView(viewFactory.createTextView(getActivity(), "Mail host"));
			emailHostInput = viewFactory.createEditText(getActivity(), settings.settings_email_host); emailContainer.addView(emailHostInput);
			emailContainer.addView(viewFactory.createTextView(getActivity(), "Mail port"));
			// The port input is limited to 0 to 65535, the range of TCP ports.
			emailPortInput = viewFactory.createRangeIntEdit(getActivity(), settings.settings_email_port, 0, 65535); emailContainer.addView(emailPortInput);
			emailContainer.addView(viewFactory.createTextView(getActivity(), "Username"));
			emailUsernameInput = viewFactory.createEditText(getActivity(), settings.settings_email_username); emailContainer.addView(emailUsernameInput);
			emailContainer.addView(viewFactory.createTextView(getActivity(), "Password"));
			emailPasswordInput = viewFactory.createEditText(getActivity(), settings.settings_email_password);
			// The password variation masks the typed characters on screen.
			emailPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			emailContainer.addView(emailPasswordInput);
			settingsContainer.addView(emailContainer);
			if(!settings.settings_email_enable)
				emailContainer.setVisibility(View.GONE);
			
			
			
			settingsContainer.addView(viewFactory.createSpacer(getActivity()));
			settingsContainer.addView(viewFactory.createSectionHeader(getActivity(), "Protect"));
			// passwordContainer holds the login password field, which the checkbox shows or hides
			// the same way as the email fields.
			passwordProtectCheck = viewFactory.createCheckBox(getActivity(), "Enable password login for app", settings.settings_protect_enable); 
			passwordProtectCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!isChecked) {
						passwordContainer.setVisibility(View.GONE);
					} else {
						passwordContainer.setVisibility(View.VISIBLE);
					}
				}
			});
			settingsContainer.addView(passwordProtectCheck);
			
			passwordContainer.addView(viewFactory.createTextView(getActivity(), "Password"));
			passwordInput = viewFactory.createEditText(getActivity(), settings.settings_protect_password); passwordContainer.addView(passwordInput);
			settingsContainer.addView(passwordContainer);
			if(!settings.settings_protect_enable)
				passwordContainer.setVisibility(View.GONE);
			
			
			settingsContainer.addView(viewFactory.createSpacer(getActivity()));
			settingsContainer.addView(viewFactory.createSectionHeader(getActivity(), "Encryption"));
			encryptEnableCheck = viewFactory.createCheckBox(getActivity(), "Enable encryption for your settings", settings.settings_encrypt_enabled);
			encryptEnableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!isChecked) {
						encryptContainer.setVisibility(View.GONE);
					} else {
						encryptContainer.setVisibility(View.VISIBLE);
					}
				}
			});
			settingsContainer.addView(encryptEnableCheck);
			
			encryptContainer.addView(viewFactory.createTextView(getActivity(), "Password"));
			// Shows the decrypted password so the user edits plain text; saveSettings encrypts it
			// again before upload.
			encryptPasswordInput = viewFactory.createEditText(getActivity(), AesCrypto.decryptString(settings.settings_encrypt_password));
			encryptPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			encryptContainer.addView(encryptPasswordInput);
			settingsContainer.addView(encryptContainer);
			if(!settings.settings_encrypt_enabled)
				encryptContainer.setVisibility(View.GONE);
			
			
			
			
		} catch (Exception e1) {
		}
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    	// Builds only the empty frame and starts the download; the form inputs arrive later
    	// through buildSettingsUi. The four sub-containers are created here, before fetchSettings,
    	// so they exist whenever the download finishes.
    	LinearLayout mainLayout = viewFactory.createVerticalLayout(getActivity());
    	LinearLayout extraLayout = viewFactory.createVerticalLayout(getActivity());
    	
    	try {
    		ScrollView sv = viewFactory.createScrollView(getActivity());
    		settingsContainer = viewFactory.createVerticalLayout(getActivity());
    		// A padding of 10 dp on every side is converted to pixels for the current screen
    		// density.
    		settingsContainer.setPadding(NetworkUtils.dpToPx(getActivity(), 10), NetworkUtils.dpToPx(getActivity(), 10), NetworkUtils.dpToPx(getActivity(), 10), NetworkUtils.dpToPx(getActivity(), 10));
    		
    		emailContainer = viewFactory.createVerticalLayout(getActivity());
    		passwordContainer = viewFactory.createVerticalLayout(getActivity());
    		logFileContainer = viewFactory.createVerticalLayout(getActivity());
    		encryptContainer = viewFactory.createVerticalLayout(getActivity());
			
			sv.addView(settingsContainer);
			extraLayout.addView(sv);
			mainLayout.addView(extraLayout);
			
			settingsContainer.addView(viewFactory.createTextView(getActivity(), "Loading..."));
			fetchSettings();
			
			mainLayout.setPadding(NetworkUtils.dpToPx(getActivity(), 5), 0, NetworkUtils.dpToPx(getActivity(), 5), 0);
			
		} catch (Exception e2) {
		}
    	return mainLayout;
    	
    	
    }
    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// Adds the Save item with id 13, the id that onOptionsItemSelected checks, shown in the
    	// action bar with its text when there is room.
    	MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 13, Menu.NONE, "Save").setIcon(R.drawable.icon_menu_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);    
    }
    
    
    
    /**
     * Empty hooks. onFetchStarted is called when a download starts. onLoadComplete is called when
     * a download ends and on the upload error paths.
     */
    public void onLoadComplete() {
    	
    }
    public void onFetchStarted() {
    	
    }
	/**
	 * Holds the object to upload so that the worker thread can read it after uploadSettings
	 * returns.
	 */
	DataSaveSettings tempsave = null;
	Thread uploadThread = null;
    /**
     * Posts the edited settings on a new thread and reports the outcome on the UI thread. If the
     * save succeeds in a layout without fragment_right, it leaves the screen.
     */
    public void uploadSettings(DataSaveSettings saved) {
		tempsave = saved;
		uploadThread = new Thread(new Runnable() {
			public void run() {
				try {
					// Uses the same credentials as the download, plus action=allsettings and an
					// empty serveruniqueid.
					String UploadUrl = ("http://"+serverInfo.general_ip+":"+serverInfo.general_port1+"/settings/upload/?action=allsettings&serveruniqueid=&username="+URLEncoder.encode(serverInfo.general_username, "UTF-8")+"&password="+URLEncoder.encode(serverInfo.general_password, "UTF-8")+"&conntype=app");
					byte[] temp_ = DataSaveUtils.serialize(tempsave);
					HashMap<String, byte[]> fileParams = new HashMap<String, byte[]>();
					// The serialized settings are sent as a file part named 'data.servrsult' in
					// the POST request.
					fileParams.put("data.servrsult", temp_);
					final LocationClient.ApiResponse response = LocationClient.requestPost(UploadUrl, null, fileParams, null);

					// A failed response with no JSON body is treated as a connection problem. A
					// failed response that does carry JSON shows the server's status message as a
					// long toast.
					if(!response.isSuccess()) {			
						if(response.parseJson()==null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										isConnected = false;
										onLoadComplete();
										NetworkUtils.showAlert(getActivity(), "Error", "We couldn't connect correctly to the 'Remote Control App' server of the device you are trying to connect to. Is the 'Remote Control App' server running on the other device? And does this device and the server have a good internet connection?");
									} catch (Exception e) {
									}
								}
							});
						} else {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										Toast.makeText(getActivity(), response.getStatusMessage(), Toast.LENGTH_LONG).show();
									} catch (Exception e) {
									}
								}
							});
						}
						return;
					}
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								Toast.makeText(getActivity(), response.getStatusMessage(), Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
							}
							try {
								// A successful save leaves the screen only when the activity has
								// no fragment_right view.
								if(getActivity().findViewById(R.id.fragment_right)==null)
									getActivity().onBackPressed();
							} catch (Exception e) {
							}
						}
					});
					// Set from the worker thread after the success message has been posted.
					isConnected = true;
				} catch (Exception e) {
					try {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									onLoadComplete();
									NetworkUtils.showAlert(getActivity(), "Error", "The data returned is not valid. Do you have a stable internet connection for this device and the server?");
								} catch (Exception e) {
								}
							}
						});
					} catch (Exception | Error e4) {
					}
				}
			}
		});
		uploadThread.start(); // Start uploading
	}
    
    Thread downloadThread = null;
    
	/**
	 * Opens the remote file picker through fileBrowser, with 'serversultimate.log' as the
	 * suggested name and serverInfo for the connection. Its Save button writes the current
	 * directory followed by the typed name into the disabled location field.
	 */
	final class BrowseLogClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				AlertDialog.Builder newdialog = fileBrowser.createSaveFileDialog(getActivity(), "Log file", "serversultimate.log", null, null, serverInfo);
				newdialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String filename = fileBrowser.filenameField.getText().toString();
						// The path is not checked here; validateInput checks it when saving.
						String fileloc = fileBrowser.getCurrentDir() + filename;
						logFileLocationInput.setText(fileloc);
					}
				});
				newdialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if(browseDialog!=null)
							browseDialog.dismiss();
					}
				});
				// The dialog returned by show() is kept so that the Cancel handler above can
				// dismiss it.
				browseDialog = newdialog.show();
			} catch (Exception e1) {
			}
		}
	}
    
}
