/*
 * Builds version-0 data the way an older file would load, with fields it lacked left null, on all
 * three levels: the whole data, a server with a user, and the settings. needsUpgrade must then be
 * true. upgradeAll must keep the values that were set and fill each null with a default: the value
 * a new DataSaveServers holds for the server field, and "" for the user's docroot and the mail
 * host.
 */
package com.seldetra.serversultimate.classes;

import static org.junit.Assert.*;

import com.seldetra.serversultimate.library.dataserializable.DataSaveAll;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;

import org.junit.Test;

public class DataUpgraderTest {

	@Test
	public void olderVersionIsUpgradedKeepingItsValues() {
		DataSaveAll data = new DataSaveAll();
		data._version = 0;
		DataSaveServers server = new DataSaveServers();
		server._version = 0;
		server.general_name = "old web";
		server.general_bindtointerface = null; // a field the older file did not have
		DataSaveServersUsers user = new DataSaveServersUsers();
		user.general_docroot = null;
		server.general_data_users.add(user);
		data._data_servers.add(server);
		data._data_settings._version = 0;
		data._data_settings.settings_protect_password = "secret";
		data._data_settings.settings_email_host = null;
		assertTrue(DataUpgrader.needsUpgrade(data));

		DataSaveAll upgraded = DataUpgrader.upgradeAll(data);

		assertFalse(DataUpgrader.needsUpgrade(upgraded));
		DataSaveServers s = upgraded._data_servers.get(0);
		assertEquals("old web", s.general_name);
		assertEquals(new DataSaveServers().general_bindtointerface, s.general_bindtointerface);
		assertEquals("", s.general_data_users.get(0).general_docroot);
		assertEquals("secret", upgraded._data_settings.settings_protect_password);
		assertEquals("", upgraded._data_settings.settings_email_host);
	}
}
