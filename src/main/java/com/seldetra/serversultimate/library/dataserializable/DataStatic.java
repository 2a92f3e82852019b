package com.seldetra.serversultimate.library.dataserializable;


/**
 * Names of the marker files that FileUtils.restoreBackup creates after it has unpacked a raw
 * resource; a new name makes the app unpack the resource again.
 */
public class DataStatic {

	public static String _version_configfiles = "version_configfiles_1";
	public static String _version_tools_busybox = "version_tools_busybox_1";
	public static String _version_tools_iptables = "version_tools_iptables_1";
	public static String _version_tools_runpie = "version_tools_runpie_1";
	public static String _version_toolsmore1 = "version_toolsmore1_1";
	public static String _version_vpnclient = "version_vpnclient_1";
}
