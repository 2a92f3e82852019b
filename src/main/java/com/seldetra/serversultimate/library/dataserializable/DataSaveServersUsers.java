/*
 * Holds one user of a server as public fields with no methods. These cover credentials and key
 * settings, the document root and write flags, and type-specific groups for remote control
 * (_rc_allow_), SMS, SSH and Napster.
 */
package com.seldetra.serversultimate.library.dataserializable;

import java.io.Serializable;

/**
 * A user of a server (Users tab).
 */
public class DataSaveServersUsers implements Serializable {

	private static final long serialVersionUID = 1L;

	public int _version = 1;
	public String _napster_level = "";
	/**
	 * Every _rc_allow_ flag starts false, so a new user object grants none of them until each is
	 * set.
	 */
	public boolean _rc_allow_generalinfoview = false;
	public boolean _rc_allow_logclear = false;
	public boolean _rc_allow_logview = false;
	public boolean _rc_allow_serversaddedit = false;
	public boolean _rc_allow_serversremove = false;
	public boolean _rc_allow_serversstart = false;
	public boolean _rc_allow_serversstop = false;
	public boolean _rc_allow_settingssave = false;
	public boolean _rc_allow_settingsview = false;
	public boolean _sms_allowsendemail = false;
	public int _sms_max_smsmonth = 0;
	public boolean _ssh_enable_agentforwarding = false;
	public boolean _ssh_enable_createoutbound = false;
	public boolean _ssh_enable_listenforinbound = false;
	public boolean _ssh_enable_x11forwarding = false;
	public boolean general_allowcustomcommand = false;
	public boolean general_allowwrite = false;
	public String general_docroot = "";
	public String general_email = "";
	/**
	 * Password and public-key login each have their own switch, and both start false. Nothing here
	 * requires either switch to be on, or the matching password or key fields to be filled.
	 */
	public boolean general_enable_password = false;
	public boolean general_enable_publickey = false;
	public boolean general_forcestayindocroot = false;
	public boolean general_isadmin = false;
	public String general_level = "";
	public String general_password = "";
	public String general_pubkeyloc = "";
	public String general_pubkeytype = "";
	public String general_pushpull = "";
	public String general_servertype = "";
	public String general_uniqueid = "";
	public int general_uniqueid_number = 0;
	public String general_uniqueid_short = "";
	public String general_username = "";

	public DataSaveServersUsers() {
	}
}
