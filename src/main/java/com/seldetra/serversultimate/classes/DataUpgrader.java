package com.seldetra.serversultimate.classes;

import com.seldetra.serversultimate.library.dataserializable.DataSaveAll;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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
				for(DataSaveServers ds : data._data_servers) { ddss.add((DataSaveServers) fillDefaults(ds)); }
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
	 * Fields the older settings lack get their current defaults
	 */
	public static DataSaveSettings upgradeSettings(DataSaveSettings old) {
		return (DataSaveSettings) fillDefaults(old);
	}
	
	/**
	 * Check if upgrade is needed
	 */
	public static boolean needsUpgrade(DataSaveAll data) {
		return data._version != new DataSaveAll()._version || data._data_settings._version != new DataSaveSettings()._version || (data._data_servers.size() > 0 && data._data_servers.get(0)._version != new DataSaveServers()._version);
	}
	
	/**
	 * Normalize data without full upgrade
	 * Fields the older data lack get their current defaults, in the records of its lists too
	 */
	public static DataSaveAll normalizeAll(DataSaveAll data) {
		return (DataSaveAll) fillDefaults(data);
	}

	/**
	 * Java serialization leaves the fields an older file lacks at null (field initializers do not
	 * run): gives each such field the value of a fresh instance, does the same for the records in
	 * the object's lists, and sets _version to the current one.
	 */
	static Object fillDefaults(Object old) {
		try {
			Object fresh = old.getClass().newInstance();
			for (Field f : old.getClass().getFields()) {
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				Object value = f.get(old);
				if (value == null || f.getName().equals("_version"))
					f.set(old, f.get(fresh));
				else if (value instanceof ArrayList)
					for (Object item : (ArrayList<?>) value)
						if (item != null && item.getClass().getPackage() == DataSaveAll.class.getPackage())
							fillDefaults(item);
			}
		} catch (Exception e) {
		}
		return old;
	}
}
