/*
 * Carries a field group for each trigger kind (cron job, Wi-Fi, call, power, SMS), each with its
 * own _dostartstop text, so one object can hold values for every kind. Apart from _version, fields
 * start empty, zero or false.
 */
package com.seldetra.serversultimate.library.dataserializable;

import java.io.Serializable;

/**
 * A start/stop rule of a server (Start/Stop tab): cron, Wi-Fi, call, power or SMS.
 */
public class DataSaveServersStartStop implements Serializable {

	/**
	 * With a fixed UID, fields absent from an older stream read back as null, 0 or false.
	 */
	private static final long serialVersionUID = 1L;

	public int _version = 1;
	public String general_call_contains_from = "";
	public String general_call_dostartstop = "";
	public String general_cronjob_dostartstop = "";
	public String general_cronjob_rule = "";
	public String general_power_dostartstop = "";
	public String general_power_onconndisconn = "";
	public String general_servertype = "";
	public String general_sms_contains_body = "";
	public String general_sms_contains_from = "";
	public boolean general_sms_deletefromphone = false;
	public String general_sms_dostartstop = "";
	public boolean general_sms_matchonlowercase = false;
	public String general_type = "";
	public String general_uniqueid = "";
	public int general_uniqueid_number = 0;
	public String general_uniqueid_short = "";
	public String general_wifi_dostartstop = "";
	public String general_wifi_onconndisconn = "";
	public String general_wifi_wifinetwork = "";

	public DataSaveServersStartStop() {
	}
}
