/*
 * Tests the import activity with three .servrsult files. One comes from the Servers section's
 * Export action, one is a full backup made while encryption is on, and one is serialized by hand
 * with a server that has no id. importFile opens viewImport on the file's Uri, ticks the boxes,
 * runs menu item 14 and waits for importThread. assertKept then checks the service's server list.
 * The first two tests call ServiceHost.start() again and check the returned service the same way.
 */
package com.seldetra.serversultimate.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.classes.AesCrypto;
import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.library.dataserializable.DataSaveAll;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;
import com.seldetra.serversultimate.serviceAll;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class viewImportTest {

	/**
	 * The Robolectric application, used for the files directory, the preference store and the
	 * intents.
	 */
	Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds a "web1" server on port 8123 with one user "anna", marked as started; assertKept
	 * expects these values after import, except that started must then be false.
	 */
	private DataSaveServers server(String name) {
		DataSaveServers server = new DataSaveServers();
		server.general_name = name;
		server.general_servertype = "web1";
		server.general_port1 = 8123;
		server.general_is_started = true;
		DataSaveServersUsers user = new DataSaveServersUsers();
		user.general_username = "anna";
		server.general_data_users.add(user);
		return server;
	}

	/** Opens viewImport on file, ticks the boxes and runs the import (menu "Start import"). */
	private void importFile(File file, boolean settings) throws Exception {
		// The file reaches viewImport only as the intent's data Uri.
		viewImport activity = Robolectric.buildActivity(viewImport.class, new Intent(app, viewImport.class).setData(Uri.fromFile(file))).setup().get();
		// Idling runs the work posted during setup before the check boxes are changed.
		shadowOf(Looper.getMainLooper()).idle();
		activity.importServersBox.setChecked(true);
		activity.importSettingsBox.setChecked(settings);
		shadowOf(activity).clickMenuItem(14);
		// Waits up to 10 s for the import thread, then idles the looper so the results it posted
		// to the main thread are applied before assertions.
		activity.importThread.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks that exactly one server exists with the expected name, port and first user. It also
	 * checks that the server is not marked started, although server() sets that flag. A unique id
	 * of at least 3 characters shows one is present.
	 */
	private void assertKept(serviceAll service, String name) {
		assertEquals(1, service.servers.size());
		DataSaveServers s = service.servers.get(0);
		assertEquals(name, s.general_name);
		assertEquals(8123, s.general_port1);
		assertEquals("anna", s.general_data_users.get(0).general_username);
		assertFalse(s.general_is_started);
		assertTrue(s.general_uniqueid.length() >= 3);
	}

	@Test
	public void exportedServerIsImportedAndKeptAcrossAServiceRestart() throws Exception {
		serviceAll service = ServiceHost.start();
		service.servers.add(server("Exported web"));
		// The server is marked stopped before it is exported.
		service.servers.get(0).general_is_started = false;
		File folder = new File(app.getFilesDir(), "export");
		folder.mkdirs();
		// The export location preference points at folder, so the exported file can be picked up
		// below.
		new PrefsStore(app).putString("serversdefault_exportsaveloc", folder.getPath() + "/");
		// Long-press Export, Save, in the Servers section.
		viewStart2 host = Robolectric.buildActivity(viewStart2.class, new Intent().putExtra("_start_what", "servers")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// ServersFragmentTest.action triggers the "Export" action on the fragment found under the
		// tag "servers".
		ServersFragmentTest.action((ServersFragment) host.getSupportFragmentManager().findFragmentByTag("servers"), "Export");
		// clickOnItem(1) chooses the second entry of the list dialog that the action opens.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The folder is new and receives only this export, so its first entry is the exported
		// file.
		File file = folder.listFiles()[0];
		assertTrue(file.getName().endsWith(".servrsult"));
		// The list is emptied so the single server found afterwards can only come from the import.
		service.servers.clear();

		importFile(file, false);

		assertKept(service, "Exported web");
		assertKept(ServiceHost.start(), "Exported web");
	}

	@Test
	public void backupOfEncryptedDataIsRestored() throws Exception {
		PrefsStore prefs = new PrefsStore(app);
		// Encryption is switched on, with its password stored through AesCrypto, before anything
		// is saved, so the backup is taken from data saved under that setting.
		prefs.putBoolean("settings_encryption_enabled", true);
		prefs.putString("settings_encryption_password", AesCrypto.encryptString("pass1"));
		DataSaveAll all = new DataSaveAll();
		all._data_servers.add(server("Backed up"));
		all._data_settings.settings_email_host = "mail.local";
		DataSaveUtils.saveDataSaveAll(app, all);
		// the backup of ServerSettingsFragment: the loaded data, serialized to a file
		File backup = new File(app.getFilesDir(), "backup.servrsult");
		FileUtils.writeFileBytes(backup, DataSaveUtils.serialize(DataSaveUtils.loadDataSaveAll(app)));
		// Storing an empty DataSaveAll replaces the saved data, so the server and email host
		// checked later can only come from the backup file.
		DataSaveUtils.saveDataSaveAll(app, new DataSaveAll());
		serviceAll service = ServiceHost.start();

		// Settings are imported too here, which is why the email host is asserted afterwards.
		importFile(backup, true);

		assertKept(service, "Backed up");
		assertEquals("mail.local", service.settings.settings_email_host);
		serviceAll restarted = ServiceHost.start();
		assertKept(restarted, "Backed up");
		assertEquals("mail.local", restarted.settings.settings_email_host);
	}

	@Test
	public void serverWithoutIdIsImportedNextToAnExistingServer() throws Exception {
		serviceAll service = ServiceHost.start();
		DataSaveServers existing = server("Existing");
		existing.general_uniqueid = "existing1";
		existing.general_is_started = false;
		service.servers.add(existing);
		DataSaveAll all = new DataSaveAll();
		DataSaveServers imported = server("Imported");
		// A null id makes the import supply one, which the length check below confirms.
		imported.general_uniqueid = null;
		all._data_servers.add(imported);
		File file = new File(app.getFilesDir(), "noid.servrsult");
		FileUtils.writeFileBytes(file, DataSaveUtils.serialize(all));

		importFile(file, false);

		// The imported server is appended after the existing one rather than replacing it, so it
		// sits at index 1.
		assertEquals(2, service.servers.size());
		assertEquals("Imported", service.servers.get(1).general_name);
		assertTrue(service.servers.get(1).general_uniqueid.length() >= 3);
	}
}
