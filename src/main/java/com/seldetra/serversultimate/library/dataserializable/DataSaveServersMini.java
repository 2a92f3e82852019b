/*
 * Holds a reduced copy of a server: names, type, ids, a few type-specific values, nine ports and
 * four port-forwarding ports. Apart from _version, fields start empty, zero or false, and the
 * class has no logic of its own.
 */
package com.seldetra.serversultimate.library.dataserializable;

import java.io.Serializable;

/**
 * A short form of a server, for pickers and port checks (NetworkUtils.toMiniList).
 */
public class DataSaveServersMini implements Serializable {

	private static final long serialVersionUID = 1L;

	public int _version = 1;
	public String _dlna_servertype = "";
	public boolean _smb_nmbd_enable = false;
	public String _vpn_subnet_network = "";
	public String general_logtofile_fileloc = "";
	public String general_name = "";
	public String general_servertype = "";
	public String general_uniqueid = "";
	public int general_uniqueid_number = 0;
	public String general_uniqueid_short = "";
	// the ports, for the port checks of NetworkUtils (findFreePort, isPortFreeForServers)
	public int general_port1 = 0;
	public int general_port2 = 0;
	public int general_port3 = 0;
	public int general_port4 = 0;
	public int general_port5 = 0;
	public int general_port6 = 0;
	public int general_port7 = 0;
	public int general_port8 = 0;
	public int general_port9 = 0;
	/**
	 * Forwarding ports exist only for ports one to four. general_ports_portforwarding is a
	 * separate switch, and nothing here keeps it in step with these values.
	 */
	public int general_port1_portforwarding = 0;
	public int general_port2_portforwarding = 0;
	public int general_port3_portforwarding = 0;
	public int general_port4_portforwarding = 0;
	public boolean general_ports_portforwarding = false;

	public DataSaveServersMini() {
	}
}
