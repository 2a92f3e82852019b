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

	public DataSaveServersMini() {
	}
}
