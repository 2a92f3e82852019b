/*
 * Stores the form values of one tool profile as public fields, one prefix group per tool, plus
 * general_ fields for the profile's name, tool and ids. Apart from _version, which starts at 1,
 * fields start empty, zero or false, and there are no methods. Callers fill the group for the tool
 * in general_profiletype and leave the rest at their defaults.
 */
package com.seldetra.serversultimate.library.dataserializable;

import java.io.Serializable;

/**
 * A saved set of form values of one tool (profiletype names the tool).
 */
public class DataSaveProfiles implements Serializable {

	/**
	 * A fixed UID keeps older streams readable after fields change. A field not present in the
	 * stream reads back as null, 0 or false rather than its initial value here.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Serialized like any other field, so after a read it holds the stored number rather than the
	 * 1 set here.
	 */
	public int _version = 1;
	public boolean _commandline_clearcommand = false;
	public String _commandline_command = "";
	public boolean _commandline_useroot = false;
	public String _connectability_port1_string = "";
	public boolean _connectability_setuphttpserver = false;
	public String _httpheaders_url = "";
	public String _ipcalculator_ip = "";
	public String _ipcalculator_netmask = "";
	public String _ipcalculator_type = "";
	public String _lookup_data = "";
	public String _lookup_type = "";
	public String _multicastdns_type = "";
	public String _mysqlmonitor_customcommand = "";
	public String _mysqlmonitor_host = "";
	public String _mysqlmonitor_password = "";
	public int _mysqlmonitor_port = 0;
	public boolean _mysqlmonitor_usecustomcommand = false;
	public String _mysqlmonitor_username = "";
	public boolean _mysqlmonitor_useroot = false;
	public int _networkspeed_updatethreshold = 0;
	public String _networkspeed_url = "";
	public int _ping_bytes = 0;
	public int _ping_repeat = 0;
	public int _ping_timeout = 0;
	public String _ping_url = "";
	public String _socketraw_host = "";
	public int _socketraw_port = 0;
	public int _socketraw_timeout = 0;
	public String _socketraw_type = "";
	public String _traceroute_customcommand = "";
	public String _traceroute_host = "";
	public boolean _traceroute_usecustomcommand = false;
	public boolean _traceroute_useroot = false;
	public String _upnpportmapper_commands = "";
	public String _upnpportmapper_defaultgateway = "";
	public String _upnpportmapper_type = "";
	public String _whois_host = "";
	public int _whois_port = 0;
	public String _whois_request = "";
	public boolean _wol_enablebroadcast = false;
	public boolean _wol_enablemultiple = false;
	public String _wol_ip = "";
	public String _wol_mac = "";
	public int _wol_multiple_amount = 0;
	public int _wol_multiple_timeout = 0;
	/**
	 * Holds the port as text, unlike the int port fields of the other tools.
	 */
	public String _wol_port = "";
	public String general_name = "";
	public String general_profiletype = "";
	public String general_uniqueid = "";
	public int general_uniqueid_number = 0;
	public String general_uniqueid_short = "";

	public DataSaveProfiles() {
	}
}
