package com.seldetra.serversultimate.classes;

import static org.junit.Assert.*;

import com.seldetra.serversultimate.library.dataserializable.DataSaveAll;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;

import org.junit.Test;

public class DataUpgraderTest {

	@Test
	public void olderVersionKeepsServersAndSettings() {
		DataSaveAll data = new DataSaveAll();
		data._version = 0;
		DataSaveServers server = new DataSaveServers();
		server._version = 0;
		server.general_name = "old web";
		data._data_servers.add(server);
		data._data_settings._version = 0;
		data._data_settings.settings_protect_password = "secret";

		DataSaveAll upgraded = DataUpgrader.upgradeAll(data);

		assertEquals(1, upgraded._data_servers.size());
		assertEquals("old web", upgraded._data_servers.get(0).general_name);
		assertEquals("secret", upgraded._data_settings.settings_protect_password);
	}

	@Test
	public void cloneCopiesChildListsDeeply() {
		DataSaveServers server = new DataSaveServers();
		DataSaveServersUsers user = new DataSaveServersUsers();
		user.general_username = "anna";
		server.general_data_users.add(user);

		DataSaveServers copy = (DataSaveServers) server.clone();
		copy.general_data_users.get(0).general_username = "bob";

		assertEquals("anna", server.general_data_users.get(0).general_username);
		assertNotSame(server.general_data_users, copy.general_data_users);
	}
}
