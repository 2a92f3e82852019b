/*
 * Holds the app-wide settings as public fields grouped by prefix: e-mail, encryption, keep-alive,
 * layout, logging, protection, save location, service icon, SMS and start on boot. Package names
 * and ids sit alongside them. There are no methods. Fields start empty, zero or false, except
 * _version (1), settings_layout_type and settings_log_maxlogkeep.
 */
package com.seldetra.serversultimate.library.dataserializable;

import java.io.Serializable;

/**
 * The app-wide settings (Settings section).
 */
public class DataSaveSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	public int _version = 1;
	public String general_packagename = "";
	public String general_packagename_free = "";
	public String general_packagename_paid = "";
	public String general_packagename_service = "";
	public String general_uniqueid = "";
	public int general_uniqueid_number = 0;
	public String general_uniqueid_short = "";
	public boolean settings_email_enable = false;
	public String settings_email_host = "";
	public String settings_email_password = "";
	public int settings_email_port = 0;
	public String settings_email_username = "";
	public boolean settings_encrypt_enabled = false;
	public String settings_encrypt_password = "";
	public boolean settings_keepdevicealive = false;
	public boolean settings_keepdevicealive_full = false;
	public boolean settings_keepwifilock = false;
	/**
	 * Preset to "light". If a stream lacks this field, deserialization leaves it null, because
	 * initialisers do not run then.
	 */
	public String settings_layout_type = "light";
	public boolean settings_log_limitreachemail = false;
	public String settings_log_limitreachemail_data = "";
	public boolean settings_log_logtofile = false;
	public String settings_log_logtofile_fileloc = "";
	public int settings_log_logtofile_maxfiles = 0;
	public int settings_log_logtofile_maxfilesize = 0;
	/**
	 * Starts at 1000. Like the layout default, it becomes 0 when read from a stream that lacks the
	 * field.
	 */
	public int settings_log_maxlogkeep = 1000;
	public boolean settings_protect_enable = false;
	public String settings_protect_password = "";
	public boolean settings_saveloc_tosdcard = false;
	public boolean settings_showserviceicon = false;
	public boolean settings_showserviceicon_packa = false;
	public boolean settings_showserviceicon_packb = false;
	public boolean settings_showserviceicon_packc = false;
	public boolean settings_showserviceicon_packd = false;
	public boolean settings_showserviceicon_packe = false;
	public boolean settings_showserviceicon_packf = false;
	public boolean settings_sms_enable = false;
	public boolean settings_startonboot = false;

	public DataSaveSettings() {
	}
}
