/*
 * clone must give the copy its own user list and its own user objects: renaming the copy's user
 * leaves the original's "anna" untouched, and the two lists are different objects.
 */
package com.seldetra.serversultimate.library.dataserializable;

import static org.junit.Assert.*;

import org.junit.Test;

public class DataSaveServersTest {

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
