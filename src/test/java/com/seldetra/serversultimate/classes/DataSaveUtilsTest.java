/*
 * Round-trips the app's saved data through DataSaveUtils in Robolectric's files directory. sample
 * builds a DataSaveAll that touches servers, a nested user, remote-control servers and settings,
 * and assertSample checks those same fields after loading. The tests cover a plain save and load
 * of DataSaveAllFiles, encryption switched on through PrefsStore, profiles, and which object types
 * deserialize hands back.
 */
package com.seldetra.serversultimate.classes;

import static org.junit.Assert.*;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveAll;
import com.seldetra.serversultimate.library.dataserializable.DataSaveProfiles;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DataSaveUtilsTest {

	Context context = RuntimeEnvironment.getApplication();

	/**
	 * One server with one user, one remote-control server and one settings value, so that each
	 * nested list and the settings object are exercised.
	 */
	private DataSaveAll sample() {
		DataSaveAll all = new DataSaveAll();
		DataSaveServers server = new DataSaveServers();
		server.general_name = "My web";
		server.general_servertype = "web1";
		server.general_port1 = 8123;
		DataSaveServersUsers user = new DataSaveServersUsers();
		user.general_username = "anna";
		server.general_data_users.add(user);
		all._data_servers.add(server);
		all._data_remotecontrol_servers.add(new DataSaveServers());
		all._data_settings.settings_email_host = "mail.local";
		return all;
	}

	private void assertSample(DataSaveAll loaded) {
		assertEquals(1, loaded._data_servers.size());
		DataSaveServers server = loaded._data_servers.get(0);
		assertEquals("My web", server.general_name);
		assertEquals(8123, server.general_port1);
		assertEquals("anna", server.general_data_users.get(0).general_username);
		assertEquals(1, loaded._data_remotecontrol_servers.size());
		assertEquals("mail.local", loaded._data_settings.settings_email_host);
	}

	@Test
	public void savedDataLoadsBack() {
		// The save must create DataSaveAllFiles in getFilesDir, and loadDataSaveAll reads that
		// same file back.
		DataSaveUtils.saveDataSaveAll(context, sample());
		assertTrue(new File(context.getFilesDir(), "DataSaveAllFiles").exists());
		assertSample(DataSaveUtils.loadDataSaveAll(context));
	}

	@Test
	public void encryptedDataLoadsBackOnlyWithItsPassword() throws Exception {
		PrefsStore prefs = new PrefsStore(context);
		prefs.putBoolean("settings_encryption_enabled", true);
		prefs.putString("settings_encryption_password", AesCrypto.encryptString("pass1"));
		DataSaveUtils.saveDataSaveAll(context, sample());

		byte[] raw = FileUtils.readFileBytes(new File(context.getFilesDir(), "DataSaveAllFiles"));
		// The file on disk is no longer a plain serialized object, so deserialize gives null.
		// loadDataSaveAll decrypts it with the stored password.
		assertNull(DataSaveUtils.deserialize(raw));
		assertSample(DataSaveUtils.loadDataSaveAll(context));

		prefs.putString("settings_encryption_password", AesCrypto.encryptString("other"));
		// Once the stored password changes, loading gives empty data with no servers rather than
		// throwing.
		assertEquals(0, DataSaveUtils.loadDataSaveAll(context)._data_servers.size());
	}

	@Test
	public void profilesLoadBack() {
		// Before any save, loadProfiles gives an empty list, not null.
		assertEquals(0, DataSaveUtils.loadProfiles(context).size());
		ArrayList<DataSaveProfiles> profiles = new ArrayList<DataSaveProfiles>();
		DataSaveProfiles profile = new DataSaveProfiles();
		profile.general_name = "router";
		profile.general_profiletype = "ping";
		profiles.add(profile);
		DataSaveUtils.saveProfiles(context, profiles);

		ArrayList<DataSaveProfiles> loaded = DataSaveUtils.loadProfiles(context);
		assertEquals(1, loaded.size());
		assertEquals("router", loaded.get(0).general_name);
		assertEquals("ping", loaded.get(0).general_profiletype);
	}

	@Test
	public void onlyTheAppsOwnDataIsRead() {
		// A File is Serializable, yet deserialize gives null for it. A DataSaveAll and a list of
		// string maps come back equal to what was serialized.
		assertNull(DataSaveUtils.deserialize(DataSaveUtils.serialize(new File("notes.txt"))));
		assertSample((DataSaveAll) DataSaveUtils.deserialize(DataSaveUtils.serialize(sample())));
		ArrayList<HashMap<String, String>> log = new ArrayList<HashMap<String, String>>();
		log.add(new HashMap<String, String>());
		log.get(0).put("server_name", "My web");
		assertEquals(log, DataSaveUtils.deserialize(DataSaveUtils.serialize(log)));
	}
}
