/*
 * Holds one in-memory list row or helper record as public fields in prefix groups (_applist_,
 * _exec_, _filelist_, _generalinfo_, _interfacelist_, _start_, _upnp_, _wifilist_). Every string
 * starts empty rather than null, and numbers and flags start at 0 and false. Callers build it with
 * either constructor and then set the group they need; nothing here reads or checks the values.
 */
package com.seldetra.serversultimate.library.dataserializable;

import android.graphics.drawable.Drawable;
import java.io.Serializable;

/**
 * A row of a list or a helper record, kept in memory only (never serialized).
 */
public class DataOther implements Serializable {

	/**
	 * A fixed UID lets streams written before fields changed still be read. Fields absent from
	 * such a stream come back as null, 0 or false, not the initial values shown here, because
	 * field initialisers do not run during deserialization.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so Java serialization skips the drawable and a deserialized copy has null here
	 * even if the source held an image.
	 */
	public transient Drawable _applist_image = null;
	public String _applist_name = "";
	public String _applist_packagename = "";
	public String _exec_filename = "";
	public String _exec_path = "";
	public String _exec_path_escaped = "";
	public String _exec_path_escaped_inclspace = "";
	public boolean _filelist_file_canberead = false;
	public boolean _filelist_file_canbewritten = false;
	public int _filelist_file_containsamountfiles = 0;
	public boolean _filelist_file_isfile = false;
	public long _filelist_file_lastmodified = 0;
	public String _filelist_file_name = "";
	public String _filelist_file_path = "";
	public long _filelist_file_size = 0;
	public String _filelist_generaltype = "";
	public boolean _filelist_info_istopfolder = false;
	public boolean _filelist_info_loadingerror = false;
	public String _filelist_info_loadingerrormssg = "";
	public String _filelist_info_topfolder = "";
	public boolean _generalinfo_istitle = false;
	public String _generalinfo_key = "";
	public String _generalinfo_value = "";
	public String _interfacelist_hostaddress = "";
	public boolean _interfacelist_isipv4 = false;
	public boolean _interfacelist_isloopback = false;
	public String _interfacelist_name = "";
	public int _start_image1 = 0;
	public int _start_image1_color = 0;
	public String _start_tag1 = "";
	public String _start_txt1 = "";
	public String _start_txt2 = "";
	public String _upnp_manufacturer = "";
	public String _upnp_modelname = "";
	public String _upnp_modelnumber = "";
	public String _wifilist_bssid = "";
	public int _wifilist_frequency = 0;
	public boolean _wifilist_isconnected = false;
	public int _wifilist_level = 0;
	public String _wifilist_ssid = "";

	public DataOther() {
	}

	/**
	 * Fills only the five _start_ fields; every other field keeps its initial value.
	 */
	public DataOther(String txt1, String txt2, String tag1, int image1Res, int image1Color) {
		_start_txt1 = txt1;
		_start_txt2 = txt2;
		_start_tag1 = tag1;
		_start_image1 = image1Res;
		_start_image1_color = image1Color;
	}
}
