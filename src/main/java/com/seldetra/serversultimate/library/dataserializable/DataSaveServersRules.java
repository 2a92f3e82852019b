/*
 * Holds one rule of a server as public fields in groups: port forwarding (_pf_), RADIUS proxy, SMS
 * forwarding, and triggers (_trigger_on and _trigger_dowhat, each with four lines). These sit next
 * to general_ fields for blocking, the forward target and the hostname. Apart from _version, all
 * start empty, zero or false.
 */
package com.seldetra.serversultimate.library.dataserializable;

import java.io.Serializable;

/**
 * A rule of a server (Rules tab).
 */
public class DataSaveServersRules implements Serializable {

	private static final long serialVersionUID = 1L;

	public int _version = 1;
	public String _pf_customcommandadd = "";
	public String _pf_customcommandrem = "";
	public boolean _pf_dest_doexternal = false;
	public String _pf_dest_host = "";
	/**
	 * Ports in the _pf_ and _radiusproxy_ groups are strings, while general_forward_port is an
	 * int.
	 */
	public String _pf_dest_port = "";
	public String _pf_source_port = "";
	public String _radiusproxy_dest_host = "";
	public String _radiusproxy_dest_port = "";
	public String _radiusproxy_ip = "";
	public String _radiusproxy_packettype = "";
	public String _radiusproxy_sharedsecret = "";
	public String _sms_contains_body = "";
	public String _sms_contains_from = "";
	public boolean _sms_deletefromphone = false;
	public String _sms_forward_to_mail = "";
	public String _sms_forward_to_sms = "";
	public String _sms_forward_to_url = "";
	public String _trigger_dowhat = "";
	public String _trigger_dowhat_line1 = "";
	public String _trigger_dowhat_line2 = "";
	public String _trigger_dowhat_line3 = "";
	public String _trigger_dowhat_line4 = "";
	public String _trigger_on = "";
	/**
	 * A boolean that sits beside the string _trigger_on; the two are set independently.
	 */
	public boolean _trigger_on_1 = false;
	public String _trigger_on_line1 = "";
	public String _trigger_on_line2 = "";
	public String _trigger_on_line3 = "";
	public String _trigger_on_line4 = "";
	public boolean general_block = false;
	public String general_forward_host = "";
	public int general_forward_port = 0;
	public String general_hostname = "";
	public boolean general_matchonlowercase = false;
	public String general_name = "";
	public String general_servertype = "";
	public String general_type = "";
	public String general_uniqueid = "";
	public int general_uniqueid_number = 0;
	public String general_uniqueid_short = "";

	public DataSaveServersRules() {
	}
}
