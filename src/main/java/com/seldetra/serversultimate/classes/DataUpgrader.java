package com.seldetra.serversultimate.classes;

import com.seldetra.serversultimate.library.dataserializable.DataSaveAll;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.util.ArrayList;

/**
 * Data version upgrader for app data and settings
 */
public class DataUpgrader {
	
	/**
	 * Main upgrade entry point - brings the data to the current versions
	 */
	public static DataSaveAll upgradeAll(DataSaveAll data) {
		DataSaveAll defaultData = new DataSaveAll();
		if(data._version != defaultData._version) {
			normalizeAll(data);
		}
		
		DataSaveServers defaultDataServers = new DataSaveServers();
		if(data._data_servers.size() > 0) {
			if(data._data_servers.get(0)._version != defaultDataServers._version) {
				ArrayList<DataSaveServers> ddss = new ArrayList<DataSaveServers>();
				for(DataSaveServers ds : data._data_servers) { ddss.add(ds); }
				data._data_servers = ddss;
			}
		}
		
		DataSaveSettings defaultDataSettings = new DataSaveSettings();
		if(data._data_settings._version != defaultDataSettings._version) {
			DataSaveSettings dataSettings = upgradeSettings(data._data_settings);
			data._data_settings = dataSettings;
		}
		
		return data;
	}
	
	/**
	 * Upgrade settings object
	 * Currently returns the settings unchanged
	 */
	public static DataSaveSettings upgradeSettings(DataSaveSettings old) {
		return old;
	}
	
	/**
	 * Check if upgrade is needed
	 */
	public static boolean needsUpgrade(DataSaveAll data) {
		return false;
	}
	
	/**
	 * Normalize data without full upgrade
	 * Currently returns the data unchanged
	 */
	public static DataSaveAll normalizeAll(DataSaveAll data) {
		return data;
	}
}
