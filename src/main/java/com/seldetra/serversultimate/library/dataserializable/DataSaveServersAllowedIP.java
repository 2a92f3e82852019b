/*
 * Records one address entry of a server: its allow/block choice, plus the switch and recipient
 * text for each kind of alert on a connection from it. Apart from _version, fields start empty,
 * zero or off.
 */
package com.seldetra.serversultimate.library.dataserializable;

import java.io.Serializable;

/**
 * An allowed or denied address of a server (Allowed IP tab).
 */
public class DataSaveServersAllowedIP implements Serializable {

	/**
	 * With a fixed UID, fields absent from an older stream read as null, 0 or false.
	 */
	private static final long serialVersionUID = 1L;

	public int _version = 1;
	public String general_allowblockip = "";
	public boolean general_emailconnip = false;
	public String general_emailconnip_data = "";
	public String general_ip = "";
	public boolean general_notifconnip = false;
	public String general_servertype = "";
	public boolean general_smsconnip = false;
	public String general_smsconnip_data = "";
	public boolean general_toastconnip = false;
	public String general_uniqueid = "";
	public int general_uniqueid_number = 0;
	public String general_uniqueid_short = "";
	public boolean general_vibrconnip = false;

	public DataSaveServersAllowedIP() {
	}
}
