/*
 * Builds a form for creating and checking key material: a keystore holding a certificate, a
 * symmetric key, a raw asymmetric key pair, an SSH key pair, and a public key rebuilt from a
 * private key. onCreate builds all five panels up front, and the selector spinner shows one of
 * them. The options menu checks that panel's fields and calls startOperation, which runs the
 * matching generate or verify method on a background thread. Those methods read the widgets, write
 * or read files, copy the chosen paths back into the fields through runOnUiThread, and leave a
 * report in resultMessage that is shown when the thread ends. When a caller passes a
 * _loadedfrom_id extra, the form is prefilled from the passed settings, and saveAndReturn sends
 * the keystore or SSH choices back in a result Intent.
 */
package com.seldetra.serversultimate.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerBrowser;
import com.seldetra.serversultimate.classes.ThemeUtils;
import com.seldetra.serversultimate.classes.ViewFactory;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimatepro.R;
import com.jcraft.jsch.JSch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.spongycastle.asn1.x509.X509Name;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.x509.X509V3CertificateGenerator;

public class viewGenerateKeys extends androidx.appcompat.app.AppCompatActivity {

	/**
	 * Shared helper that creates every layout, label, field, spinner, spacer and button on this
	 * form, so all panels are built the same way.
	 */
	ViewFactory uiFactory = new ViewFactory();
	/**
	 * One browser instance used by every Browse button. Each click handler rebinds its mainList
	 * item listener and reads its filePaths, filenameField and getCurrentDir, so only the most
	 * recently opened Browse dialog is wired to it.
	 */
	ServerBrowser fileBrowser = new ServerBrowser();
	
	// parsed info
	DataSaveSettings settings = null;
	/**
	 * Read from the _DataSaveServers extra and used only by buildCertificatePanel, to prefill the
	 * keystore settings when the caller is tabsslfrag.
	 */
	DataSaveServers serverConfig = null;
	/**
	 * Read from the _DataSaveServersUsers extra and used only by buildSshPanel, to prefill the key
	 * type and public key path when the caller is sshuser.
	 */
	DataSaveServersUsers userConfig = null;
	/**
	 * The Browse dialog most recently shown. Its list tap handler and its Cancel and cancel
	 * listeners dismiss it through this field, because b.show() is the only place that returns the
	 * dialog object.
	 */
	AlertDialog dialog = null;
	/**
	 * Report text built by the worker methods and shown by startOperation when the thread ends. An
	 * empty value is replaced by a stock success message, and on failure it is overwritten with
	 * the error text.
	 */
	String resultMessage = "";
	
	/**
	 * Parallel arrays: the spinner shows the labels, and the value at the same index picks the
	 * panel, the validator and the worker method. Index 0 holds the empty value that stands for
	 * nothing chosen.
	 */
	String[] generateOptionLabels;
	String[] generateOptionValues;
	/**
	 * Its selected position indexes generateOptionValues wherever the current panel matters,
	 * including inside the worker thread and in saveAndReturn.
	 */
	Spinner generateSelector;
	
	// certificate
	Spinner certificateAlgorithm;
	/**
	 * Each spinner on this form keeps a label array for display and a value array read by the
	 * selected position. For lists filled from the security providers, both arrays hold the same
	 * names.
	 */
	String[] certificateAlgorithmLabels;
	String[] certificateAlgorithmValues;
	/**
	 * Parsed with Integer.parseInt during generation. validateCertificateInput rejects blank or
	 * non-numeric text before the worker starts.
	 */
	EditText certificateKeySize;
	Spinner keystoreType;
	String[] keystoreTypeLabels;
	String[] keystoreTypeValues;
	EditText keystorePassword;
	Spinner keymanagerAlgorithm;
	String[] keymanagerAlgorithmLabels;
	String[] keymanagerAlgorithmValues;
	EditText keymanagerPassword;
	/**
	 * Both date fields are parsed with dateFormat, so typed text has to follow that pattern or
	 * validation and generation fail.
	 */
	EditText notAfterDate;
	EditText notBeforeDate;
	/**
	 * The alias under which generateCertificate stores the key entry. verifyKeystore lists every
	 * alias it finds instead of reading this field.
	 */
	EditText certificateAlias;
	Spinner signatureAlgorithm;
	String[] signatureLabels;
	String[] signatureValues;
	EditText subjectCommonName;
	EditText subjectOrgUnit;
	EditText subjectOrganization;
	EditText subjectLocality;
	EditText subjectState;
	EditText subjectCountry;
	EditText issuerCommonName;
	EditText issuerOrgUnit;
	EditText issuerOrganization;
	EditText issuerLocality;
	EditText issuerState;
	EditText issuerCountry;
	/**
	 * The output path when generating and the input path when verifying. generateCertificate
	 * overwrites it with the resolved path so that a later Verify opens the same file.
	 */
	EditText keystoreFile;
	LinearLayout certificatePanel;
	
	// symmetric
	Spinner symmetricAlgorithm;
	String[] symmetricAlgorithmLabels;
	String[] symmetricAlgorithmValues;
	EditText symmetricKeySize;
	EditText symmetricKeyFile;
	LinearLayout symmetricPanel;
	
	// asymmetric
	Spinner asymmetricAlgorithm;
	String[] asymmetricAlgorithmLabels;
	String[] asymmetricAlgorithmValues;
	EditText asymmetricKeySize;
	EditText asymmetricPublicKeyPath;
	EditText asymmetricPrivateKeyPath;
	LinearLayout asymmetricPanel;
	
	// ssh
	Spinner sshAlgorithm;
	String[] sshAlgorithmLabels;
	String[] sshAlgorithmValues;
	EditText sshKeySize;
	EditText sshPublicKeyPath;
	EditText sshPrivateKeyPath;
	EditText sshComment;
	EditText sshPrivateKeyPassword;
	LinearLayout sshPanel;
	
	// public from private
	Spinner publicFromPrivateAlgorithm;
	String[] publicFromPrivateLabels;
	String[] publicFromPrivateValues;
	EditText publicFromPrivatePublicKeyPath;
	EditText publicFromPrivatePrivateKeyPath;
	LinearLayout publicFromPrivatePanel;
	
	// action info
	boolean running = false;
	/**
	 * One pattern both formats the default dates and parses what the user typed, so untouched
	 * defaults always parse back.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Set by the worker methods, then copied into the path fields by a Runnable posted to the UI
	 * thread. The Runnable reads these fields, not method locals, which is why they exist.
	 */
	String outputPath = "";
	String secondaryOutputPath = "";
	/**
	 * Caller tag from the _loadedfrom_id extra. Empty means the form was opened on its own.
	 * 'tabsslfrag' fixes the certificate panel and 'sshuser' fixes the SSH panel. Any non-empty
	 * value adds the Done menu item and the return prompt in confirmExit.
	 */
	String loadedFrom = "";
	/**
	 * Set by startOperation. The worker reads it to choose between the verify and generate method
	 * and to prefix the error text.
	 */
	String operation = "generate";	//generate, verify
	
	/**
	 * Only the first selection event is swallowed. After that the counter stays at 1 and every
	 * event switches panels.
	 */
	int selectionCount = 0;
	
	/**
	 * Reads the caller's extras, builds all five panels hidden, then either adds the selector for
	 * the user or opens the panel the caller asked for. requestWindowFeature runs first because
	 * window features have to be requested before any content is set. setContentView runs last,
	 * once every panel has been attached.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		
		// A failure while reading extras is ignored, leaving these fields null. settings and
		// loadedFrom get defaults just below, while serverConfig and userConfig stay null and the
		// prefill code checks for that.
		try { if(getIntent().getExtras()!=null) {
			settings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
			serverConfig = (DataSaveServers)getIntent().getExtras().getSerializable("_DataSaveServers");
			userConfig = (DataSaveServersUsers)getIntent().getExtras().getSerializable("_DataSaveServersUsers");
			loadedFrom = getIntent().getExtras().getString("_loadedfrom_id");
		} } catch(Exception e) {}
		
		if(settings==null) {
			settings = new DataSaveSettings();
		}
		// getString returns null when the extra is absent, and the equals checks in the build
		// methods and the menu need a non-null string.
		if(loadedFrom==null) loadedFrom = "";
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this)+"Generate keys");
		getSupportActionBar().setSubtitle(null);
		
		setSupportProgressBarIndeterminateVisibility(false);
		
		// rootPanel holds a scroll view, and its inner layout receives all form content.
		// mainscreen wraps rootPanel and becomes the content view.
		LinearLayout rootPanel = uiFactory.createVerticalLayout(this);
		
		ScrollView contentScroll = uiFactory.createScrollView(this);
		LinearLayout contentLayout = uiFactory.createVerticalLayout(this);
		// 10 dp of padding on the left and right, converted to pixels for the screen.
		contentLayout.setPadding(NetworkUtils.dpToPx(this, 10), 0, NetworkUtils.dpToPx(this, 10), 0);
		contentScroll.addView(contentLayout);
		rootPanel.addView(contentScroll);
		
		LinearLayout mainscreen = uiFactory.createVerticalLayout(this);
		mainscreen.addView(rootPanel);
		running = false;
		
		// The panels have to exist before the build methods run, because each build method adds
		// its widgets straight into its panel.
		certificatePanel = uiFactory.createVerticalLayout(this);
		symmetricPanel = uiFactory.createVerticalLayout(this);
		asymmetricPanel = uiFactory.createVerticalLayout(this);
		sshPanel = uiFactory.createVerticalLayout(this);
		publicFromPrivatePanel = uiFactory.createVerticalLayout(this);
		
		//
		// CERTIFICATE
		//
		buildCertificatePanel();
		
		//
		// SYMMETRIC
		//
		buildSymmetricPanel();
		
		//
		// ASYMMETRIC
		//
		buildAsymmetricPanel();
		
		//
		// SSH
		//
		buildSshPanel();
		
		//
		// PUBLIC FROM PRIVATE
		//
		buildPublicFromPrivatePanel();
		
		// Select what to generate
		generateOptionLabels = new String[] {
				"Select",
				"Certificate",
				"Symmetric key",
				"Asymmetric key pair",
				"SSH key pair",
				"Public key from private key"
		};
		// Values line up by index with the labels above. The preselection below relies on index 1
		// being certificate and index 4 being sshasymmetric.
		generateOptionValues = new String[] {
				"",
				"certificate",
				"symmetric",
				"asymmetric",
				"sshasymmetric",
				"publicfromprivate"
		};
		generateSelector = uiFactory.createSpinner(this, generateOptionLabels);
		
		// On each handled selection, all panels are hidden and then only the chosen one is shown,
		// so at most one is visible. Position 0 maps to the empty value, which showSection
		// ignores, so choosing Select leaves every panel hidden.
		generateSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				try {
					if(selectionCount==0) { selectionCount++; return; }	// ignore the first selection event
				} catch(Exception e) {}
				
				try {
					certificatePanel.setVisibility(View.GONE);
					symmetricPanel.setVisibility(View.GONE);
					asymmetricPanel.setVisibility(View.GONE);
					sshPanel.setVisibility(View.GONE);
					publicFromPrivatePanel.setVisibility(View.GONE);
					
					showSection(generateOptionValues[position]);
				} catch(Exception e) {}
			}
			public void onNothingSelected(AdapterView<?> parent) {}			
		});
		// On its own, the form adds the selector and the user picks a panel. From a caller, the
		// selector is never added, so the panel is fixed. showSection is called directly because
		// the listener swallows the first selection event.
		if(loadedFrom.equals("")) {
			contentLayout.addView(uiFactory.createSectionHeader(this, "What to generate"));
			contentLayout.addView(generateSelector);
			contentLayout.addView(uiFactory.createSpacer(this));
		} else if(loadedFrom.equals("tabsslfrag")) {
			generateSelector.setSelection(1);
			showSection(generateOptionValues[1]);
		} else if(loadedFrom.equals("sshuser")) {
			generateSelector.setSelection(4);
			showSection(generateOptionValues[4]);
		}
		// All panels are added in every case. Only their visibility decides which one the user
		// sees.
		contentLayout.addView(certificatePanel);
		contentLayout.addView(symmetricPanel);
		contentLayout.addView(asymmetricPanel);
		contentLayout.addView(sshPanel);
		contentLayout.addView(publicFromPrivatePanel);
		
		setContentView(mainscreen);

	}
	
	/**
	 * Fills the symmetric panel with an algorithm spinner listing the providers' KeyGenerator
	 * names, a key size field defaulting to 128, and a save path with a Browse button. If the
	 * provider query throws, only AES is offered. AES is preselected when it is listed, and
	 * otherwise the spinner keeps its first entry.
	 */
	public void buildSymmetricPanel() {
		symmetricPanel.addView(uiFactory.createSectionHeader(this, "Algorithm"));
		
		
		ArrayList<String> general_arr_labels = new ArrayList<String>();
		ArrayList<String> general_arr_values = new ArrayList<String>();
		try {
			// The names come from a Set, so their order is whatever the providers return. That is
			// why the default is found by searching for it rather than taken from a fixed index.
			Set<String> algos2 = Security.getAlgorithms("KeyGenerator");
			Iterator<String>  ite2 = algos2.iterator();
			while (ite2.hasNext())
			{
				String algo = ite2.next();
				general_arr_labels.add(algo);
				general_arr_values.add(algo);
			}
		} catch(Exception e) {
			general_arr_labels.add("AES");
			general_arr_values.add("AES");
		}
		
		symmetricAlgorithmLabels = general_arr_labels.toArray(new String[0]);
		symmetricAlgorithmValues = general_arr_values.toArray(new String[0]);
		symmetricAlgorithm = uiFactory.createSpinner(this, symmetricAlgorithmLabels);
		symmetricPanel.addView(symmetricAlgorithm);
		
		for(int i=0;i<symmetricAlgorithmValues.length;i++) {
			if(symmetricAlgorithmValues[i].equals("AES")) {
				symmetricAlgorithm.setSelection(i);
				break;
			}
		}
		
		symmetricPanel.addView(uiFactory.createSpacer(this));
		symmetricPanel.addView(uiFactory.createSectionHeader(this, "Key size (bits)"));
		// Bits, not bytes: 128 gives a 16-byte key for AES.
		symmetricKeySize = uiFactory.createEditText(this, "128");
		symmetricPanel.addView(symmetricKeySize);
		
		symmetricPanel.addView(uiFactory.createSpacer(this));
		symmetricPanel.addView(uiFactory.createSectionHeader(this, "Save location"));
		// Empty by default. generateSymmetricKey then picks a numbered file in the keys folder
		// under external storage.
		symmetricKeyFile = uiFactory.createEditText(this, "");
		symmetricPanel.addView(symmetricKeyFile);
		
		Button symmetricKeyFileButton = uiFactory.createWeightedButton(this);
		symmetricKeyFileButton.setText("Browse");
		symmetricKeyFileButton.setOnClickListener(new BrowseSymmetricKey());
		symmetricPanel.addView(symmetricKeyFileButton);
		
		symmetricPanel.setVisibility(View.GONE);
		
	}
	
	/**
	 * Fills the certificate panel in this order: key algorithm and size, keystore type and
	 * password, key manager type and password, validity dates, alias, signature algorithm, subject
	 * and issuer names, and the keystore path. The keystore defaults are BKS and empty strings,
	 * which are replaced from serverConfig when the caller is tabsslfrag.
	 */
	public void buildCertificatePanel() {
		// keystore
		String dialog_scep_keystoretype = "BKS";
		String dialog_scep_keystorepassword = "";
		String dialog_scep_keystorefile = "";
		String dialog_scep_keymanagerpassword = "";
		String dialog_scep_keymanagerstype = "";
		
		// The saved server values replace the defaults only when the caller was tabsslfrag and a
		// server object actually arrived.
		if(loadedFrom.equals("tabsslfrag") && serverConfig!=null) {
			dialog_scep_keystoretype = serverConfig.general_ssl_keystoretype;
			dialog_scep_keystorepassword = serverConfig.general_ssl_keystorepassword;
			dialog_scep_keystorefile = serverConfig.general_ssl_keystorefile;
			dialog_scep_keymanagerpassword = serverConfig.general_ssl_keymanagerpassword;
			dialog_scep_keymanagerstype = serverConfig.general_ssl_keymanagementalgo;
		}
		
		// CERTIFICATE
		certificatePanel.addView(uiFactory.createSectionHeader(this, "Asymmetric"));
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createTextView(this, "Algorithm"));		
		
		ArrayList<String> general_arr_labels = new ArrayList<String>();
		ArrayList<String> general_arr_values = new ArrayList<String>();
		try {
			// Lists every KeyPairGenerator algorithm the installed providers offer. If the query
			// throws, only RSA is offered.
			Set<String> algos2 = Security.getAlgorithms("KeyPairGenerator");
			Iterator<String>  ite2 = algos2.iterator();
			while (ite2.hasNext())
			{
				String algo = ite2.next();
				general_arr_labels.add(algo);
				general_arr_values.add(algo);
			}
		} catch(Exception e) {
			general_arr_labels.add("RSA");
			general_arr_values.add("RSA");
		}
		
		certificateAlgorithmLabels = general_arr_labels.toArray(new String[0]);
		certificateAlgorithmValues = general_arr_values.toArray(new String[0]);
		certificateAlgorithm = uiFactory.createSpinner(this, certificateAlgorithmLabels);
		certificatePanel.addView(certificateAlgorithm);
		
		for(int i=0;i<certificateAlgorithmValues.length;i++) {
			if(certificateAlgorithmValues[i].equals("RSA")) {
				certificateAlgorithm.setSelection(i);
				break;
			}
		}
		
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createTextView(this, "Key size (bits)"));
		// Default size for the default RSA choice. For another algorithm, the size has to be one
		// that its generator accepts, or generation throws.
		certificateKeySize = uiFactory.createEditText(this, "2048");
		certificatePanel.addView(certificateKeySize);
		
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createSectionHeader(this, "Keystore"));
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createTextView(this, "Type"));
		
		
		ArrayList<String> general_arr_labels2 = new ArrayList<String>();
		ArrayList<String> general_arr_values2 = new ArrayList<String>();
		try {
			// Keystore types come from the providers. BKS and PKCS12 are the fallback when the
			// query throws.
			Set<String> algos2 = Security.getAlgorithms("KeyStore");
			Iterator<String>  ite2 = algos2.iterator();
			while (ite2.hasNext())
			{
				String algo = ite2.next();
				general_arr_labels2.add(algo);
				general_arr_values2.add(algo);
			}
		} catch(Exception e) {
			general_arr_labels2.add("BKS");
			general_arr_values2.add("BKS");
			general_arr_labels2.add("PKCS12");
			general_arr_values2.add("PKCS12");
		}

		keystoreTypeLabels = general_arr_labels2.toArray(new String[0]);
		keystoreTypeValues = general_arr_values2.toArray(new String[0]);
		keystoreType = uiFactory.createSpinner(this, keystoreTypeLabels);
		certificatePanel.addView(keystoreType);
		// Selects the saved or default type by name. If that name is not listed, the spinner stays
		// on its first entry.
		for(int i=0;i<keystoreTypeValues.length;i++) {
			if(keystoreTypeValues[i].equals(dialog_scep_keystoretype)) {
				keystoreType.setSelection(i);
				break;
			}
		}
		
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createTextView(this, "Password"));
		keystorePassword = uiFactory.createEditText(this, dialog_scep_keystorepassword);
		keystorePassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		certificatePanel.addView(keystorePassword);
		
		
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createSectionHeader(this, "Keymanager"));
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createTextView(this, "Type"));
		
		
		ArrayList<String> general_arr_labels3 = new ArrayList<String>();
		ArrayList<String> general_arr_values3 = new ArrayList<String>();
		// 'Auto' maps to an empty value, which verifyKeystore turns into
		// KeyManagerFactory.getDefaultAlgorithm(). Because it comes first and the default saved
		// type is the empty string, a new form selects it.
		general_arr_labels3.add("Auto");
		general_arr_values3.add("");
		try {
			Set<String> algos2 = Security.getAlgorithms("KeyManagerFactory");
			Iterator<String>  ite2 = algos2.iterator();
			while (ite2.hasNext())
			{
				String algo = ite2.next();
				general_arr_labels3.add(algo);
				general_arr_values3.add(algo);
			}
		} catch(Exception e) {
			general_arr_labels3.add("PKIX");
			general_arr_values3.add("PKIX");
		}
		
		keymanagerAlgorithmLabels = general_arr_labels3.toArray(new String[0]);
		keymanagerAlgorithmValues = general_arr_values3.toArray(new String[0]);
		keymanagerAlgorithm = uiFactory.createSpinner(this, keymanagerAlgorithmLabels);
		certificatePanel.addView(keymanagerAlgorithm);
		for(int i=0;i<keymanagerAlgorithmValues.length;i++) {
			if(keymanagerAlgorithmValues[i].equals(dialog_scep_keymanagerstype)) {
				keymanagerAlgorithm.setSelection(i);
				break;
			}
		}
		
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createTextView(this, "Password"));
		keymanagerPassword = uiFactory.createEditText(this, dialog_scep_keymanagerpassword);
		keymanagerPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		certificatePanel.addView(keymanagerPassword);
		
		
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createSectionHeader(this, "Certificate"));
		
		// Expiry defaults to now plus 100 years, formatted with dateFormat so that it parses back
		// unchanged.
		Calendar getCurCal = Calendar.getInstance();
		getCurCal.setTime(new Date());
		getCurCal.add(Calendar.YEAR, 100);
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createTextView(this, "Expires on (yyyy-MM-dd HH:mm:ss)"));
		notAfterDate = uiFactory.createEditText(this, dateFormat.format(getCurCal.getTime()));
		certificatePanel.addView(notAfterDate);
		
		// The start of validity defaults to seven days before now.
		getCurCal = Calendar.getInstance();
		getCurCal.setTime(new Date());
		getCurCal.add(Calendar.DATE, -7);
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createTextView(this, "Issued on (yyyy-MM-dd HH:mm:ss)"));
		notBeforeDate = uiFactory.createEditText(this, dateFormat.format(getCurCal.getTime()));
		certificatePanel.addView(notBeforeDate);
		
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createTextView(this, "Alias"));
		certificateAlias = uiFactory.createEditText(this, "sampleorg");
		certificatePanel.addView(certificateAlias);
		
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createTextView(this, "Signature"));
		
		ArrayList<String> signatureLabelsList = new ArrayList<String>();
		ArrayList<String> signatureValuesLlist = new ArrayList<String>();
		try {
			Set<String> getSignature = Security.getAlgorithms("Signature");
			Iterator<String>  iterator = getSignature.iterator();
			while (iterator.hasNext())
			{
				String algo = iterator.next();
				signatureLabelsList.add(algo);
				signatureValuesLlist.add(algo);
			}						
		} catch(Exception e) {
			signatureLabelsList.add("SHA256WithRSA");
			signatureValuesLlist.add("SHA256WithRSA");
		}
		
		signatureLabels = signatureLabelsList.toArray(new String[0]);
		signatureValues = signatureValuesLlist.toArray(new String[0]);
		signatureAlgorithm = uiFactory.createSpinner(this, signatureLabels);
		certificatePanel.addView(signatureAlgorithm);
		
		// Accepts either spelling of the SHA-256 RSA signature name, ignoring case. The key
		// algorithm is chosen separately, so a non-RSA key needs a matching signature chosen by
		// hand.
		for(int i=0;i<signatureValues.length;i++) {
			if(signatureValues[i].equalsIgnoreCase("SHA256WithRSA") || signatureValues[i].equalsIgnoreCase("SHA256WithRSAEncryption")) {
				signatureAlgorithm.setSelection(i);
				break;
			}
		}
		
		
		// generateCertificate joins the subject and issuer fields into X.500 names. Both sets have
		// the same defaults, so an untouched form produces a certificate whose issuer equals its
		// subject.
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createSectionHeader(this, "Issued to"));
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createTextView(this, "Common name (CN)"));
		subjectCommonName = uiFactory.createEditText(this, "Sample Org");
		certificatePanel.addView(subjectCommonName);
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createTextView(this, "Organizational unit (OU)"));
		subjectOrgUnit = uiFactory.createEditText(this, "Sample Org");
		certificatePanel.addView(subjectOrgUnit);
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createTextView(this, "Organization (O)"));
		subjectOrganization = uiFactory.createEditText(this, "Sample Org");
		certificatePanel.addView(subjectOrganization);
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createTextView(this, "Locality (L)"));
		subjectLocality = uiFactory.createEditText(this, "NY");
		certificatePanel.addView(subjectLocality);
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createTextView(this, "State (S)"));
		subjectState = uiFactory.createEditText(this, "NY");
		certificatePanel.addView(subjectState);
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createTextView(this, "Country (C)"));
		subjectCountry = uiFactory.createEditText(this, "US");
		certificatePanel.addView(subjectCountry);
		
		
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createSectionHeader(this, "Issued by"));
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createTextView(this, "Common name (CN)"));
		issuerCommonName = uiFactory.createEditText(this, "Sample Org");
		certificatePanel.addView(issuerCommonName);
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createTextView(this, "Organizational unit (OU)"));
		issuerOrgUnit = uiFactory.createEditText(this, "Sample Org");
		certificatePanel.addView(issuerOrgUnit);
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createTextView(this, "Organization (O)"));
		issuerOrganization = uiFactory.createEditText(this, "Sample Org");
		certificatePanel.addView(issuerOrganization);
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createTextView(this, "Locality (L)"));
		issuerLocality = uiFactory.createEditText(this, "NY");
		certificatePanel.addView(issuerLocality);
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createTextView(this, "State (S)"));
		issuerState = uiFactory.createEditText(this, "NY");
		certificatePanel.addView(issuerState);
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createTextView(this, "Country (C)"));
		issuerCountry = uiFactory.createEditText(this, "US");
		certificatePanel.addView(issuerCountry);
		
		
		certificatePanel.addView(uiFactory.createSpacer(this));
		certificatePanel.addView(uiFactory.createSectionHeader(this, "Save location"));
		// Prefilled with the saved keystore path when the caller is tabsslfrag, and empty
		// otherwise.
		keystoreFile = uiFactory.createEditText(this, dialog_scep_keystorefile);
		certificatePanel.addView(keystoreFile);
		
		Button keystoreFileButton = uiFactory.createWeightedButton(this);
		keystoreFileButton.setText("Browse");
		keystoreFileButton.setOnClickListener(new BrowseKeystoreFile());
		certificatePanel.addView(keystoreFileButton);
		
		certificatePanel.setVisibility(View.GONE);
		
	}
	
	/**
	 * Same pattern as the key part of the certificate panel: KeyPairGenerator names with an RSA
	 * fallback and default, 2048 bits, plus separate public and private key paths, each with its
	 * own Browse button.
	 */
	public void buildAsymmetricPanel() {
		asymmetricPanel.addView(uiFactory.createSectionHeader(this, "Algorithm"));
		
		ArrayList<String> general_arr_labels = new ArrayList<String>();
		ArrayList<String> general_arr_values = new ArrayList<String>();
		try {
			Set<String> algos2 = Security.getAlgorithms("KeyPairGenerator");
			Iterator<String>  ite2 = algos2.iterator();
			while (ite2.hasNext())
			{
				String algo = ite2.next();
				general_arr_labels.add(algo);
				general_arr_values.add(algo);
			}
		} catch(Exception e) {
			general_arr_labels.add("RSA");
			general_arr_values.add("RSA");
		}
		
		asymmetricAlgorithmLabels = general_arr_labels.toArray(new String[0]);
		asymmetricAlgorithmValues = general_arr_values.toArray(new String[0]);
		asymmetricAlgorithm = uiFactory.createSpinner(this, asymmetricAlgorithmLabels);
		asymmetricPanel.addView(asymmetricAlgorithm);
		
		for(int i=0;i<asymmetricAlgorithmValues.length;i++) {
			if(asymmetricAlgorithmValues[i].equals("RSA")) {
				asymmetricAlgorithm.setSelection(i);
				break;
			}
		}
		
		asymmetricPanel.addView(uiFactory.createSpacer(this));
		asymmetricPanel.addView(uiFactory.createSectionHeader(this, "Key size (bits)"));
		asymmetricKeySize = uiFactory.createEditText(this, "2048");
		asymmetricPanel.addView(asymmetricKeySize);

		asymmetricPanel.addView(uiFactory.createSpacer(this));
		asymmetricPanel.addView(uiFactory.createSectionHeader(this, "Location public key"));
		// Both paths are empty by default. generateAsymmetricKeys then picks a numbered
		// public/private pair in the keys folder.
		asymmetricPublicKeyPath = uiFactory.createEditText(this, "");
		asymmetricPanel.addView(asymmetricPublicKeyPath);

		Button asymmetricPublicKeyButton = uiFactory.createWeightedButton(this);
		asymmetricPublicKeyButton.setText("Browse");
		asymmetricPublicKeyButton.setOnClickListener(new BrowseAsymmetricPublicKey());
		asymmetricPanel.addView(asymmetricPublicKeyButton);
		
		asymmetricPanel.addView(uiFactory.createSpacer(this));
		asymmetricPanel.addView(uiFactory.createSectionHeader(this, "Location private key"));
		asymmetricPrivateKeyPath = uiFactory.createEditText(this, "");
		asymmetricPanel.addView(asymmetricPrivateKeyPath);

		Button asymmetricPrivateKeyButton = uiFactory.createWeightedButton(this);
		asymmetricPrivateKeyButton.setText("Browse");
		asymmetricPrivateKeyButton.setOnClickListener(new BrowseAsymmetricPrivateKey());
		asymmetricPanel.addView(asymmetricPrivateKeyButton);
		
		asymmetricPanel.setVisibility(View.GONE);
		
	}
	
	/**
	 * Offers a fixed RSA or DSA choice, the two JSch key types that generateSshKeys maps to. When
	 * the caller is sshuser, the user's saved key type and public key path are used as the
	 * starting values.
	 */
	public void buildSshPanel() {
		// ssh
		String dialog_sshkey_algo = "RSA";
		String dialog_sshkey_publickey = "";
		String dialog_sshkey_comment = "";
		String dialog_sshkey_password = "";
		
		// Only the key type and the public key location are prefilled. The private key path,
		// comment and password always start empty.
		if(loadedFrom.equals("sshuser") && userConfig!=null) {
			dialog_sshkey_algo = userConfig.general_pubkeytype;
			dialog_sshkey_publickey = userConfig.general_pubkeyloc;
		}
		
		sshPanel.addView(uiFactory.createSectionHeader(this, "Algorithm"));
		
		ArrayList<String> general_arr_labels = new ArrayList<String>();
		ArrayList<String> general_arr_values = new ArrayList<String>();
		general_arr_labels.add("RSA");
		general_arr_values.add("RSA");
		general_arr_labels.add("DSA");
		general_arr_values.add("DSA");

		sshAlgorithmLabels = general_arr_labels.toArray(new String[0]);
		sshAlgorithmValues = general_arr_values.toArray(new String[0]);
		sshAlgorithm = uiFactory.createSpinner(this, sshAlgorithmLabels);
		sshPanel.addView(sshAlgorithm);
		
		for(int i=0;i<sshAlgorithmValues.length;i++) {
			// If the saved type is neither RSA nor DSA, RSA at index 0 stays selected.
			if(sshAlgorithmValues[i].equals(dialog_sshkey_algo)) {
				sshAlgorithm.setSelection(i);
				break;
			}
		}
		
		sshPanel.addView(uiFactory.createSpacer(this));
		sshPanel.addView(uiFactory.createSectionHeader(this, "Key size (bits)"));
		// 1024 bits by default. Like the other size fields, it is parsed with Integer.parseInt at
		// generation time.
		sshKeySize = uiFactory.createEditText(this, "1024");
		sshPanel.addView(sshKeySize);
		
		sshPanel.addView(uiFactory.createSpacer(this));
		sshPanel.addView(uiFactory.createSectionHeader(this, "Private key password"));
		// An empty password makes generateSshKeys write the private key unencrypted.
		sshPrivateKeyPassword = uiFactory.createEditText(this, dialog_sshkey_password);
		sshPrivateKeyPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		sshPanel.addView(sshPrivateKeyPassword);
		
		sshPanel.addView(uiFactory.createSpacer(this));
		sshPanel.addView(uiFactory.createSectionHeader(this, "Comment"));
		sshComment = uiFactory.createEditText(this, dialog_sshkey_comment);
		sshPanel.addView(sshComment);

		sshPanel.addView(uiFactory.createSpacer(this));
		sshPanel.addView(uiFactory.createSectionHeader(this, "Location public key"));
		sshPublicKeyPath = uiFactory.createEditText(this, dialog_sshkey_publickey);
		sshPanel.addView(sshPublicKeyPath);

		Button sshPublicKeyButton = uiFactory.createWeightedButton(this);
		sshPublicKeyButton.setText("Browse");
		sshPublicKeyButton.setOnClickListener(new BrowseSshPublicKey());
		sshPanel.addView(sshPublicKeyButton);
		
		sshPanel.addView(uiFactory.createSpacer(this));
		sshPanel.addView(uiFactory.createSectionHeader(this, "Location private key"));
		sshPrivateKeyPath = uiFactory.createEditText(this, "");
		sshPanel.addView(sshPrivateKeyPath);

		Button sshPrivateKeyButton = uiFactory.createWeightedButton(this);
		sshPrivateKeyButton.setText("Browse");
		sshPrivateKeyButton.setOnClickListener(new BrowseSshPrivateKey());
		sshPanel.addView(sshPrivateKeyButton);
		
		sshPanel.setVisibility(View.GONE);
		
	}
	
	/**
	 * Fills the public-from-private panel with a two-entry mode choice, an existing private key
	 * path, and an output public key path. The selected value is passed both to
	 * KeyFactory.getInstance and to derivePublicKey as its mode. DSA is preselected.
	 */
	public void buildPublicFromPrivatePanel() {
		publicFromPrivatePanel.addView(uiFactory.createSectionHeader(this, "Algorithm"));
		
		ArrayList<String> general_arr_labels = new ArrayList<String>();
		ArrayList<String> general_arr_values = new ArrayList<String>();
		// The label has a space and the value does not. derivePublicKey compares against the value
		// 'RSACERT'.
		general_arr_labels.add("RSA CERT");
		general_arr_values.add("RSACERT");
		general_arr_labels.add("DSA");
		general_arr_values.add("DSA");
		
		publicFromPrivateLabels = general_arr_labels.toArray(new String[0]);
		publicFromPrivateValues = general_arr_values.toArray(new String[0]);
		publicFromPrivateAlgorithm = uiFactory.createSpinner(this, publicFromPrivateLabels);
		publicFromPrivatePanel.addView(publicFromPrivateAlgorithm);
		
		for(int i=0;i<publicFromPrivateValues.length;i++) {
			if(publicFromPrivateValues[i].equals("DSA")) {
				publicFromPrivateAlgorithm.setSelection(i);
				break;
			}
		}
	
		publicFromPrivatePanel.addView(uiFactory.createSpacer(this));
		publicFromPrivatePanel.addView(uiFactory.createSectionHeader(this, "Location private key"));
		publicFromPrivatePrivateKeyPath = uiFactory.createEditText(this, "");
		publicFromPrivatePanel.addView(publicFromPrivatePrivateKeyPath);

		Button publicFromPrivatePrivateKeyButton = uiFactory.createWeightedButton(this);
		publicFromPrivatePrivateKeyButton.setText("Browse");
		publicFromPrivatePrivateKeyButton.setOnClickListener(new BrowsePublicFromPrivateKey());
		publicFromPrivatePanel.addView(publicFromPrivatePrivateKeyButton);
		
		publicFromPrivatePanel.addView(uiFactory.createSpacer(this));
		publicFromPrivatePanel.addView(uiFactory.createSectionHeader(this, "Location public key"));
		publicFromPrivatePublicKeyPath = uiFactory.createEditText(this, "");
		publicFromPrivatePanel.addView(publicFromPrivatePublicKeyPath);

		Button publicFromPrivatePublicKeyButton = uiFactory.createWeightedButton(this);
		publicFromPrivatePublicKeyButton.setText("Browse");
		publicFromPrivatePublicKeyButton.setOnClickListener(new BrowsePublicFromPrivateOutput());
		publicFromPrivatePanel.addView(publicFromPrivatePublicKeyButton);
		
		publicFromPrivatePanel.setVisibility(View.GONE);
		
	}
	
	Thread thread;
	/**
	 * Marks the form busy, clears the last report, shows the progress indicator, and runs the
	 * selected panel's generate or verify method on a new thread. On success, the report (or a
	 * stock text if it is empty) is shown on the UI thread. On an exception, its message is
	 * prefixed by the operation and shown as an error.
	 */
	public void startOperation(String operat) {
		operation = operat;
		running = true;
		resultMessage = "";
		setProgressBarIndeterminateVisibility(true);
		thread =  new Thread(new Runnable() {
			public void run() {
				try {				
					if(generateOptionValues[generateSelector.getSelectedItemPosition()].equals("certificate")) {
						if(operation.equals("verify")) {
							verifyKeystore();
						} else {
							generateCertificate();
						}
					} else if(generateOptionValues[generateSelector.getSelectedItemPosition()].equals("symmetric")) {
						if(operation.equals("verify")) {
							verifySymmetricKey();
						} else {
							generateSymmetricKey();
						}
					} else if(generateOptionValues[generateSelector.getSelectedItemPosition()].equals("asymmetric")) {
						if(operation.equals("verify")) {
							verifyAsymmetricKeys();
						} else {
							generateAsymmetricKeys();
						}
					} else if(generateOptionValues[generateSelector.getSelectedItemPosition()].equals("sshasymmetric")) {
						if(operation.equals("verify")) {
							verifySshKeys();
						} else {
							generateSshKeys();
						}
					} else if(generateOptionValues[generateSelector.getSelectedItemPosition()].equals("publicfromprivate")) {
						if(operation.equals("verify")) {
							verifyPublicFromPrivate();
						} else {
							generatePublicFromPrivate();
						}
					}
					
					// running is false here only if stopGenerating or onDestroy cleared it while
					// the work was in progress. Nothing interrupts the work itself, so a stopped
					// run still finishes, and only its success dialog is dropped.
					if(!running) {
						return;
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									running = false;
									stopGenerating();
									if(resultMessage.equals(""))
										NetworkUtils.showAlert(viewGenerateKeys.this, "Information", "The generating completed successful!");
									else
										NetworkUtils.showAlert(viewGenerateKeys.this, "Information", resultMessage);
								} catch(Exception e) {}
							}
						});
					}
				} catch(Exception e) {
					// Every exception from a worker method ends up here, including a
					// NumberFormatException or ParseException from field text and the 'already
					// exists' and 'doesn't exists' checks.
					running = false;
					Log.e("run error generating", "gen error", e);
					// The message is stored before posting, so the UI Runnable shows exactly the
					// text chosen here for verify or generate.
					try {
						if(operation.equals("verify")) {
							resultMessage = "Error verifying: "+e.getMessage();
						} else {
							resultMessage = "Error generating: "+e.getMessage();
						}
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									stopGenerating();
									NetworkUtils.showAlert(viewGenerateKeys.this, "Error", resultMessage);
								} catch(Exception e) {}
							}
						});
					} catch(Exception e2) {}
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Only clears the flag and hides the progress indicator. The worker thread keeps running and
	 * checks the flag once, when its method returns.
	 */
	public void stopGenerating() {
		running = false;
		setProgressBarIndeterminateVisibility(false);
	}
	
	/**
	 * Resolves the keystore path and refuses to overwrite it. Then it generates a key pair of the
	 * chosen algorithm and size, signs an X.509 v3 certificate for it, stores the private key and
	 * certificate under the alias in a new keystore of the chosen type, and writes the file with
	 * the keystore password. The entry is protected by the key manager password, which
	 * verifyKeystore later needs to read the key.
	 */
	public void generateCertificate() throws Exception {
		// The fallback name is built from the algorithm, e.g. RSA gives keys/keystore_rsa_1.jks.
		// The extension is .jks whatever keystore type is chosen.
		String keyPath = resolveFilePaths("keystore_"+certificateAlgorithmValues[certificateAlgorithm.getSelectedItemPosition()].toLowerCase(), ".jks", keystoreFile.getText().toString().trim(), null, null, null)[0];		
		outputPath = keyPath;
		// The resolved path goes into the field on the UI thread, so a later Verify or Done uses
		// the same file.
		runOnUiThread(new Runnable() {
			public void run() {
				keystoreFile.setText(outputPath);
			}
		});
		
		// check if the path doesn't exists first
		if(FileUtils.fileExists(keyPath)) {
			throw new Exception("The file path you gave already exists.");
		}
		
		// keystore
		int store_keysize = Integer.parseInt(certificateKeySize.getText().toString().trim());
		Date store_notafter = dateFormat.parse(notAfterDate.getText().toString().trim());
		Date store_notbefore = dateFormat.parse(notBeforeDate.getText().toString().trim());
		
		//BouncyCastle Library
		Security.addProvider(new BouncyCastleProvider());
		
		//Generating the key pair
		KeyPairGenerator kpGen = KeyPairGenerator.getInstance(certificateAlgorithmValues[certificateAlgorithm.getSelectedItemPosition()]);
		// Only the size is given. The algorithm decides which sizes it accepts, and an unsupported
		// size throws into the error dialog.
		kpGen.initialize(store_keysize);
		KeyPair keyPair = kpGen.generateKeyPair();
		
		//keystore of the selected type
        KeyStore keyStore = KeyStore.getInstance(keystoreTypeValues[keystoreType.getSelectedItemPosition()]);
        
        // load(null) creates an empty keystore instead of reading one, and a keystore has to be
        // loaded before entries can be set or stored.
        keyStore.load(null);
        	        
        //Setting values for the new keystore being generated
        File keyStoreFile = new File(keyPath);

        //public and private key of the pair
        PublicKey pubkey = keyPair.getPublic();
        PrivateKey privkey = keyPair.getPrivate();

        //Issuer and subject names
        X509Name issuerDN = new X509Name("CN="+issuerCommonName.getText().toString().trim()+", OU="+issuerOrgUnit.getText().toString().trim()
        		+", O="+issuerOrganization.getText().toString().trim()+", L="+issuerLocality.getText().toString().trim()+", ST="
        		+issuerState.getText().toString().trim()+", C="+issuerCountry.getText().toString().trim());
        // Like the issuer name above, each field is inserted as typed between attribute labels.
        // For the defaults this gives CN=Sample Org, OU=Sample Org, O=Sample Org, L=NY, ST=NY,
        // C=US.
        X509Name subjectDN = new X509Name("CN="+subjectCommonName.getText().toString().trim()+", OU="+subjectOrgUnit.getText().toString().trim()
        		+", O="+subjectOrganization.getText().toString().trim()+", L="+subjectLocality.getText().toString().trim()+", ST="
        		+subjectState.getText().toString().trim()+", C="+subjectCountry.getText().toString().trim());
       
        //Self signed: the certificate is signed with the private key of its own pair
        final X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        
        // The serial number is the current time in milliseconds, so a run made 1,000 ms after
        // another gets a serial 1,000 higher.
        gen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        gen.setIssuerDN(issuerDN);
        gen.setSubjectDN(subjectDN);
        gen.setPublicKey(pubkey);
        gen.setNotBefore(store_notbefore);
        gen.setNotAfter(store_notafter);
        // The signature algorithm has to fit the key, e.g. SHA256WithRSA needs an RSA private key.
        // A mismatch makes every signing attempt below throw.
        gen.setSignatureAlgorithm(signatureValues[signatureAlgorithm.getSelectedItemPosition()]);
        X509Certificate cert_tmp = null;
        
        // Four signing calls are tried in turn, and each catches Error as well as Exception. A
        // call that throws, or that the generator class does not provide at run time, therefore
        // does not stop the next one. The first call that returns sets can_continue and skips the
        // rest.
        boolean can_continue = false;
        try {
        	cert_tmp = gen.generate(privkey);
        	can_continue = true;
        } catch(Exception e) {}
        catch(Error e) {}        
        
        if(!can_continue) {
	        try {
	        	cert_tmp = gen.generateX509Certificate(privkey);
	        	can_continue = true;
	        } catch(Exception e) {}
	        catch(Error e) {}
        }
        
        if(!can_continue) {
	        try {
	        	cert_tmp = gen.generate(privkey, new SecureRandom());
	        	can_continue = true;
	        } catch(Exception e) {}
	        catch(Error e) {}
        }
        
        if(!can_continue) {
	        try {
	        	cert_tmp = gen.generateX509Certificate(privkey, new SecureRandom());
	        	can_continue = true;
	        } catch(Exception e) {}
	        catch(Error e) {}
        }
        
        // Only reached when all four attempts threw. Their causes are discarded, so this fixed
        // text is the only message shown.
        if(!can_continue) {
        	throw new Exception("Couldn't generate X509 certificate correctly.");
        }
        
        // setKeyEntry takes the certificate chain as an array. This entry's chain holds just the
        // one generated certificate.
        X509Certificate[] cert_arr = new X509Certificate[1];
        cert_arr[0] = cert_tmp;                
                
        // Attaching Public and private keys and the certificate to keystore
        keyStore.setKeyEntry(certificateAlias.getText().toString().trim(), keyPair.getPrivate(), keymanagerPassword.getText().toString().trim().toCharArray(), cert_arr);
        
        // The keystore password protects the file as a whole and is separate from the key manager
        // password on the entry. verifyKeystore needs both.
        FileOutputStream fOut = new FileOutputStream(keyStoreFile);
        try {
        	keyStore.store( fOut, keystorePassword.getText().toString().trim().toCharArray());
        } catch(Exception e) {
        	try { fOut.close(); } catch(Exception e2) { }
        	keyStoreFile.delete();
        	throw e;
        }
        fOut.close();

        // result
        resultMessage = "Certificate generated correctly.";
        // size() counts entries, so a freshly generated keystore reports 1.
        resultMessage += "\n\nKeystore size: "+keyStore.size();
        resultMessage += "\nPath: "+keyPath;
        resultMessage += "\n\n";
        
    	// Reads every entry back with the key manager password to list its details. The file is
    	// already written, so a failure here only shortens the report and does not fail the run.
    	try {
	        Enumeration<String> list = keyStore.aliases();
	        
	        //Loop to iterate through the keystore
	        while(list.hasMoreElements())
	        {
	        	String current = list.nextElement();
	            Certificate certificate = keyStore.getCertificate(current);
	            Key keyf = keyStore.getKey(current, keymanagerPassword.getText().toString().trim().toCharArray());
	            resultMessage += "**Alias '"+current+"'**\n";
	            resultMessage += "Certificate type: "+certificate.getType()+"\n";
	            resultMessage += "Certificate encoded length: "+certificate.getEncoded().length+"\n";
	            resultMessage += "Public key algorithm: "+certificate.getPublicKey().getAlgorithm()+"\n";
	            resultMessage += "Public key format: "+certificate.getPublicKey().getFormat()+"\n";
	            resultMessage += "Public key encoded length: "+certificate.getPublicKey().getEncoded().length+"\n";
	            resultMessage += "Private key algorithm: "+keyf.getAlgorithm()+"\n";
	            resultMessage += "Private key format: "+keyf.getFormat()+"\n";
	            resultMessage += "Private key encoded length: "+keyf.getEncoded().length+"\n";
	            resultMessage += "\n";
	        }
    	} catch(Exception e) {    		
    	}
        

	}
	
	/**
	 * Checks that the keystore at the given path opens with the keystore password and that the key
	 * manager accepts the key password. It then creates and binds an SSL server socket with that
	 * key material. The report lists the entry count, the test port, and each alias's certificate
	 * and key details.
	 */
	@SuppressLint("NewApi")
	public void verifyKeystore() throws Exception {
		String keyPath = keystoreFile.getText().toString().trim();
		
		// check if the path exists
		if(keystoreFile.getText().toString().trim().equals("") || !FileUtils.fileExists(keystoreFile.getText().toString().trim())) {
			throw new Exception("The file path you gave doesn't exists.");
		}
		
		outputPath = keyPath;
		
		// set up an SSL context with the keystore
		SSLContext getSSLContext = null;
		// A TLS context is requested first. The platform default context is the fallback if that
		// request throws.
		try {
			getSSLContext = SSLContext.getInstance("TLS");
		} catch(Exception e) {
			getSSLContext = SSLContext.getDefault();
		}
		
		KeyManagerFactory getKeyManagerFactory = null;
		// The empty 'Auto' value selects the platform's default key manager algorithm.
		if(keymanagerAlgorithmValues[keymanagerAlgorithm.getSelectedItemPosition()].equals("")) {
			getKeyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		} else {
			getKeyManagerFactory = KeyManagerFactory.getInstance(keymanagerAlgorithmValues[keymanagerAlgorithm.getSelectedItemPosition()]);
		}
		// The first password opens the keystore file and the second unlocks its key entries,
		// matching how generateCertificate stored them.
		char[] pw_tmp = keystorePassword.getText().toString().trim().toCharArray();
		char[] pw_tmp2 = keymanagerPassword.getText().toString().trim().toCharArray();
		KeyStore getKeyStore = KeyStore.getInstance(keystoreTypeValues[keystoreType.getSelectedItemPosition()]);
		FileInputStream keyIn = null;
		try {
			// Any IOException from load is reported with this password text, whatever its cause.
			// The stream is opened on the path checked above.
			keyIn = new FileInputStream(keyPath);
			getKeyStore.load(keyIn, pw_tmp);
		} catch(IOException e) {
			throw new Exception("It looks like your keystore password is not correct: "+e.getMessage());
		} finally {
			if(keyIn!=null) try { keyIn.close(); } catch(IOException e) { }
		}
		try {
			// init reads the private keys with the key manager password, and a wrong one raises
			// UnrecoverableKeyException.
			getKeyManagerFactory.init(getKeyStore, pw_tmp2);
		} catch(UnrecoverableKeyException e) {
			throw new Exception("It looks like your keymanager password is not correct: "+e.getMessage());
		}
		// Only key managers are passed. The null trust managers and random source leave those
		// parts to the defaults.
		getSSLContext.init(getKeyManagerFactory.getKeyManagers(), null, null);
		
		// test socket on a free port
		SSLServerSocket getSocket = (SSLServerSocket)getSSLContext.getServerSocketFactory().createServerSocket();
		getSocket.setEnabledCipherSuites(getSocket.getSupportedCipherSuites());
		getSocket.setUseClientMode(false);
		try { getSocket.setReuseAddress(true); } catch(Exception e) { }
		// Port 0 asks the system for any free port, so the test never clashes with a port already
		// in use. The port is only reported, and the socket is closed right after.
		getSocket.bind(new InetSocketAddress(0));
		int getSocketPort = getSocket.getLocalPort();
		try { getSocket.close(); } catch(Exception e) { }
		
		resultMessage = "Certificate verified correctly.";
        resultMessage += "\n\nKeystore size: "+getKeyStore.size();
        resultMessage += "\nSocket test port: "+getSocketPort;
        resultMessage += "\nPath: "+keyPath;
        resultMessage += "\n\n";
        
        Enumeration<String> list = getKeyStore.aliases();
        
        // Unlike the listing in generateCertificate, a wrong key password for any alias here ends
        // the whole verification with an error.
        while(list.hasMoreElements()) {
        	String current = list.nextElement();
        	try {
	            Certificate certificate = getKeyStore.getCertificate(current);
	            Key keyf = getKeyStore.getKey(current, keymanagerPassword.getText().toString().trim().toCharArray());
	            resultMessage += "**Alias '"+current+"'**\n";
	            resultMessage += "Certificate type: "+certificate.getType()+"\n";
	            resultMessage += "Certificate encoded length: "+certificate.getEncoded().length+"\n";
	            resultMessage += "Public key algorithm: "+certificate.getPublicKey().getAlgorithm()+"\n";
	            resultMessage += "Public key format: "+certificate.getPublicKey().getFormat()+"\n";
	            resultMessage += "Public key encoded length: "+certificate.getPublicKey().getEncoded().length+"\n";
	            resultMessage += "Private key algorithm: "+keyf.getAlgorithm()+"\n";
	            resultMessage += "Private key format: "+keyf.getFormat()+"\n";
	            resultMessage += "Private key encoded length: "+keyf.getEncoded().length+"\n";
	            resultMessage += "\n";
        	} catch(UnrecoverableKeyException e) {
    			throw new Exception("It looks like your keymanager password is not correct: "+e.getMessage());
        	}
        	
        }
	}
	
	/**
	 * Resolves the path and refuses to overwrite it. Then it generates a secret key of the chosen
	 * algorithm and bit size and writes its encoded bytes to the file. The default name is
	 * keys/sym_id_<algorithm in lower case>_<n>.key, e.g. keys/sym_id_aes_1.key.
	 */
	public void generateSymmetricKey() throws Exception {
		String keyPath = resolveFilePaths("sym_id_"+symmetricAlgorithmValues[symmetricAlgorithm.getSelectedItemPosition()].toLowerCase(), ".key", symmetricKeyFile.getText().toString().trim(), null, null, null)[0];		
		outputPath = keyPath;
		runOnUiThread(new Runnable() {
			public void run() {
				symmetricKeyFile.setText(outputPath);
			}
		});
		
		// check if the path doesn't exists first
		if(FileUtils.fileExists(keyPath)) {
			throw new Exception("The file path you gave already exists.");
		}
		
		// key file
		String key_file = keyPath;
		int key_keysize = Integer.parseInt(symmetricKeySize.getText().toString().trim());
		// generate key
		KeyGenerator keyGen = KeyGenerator.getInstance(symmetricAlgorithmValues[symmetricAlgorithm.getSelectedItemPosition()]);	//symmetricalgo
		// The size is in bits, e.g. 128 gives a 16-byte AES key. A size the algorithm rejects
		// throws here.
		keyGen.init(key_keysize);
		SecretKey secKey = keyGen.generateKey();
		// build file
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(secKey.getEncoded());
		
		// The spec only wraps the bytes, so the file holds exactly the key's encoding with nothing
		// added, e.g. 16 bytes for a 128-bit AES key. verifySymmetricKey reads it back as raw
		// bytes.
		FileOutputStream x509KeyFos = new FileOutputStream(key_file);
		x509KeyFos.write(x509KeySpec.getEncoded());
		x509KeyFos.close();

		// result
		resultMessage = "Symmetric key generated correctly.";
		resultMessage += "\n\nKey algorithm: "+secKey.getAlgorithm();
		resultMessage += "\nKey format: "+secKey.getFormat();
		resultMessage += "\nKey encoded length: "+secKey.getEncoded().length;
		resultMessage += "\nKey path: "+key_file;
		resultMessage += "\n";

	}
	
	/**
	 * Reads the whole key file and wraps the bytes as a secret key of the selected algorithm, then
	 * reports the algorithm, format and byte length. SecretKeySpec throws on an empty array, so an
	 * empty file ends in the error dialog.
	 */
	public void verifySymmetricKey() throws Exception {
		String keyPath = symmetricKeyFile.getText().toString().trim();
		
		// check if the path exists
		if(symmetricKeyFile.getText().toString().trim().equals("") || !FileUtils.fileExists(symmetricKeyFile.getText().toString().trim())) {
			throw new Exception("The file path you gave doesn't exists.");
		}
		
		outputPath = keyPath;
		
		// key file
		String key_file = keyPath;

		byte[] encKey = null;
		SecretKey key = null;
		FileInputStream fos = new FileInputStream(key_file);
		
		// The buffer is sized from available(), and a single read fills it.
		encKey = new byte[fos.available()];
		fos.read(encKey);
		fos.close();
		
		// rebuild secret key
		SecretKeySpec ks = new SecretKeySpec(encKey, symmetricAlgorithmValues[symmetricAlgorithm.getSelectedItemPosition()]);	//symmetricalgo
	
		key = (SecretKey)ks;
	
		// verify
		resultMessage = "Symmetric key verified correctly.";
		resultMessage += "\n\nKey algorithm: "+key.getAlgorithm();
		resultMessage += "\nKey format: "+key.getFormat();
		resultMessage += "\nKey encoded length: "+key.getEncoded().length;
		resultMessage += "\nKey path: "+key_file;
		resultMessage += "\n";
	}
	
	/**
	 * Rebuilds the public key that matches a DSA or RSA CRT private key. With an empty algo, the
	 * mode is taken from the key's class. Otherwise the named mode has to match the key's class or
	 * it throws before any math is done.
	 */
	public static PublicKey derivePublicKey(PrivateKey privateKey, String algo) throws Exception {		

		// Empty algo means auto-detect. A key that is neither DSA nor RSA CRT throws.
		if(algo.equals("")) {
			if (privateKey instanceof DSAPrivateKey) {
				algo = "DSA";
			}
			else if (privateKey instanceof RSAPrivateCrtKey) {
				algo = "RSACERT";
			} else {
				throw new Exception("Private key was not a DSA or RSA key");
			}
		} else {
			// A named mode has to agree with the key's class, e.g. 'DSA' with an RSA key throws
			// here.
			if((algo.equals("DSA") && (!(privateKey instanceof DSAPrivateKey))) || 
					((algo.equals("RSACERT") && (!(privateKey instanceof RSAPrivateCrtKey)))))
				throw new Exception("Private key was not a DSAPrivateKey or RSAPrivateCrtKey key");
			
		}
		
		// The DSA public value is y = g^x mod p. For example, p=23, q=11, g=4 and x=3 give y = 64
		// mod 23 = 18. p, q and g are copied from the private key's parameters.
		if(algo.equals("DSA")) {
			DSAPrivateKey priv = (DSAPrivateKey)privateKey;
			DSAParams params = priv.getParams();
	
			BigInteger x = priv.getX();
			BigInteger g = params.getG();
	
			BigInteger p = params.getP();
			BigInteger q = params.getQ();
			BigInteger y = g.modPow(x, p);
	
			DSAPublicKeySpec spec = new DSAPublicKeySpec(y, p, q, g);
	
			KeyFactory fact = KeyFactory.getInstance("DSA");
			return fact.generatePublic(spec);
			
		} else if(algo.equals("RSACERT")) {
			// An RSA CRT private key also carries the public exponent, so the public key is just
			// the modulus with that exponent, e.g. n=3233 and e=17 give the public key (3233, 17).
			RSAPrivateCrtKey priv = (RSAPrivateCrtKey) privateKey;
			BigInteger modulus = priv.getModulus();
			BigInteger priExp = priv.getPublicExponent();

			RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, priExp);
			KeyFactory fact = KeyFactory.getInstance("RSA");
			return fact.generatePublic(spec);
		} else {
			throw new Exception("Private key was not a DSA or RSA key");
		}

	}
	
	/**
	 * Resolves a public/private path pair and refuses to overwrite either file. It generates an
	 * RSA or DSA pair through JSch, writes the private key (encrypted when a password is typed),
	 * and writes the public key with the comment. Default names are keys/ssh_id_<type>_<n>.pub and
	 * keys/ssh_id_<type>_<n> with no extension, sharing the same n.
	 */
	public void generateSshKeys() throws Exception {
		String[] keyPaths = resolveFilePaths("ssh_id_"+sshAlgorithmValues[sshAlgorithm.getSelectedItemPosition()].toLowerCase(), ".pub", sshPublicKeyPath.getText().toString().trim(), "ssh_id_"+sshAlgorithmValues[sshAlgorithm.getSelectedItemPosition()].toLowerCase(), "", sshPrivateKeyPath.getText().toString().trim());
		String keyPath = keyPaths[0];		
		String keyPath2 = keyPaths[1];
		outputPath = keyPath;
		secondaryOutputPath = keyPath2;
		runOnUiThread(new Runnable() {
			public void run() {
				sshPublicKeyPath.setText(outputPath);
				sshPrivateKeyPath.setText(secondaryOutputPath);
			}
		});
		
		// check if the path doesn't exists first
		if(FileUtils.fileExists(keyPath) || FileUtils.fileExists(keyPath2)) {
			throw new Exception("The file path you gave already exists.");
		}
		
		// properties
		String pathprivate = keyPath2;
		String pathpublic = keyPath;
		int pathkeysize = Integer.parseInt(sshKeySize.getText().toString().trim());
		String pathcomment = sshComment.getText().toString().trim();
		String pathpassword = sshPrivateKeyPassword.getText().toString().trim();
		
		// generate
		int pathalgo = com.jcraft.jsch.KeyPair.RSA;
		if(sshAlgorithmValues[sshAlgorithm.getSelectedItemPosition()].equals("DSA")) {
			pathalgo = com.jcraft.jsch.KeyPair.DSA;
		}
		// The size comes from the field, 1024 by default. An invalid size for the type throws into
		// the error dialog.
		com.jcraft.jsch.KeyPair kpair = com.jcraft.jsch.KeyPair.genKeyPair(new JSch(), pathalgo, pathkeysize);
		
		String encrypted = "";
		// An empty password writes the private key in plain form. Otherwise the password's UTF-8
		// bytes are used as the passphrase.
		if(pathpassword.equals("")) {
			kpair.writePrivateKey(pathprivate);
			encrypted = "no";
		} else {
			kpair.writePrivateKey(pathprivate, pathpassword.getBytes("UTF-8"));
			encrypted = "yes";
		}
		kpair.writePublicKey(pathpublic, pathcomment);		
		
		// result
		resultMessage = "Key pair generated correctly.";
		// The key type is mapped back to a label, and anything other than DSA is shown as RSA.
		resultMessage += "\n\nType: "+(kpair.getKeyType()==com.jcraft.jsch.KeyPair.DSA?"DSA":"RSA");
		resultMessage += "\nFinger print: "+kpair.getFingerPrint();
		resultMessage += "\nPublic key comment: "+kpair.getPublicKeyComment();
		resultMessage += "\nPrivate key encrypted: "+encrypted;
		resultMessage += "\n";

	}
	
	/**
	 * Loads the private and public key files together through JSch and, when a password is typed,
	 * checks that it decrypts the private key. Without a password, the method only reports whether
	 * the private key is stored encrypted. Both paths have to be non-empty and exist before
	 * anything is loaded.
	 */
	public void verifySshKeys() throws Exception {
		String keyPath = sshPublicKeyPath.getText().toString().trim();
		String keyPath2 = sshPrivateKeyPath.getText().toString().trim();
		
		// check if the paths exist
		if(sshPublicKeyPath.getText().toString().trim().equals("") || !FileUtils.fileExists(sshPublicKeyPath.getText().toString().trim())) {
			throw new Exception("The public key path you gave doesn't exists.");
		}
		if(sshPrivateKeyPath.getText().toString().trim().equals("") || !FileUtils.fileExists(sshPrivateKeyPath.getText().toString().trim())) {
			throw new Exception("The private key path you gave doesn't exists.");
		}
		
		outputPath = keyPath;
		secondaryOutputPath = keyPath2;
		
		// properties
		String pathprivate = keyPath2;
		String pathpublic = keyPath;
		String pathpassword = sshPrivateKeyPassword.getText().toString().trim();
		
		// verify
		JSch jsch = new JSch();
		com.jcraft.jsch.KeyPair kpair = com.jcraft.jsch.KeyPair.load(jsch, pathprivate, pathpublic);
		
		// Starts as 'yes'. It becomes 'no' when JSch reports the key as not encrypted, checked
		// before any decrypt.
		String encrypted = "yes";
		
		// A wrong password makes decrypt return false, which is turned into an error instead of a
		// report.
		if(!pathpassword.equals("")) {
			if(!kpair.isEncrypted()) encrypted = "no";
			boolean is_ok = kpair.decrypt(pathpassword);
			if(!is_ok) {
				throw new Exception("Could not decrypt the keys.");
			}
		} else {
			boolean is_ok = kpair.isEncrypted();
			if(!is_ok) {
				encrypted = "no";
			}
		}
		
		// result
		resultMessage = "Key pair verified correctly.";
		resultMessage += "\n\nType: "+(kpair.getKeyType()==com.jcraft.jsch.KeyPair.DSA?"DSA":"RSA");
		resultMessage += "\nFinger print: "+kpair.getFingerPrint();
		resultMessage += "\nPublic key comment: "+kpair.getPublicKeyComment();
		resultMessage += "\nPrivate key encrypted: "+encrypted;
		resultMessage += "\n";
	}
	
	/**
	 * Reads a PKCS#8 private key file, rebuilds the key with a KeyFactory for the selected value,
	 * derives its public key, and writes that key's encoding to a new file. Only the output path
	 * goes through resolveFilePaths, with a default like keys/publicfromprivate_id_dsa_1.pub. The
	 * private key file has to exist already.
	 */
	public void generatePublicFromPrivate() throws Exception {
		// check if the path exists
		if(publicFromPrivatePrivateKeyPath.getText().toString().trim().equals("") || !FileUtils.fileExists(publicFromPrivatePrivateKeyPath.getText().toString().trim())) {
			throw new Exception("The private key path you gave doesn't exists.");
		}
		
		String keyPath = resolveFilePaths("publicfromprivate_id_"+publicFromPrivateValues[publicFromPrivateAlgorithm.getSelectedItemPosition()].toLowerCase(), ".pub", publicFromPrivatePublicKeyPath.getText().toString().trim(), null, null, null)[0];		
		String keyPath2 = publicFromPrivatePrivateKeyPath.getText().toString().trim();
		
		outputPath = keyPath;
		secondaryOutputPath = keyPath2;
		// The private path is written back only trimmed. Only the public path can change here.
		runOnUiThread(new Runnable() {
			public void run() {
				publicFromPrivatePublicKeyPath.setText(outputPath);
				publicFromPrivatePrivateKeyPath.setText(secondaryOutputPath);
			}
		});
		
		// check if the path doesn't exists first
		if(FileUtils.fileExists(keyPath)) {
			throw new Exception("The public key path you gave already exists.");
		}
		
		// public
		String pub_key_file = keyPath;
		// private
		String priv_key_file = keyPath2;
		
		byte[] encKeyPriv = null;
		FileInputStream fosPriv = new FileInputStream(priv_key_file);
		
		encKeyPriv = new byte[fosPriv.available()];
		fosPriv.read(encKeyPriv);
		fosPriv.close();
		
		// rebuild private key
		PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(encKeyPriv);
		// The selected value less "CERT" (RSACERT keys are RSA) is the KeyFactory algorithm; as is, the mode
		// for derivePublicKey.
		KeyFactory keyFactory = KeyFactory.getInstance(publicFromPrivateValues[publicFromPrivateAlgorithm.getSelectedItemPosition()].replace("CERT", ""));
	
		PrivateKey priv = keyFactory.generatePrivate(pkcs8KeySpec);
		PublicKey pub = derivePublicKey(priv, publicFromPrivateValues[publicFromPrivateAlgorithm.getSelectedItemPosition()]);
		// build file
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(pub.getEncoded());	
		
		// The file receives the public key's own encoding, the same format that
		// generateAsymmetricKeys writes and verifyPublicFromPrivate reads back.
		FileOutputStream x509KeyFos = new FileOutputStream(pub_key_file);
		x509KeyFos.write(x509KeySpec.getEncoded());
		x509KeyFos.close();

		// result
		resultMessage = "Public key generated correctly.";
		resultMessage += "\n\nPublic key algorithm: "+pub.getAlgorithm();
		resultMessage += "\nPublic key format: "+pub.getFormat();
		resultMessage += "\nPublic key encoded length: "+pub.getEncoded().length;
		resultMessage += "\nPublic key path: "+pub_key_file;
		resultMessage += "\n\nPrivate key algorithm: "+priv.getAlgorithm();
		resultMessage += "\nPrivate key format: "+priv.getFormat();
		resultMessage += "\nPrivate key encoded length: "+priv.getEncoded().length;
		resultMessage += "\nPrivate key path: "+priv_key_file;
		resultMessage += "\n";

	}
	
	/**
	 * Reads both files, rebuilds the stored public key and the private key with one KeyFactory,
	 * and derives a second public key from the private one. The two public keys are compared in
	 * three steps of decreasing strictness: object equality, equal encodings, and for RSA an equal
	 * modulus. The first match picks the message.
	 */
	public void verifyPublicFromPrivate() throws Exception {
		// check if the paths exist
		if(publicFromPrivatePublicKeyPath.getText().toString().trim().equals("") || !FileUtils.fileExists(publicFromPrivatePublicKeyPath.getText().toString().trim())) {
			throw new Exception("The public key path you gave doesn't exists.");
		}
		if(publicFromPrivatePrivateKeyPath.getText().toString().trim().equals("") || !FileUtils.fileExists(publicFromPrivatePrivateKeyPath.getText().toString().trim())) {
			throw new Exception("The private key path you gave doesn't exists.");
		}
		
		String keyPath = publicFromPrivatePublicKeyPath.getText().toString().trim();
		String keyPath2 = publicFromPrivatePrivateKeyPath.getText().toString().trim();
		
		outputPath = keyPath;
		secondaryOutputPath = keyPath2;
		
		// getpublic
		byte[] encKey = null;
		// Each file is read whole into a buffer sized from available(), with a single read.
		FileInputStream fos = new FileInputStream(outputPath);
		encKey = new byte[fos.available()];
		fos.read(encKey);
		fos.close();
		
		// getprivate
		byte[] encKeyPriv = null;
		FileInputStream fosPriv = new FileInputStream(secondaryOutputPath);
		
		encKeyPriv = new byte[fosPriv.available()];
		fosPriv.read(encKeyPriv);
		fosPriv.close();
		
		// Both keys go through this one factory, so both files have to be in the selected
		// algorithm's format.
		KeyFactory getKeyFactory = KeyFactory.getInstance(publicFromPrivateValues[publicFromPrivateAlgorithm.getSelectedItemPosition()].replace("CERT", ""));
		PublicKey getpublickey = getKeyFactory.generatePublic(new X509EncodedKeySpec(encKey));
		
		// rebuild private key
		PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(encKeyPriv);
		
		PrivateKey priv = getKeyFactory.generatePrivate(pkcs8KeySpec);
		PublicKey getpublickey2 = derivePublicKey(priv, publicFromPrivateValues[publicFromPrivateAlgorithm.getSelectedItemPosition()]);
		
		// Key equality depends on the key classes involved, so equal keys from different classes
		// can compare unequal. That is why the encoded bytes are compared next.
		if(getpublickey.equals(getpublickey2)) {
			// verify
			resultMessage = "Public keys verified!";
			resultMessage += "\n\nPublic key algorithm: "+getpublickey.getAlgorithm();
			resultMessage += "\nPublic key format: "+getpublickey.getFormat();
			resultMessage += "\nPublic key encoded length: "+getpublickey.getEncoded().length;
			resultMessage += "\nPublic key path: "+outputPath;
			resultMessage += "\n\nPublic key from private key algorithm: "+getpublickey2.getAlgorithm();
			resultMessage += "\nPublic key from private key format: "+getpublickey2.getFormat();
			resultMessage += "\nPublic key from private key encoded length: "+getpublickey2.getEncoded().length;
			resultMessage += "\n";
		} else if(Arrays.equals(getpublickey.getEncoded(), getpublickey2.getEncoded())) {
			// verify
			resultMessage = "Public keys verified with encoded!";
			resultMessage += "\n\nPublic key algorithm: "+getpublickey.getAlgorithm();
			resultMessage += "\nPublic key format: "+getpublickey.getFormat();
			resultMessage += "\nPublic key encoded length: "+getpublickey.getEncoded().length;
			resultMessage += "\nPublic key path: "+outputPath;
			resultMessage += "\n\nPublic key from private key algorithm: "+getpublickey2.getAlgorithm();
			resultMessage += "\nPublic key from private key format: "+getpublickey2.getFormat();
			resultMessage += "\nPublic key from private key encoded length: "+getpublickey2.getEncoded().length;
			resultMessage += "\n";
		} else if((getpublickey instanceof RSAPublicKey && getpublickey2 instanceof RSAPublicKey) &&
				((RSAPublicKey) getpublickey).getModulus().equals(((RSAPublicKey) getpublickey2).getModulus())) {
			// Reached only for RSA keys whose encodings differ. An equal modulus is accepted, e.g.
			// two keys with n=3233 match even if their encoded bytes do not.
			resultMessage = "Public keys verified with the modulus!";
			resultMessage += "\n\nPublic key algorithm: "+getpublickey.getAlgorithm();
			resultMessage += "\nPublic key format: "+getpublickey.getFormat();
			resultMessage += "\nPublic key encoded length: "+getpublickey.getEncoded().length;
			resultMessage += "\nPublic key path: "+outputPath;
			resultMessage += "\n\nPublic key from private key algorithm: "+getpublickey2.getAlgorithm();
			resultMessage += "\nPublic key from private key format: "+getpublickey2.getFormat();
			resultMessage += "\nPublic key from private key encoded length: "+getpublickey2.getEncoded().length;
			resultMessage += "\n";
		} else {
			// verify
			resultMessage = "Public keys did not verify.";
			// No match still returns normally, so startOperation shows this text under Information
			// rather than as an error.
			resultMessage += "\n\nPublic key algorithm: "+getpublickey.getAlgorithm();
			resultMessage += "\nPublic key format: "+getpublickey.getFormat();
			resultMessage += "\nPublic key encoded length: "+getpublickey.getEncoded().length;
			resultMessage += "\nPublic key path: "+outputPath;
			resultMessage += "\n\nPublic key from private key algorithm: "+getpublickey2.getAlgorithm();
			resultMessage += "\nPublic key from private key format: "+getpublickey2.getFormat();
			resultMessage += "\nPublic key from private key encoded length: "+getpublickey2.getEncoded().length;
			resultMessage += "\n";
		}
		
	}
	
	/**
	 * Resolves a path pair and refuses to overwrite either file. It generates a key pair with a
	 * fresh SecureRandom and writes the public key's encoding and the private key's PKCS#8
	 * encoding. Defaults are keys/asym_id_<algorithm>_<n>.pub and keys/asym_id_<algorithm>_<n>,
	 * e.g. asym_id_rsa_1.pub and asym_id_rsa_1.
	 */
	public void generateAsymmetricKeys() throws Exception {
		String[] keyPaths = resolveFilePaths("asym_id_"+asymmetricAlgorithmValues[asymmetricAlgorithm.getSelectedItemPosition()].toLowerCase(), ".pub", asymmetricPublicKeyPath.getText().toString().trim(), "asym_id_"+asymmetricAlgorithmValues[asymmetricAlgorithm.getSelectedItemPosition()].toLowerCase(), "", asymmetricPrivateKeyPath.getText().toString().trim());
		String keyPath = keyPaths[0];		
		String keyPath2 = keyPaths[1];
		outputPath = keyPath;
		secondaryOutputPath = keyPath2;
		runOnUiThread(new Runnable() {
			public void run() {
				asymmetricPublicKeyPath.setText(outputPath);
				asymmetricPrivateKeyPath.setText(secondaryOutputPath);
			}
		});
		
		// check if the path doesn't exists first
		if(FileUtils.fileExists(keyPath) || FileUtils.fileExists(keyPath2)) {
			throw new Exception("The file path you gave already exists.");
		}
		
		// properties
		String pathprivate = keyPath2;
		String pathpublic = keyPath;
		int pathkeysize = Integer.parseInt(asymmetricKeySize.getText().toString().trim());
		
		// generate
		KeyPairGenerator kpg = KeyPairGenerator.getInstance(asymmetricAlgorithmValues[asymmetricAlgorithm.getSelectedItemPosition()]);
		// An unsupported size for the chosen algorithm throws into the error dialog.
		kpg.initialize(pathkeysize, new SecureRandom());
		KeyPair kpair = kpg.generateKeyPair();
		PublicKey pub = kpair.getPublic();
		PrivateKey priv = kpair.getPrivate();

		// build file
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(pub.getEncoded());
		
		// The public key file holds pub.getEncoded() unchanged, the format verifyAsymmetricKeys
		// parses with X509EncodedKeySpec.
		FileOutputStream x509KeyFos = new FileOutputStream(pathpublic);
		x509KeyFos.write(x509KeySpec.getEncoded());
		x509KeyFos.close();
		
		// build files
		PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(priv.getEncoded());
		
		// The private key file holds priv.getEncoded() unchanged, the format the verify methods
		// parse with PKCS8EncodedKeySpec.
		FileOutputStream pkcs8KeyFos = new FileOutputStream(pathprivate);
		pkcs8KeyFos.write(pkcs8KeySpec.getEncoded());
		pkcs8KeyFos.close();
		
		// result
		resultMessage = "Key pair generated correctly.";
		resultMessage += "\n\nPublic key algorithm: "+pub.getAlgorithm();
		resultMessage += "\nPublic key format: "+pub.getFormat();
		resultMessage += "\nPublic key encoded length: "+pub.getEncoded().length;
		resultMessage += "\nPublic key path: "+pathpublic;
		resultMessage += "\n\nPrivate key algorithm: "+priv.getAlgorithm();
		resultMessage += "\nPrivate key format: "+priv.getFormat();
		resultMessage += "\nPrivate key encoded length: "+priv.getEncoded().length;
		resultMessage += "\nPrivate key path: "+pathprivate;
		resultMessage += "\n";

	}
	
	/**
	 * Requires both files to exist. It rebuilds the public key from X.509 bytes and the private
	 * key from PKCS#8 bytes with the selected algorithm's KeyFactory, then reports both. Success
	 * means each file parses with that factory. The keys are paired as read and are not checked
	 * against each other.
	 */
	public void verifyAsymmetricKeys() throws Exception {
		// check if the path exists
		if(asymmetricPublicKeyPath.getText().toString().trim().equals("") || !FileUtils.fileExists(asymmetricPublicKeyPath.getText().toString().trim())) {
			throw new Exception("The public key path you gave doesn't exists.");
		}
		if(asymmetricPrivateKeyPath.getText().toString().trim().equals("") || !FileUtils.fileExists(asymmetricPrivateKeyPath.getText().toString().trim())) {
			throw new Exception("The private key path you gave doesn't exists.");
		}
		
		String keyPath = asymmetricPublicKeyPath.getText().toString().trim();
		String keyPath2 = asymmetricPrivateKeyPath.getText().toString().trim();
		
		outputPath = keyPath;
		secondaryOutputPath = keyPath2;
		
		// get file
		byte[] encKey = null;
		FileInputStream fos = new FileInputStream(keyPath);
		
		encKey = new byte[fos.available()];
		fos.read(encKey);
		fos.close();
		
		// get private key
		byte[] encKeyPriv = null;
		FileInputStream fosPriv = new FileInputStream(keyPath2);
		
		encKeyPriv = new byte[fosPriv.available()];
		fosPriv.read(encKeyPriv);
		fosPriv.close();
		
		// rebuild both keys
		KeyFactory getKeyFactory = KeyFactory.getInstance(asymmetricAlgorithmValues[asymmetricAlgorithm.getSelectedItemPosition()]);
		PublicKey getpublickey = getKeyFactory.generatePublic(new X509EncodedKeySpec(encKey));
		PrivateKey getprivatekey = getKeyFactory.generatePrivate(new PKCS8EncodedKeySpec(encKeyPriv));
		// The pair only groups the two keys for the report below.
		KeyPair getpair = new KeyPair(getpublickey, getprivatekey);
		
		// result
		resultMessage = "Key pair verified correctly.";
		resultMessage += "\n\nPublic key algorithm: "+getpair.getPublic().getAlgorithm();
		resultMessage += "\nPublic key format: "+getpair.getPublic().getFormat();
		resultMessage += "\nPublic key encoded length: "+getpair.getPublic().getEncoded().length;
		resultMessage += "\nPublic key path: "+keyPath;
		resultMessage += "\n\nPrivate key algorithm: "+getpair.getPrivate().getAlgorithm();
		resultMessage += "\nPrivate key format: "+getpair.getPrivate().getFormat();
		resultMessage += "\nPrivate key encoded length: "+getpair.getPrivate().getEncoded().length;
		resultMessage += "\nPrivate key path: "+keyPath2;
		resultMessage += "\n";
	}
	
	// Returns the given path(s) if none of them exists yet, otherwise free numbered paths under <external storage>/keys/.
	// With startPath2 null only one path is resolved.
	public String[] resolveFilePaths(String name, String ext, String startPath, String name2, String ext2, String startPath2) {
		// Single-path mode: a typed path that does not exist yet is used as it is. A typed path
		// that exists shows a toast and falls through to a generated path, and so does an empty
		// one.
		if(startPath2==null) {
			if(!startPath.equals("")) {
				if(FileUtils.fileExists(startPath)) {
					// This runs on the worker thread, so the toast is posted to the UI thread.
					runOnUiThread(new Runnable() { public void run() { 
						try { Toast.makeText(viewGenerateKeys.this, "The given path exists, new path set.", Toast.LENGTH_SHORT).show(); }
						catch(Exception e2) { }
					} });
				} else {
					return new String[] { startPath };
				}
			}
			// Creates the keys folder under external storage first so the numbered file can be
			// written there. mkdirs changes nothing if the folder already exists.
			String keyPath = Environment.getExternalStorageDirectory().getPath()+"/keys/";
			
			(new File(keyPath)).mkdirs();
			// The first candidate always ends in _1.
			keyPath = Environment.getExternalStorageDirectory().getPath()+"/keys/"+name+"_1"+ext;
			// find a path that doesn't exist yet
			int i=1;
			// Counts up until a free name turns up, e.g. with keystore_rsa_1.jks and
			// keystore_rsa_2.jks taken, the result is keystore_rsa_3.jks.
			while(true) {
				if(FileUtils.fileExists(keyPath)) {
					i++;
					keyPath = Environment.getExternalStorageDirectory().getPath()+"/keys/"+name+"_"+i+ext;
				} else {
					break;
				}
			}
			return new String[] { keyPath };
		} else {
			// Pair mode: if both paths were typed and neither exists, both come back as typed. If
			// either exists, a toast is shown and a new numbered pair is generated, as also
			// happens when either is empty.
			if(!startPath.equals("") && !startPath2.equals("")) {
				if(FileUtils.fileExists(startPath) || FileUtils.fileExists(startPath2)) {
					runOnUiThread(new Runnable() { public void run() { 
						try { Toast.makeText(viewGenerateKeys.this, "The given path exists, new path set.", Toast.LENGTH_SHORT).show(); }
						catch(Exception e2) { }
					} });
				} else {
					return new String[] { startPath, startPath2 };
				}
			}
			
			String keyPath = Environment.getExternalStorageDirectory().getPath()+"/keys/";
			(new File(keyPath)).mkdirs();
			
			keyPath = Environment.getExternalStorageDirectory().getPath()+"/keys/"+name+"_1"+ext;
			String keyPath2 = Environment.getExternalStorageDirectory().getPath()+"/keys/"+name2+"_1"+ext2;
			// find paths that don't exist yet
			int i=1;
			// Both names share one counter and advance together while either is taken, e.g.
			// ssh_id_rsa_1.pub free but ssh_id_rsa_1 taken gives ssh_id_rsa_2.pub with
			// ssh_id_rsa_2.
			while(true) {
				if(FileUtils.fileExists(keyPath) || FileUtils.fileExists(keyPath2)) {
					i++;
					keyPath = Environment.getExternalStorageDirectory().getPath()+"/keys/"+name+"_"+i+ext;
					keyPath2 = Environment.getExternalStorageDirectory().getPath()+"/keys/"+name2+"_"+i+ext2;
				} else {
					break;
				}
			}
			return new String[] { keyPath, keyPath2 };
		}
	}
	
	/**
	 * Makes the panel for the given value visible. It never hides the others, so callers either
	 * hide all panels first or start from the all-hidden state onCreate leaves. An empty or
	 * unknown value changes nothing.
	 */
	public void showSection(String what) {
		if(what.equals("certificate")) { certificatePanel.setVisibility(View.VISIBLE); getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this)+"Generate certificate");
		} else if(what.equals("symmetric")) { symmetricPanel.setVisibility(View.VISIBLE); getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this)+"Generate symmetric key");
		} else if(what.equals("asymmetric")) { asymmetricPanel.setVisibility(View.VISIBLE); getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this)+"Generate asymmetric keys");
		} else if(what.equals("sshasymmetric")) { sshPanel.setVisibility(View.VISIBLE); getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this)+"Generate SSH keys");
		} else if(what.equals("publicfromprivate")) { publicFromPrivatePanel.setVisibility(View.VISIBLE); getSupportActionBar().setTitle(ThemeUtils.getActivityGap(this)+"Generate public from private");
		}
	}
	
	/**
	 * Opens a save-file dialog that starts at the current keystore path. Tapping a readable folder
	 * browses into it, tapping a file takes its path and closes the dialog, and Save joins the
	 * current folder with the typed name after checking that the folder is writable. The other
	 * save Browse classes below repeat this flow with their own field, title and suggested file
	 * name.
	 */
	final class BrowseKeystoreFile implements View.OnClickListener {
		
		public void onClick(View v) {
			AlertDialog.Builder b = fileBrowser.createSaveFileDialog(viewGenerateKeys.this, "Certificate location", "keystore.jks", null, keystoreFile.getText().toString().trim(), null);
			// The listener is replaced on every open because fileBrowser and its mainList are
			// shared by every Browse button on the form.
			fileBrowser.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {					
					try {
						// position indexes filePaths, the entries the browser is currently
						// listing.
						File selected = new File(fileBrowser.filePaths.get(position));
						if (selected.isDirectory()) {
							if(selected.canRead()) {
								fileBrowser.browseFolder(fileBrowser.filePaths.get(position));
							} else {
								NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "\""+selected.getName()+"\" folder can't be read.");
							}
						} else {
							String filePath = fileBrowser.filePaths.get(position);
							keystoreFile.setText(filePath);
							// Closes the dialog that b.show() returned and stored below, which is
							// the one currently open.
							if(dialog!=null) dialog.dismiss();
						}
					} catch(Exception e) {  }
				}
			});
			b.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
					String filePath = fileBrowser.filenameField.getText().toString();
					// No existence check is made here. If the chosen file already exists,
					// generateCertificate later switches to a numbered path instead.
					filePath = fileBrowser.getCurrentDir()+filePath;
					if(!FileUtils.canWriteFile(fileBrowser.getCurrentDir())) {
						NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "It seems like the directory isn't writable.");
						return;
					}					
					keystoreFile.setText(filePath);
				}
			});
			b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The outer field is named explicitly because the listener's parameter has the
					// same name and shadows it.
					if(viewGenerateKeys.this.dialog!=null) viewGenerateKeys.this.dialog.dismiss();
				}
			});
			b.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(viewGenerateKeys.this.dialog!=null) viewGenerateKeys.this.dialog.dismiss();
				}
			});
			// Stored so that the list tap handler and the cancel handlers can dismiss this dialog.
			dialog = b.show(); 	
        }		
    }
	
	/**
	 * Same dialog flow as BrowseKeystoreFile, for the symmetric key path, suggesting
	 * symmetric_key.key.
	 */
	final class BrowseSymmetricKey implements View.OnClickListener {
		
		public void onClick(View v) {
			AlertDialog.Builder b = fileBrowser.createSaveFileDialog(viewGenerateKeys.this, "Key location", "symmetric_key.key", null, symmetricKeyFile.getText().toString().trim(), null);
			fileBrowser.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {					
					try {
						File selected = new File(fileBrowser.filePaths.get(position));
						if (selected.isDirectory()) {
							if(selected.canRead()) {
								fileBrowser.browseFolder(fileBrowser.filePaths.get(position));
							} else {
								NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "\""+selected.getName()+"\" folder can't be read.");
							}
						} else {
							String filePath = fileBrowser.filePaths.get(position);
							symmetricKeyFile.setText(filePath);
							if(dialog!=null) dialog.dismiss();
						}
					} catch(Exception e) {  }
				}
			});
			b.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
					String filePath = fileBrowser.filenameField.getText().toString();
					filePath = fileBrowser.getCurrentDir()+filePath;
					if(!FileUtils.canWriteFile(fileBrowser.getCurrentDir())) {
						NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "It seems like the directory isn't writable.");
						return;
					}					
					symmetricKeyFile.setText(filePath);
				}
			});
			b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(viewGenerateKeys.this.dialog!=null) viewGenerateKeys.this.dialog.dismiss();
				}
			});
			b.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(viewGenerateKeys.this.dialog!=null) viewGenerateKeys.this.dialog.dismiss();
				}
			});
			dialog = b.show(); 	
        }		
    }
	
	/**
	 * Same dialog flow, for the asymmetric public key path, suggesting key_public.pub.
	 */
	final class BrowseAsymmetricPublicKey implements View.OnClickListener {
		
		public void onClick(View v) {
			AlertDialog.Builder b = fileBrowser.createSaveFileDialog(viewGenerateKeys.this, "Public key location", "key_public.pub", null, asymmetricPublicKeyPath.getText().toString().trim(), null);
			fileBrowser.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {					
					try {
						File selected = new File(fileBrowser.filePaths.get(position));
						if (selected.isDirectory()) {
							if(selected.canRead()) {
								fileBrowser.browseFolder(fileBrowser.filePaths.get(position));
							} else {
								NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "\""+selected.getName()+"\" folder can't be read.");
							}
						} else {
							String filePath = fileBrowser.filePaths.get(position);
							asymmetricPublicKeyPath.setText(filePath);
							if(dialog!=null) dialog.dismiss();
						}
					} catch(Exception e) {  }
				}
			});
			b.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
					String filePath = fileBrowser.filenameField.getText().toString();
					filePath = fileBrowser.getCurrentDir()+filePath;
					if(!FileUtils.canWriteFile(fileBrowser.getCurrentDir())) {
						NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "It seems like the directory isn't writable.");
						return;
					}					
					asymmetricPublicKeyPath.setText(filePath);
				}
			});
			b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(viewGenerateKeys.this.dialog!=null) viewGenerateKeys.this.dialog.dismiss();
				}
			});
			b.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(viewGenerateKeys.this.dialog!=null) viewGenerateKeys.this.dialog.dismiss();
				}
			});
			dialog = b.show(); 	
        }		
    }
	
	/**
	 * Same dialog flow, for the asymmetric private key path, suggesting a name with no extension
	 * to match the generated private key files.
	 */
	final class BrowseAsymmetricPrivateKey implements View.OnClickListener {
		
		public void onClick(View v) {
			AlertDialog.Builder b = fileBrowser.createSaveFileDialog(viewGenerateKeys.this, "Private key location", "key_private", null, asymmetricPrivateKeyPath.getText().toString().trim(), null);
			fileBrowser.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {					
					try {
						File selected = new File(fileBrowser.filePaths.get(position));
						if (selected.isDirectory()) {
							if(selected.canRead()) {
								fileBrowser.browseFolder(fileBrowser.filePaths.get(position));
							} else {
								NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "\""+selected.getName()+"\" folder can't be read.");
							}
						} else {
							String filePath = fileBrowser.filePaths.get(position);
							asymmetricPrivateKeyPath.setText(filePath);
							if(dialog!=null) dialog.dismiss();
						}
					} catch(Exception e) {  }
				}
			});
			b.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
					String filePath = fileBrowser.filenameField.getText().toString();
					filePath = fileBrowser.getCurrentDir()+filePath;
					if(!FileUtils.canWriteFile(fileBrowser.getCurrentDir())) {
						NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "It seems like the directory isn't writable.");
						return;
					}					
					asymmetricPrivateKeyPath.setText(filePath);
				}
			});
			b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(viewGenerateKeys.this.dialog!=null) viewGenerateKeys.this.dialog.dismiss();
				}
			});
			b.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(viewGenerateKeys.this.dialog!=null) viewGenerateKeys.this.dialog.dismiss();
				}
			});
			dialog = b.show(); 	
        }		
    }
	
	/**
	 * Same dialog flow, for the SSH public key path, suggesting ssh_key_public.pub.
	 */
	final class BrowseSshPublicKey implements View.OnClickListener {
		
		public void onClick(View v) {
			AlertDialog.Builder b = fileBrowser.createSaveFileDialog(viewGenerateKeys.this, "Public key location", "ssh_key_public.pub", null, sshPublicKeyPath.getText().toString().trim(), null);
			fileBrowser.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {					
					try {
						File selected = new File(fileBrowser.filePaths.get(position));
						if (selected.isDirectory()) {
							if(selected.canRead()) {
								fileBrowser.browseFolder(fileBrowser.filePaths.get(position));
							} else {
								NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "\""+selected.getName()+"\" folder can't be read.");
							}
						} else {
							String filePath = fileBrowser.filePaths.get(position);
							sshPublicKeyPath.setText(filePath);
							if(dialog!=null) dialog.dismiss();
						}
					} catch(Exception e) {  }
				}
			});
			b.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
					String filePath = fileBrowser.filenameField.getText().toString();
					filePath = fileBrowser.getCurrentDir()+filePath;
					if(!FileUtils.canWriteFile(fileBrowser.getCurrentDir())) {
						NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "It seems like the directory isn't writable.");
						return;
					}					
					sshPublicKeyPath.setText(filePath);
				}
			});
			b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(viewGenerateKeys.this.dialog!=null) viewGenerateKeys.this.dialog.dismiss();
				}
			});
			b.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(viewGenerateKeys.this.dialog!=null) viewGenerateKeys.this.dialog.dismiss();
				}
			});
			dialog = b.show(); 	
        }		
    }
	
	/**
	 * Same dialog flow, for the SSH private key path, suggesting a name with no extension.
	 */
	final class BrowseSshPrivateKey implements View.OnClickListener {
		
		public void onClick(View v) {
			AlertDialog.Builder b = fileBrowser.createSaveFileDialog(viewGenerateKeys.this, "Private key location", "ssh_key_private", null, sshPrivateKeyPath.getText().toString().trim(), null);
			fileBrowser.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {					
					try {
						File selected = new File(fileBrowser.filePaths.get(position));
						if (selected.isDirectory()) {
							if(selected.canRead()) {
								fileBrowser.browseFolder(fileBrowser.filePaths.get(position));
							} else {
								NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "\""+selected.getName()+"\" folder can't be read.");
							}
						} else {
							String filePath = fileBrowser.filePaths.get(position);
							sshPrivateKeyPath.setText(filePath);
							if(dialog!=null) dialog.dismiss();
						}
					} catch(Exception e) {  }
				}
			});
			b.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
					String filePath = fileBrowser.filenameField.getText().toString();
					filePath = fileBrowser.getCurrentDir()+filePath;
					if(!FileUtils.canWriteFile(fileBrowser.getCurrentDir())) {
						NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "It seems like the directory isn't writable.");
						return;
					}					
					sshPrivateKeyPath.setText(filePath);
				}
			});
			b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(viewGenerateKeys.this.dialog!=null) viewGenerateKeys.this.dialog.dismiss();
				}
			});
			b.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(viewGenerateKeys.this.dialog!=null) viewGenerateKeys.this.dialog.dismiss();
				}
			});
			dialog = b.show(); 	
        }		
    }
	
	/**
	 * Picks an existing private key as input. It uses the folder dialog with no Save button, so
	 * the field is set only by tapping a file in the list.
	 */
	final class BrowsePublicFromPrivateKey implements View.OnClickListener {
		
		public void onClick(View v) {
			// Starts browsing from the path already in the field.
			AlertDialog.Builder b = fileBrowser.createFolderDialog(viewGenerateKeys.this, "Select private key", null, publicFromPrivatePrivateKeyPath.getText().toString().trim(), null);
			fileBrowser.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					try {
						File selected = new File(fileBrowser.filePaths.get(position));
						if (selected.isDirectory()) {
							if(selected.canRead()) {
								fileBrowser.browseFolder(fileBrowser.filePaths.get(position));
							} else {
								NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "\""+selected.getName()+"\" folder can't be read.");
							}
						} else {
							String filePath = fileBrowser.filePaths.get(position);
							publicFromPrivatePrivateKeyPath.setText(filePath);
							if(dialog!=null) dialog.dismiss();
						}
					} catch(Exception e) {  }
				}
			});
			b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(viewGenerateKeys.this.dialog!=null) viewGenerateKeys.this.dialog.dismiss();
				}
			});
			b.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(viewGenerateKeys.this.dialog!=null) viewGenerateKeys.this.dialog.dismiss();
				}
			});
			dialog = b.show(); 			
        }
	}
	
	/**
	 * Same save dialog flow, for the public key that generatePublicFromPrivate writes, suggesting
	 * key_public.pub.
	 */
	final class BrowsePublicFromPrivateOutput implements View.OnClickListener {
		
		public void onClick(View v) {
			AlertDialog.Builder b = fileBrowser.createSaveFileDialog(viewGenerateKeys.this, "Public key location", "key_public.pub", null, publicFromPrivatePublicKeyPath.getText().toString().trim(), null);
			fileBrowser.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {					
					try {
						File selected = new File(fileBrowser.filePaths.get(position));
						if (selected.isDirectory()) {
							if(selected.canRead()) {
								fileBrowser.browseFolder(fileBrowser.filePaths.get(position));
							} else {
								NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "\""+selected.getName()+"\" folder can't be read.");
							}
						} else {
							String filePath = fileBrowser.filePaths.get(position);
							publicFromPrivatePublicKeyPath.setText(filePath);
							if(dialog!=null) dialog.dismiss();
						}
					} catch(Exception e) {  }
				}
			});
			b.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
					String filePath = fileBrowser.filenameField.getText().toString();
					filePath = fileBrowser.getCurrentDir()+filePath;
					if(!FileUtils.canWriteFile(fileBrowser.getCurrentDir())) {
						NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "It seems like the directory isn't writable.");
						return;
					}					
					publicFromPrivatePublicKeyPath.setText(filePath);
				}
			});
			b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(viewGenerateKeys.this.dialog!=null) viewGenerateKeys.this.dialog.dismiss();
				}
			});
			b.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(viewGenerateKeys.this.dialog!=null) viewGenerateKeys.this.dialog.dismiss();
				}
			});
			dialog = b.show(); 
        }
	}
	
	/**
	 * Adds Generate (id 14) and Verify (id 15), plus Done (id 13) only when a caller is waiting
	 * for a result. onOptionsItemSelected dispatches on these same ids.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menu_done = null;
		
		// Done appears only for callers, because saveAndReturn only builds a result for them.
		if(!loadedFrom.equals("")) {
			menu_done = menu.add(Menu.NONE, 13, Menu.NONE, "Done").setIcon(R.drawable.icon_menu_accept_dark);
			androidx.core.view.MenuItemCompat.setShowAsAction(menu_done, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		
		MenuItem menu_generate = menu.add(Menu.NONE, 14, Menu.NONE, "Generate").setIcon(R.drawable.icon_menu_key_dark);
		androidx.core.view.MenuItemCompat.setShowAsAction(menu_generate, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		MenuItem menu_verify = menu.add(Menu.NONE, 15, Menu.NONE, "Verify").setIcon(R.drawable.icon_menu_about_dark);
		androidx.core.view.MenuItemCompat.setShowAsAction(menu_verify, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
	}
	
	/**
	 * Clearing running means a worker that finishes after this skips its success dialog.
	 */
	@Override
	public void onDestroy() {
		running = false;
		super.onDestroy();
	}
	
	/**
	 * Back goes through the same prompt as the home button, so a running job or a waiting caller
	 * is handled first.
	 */
	@Override
	public void onBackPressed() {
		confirmExit();
	}

	/**
	 * Generate starts only after the panel's validator passes. The validators return true when
	 * they find a problem, after showing an alert, so the negation starts work only on clean
	 * input. Verify skips validation and leaves the path checks to the verify methods.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==13) {
			saveAndReturn();
		} else if(item.getItemId()==14) {
			if(running) return true;
			// Each branch checks its own panel's fields. With index 0 selected, no branch matches
			// and the user is asked to choose.
			if(generateOptionValues[generateSelector.getSelectedItemPosition()].equals("certificate")) {
				if(!validateCertificateInput()) {
					startOperation("generate");
				}
			} else if(generateOptionValues[generateSelector.getSelectedItemPosition()].equals("symmetric")) {
				if(!validateSymmetricInput()) {
					startOperation("generate");
				}
			} else if(generateOptionValues[generateSelector.getSelectedItemPosition()].equals("asymmetric")) {
				if(!validateAsymmetricInput()) {
					startOperation("generate");
				}
			} else if(generateOptionValues[generateSelector.getSelectedItemPosition()].equals("sshasymmetric")) {
				if(!validateSshInput()) {
					startOperation("generate");
				}
			} else if(generateOptionValues[generateSelector.getSelectedItemPosition()].equals("publicfromprivate")) {
				if(!validatePublicFromPrivateInput()) {
					startOperation("generate");
				}
			} else {
				NetworkUtils.showAlert(viewGenerateKeys.this, "Information", "Please select first what you want to generate.");
			}
		} else if(item.getItemId()==15) {
			// Verify only needs a selection. Each verify method checks its own paths and throws if
			// a file does not exist.
			if(generateOptionValues[generateSelector.getSelectedItemPosition()].equals("")) {
				NetworkUtils.showAlert(viewGenerateKeys.this, "Information", "Please select first what you want to verify.");
			} else {
				startOperation("verify");
			}
		} else if(item.getItemId()==android.R.id.home) {
			confirmExit();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * For the selected panel, returning is blocked with an alert when the fields validate but the
	 * needed file does not exist. Then a result Intent is built for a tabsslfrag or sshuser caller
	 * from the form's current values, and the form closes. When opened on its own, it just closes.
	 */
	public void saveAndReturn() {
		if(generateOptionValues[generateSelector.getSelectedItemPosition()].equals("certificate")) {
			// Validation runs first and shows its own alert on a problem. The existence check and
			// its alert apply only when validation passed.
			if(!validateCertificateInput() && !FileUtils.fileExists(keystoreFile.getText().toString().trim())) {
				NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The keystore location does not exist.");
				return;
			}
		} else if(generateOptionValues[generateSelector.getSelectedItemPosition()].equals("symmetric")) {
			if(!validateSymmetricInput() && !FileUtils.fileExists(symmetricKeyFile.getText().toString().trim())) {
				NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The key location does not exist.");
				return;
			}
		} else if(generateOptionValues[generateSelector.getSelectedItemPosition()].equals("asymmetric")) {
			if(!validateAsymmetricInput() && (!FileUtils.fileExists(asymmetricPublicKeyPath.getText().toString().trim()) || 
					!FileUtils.fileExists(asymmetricPrivateKeyPath.getText().toString().trim()))) {
				NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The public and/or private key location does not exist.");
				return;
			}
		} else if(generateOptionValues[generateSelector.getSelectedItemPosition()].equals("sshasymmetric")) {
			if(!validateSshInput() && (!FileUtils.fileExists(sshPublicKeyPath.getText().toString().trim()) || 
					!FileUtils.fileExists(sshPrivateKeyPath.getText().toString().trim()))) {
				NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The public and/or private key location does not exist.");
				return;
			}
		} else if(generateOptionValues[generateSelector.getSelectedItemPosition()].equals("publicfromprivate")) {
			if(!validatePublicFromPrivateInput() && (!FileUtils.fileExists(publicFromPrivatePublicKeyPath.getText().toString().trim()) || 
					!FileUtils.fileExists(publicFromPrivatePrivateKeyPath.getText().toString().trim()))) {
				NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The public and/or private key location does not exist.");
				return;
			}
		} else {
			NetworkUtils.showAlert(viewGenerateKeys.this, "Information", "Please select first what you want to return.");
		}
		
		// For tabsslfrag, only the keystore type, password, path, key manager password and key
		// manager algorithm are set, on a new DataSaveServers, and the caller tag is echoed back.
		if(loadedFrom.equals("tabsslfrag")) {
			// save
			DataSaveServers dataS = new DataSaveServers();
	        
	        dataS.general_ssl_keystoretype = keystoreTypeValues[keystoreType.getSelectedItemPosition()];
	        dataS.general_ssl_keystorepassword = keystorePassword.getText().toString().trim();
	        dataS.general_ssl_keystorefile = keystoreFile.getText().toString().trim();
	        dataS.general_ssl_keymanagerpassword = keymanagerPassword.getText().toString().trim();
	        dataS.general_ssl_keymanagementalgo = keymanagerAlgorithmValues[keymanagerAlgorithm.getSelectedItemPosition()];
	        
	        Intent returnIntent = new Intent();
			returnIntent.putExtra("_DataSaveServers", dataS);
			returnIntent.putExtra("_loadedfrom_id", loadedFrom);
			setResult(RESULT_OK,returnIntent);
		} else if(loadedFrom.equals("sshuser")) {
			// save
			DataSaveServersUsers dataS = new DataSaveServersUsers();
	        
	        // For sshuser, only the key type and the public key path are set on a new
	        // DataSaveServersUsers.
	        dataS.general_pubkeytype = sshAlgorithmValues[sshAlgorithm.getSelectedItemPosition()];
	        dataS.general_pubkeyloc = sshPublicKeyPath.getText().toString().trim();
	        
	        Intent returnIntent = new Intent();
			returnIntent.putExtra("_DataSaveServersUsers", dataS);
			returnIntent.putExtra("_loadedfrom_id", loadedFrom);
			setResult(RESULT_OK,returnIntent);
		}
		finish();
	}
	
	/**
	 * While a job runs, offers Stop, which calls stopGenerating so that the job's success dialog
	 * is dropped. With a caller, asks whether to hand the keys back through saveAndReturn or to
	 * close without a result. Otherwise it closes at once.
	 */
	public void confirmExit() {
		// This check comes first, so a caller is never offered the return prompt while a job is
		// still running.
		if(running) {		
			AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle("Stop").setMessage("Are you sure you want to stop the generating?")
					.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							stopGenerating();
						}
					}).setNegativeButton("Continue", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setCancelable(true);
			alert.create().show();
		} else if(!loadedFrom.equals("")) {
			// Yes goes through saveAndReturn and its file checks. No closes without setting a
			// result.
			AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle("Return").setMessage("Do you want to use the generated key(s)?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							saveAndReturn();
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setCancelable(true);
			alert.create().show();
		} else {
			finish();
		}
	}
	
	/**
	 * Returns true and shows an alert at the first problem: a blank or non-numeric key size, a
	 * date that dateFormat cannot parse, or a non-empty path that does not start with a slash or
	 * ends with one. An empty path passes, because resolveFilePaths then generates one. Any
	 * unexpected exception is logged and also counts as a problem.
	 */
	public boolean validateCertificateInput() {
		try {
			if(certificateKeySize.getText().toString().trim().equals("")) {
				NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "Please enter a valid key size.");
				return true;
			} else {
				try {
					Integer.parseInt(certificateKeySize.getText().toString().trim());
				} catch(Exception e) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The key size is not a valid number.");
					return true;
				}
			}
			
			// The parsed dates are not kept. Only whether they parse is checked here, and
			// generateCertificate parses them again.
			Date notafterDate = new Date();
			try {
				notafterDate = dateFormat.parse(notAfterDate.getText().toString().trim());
			} catch(Exception e) {
				NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The not after date string is not valid.");
				return true;
			}
			
			Date notbeforeDate = new Date();
			try {
				notbeforeDate = dateFormat.parse(notBeforeDate.getText().toString().trim());
			} catch(Exception e) {
				NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The not before date string is not valid.");
				return true;
			}
			
			// Path checks run only on a typed path, so leaving it empty means a generated path
			// will be used.
			if(!keystoreFile.getText().toString().trim().equals("")) {
				if(!keystoreFile.getText().toString().trim().startsWith("/")) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The key location needs to start with a /.");
					return true;
				} else if(keystoreFile.getText().toString().trim().endsWith("/")) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The key location can't end with a /.");
					return true;
				} else if((new File(keystoreFile.getText().toString().trim())).getParentFile()==null) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The parent folder from the given key location does not exist.");
					return true;
				}
			}
		} catch(Exception e) {
			Log.e("check error", "err", e);
			NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "An error occured during the checking for errors: "+e.getMessage());
			return true;
		}
		return false;
	}
	
	/**
	 * Same key size and save path checks as validateCertificateInput, without the dates.
	 */
	public boolean validateSymmetricInput() {
		try {
			if(symmetricKeySize.getText().toString().trim().equals("")) {
				NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "Please enter a valid key size.");
				return true;
			} else {
				try {
					Integer.parseInt(symmetricKeySize.getText().toString().trim());
				} catch(Exception e) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The key size is not a valid number.");
					return true;
				}
			}
			
			if(!symmetricKeyFile.getText().toString().trim().equals("")) {
				if(!symmetricKeyFile.getText().toString().trim().startsWith("/")) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The key location needs to start with a /.");
					return true;
				} else if(symmetricKeyFile.getText().toString().trim().endsWith("/")) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The key location can't end with a /.");
					return true;
				} else if((new File(symmetricKeyFile.getText().toString().trim())).getParentFile()==null) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The parent folder from the given key location does not exist.");
					return true;
				}
			}
		} catch(Exception e) {
			Log.e("check error", "err", e);
			NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "An error occured during the checking for errors: "+e.getMessage());
			return true;
		}
		return false;
	}
	
	/**
	 * Checks the key size, then each typed public and private path separately with the same slash
	 * rules. An empty path passes, and resolveFilePaths fills it in.
	 */
	public boolean validateAsymmetricInput() {
		try {
			if(asymmetricKeySize.getText().toString().trim().equals("")) {
				NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "Please enter a valid key size.");
				return true;
			} else {
				try {
					Integer.parseInt(asymmetricKeySize.getText().toString().trim());
				} catch(Exception e) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The key size is not a valid number.");
					return true;
				}
			}
			
			// Public path rules: it has to start with a slash and must not end with one.
			if(!asymmetricPublicKeyPath.getText().toString().trim().equals("")) {
				if(!asymmetricPublicKeyPath.getText().toString().trim().startsWith("/")) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The public key location needs to start with a /.");
					return true;
				} else if(asymmetricPublicKeyPath.getText().toString().trim().endsWith("/")) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The public key location can't end with a /.");
					return true;
				} else if((new File(asymmetricPublicKeyPath.getText().toString().trim())).getParentFile()==null) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The parent folder from the given public key location does not exist.");
					return true;
				}
			}

			if(!asymmetricPrivateKeyPath.getText().toString().trim().equals("")) {
				if(!asymmetricPrivateKeyPath.getText().toString().trim().startsWith("/")) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The private key location needs to start with a /.");
					return true;
				} else if(asymmetricPrivateKeyPath.getText().toString().trim().endsWith("/")) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The private key location can't end with a /.");
					return true;
				} else if((new File(asymmetricPrivateKeyPath.getText().toString().trim())).getParentFile()==null) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The parent folder from the given private key location does not exist.");
					return true;
				}
			}
		} catch(Exception e) {
			Log.e("check error", "err", e);
			NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "An error occured during the checking for errors: "+e.getMessage());
			return true;
		}
		return false;
	}
	
	/**
	 * Same checks as validateAsymmetricInput, applied to the SSH key size and the SSH public and
	 * private paths.
	 */
	public boolean validateSshInput() {
		try {
			if(sshKeySize.getText().toString().trim().equals("")) {
				NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "Please enter a valid key size.");
				return true;
			} else {
				try {
					Integer.parseInt(sshKeySize.getText().toString().trim());
				} catch(Exception e) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The key size is not a valid number.");
					return true;
				}
			}
			
			if(!sshPublicKeyPath.getText().toString().trim().equals("")) {
				if(!sshPublicKeyPath.getText().toString().trim().startsWith("/")) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The public key location needs to start with a /.");
					return true;
				} else if(sshPublicKeyPath.getText().toString().trim().endsWith("/")) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The public key location can't end with a /.");
					return true;
				} else if((new File(sshPublicKeyPath.getText().toString().trim())).getParentFile()==null) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The parent folder from the given public key location does not exist.");
					return true;
				}
			}

			if(!sshPrivateKeyPath.getText().toString().trim().equals("")) {
				if(!sshPrivateKeyPath.getText().toString().trim().startsWith("/")) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The private key location needs to start with a /.");
					return true;
				} else if(sshPrivateKeyPath.getText().toString().trim().endsWith("/")) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The private key location can't end with a /.");
					return true;
				} else if((new File(sshPrivateKeyPath.getText().toString().trim())).getParentFile()==null) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The parent folder from the given private key location does not exist.");
					return true;
				}
			}
		} catch(Exception e) {
			Log.e("check error", "err", e);
			NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "An error occured during the checking for errors: "+e.getMessage());
			return true;
		}
		return false;
	}
	
	/**
	 * There is no key size here. The output public path is checked only when typed, but the
	 * private key path always has to point at an existing file before its form is checked.
	 */
	public boolean validatePublicFromPrivateInput() {
		try {
			if(!publicFromPrivatePublicKeyPath.getText().toString().trim().equals("")) {
				if(!publicFromPrivatePublicKeyPath.getText().toString().trim().startsWith("/")) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The public key location needs to start with a /.");
					return true;
				} else if(publicFromPrivatePublicKeyPath.getText().toString().trim().endsWith("/")) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The public key location can't end with a /.");
					return true;
				} else if((new File(publicFromPrivatePublicKeyPath.getText().toString().trim())).getParentFile()==null) {
					NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The parent folder from the given public key location does not exist.");
					return true;
				}
			}
			
			// An empty private path fails here, since it cannot exist, so the slash checks below
			// only see non-empty text.
			if(!FileUtils.fileExists(publicFromPrivatePrivateKeyPath.getText().toString().trim())) {
				NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "It seems like the private key location doesn't exist.");
				return true;
			}

			if(!publicFromPrivatePrivateKeyPath.getText().toString().trim().startsWith("/")) {
				NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The private key location needs to start with a /.");
				return true;
			} else if(publicFromPrivatePrivateKeyPath.getText().toString().trim().endsWith("/")) {
				NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The private key location can't end with a /.");
				return true;
			} else if((new File(publicFromPrivatePrivateKeyPath.getText().toString().trim())).getParentFile()==null) {
				NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "The parent folder from the given private key location does not exist.");
				return true;
			}
		} catch(Exception e) {
			Log.e("check error", "err", e);
			NetworkUtils.showAlert(viewGenerateKeys.this, "Error", "An error occured during the checking for errors: "+e.getMessage());
			return true;
		}
		return false;
	}

}
