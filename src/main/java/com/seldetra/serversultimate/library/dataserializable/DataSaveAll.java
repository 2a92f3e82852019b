package com.seldetra.serversultimate.library.dataserializable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Everything the app keeps: the settings, the local servers and the saved remote-control connections.
 * Java-serialized by DataSaveUtils to the file DataSaveAllFiles.
 */
public class DataSaveAll implements Serializable {

	private static final long serialVersionUID = 1L;

	public int _version = 1;
	public ArrayList<DataSaveServers> _data_remotecontrol_servers = new ArrayList<DataSaveServers>();
	public ArrayList<DataSaveServers> _data_servers = new ArrayList<DataSaveServers>();
	public DataSaveSettings _data_settings = new DataSaveSettings();

	public DataSaveAll() {
	}
}
