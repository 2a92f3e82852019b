/*
 * Holds one extra row of a server as a flat set of public fields. Prefix groups for each server
 * type (DNS, Git, Gopher, Icecast, mDNS, Napster, Ogg, rsync, UPnP, web) sit beside general_
 * fields shared by many types. One object carries the fields of every type, and apart from
 * _version they start empty, zero or false. Groups that a row does not set stay at those values.
 */
package com.seldetra.serversultimate.library.dataserializable;

import java.io.Serializable;

/**
 * A server-specific extra row (DNS records, mDNS services, ...).
 */
public class DataSaveServersOther implements Serializable {

	/**
	 * A fixed UID keeps older streams readable. Any field not in the stream comes back null, 0 or
	 * false instead of its initial value here.
	 */
	private static final long serialVersionUID = 1L;

	public int _version = 1;
	public String _dnsnative_host = "";
	public String _dnsnative_ip = "";
	public String _git_description = "";
	public String _git_mapping = "";
	public String _gopher_regex = "";
	public String _gopher_transaction = "";
	public String _gopher_type = "";
	public String _icecast_folder = "";
	public boolean _icecast_folder_inclsubfold = false;
	public boolean _icecast_loopplay = false;
	public int _icecast_maxallowedclients = 0;
	public String _icecast_mountpoint = "";
	public String _icecast_queuename = "";
	public String _multicastdns_key = "";
	public String _multicastdns_value = "";
	public String _napster_description = "";
	public String _napster_level = "";
	public int _napster_userlimit = 0;
	public String _ogg_local_mount = "";
	/**
	 * _ogg_sendoverudp and _ogg_sendtoshout are separate switches, each followed by its own target
	 * fields (address or host, mount, port). The class does not require those targets to be filled
	 * when a switch is on.
	 */
	public boolean _ogg_sendoverudp = false;
	public String _ogg_sendoverudp_broadcastaddress = "";
	public String _ogg_sendoverudp_mount = "";
	public int _ogg_sendoverudp_port = 0;
	public boolean _ogg_sendtoshout = false;
	public String _ogg_sendtoshout_host = "";
	public String _ogg_sendtoshout_mount = "";
	public String _ogg_sendtoshout_password = "";
	public int _ogg_sendtoshout_port = 0;
	public String _ogg_source = "";
	public String _rsync_exclude = "";
	public String _rsync_hosts_allow = "";
	public String _rsync_hosts_deny = "";
	public String _rsync_include = "";
	public String _rsync_logins = "";
	public String _upnpportmapper_port_external = "";
	public String _upnpportmapper_port_internal = "";
	public String _upnpportmapper_protocol = "";
	public String _upnpportmapper_toip = "";
	public String _webnative_ext = "";
	public String _webnative_mime = "";
	public boolean general_allowlisting = false;
	public String general_comment = "";
	public String general_domain = "";
	public String general_host = "";
	public String general_key = "";
	public int general_maxconnections = 0;
	public String general_name = "";
	public String general_password = "";
	public String general_path = "";
	public int general_port1 = 0;
	public boolean general_readonly = false;
	public String general_servertype = "";
	public int general_timeout1 = 0;
	public String general_uniqueid = "";
	public int general_uniqueid_number = 0;
	public String general_uniqueid_short = "";
	public String general_username = "";
	public String general_value = "";

	public DataSaveServersOther() {
	}
}
