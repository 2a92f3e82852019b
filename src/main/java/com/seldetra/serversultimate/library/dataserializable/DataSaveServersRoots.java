/*
 * Holds one shared folder or storage root of a server: its location and alias, access flags, user
 * lists and size settings. They are public fields that, apart from _version, start empty, zero or
 * false.
 */
package com.seldetra.serversultimate.library.dataserializable;

import java.io.Serializable;

/**
 * A shared folder or storage root of a server (Roots tab).
 */
public class DataSaveServersRoots implements Serializable {

	private static final long serialVersionUID = 1L;

	public int _version = 1;
	public String general_alias = "";
	public boolean general_announcedinbrowselist = false;
	public String general_comment = "";
	public boolean general_deletereadonly = false;
	public String general_docname = "";
	public String general_docroot = "";
	public boolean general_enableguests = false;
	public boolean general_hidedotfiles = false;
	public String general_invaliduserlist = "";
	public int general_maxconnections = 0;
	public String general_password = "";
	public String general_read_users = "";
	public boolean general_readonly = false;
	/**
	 * This flag is separate from general_read_users and general_write_users. Nothing in the class
	 * links them, so the user texts keep their values whatever the flag holds.
	 */
	public boolean general_readwrite_users_setcustom = false;
	public String general_servertype = "";
	public String general_storagekind = "";
	public int general_storagelengthmb = 0;
	public boolean general_symlinks_follow = false;
	public boolean general_symlinks_wide = false;
	public String general_uniqueid = "";
	public int general_uniqueid_number = 0;
	public String general_uniqueid_short = "";
	public String general_username = "";
	public String general_validuserlist = "";
	public String general_write_users = "";

	public DataSaveServersRoots() {
	}
}
