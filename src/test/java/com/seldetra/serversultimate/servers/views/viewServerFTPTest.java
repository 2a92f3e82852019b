/*
 * Drives the FTP server editor activity under Robolectric. start builds a server record and
 * launches the editor with it through the intent, tab finds each pager fragment by its switcher
 * tag, and setText writes into a fragment's private EditText by reflection. The tests then press
 * menu item 3 to save and read the result intent, or trigger the validation alert and the
 * back-press confirmation whose negative button discards the changes.
 */
package com.seldetra.serversultimate.servers.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimatepro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** The editor host, on the seven-tab FTP editor: its tabs are found by the pager tag. */
@RunWith(RobolectricTestRunner.class)
public class viewServerFTPTest {

	viewServerFTP start() {
		ArrayList<DataSaveServersMini> minis = new ArrayList<DataSaveServersMini>();
		DataSaveServers server = new DataSaveServers();
		server.general_servertype = "ftp1";
		server.general_uniqueid = "FTPTEST1";
		// Port settings are applied first, with an empty minis list, so the name, docroot and
		// passive port range assigned afterwards override anything it filled in.
		ServerTypes.applyPortSettings(RuntimeEnvironment.getApplication(), null, minis, server);
		server.general_name = "ftp";
		server.general_docroot = "";
		server.general_portrange1 = "50000-50010";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), viewServerFTP.class)
				.putExtra("_DataSaveServers", server)
				.putExtra("_DataSaveServersMini_Array", minis)
				.putExtra("_DataSaveSettings", new DataSaveSettings());
		viewServerFTP editor = Robolectric.buildActivity(viewServerFTP.class, intent).setup().get();
		// Idling the main looper lets work posted during setup run before the tests look up the
		// tab fragments.
		shadowOf(Looper.getMainLooper()).idle();
		return editor;
	}

	static Object tab(viewServerFTP editor, int position) {
		return editor.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, position));
	}

	/**
	 * getDeclaredField only sees fields declared on the runtime class itself, not inherited ones,
	 * and throws NoSuchFieldException when the name is absent.
	 */
	static void setText(Object owner, String field, String text) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(field);
		f.setAccessible(true);
		((EditText) f.get(owner)).setText(text);
	}

	@Test
	public void savesWhatEveryTabHolds() throws Exception {
		viewServerFTP editor = start();
		setText(tab(editor, 0), "serverNameInput", "renamed");
		setText(tab(editor, 1), "welcomeBannerEdit", "hello");
		// Menu item 3 is the save action in these tests; saving is expected to finish the activity
		// with RESULT_OK and the server in the result intent.
		shadowOf(editor).clickMenuItem(3);

		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		Intent result = shadowOf(editor).getResultIntent();
		assertEquals("ftp1", result.getStringExtra("_servertype"));
		DataSaveServers saved = (DataSaveServers) result.getSerializableExtra("_DataSaveServers");
		assertEquals("renamed", saved.general_name);
		assertEquals("hello", saved._ftp_welcomebanner);
		assertEquals("FTPTEST1", saved.general_uniqueid);
		// A positive statistics_created shows that saving stamps a creation time, while the unique
		// id passes through unchanged.
		assertTrue(saved.statistics_created > 0);
	}

	@Test
	public void refusesABadTabAndCancelsAfterAConfirm() throws Exception {
		viewServerFTP editor = start();
		// An empty maximum retries field must block saving: the activity stays open and an alert
		// names the Specific tab.
		setText(tab(editor, 1), "maxTriesEdit", "");
		shadowOf(editor).clickMenuItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(editor.isFinishing());
		assertEquals("You need to enter a valid maximum authentication retries on the 'Specific' tab.",
				"" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		setText(tab(editor, 1), "welcomeBannerEdit", "changed");
		// After a further edit, back opens a save-or-discard confirmation, and its negative button
		// finishes the activity with RESULT_CANCELED.
		editor.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to save or disregard all the made changes and close?", "" + shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
	}
}
