/*
 * One connection to the Remote Control App server (rcapp1). It reads one HTTP request: the path
 * names the section, the query the action and the login (username, password, conntype), and a
 * POST may carry serialized data in its multipart file part "data.servrsult". The access type and
 * the user are checked against the rcapp1 server (no users means everyone may log in), then each
 * action needs its _rc_allow_* right. It acts on this app's serviceAll, bound by RcServerThread.
 * Lists and records are answered Java-serialized; actions with a JSON status, flat
 * ({"status":"ok","message"}) where the client reads it so (isonline, log actions), otherwise as
 * LocationClient reads it ({"status":{"code","message"},"data"}).
 */
package com.seldetra.serversultimate.remotecontrol;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.RootUtils;
import com.seldetra.serversultimate.classes.UpnpInterface;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveAll;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimate.threads.RcServerThread;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * One instance serves one accepted socket. run fills the per-connection fields that handle reads
 * later, so handle relies on run having stored the request first.
 */
public class RemoteControlThread extends Thread {

	/**
	 * The owning server supplies the rcapp1 record, the user lookup, the logger, the running
	 * service, the context and the WifiManager.
	 */
	Socket socket;
	RcServerThread server;
	/**
	 * The logged in user; stays null when the rcapp1 server has no users, which allows everything.
	 */
	DataSaveServersUsers user;
	/**
	 * The content type and body of the request, read into an object only once the user is known.
	 */
	String uploadType = "";
	/**
	 * This starts empty, so readUpload finds no boundary and yields null until run stores the real
	 * request.
	 */
	byte[] uploadBody = new byte[0];

	public RemoteControlThread(Socket socket, RcServerThread server) {
		this.socket = socket;
		this.server = server;
	}

	@Override
	public void run() {
		try {
			// A client that stops sending for 15 s makes a read throw. The outer catch then drops
			// the connection without an answer.
			socket.setSoTimeout(15000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			// This expects a request line such as "GET /servers/download?action=allservers
			// HTTP/1.1". A line without a space has no request[1], and the resulting exception
			// ends the connection silently.
			String[] request = readLine(in).split(" ");
			int length = 0;
			String contentType = "";
			// readLine drops CR, so the blank line that ends the headers arrives as "".
			for (String header = readLine(in); !header.equals(""); header = readLine(in)) {
				// The name is the text before the first colon, e.g. "Content-Length: 42" gives
				// "content-length" and "42". A line without a colon gives an empty name, because
				// max(-1, 0) is 0, and the whole line becomes the value.
				String name = header.substring(0, Math.max(header.indexOf(':'), 0)).trim().toLowerCase();
				String value = header.substring(header.indexOf(':') + 1).trim();
				if (name.equals("content-length"))
					length = Integer.parseInt(value);
				else if (name.equals("content-type"))
					contentType = value;
			}
			// Without a Content-Length header the body is 0 bytes long. A negative length throws
			// here and the connection ends unanswered.
			byte[] body = new byte[length];
			// read may return fewer bytes than asked, so it loops. At end of stream it stops early
			// and leaves the rest of the array zero.
			for (int read = 0; read < length; ) {
				int n = in.read(body, read, length - read);
				if (n < 0)
					break;
				read += n;
			}

			String target = request[1];
			// For "/servers/action/get/?action=start" the path is "/servers/action/get/", which
			// becomes "/servers/action/get" after the next step.
			String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
			// Only one trailing slash is removed, so "/" becomes "" and then matches no section.
			if (path.endsWith("/"))
				path = path.substring(0, path.length() - 1);
			HashMap<String, String> query = new HashMap<String, String>();
			if (target.contains("?")) {
				// Each pair is split at its first '='. A pair without '=' maps to "", a repeated
				// key keeps its last value, and URLDecoder turns '+' into a space.
				for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
					String[] kv = pair.split("=", 2);
					query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				}
			}
			// A missing action becomes "", which no branch accepts, so the answer is "Unknown
			// action.".
			String action = query.containsKey("action") ? query.get("action") : "";
			server.logger.logUpdate("Remote control: " + path + " " + action, socket);

			Object answer;
			try {
				// The raw upload is stored rather than parsed here, because handle deserializes it
				// only after the access type and login checks pass.
				uploadType = contentType;
				uploadBody = body;
				answer = handle(path, action, query, null);
			} catch (Exception e) {
				// Any exception thrown by handle, including a failed deserialization, is answered
				// as a code 1 status carrying the exception's message.
				answer = error("Error: " + e.getMessage());
			}
			// org.json writes compact text, so every error from status() contains "code":1. The
			// top-level "message" that status() also adds is what gets logged here.
			if (answer instanceof String && ((String) answer).contains("\"code\":1"))
				server.logger.logError("Remote control: " + new JSONObject((String) answer).getString("message"), socket);

			// Strings are already JSON and go out as UTF-8. Every other answer (lists, records,
			// settings) is Java-serialized through DataSaveUtils.
			byte[] data = answer instanceof String ? ((String) answer).getBytes("UTF-8") : DataSaveUtils.serialize(answer);
			OutputStream out = socket.getOutputStream();
			// The HTTP status is always 200, and success or failure travels in the body.
			// Content-Length together with Connection: close tells the client where the answer
			// ends.
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (answer instanceof String ? "application/json" : "application/octet-stream")
					+ "\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
			out.write(data);
			out.flush();
		} catch (Exception e) {
			// a connection the client opened only to test the server ends here without a request
		}
		// This is reached after success and after any failure, so the socket is closed in every
		// case.
		try {
			socket.close();
		} catch (Exception e) {
		}
	}

	/**
	 * The answer to one request: a JSON status String, or the object to send serialized.
	 */
	Object handle(String path, String action, HashMap<String, String> query, Object upload) throws Exception {
		// rc is the rcapp1 server's own record, holding the access switches, the user list and
		// nothing about the servers being controlled.
		DataSaveServers rc = server.servers;
		// Only conntype "app" is checked against the app switch. Any other value, or none, is
		// checked against the web switch.
		if ("app".equals(query.get("conntype")) ? !rc._rc_enableaccessapp : !rc._rc_enableaccessweb)
			return error("This type of access is disabled on the 'Remote Control App' server.");
		if (rc.general_data_users.size() > 0) {
			// String.valueOf turns a missing parameter into the text "null", which is then looked
			// up like any other credential.
			user = server.socketHelper.findUserByCredentials(String.valueOf(query.get("username")), String.valueOf(query.get("password")));
			if (user == null)
				return error("The username or password is wrong.");
		}
		// A caller that already has an object can pass it in. Otherwise the body stored by run is
		// parsed now, after the login succeeded.
		if (upload == null)
			upload = readUpload(uploadType, uploadBody);
		serviceAll as = server.as;
		// as is null while the app's service is not running, and every action below needs it.
		if (as == null)
			return error("The app's service is not running.");
		// Single-server actions use this id. It defaults to "", and the log clear reads "" as
		// "every entry".
		String id = query.containsKey("serveruniqueid") ? query.get("serveruniqueid") : "";
		// With no logged-in user (no users configured) both rights hold, as do all the other
		// _rc_allow_* checks below.
		boolean start = user == null || user._rc_allow_serversstart;
		boolean stop = user == null || user._rc_allow_serversstop;

		if (path.equals("/general/action") && action.equals("isonline")) {
			JSONObject data = new JSONObject();
			data.put("_info_isrooted", RootUtils.isDeviceRooted(server.context));
			data.put("_info_cpuabi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
			data.put("_info_sufoundsinglelocation", findSu());
			// This is the flat format the client reads for isonline, extended with the app's
			// versionCode and the device data.
			return ok("Online.").put("version", "" + server.context.getPackageManager().getPackageInfo(server.context.getPackageName(), 0).versionCode).put("data", data).toString();
		} else if (path.equals("/servers/download") && action.equals("allservers")) {
			// The answer is a new ArrayList holding the same server records, so the serialized
			// object is always an ArrayList.
			return new ArrayList<DataSaveServers>(as.servers);
		} else if (path.equals("/servers/upload") && action.equals("singleserver")) {
			if (!(user == null || user._rc_allow_serversaddedit))
				return refused();
			if (!(upload instanceof DataSaveServers))
				return error("No server was sent.");
			// the same merge as an edit on the device itself: the old entry stops and goes, missing ids are filled in as on loading
			DataSaveServers sent = (DataSaveServers) upload;
			// The old entry is stopped while it is still in the list. Then every entry with that
			// id is removed before the sent record is added, so the id ends up once. A new id
			// finds nothing to stop or remove and is simply added.
			as.stopServer(sent.general_uniqueid);
			removeServers(as, sent.general_uniqueid);
			as.servers.add(sent);
			DataSaveAll all = new DataSaveAll();
			all._data_servers = as.servers;
			// normalizeData works on a DataSaveAll, so the live server list is wrapped in one
			// before saving and before its cron jobs are refreshed.
			as.normalizeData(all);
			as.saveData();
			as.refreshServerCronjobs(sent);
			return status(0, "Server saved.", null);
		} else if (path.equals("/servers/action/get") || path.equals("/servers/action/post")) {
			// On the get path the list stays null, and that null is what startServers,
			// stopServers, switchServers and restartServers receive for the *all actions.
			ArrayList<DataSaveServers> list = null;
			if (path.equals("/servers/action/post")) {
				// the posted records name the servers; the device's own records are acted on
				list = new ArrayList<DataSaveServers>();
				// Posted records that match no device record are skipped. A record posted twice
				// adds the device record twice, and an upload that is not an ArrayList gives an
				// empty list.
				for (Object sent : upload instanceof ArrayList ? (ArrayList<?>) upload : new ArrayList<Object>())
					for (DataSaveServers item : as.servers)
						if (sent instanceof DataSaveServers && item.general_uniqueid.equals(((DataSaveServers) sent).general_uniqueid))
							list.add(item);
				// On the post path "start" becomes "startlist" and is handled with the matched
				// list. "startall" would become "startalllist", which no branch accepts.
				action = action + "list";
			}
			String message;
			// Each branch needs both the action name and its right. A known action without the
			// right falls through to the final else.
			if (action.equals("start") && start) {
				as.startServer(id);
				message = "Server started.";
			} else if (action.equals("stop") && stop) {
				as.stopServer(id);
				message = "Server stopped.";
			} else if (action.equals("restart") && start && stop) {
				as.restartServer(id);
				message = "Server restarted.";
			} else if (action.equals("switch") && start && stop) {
				as.toggleServer(id);
				message = "Server switched.";
			} else if ((action.equals("startall") || action.equals("startlist")) && start) {
				as.startServers(list);
				message = "Servers started.";
			} else if ((action.equals("stopall") || action.equals("stoplist")) && stop) {
				as.stopServers(list);
				message = "Servers stopped.";
			} else if ((action.equals("switchall") || action.equals("switchlist")) && start && stop) {
				as.switchServers(list);
				message = "Servers switched.";
			} else if ((action.equals("restartall") || action.equals("restartlist")) && start && stop) {
				as.restartServers(list);
				message = "Servers restarted.";
			} else if (action.equals("remove") && (user == null || user._rc_allow_serversremove)) {
				as.stopServer(id);
				removeServers(as, id);
				message = "Server removed.";
			} else if (action.equals("removeall") && (user == null || user._rc_allow_serversremove)) {
				// Every server is stopped before the list is cleared, so none is left running
				// without an entry.
				as.stopServers(null);
				as.servers.clear();
				message = "Servers removed.";
			} else if (action.equals("sendlog") && (user == null || user._rc_allow_logview)) {
				as.mailLog();
				// This returns at once: sending the log changes no server data, so saveData is
				// skipped.
				return status(0, "Log sent.", null);
			} else {
				// A known action that fell through lacked a right and is answered as refused.
				// Anything else is unknown.
				return Arrays.asList("start", "stop", "restart", "switch", "startall", "stopall", "switchall", "restartall", "remove", "removeall", "sendlog", "startlist", "stoplist", "switchlist", "restartlist").contains(action) ? refused() : error("Unknown action.");
			}
			// Every branch that reaches this point changed server state, so the data is saved
			// before the answer.
			as.saveData();
			return status(0, message, null);
		} else if (path.equals("/log/download") && action.equals("alllog")) {
			if (!(user == null || user._rc_allow_logview))
				return refused();
			// A new list of the same entry maps is sent, serialized like the server list.
			return new ArrayList<HashMap<String, String>>(as.logEntries);
		} else if (path.equals("/log/action") && action.equals("clearall")) {
			if (!(user == null || user._rc_allow_logclear))
				return refused();
			// Removing through the iterator avoids ConcurrentModificationException. With id ""
			// every entry goes, otherwise only those whose server_uniqueid equals id. An entry
			// without that key is kept unless id is "".
			for (Iterator<HashMap<String, String>> it = as.logEntries.iterator(); it.hasNext(); ) {
				String from = it.next().get("server_uniqueid");
				if (id.equals("") || id.equals(from))
					it.remove();
			}
			// This uses the flat format, which the client reads for log actions.
			return ok("Log cleared.").toString();
		} else if (path.equals("/settings/download") && action.equals("allsettings")) {
			if (!(user == null || user._rc_allow_settingsview))
				return refused();
			// The live settings object is serialized as it is.
			return as.settings;
		} else if (path.equals("/settings/upload") && action.equals("allsettings")) {
			if (!(user == null || user._rc_allow_settingssave))
				return refused();
			if (!(upload instanceof DataSaveSettings))
				return error("No settings were sent.");
			// The new settings are stored and saved first, then applied.
			as.settings = (DataSaveSettings) upload;
			as.saveData();
			as.applySettings();
			return status(0, "Settings saved.", null);
		} else if (path.equals("/other/download") || path.equals("/other/action")) {
			// device information, also read by the server editors (interfaces, UPnP, folders, Wi-Fi, apps)
			if (!(user == null || user._rc_allow_generalinfoview || user._rc_allow_serversaddedit))
				return refused();
			if (action.equals("refreshalldata")) {
				// The answer carries no data. The client asks for generalinformationlist
				// afterwards to see the refreshed rows.
				server.loadInternetInfo();
				server.loadUpnpInfo();
				return status(0, "Refreshing.", null);
			} else if (action.equals("refreshwifinetworkslist")) {
				server.wm.startScan();
				return status(0, "Refreshing.", null);
			}
			// action1 is only used by dirfilelist as the folder to list, defaulting to "/".
			return otherList(action, query.containsKey("action1") ? query.get("action1") : "/");
		} else if (path.equals("/widgets/upload") && action.equals("startstop")) {
			if (!(start && stop))
				return refused();
			// the widget's servers, "id#b#id": all running are stopped, else the stopped ones start
			String ids = String.valueOf(upload);
			// The ids are joined by "#b#", and a null upload becomes the text "null" here.
			as.handleWidgetStartStop(0, "", "", ids);
			// started ends true only if every listed id that exists on the device is now started.
			// For "a#b#b" the ids are "a" and "b". Unknown ids do not count.
			boolean started = true;
			for (String one : ids.split("#b#"))
				for (DataSaveServers item : as.servers)
					if (item.general_uniqueid.equals(one) && !item.general_is_started)
						started = false;
			as.saveData();
			return status(0, started ? "Started." : "Stopped.", new JSONObject().put("started", started));
		}
		// Unknown paths, and known paths with an action they do not offer, end here.
		return error("Unknown action.");
	}

	Object otherList(String action, String folder) throws Exception {
		// The result is either this list, serialized by run, or a JSON error String for an unknown
		// action.
		ArrayList<DataOther> list = new ArrayList<DataOther>();
		if (action.equals("generalinformationlist")) {
			list = generalInformation(server.context);
			// The public IP row is added only once it is known.
			if (server._publicIP != null)
				list.add(info(false, "Public IP", server._publicIP));
			list.addAll(server.internet_info);
			list.addAll(server.upnp_info);
		} else if (action.equals("interfaceslist")) {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					DataOther item = new DataOther();
					item._interfacelist_name = ni.getName();
					// The scope id of an IPv6 address is cut off, e.g. "fe80::1%wlan0" becomes
					// "fe80::1".
					item._interfacelist_hostaddress = address.getHostAddress().split("%")[0];
					item._interfacelist_isipv4 = address instanceof Inet4Address;
					item._interfacelist_isloopback = address.isLoopbackAddress();
					list.add(item);
				}
			}
		} else if (action.equals("upnplist")) {
			// The property names the SAX parser class that XMLReaderFactory loads. It is set
			// before discover so the gateways' XML descriptions can be parsed.
			System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
			// There is one row per discovered gateway. No gateway gives an empty list.
			for (GatewayDevice device : new GatewayDiscover().discover().values()) {
				UpnpInterface local = UpnpInterface.of(device);
				DataOther item = new DataOther();
				item._interfacelist_name = local._interfaceListName;
				item._interfacelist_hostaddress = device.getLocalAddress().getHostAddress();
				item._interfacelist_isipv4 = local._isipv4;
				item._upnp_modelname = device.getModelName();
				item._upnp_modelnumber = device.getModelNumber();
				item._upnp_manufacturer = device.getManufacturer();
				list.add(item);
			}
		} else if (action.equals("dirfilelist")) {
			// the same rows as the local folder browser: one info row, then one row per file
			File dir = new File(folder);
			DataOther head = new DataOther();
			head._filelist_generaltype = "info";
			head._filelist_file_canberead = true;
			head._filelist_file_canbewritten = true;
			// For "/" the info row marks the top folder. dir.getParent() is then null, so both
			// parent fields are null.
			head._filelist_info_istopfolder = folder.equals("/");
			head._filelist_info_topfolder = dir.getParent();
			head._filelist_file_path = dir.getParent();
			// A loading error is reported only for a directory that exists but cannot be read.
			head._filelist_info_loadingerror = dir.isDirectory() && !dir.canRead();
			head._filelist_info_loadingerrormssg = head._filelist_info_loadingerror ? "'" + dir.getName() + "' can't be read" : "";
			list.add(head);
			// listFiles returns null for a non-directory or an unreadable directory, and then only
			// the info row is sent.
			File[] files = dir.listFiles();
			if (files != null) {
				// File compares by path name, so entries come sorted by name.
				Arrays.sort(files);
				for (File file : files) {
					DataOther item = new DataOther();
					item._filelist_generaltype = "file";
					item._filelist_file_name = file.getName();
					item._filelist_file_path = file.getPath();
					item._filelist_file_lastmodified = file.lastModified();
					item._filelist_file_isfile = file.isFile();
					item._filelist_file_size = file.isFile() ? file.length() : 0;
					// list() is non-null only for a readable directory, so files and unreadable
					// folders both count 0 entries.
					String[] inside = file.list();
					item._filelist_file_containsamountfiles = inside == null ? 0 : inside.length;
					// A folder counts as readable when listing it worked.
					item._filelist_file_canberead = file.isFile() ? file.canRead() : inside != null;
					item._filelist_file_canbewritten = file.canWrite();
					list.add(item);
				}
			}
		} else if (action.equals("wifinetworkslist")) {
			// Without connection info this stays null, so no row is marked connected.
			String connected = server.wm.getConnectionInfo() == null ? null : server.wm.getConnectionInfo().getBSSID();
			for (ScanResult result : server.wm.getScanResults()) {
				DataOther item = new DataOther();
				item._wifilist_bssid = result.BSSID;
				item._wifilist_ssid = result.SSID;
				item._wifilist_level = result.level;
				item._wifilist_frequency = result.frequency;
				item._wifilist_isconnected = result.BSSID != null && result.BSSID.equals(connected);
				list.add(item);
			}
		} else if (action.equals("installedappslist")) {
			PackageManager pm = server.context.getPackageManager();
			// Every installed application gets a row with its label and package name.
			for (ApplicationInfo app : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
				DataOther item = new DataOther();
				item._applist_name = app.loadLabel(pm).toString();
				item._applist_packagename = app.packageName;
				list.add(item);
			}
		} else {
			return error("Unknown action.");
		}
		return list;
	}

	/** The device's own rows of the information list (also shown for this device by ServerInfoFragment). */
	public static ArrayList<DataOther> generalInformation(Context context) {
		// A title row comes first, then one key/value row per fact.
		ArrayList<DataOther> list = new ArrayList<DataOther>();
		list.add(info(true, "General information", ""));
		list.add(info(false, "Device", Build.MANUFACTURER + " " + Build.MODEL));
		list.add(info(false, "Android", Build.VERSION.RELEASE));
		list.add(info(false, "Rooted", RootUtils.isDeviceRooted(context) ? "Yes" : "No"));
		try {
			// Any failure while reading the Wi-Fi address, such as a missing WifiManager, just
			// leaves out that row.
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			list.add(info(false, "WIFI IP", NetworkUtils.ipIntToString(wm.getConnectionInfo().getIpAddress())));
		} catch (Exception e) {
		}
		// The Ethernet row always reads the interface named eth0.
		list.add(info(false, "Ethernet IP", NetworkUtils.getInterfaceAddressString("eth0", true)));
		return list;
	}

	static void removeServers(serviceAll as, String id) {
		// Every entry with the id is removed, not only the first one.
		for (Iterator<DataSaveServers> it = as.servers.iterator(); it.hasNext(); )
			if (it.next().general_uniqueid.equals(id))
				it.remove();
	}

	static DataOther info(boolean title, String key, String value) {
		DataOther item = new DataOther();
		item._generalinfo_istitle = title;
		item._generalinfo_key = key;
		item._generalinfo_value = value;
		return item;
	}

	/** Where su was found, "" when the device has none. */
	static String findSu() {
		// PATH is searched first, then /system/bin and /system/xbin, and the first existing su
		// wins. An unset PATH adds a directory named "null", which matches nothing.
		for (String dir : (System.getenv("PATH") + ":/system/bin:/system/xbin").split(":"))
			if (new File(dir, "su").exists())
				return new File(dir, "su").getPath();
		return "";
	}

	static JSONObject ok(String message) throws Exception {
		// This is the flat format: {"status":"ok","message":...}.
		return new JSONObject().put("status", "ok").put("message", message);
	}

	static String status(int code, String message, JSONObject data) throws Exception {
		// The message sits both inside status and at the top level. LocationClient-style readers
		// take status.code and status.message, while flat readers and the logging in run take
		// message. For example error("x") holds status {code 1, message "x"} and message "x".
		JSONObject json = new JSONObject().put("status", new JSONObject().put("code", code).put("message", message)).put("message", message);
		if (data != null)
			json.put("data", data);
		return json.toString();
	}

	/** Read as a failure by both kinds of client: the status is no "ok" and its code is not 0. */
	static String error(String message) throws Exception {
		return status(1, message, null);
	}

	static String refused() throws Exception {
		return error("This user is not allowed to do this.");
	}

	/** The object in the file part of a multipart body, or null. */
	static Object readUpload(String contentType, byte[] body) throws Exception {
		// Without a multipart boundary there is no upload, and handle receives null.
		if (!contentType.contains("boundary="))
			return null;
		// For "multipart/form-data; boundary=abc" the delimiter is "--abc". Quotes around the
		// boundary are dropped.
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
		// ISO-8859-1 maps each byte to one char and back, so the serialized bytes survive the trip
		// through String unchanged.
		for (String part : new String(body, "ISO-8859-1").split(Pattern.quote(boundary))) {
			int start = part.indexOf("\r\n\r\n");
			// The first part whose headers contain filename= is used. The CRLF that precedes the
			// next delimiter is cut off before deserializing.
			if (start > 0 && part.substring(0, start).contains("filename=") && part.endsWith("\r\n"))
				return DataSaveUtils.deserialize(part.substring(start + 4, part.length() - 2).getBytes("ISO-8859-1"));
		}
		return null;
	}

	static String readLine(InputStream in) throws Exception {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Bytes are collected up to LF and CR is dropped. A connection that closes mid-line
		// throws, which ends run without an answer.
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0)
				throw new Exception("connection closed");
			if (c != '\r')
				line.write(c);
		}
		return line.toString("UTF-8");
	}
}
