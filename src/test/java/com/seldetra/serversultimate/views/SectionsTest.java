/*
 * Opens sections of the main menu one at a time through viewStart2, as a phone does, and checks
 * what each shows and does. The log test writes entries through ServerLogger and then reads the
 * log view. It searches the entries, copies them, emails them and clears them. The settings test
 * saves values and starts the service again to see that they persist. The about test clicks the
 * visible buttons by their text and checks the dialogs and intents they produce.
 */
package com.seldetra.serversultimate.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.classes.ServerLogger;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main menu's sections as a phone opens them, through viewStart2. */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {

	Application app = RuntimeEnvironment.getApplication();

	/**
	 * Idling after setup lets the section fragment finish attaching before a test looks it up by
	 * tag.
	 */
	static viewStart2 open(String section) {
		viewStart2 host = Robolectric.buildActivity(viewStart2.class, new Intent().putExtra("_start_what", section)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return host;
	}

	/** Every text the view shows, one per line. */
	static String shown(View view) {
		// Walks the view tree depth first and adds each TextView's text followed by a newline. A
		// ViewGroup adds its children's text in child order.
		String text = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			text += shown(((ViewGroup) view).getChildAt(i));
		return text;
	}

	String clipboard() {
		return "" + ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText();
	}

	/**
	 * The log view fills on a background thread. Joining it for up to 5 seconds, then idling the
	 * looper, lets its posted view updates run before the text is read.
	 */
	static String refreshed(LogFragment log) throws Exception {
		log.refreshThread.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		return shown(log.logContainer);
	}

	@Test
	public void logShowsSearchesCopiesEmailsAndClears() throws Exception {
		serviceAll service = ServiceHost.start();
		DataSaveServers web = new DataSaveServers();
		web.general_name = "Web";
		web.general_uniqueid = "web1id";
		// Two entries for the same server: an update with its client address and an error with
		// none.
		ServerLogger logger = new ServerLogger(app, service.settings, web, "ClassThreadWeb");
		logger.logUpdate("GET /index.html", "127.0.0.1");
		logger.logError("Disk full", null);
		viewStart2 host = open("log");
		LogFragment log = (LogFragment) host.getSupportFragmentManager().findFragmentByTag("log");
		String lines = refreshed(log);
		// An entry with an address reads "[name] - address - text"; one without reads "[name] -
		// text".
		assertTrue(lines, lines.contains("[Web] - 127.0.0.1 - GET /index.html") && lines.contains("[Web] - Disk full"));

		shadowOf(host).clickMenuItem(18);
		// The lowercase "disk" has to find "Disk full" and hide the GET entry.
		log.dialogs.inputField.setText("disk");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		lines = refreshed(log);
		assertFalse(lines, lines.contains("GET /index.html"));
		assertTrue(lines, lines.contains("Disk full"));

		shadowOf(host).clickMenuItem(15);
		// The copied text ends with the visible error line followed by "**" and a newline.
		assertTrue(clipboard(), clipboard().endsWith("[Web] - Disk full**\n"));
		shadowOf(host).clickMenuItem(16);
		Intent mail = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Disk full"));

		// Item 13 empties the service's own log list, and the view then shows its empty-log text.
		shadowOf(host).clickMenuItem(13);
		assertTrue(service.logEntries.isEmpty());
		assertEquals("No log items yet...\n", refreshed(log));
	}

	@Test
	public void settingsAreSavedEncryptedAndKeptAcrossARestart() {
		serviceAll service = ServiceHost.start();
		viewStart2 host = open("settings");
		ServerSettingsFragment settings = (ServerSettingsFragment) host.getSupportFragmentManager().findFragmentByTag("settings");
		settings.maxLogItemsInput.setText("250");
		settings.encryptEnableCheck.setChecked(true);
		settings.encryptPasswordInput.setText("pass1");
		// Saving writes the new values into the running service's settings and closes the section.
		shadowOf(host).clickMenuItem(13);
		assertEquals(250, service.settings.settings_log_maxlogkeep);
		assertTrue(host.isFinishing());

		// A second start reads the stored settings, so the log limit and the encryption flag have
		// to survive.
		serviceAll restarted = ServiceHost.start();
		assertEquals(250, restarted.settings.settings_log_maxlogkeep);
		assertTrue(restarted.settings.settings_encrypt_enabled);
	}

	@Test
	public void aboutShowsTheChangelogTheUpgradeAndContact() {
		ServiceHost.start();
		viewStart2 host = open("about");
		// The changelog dialog's WebView has to load data that contains the first entry of the
		// changelog string array.
		ToolTestUtil.click(host, "Changelog");
		WebView changes = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(shadowOf(changes).getLastLoadData().data.contains(app.getResources().getStringArray(com.seldetra.serversultimatepro.R.array.changelog)[0]));
		ToolTestUtil.click(host, "View");
		assertEquals(Intent.ACTION_VIEW, shadowOf(host).getNextStartedActivity().getAction());
		ToolTestUtil.click(host, "Contact");
		// The contact email goes out through a chooser; the inner send intent carries a single
		// recipient.
		Intent mail = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "support@appdev.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}
