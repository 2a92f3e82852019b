/*
 * Holds one notification rule of a server: the rule and type texts, plus the texts for each way of
 * reporting it (e-mail, notification lines, SMS, toast). All texts start empty.
 */
package com.seldetra.serversultimate.library.dataserializable;

import java.io.Serializable;

/**
 * A notification rule of a server (Notifications tab).
 */
public class DataSaveServersNotification implements Serializable {

	/**
	 * With a fixed UID, fields absent from an older stream read back as null rather than empty.
	 */
	private static final long serialVersionUID = 1L;

	public int _version = 1;
	public String general_email_body = "";
	public String general_email_subject = "";
	public String general_email_to = "";
	public String general_notif_line1 = "";
	public String general_notif_line2 = "";
	public String general_path = "";
	public String general_rule = "";
	public String general_servertype = "";
	public String general_sms_body = "";
	public String general_sms_to = "";
	public String general_toast_text = "";
	public String general_type = "";
	public String general_uniqueid = "";
	public int general_uniqueid_number = 0;
	public String general_uniqueid_short = "";

	public DataSaveServersNotification() {
	}
}
