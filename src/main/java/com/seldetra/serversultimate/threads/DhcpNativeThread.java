/*
 * Runs a udhcpd DHCP server by piping a command line into a shell, optionally under su, with a
 * per-server config filled in from a template in the app's configfiles directory. startServer starts a
 * server thread that restores the bundled config data if needed, writes the config and lease file,
 * then hands the udhcpd command to runCommand, whose own thread logs the process output. Right
 * after the command is sent, findPid parses ps output to set killCommand, which stop later runs,
 * falling back to killall by executable name. The shared running flag ends both thread loops, and
 * killCommand is shared between the command thread and stop.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;
import android.util.Log;

import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.RootUtils;
import com.seldetra.serversultimate.classes.ShellCommand;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.library.dataserializable.DataStatic;
import com.seldetra.serversultimatepro.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class DhcpNativeThread extends ServerLauncher {
	/**
	 * Separate from serverThread: this thread owns the shell process and reads its merged output
	 * until running turns false.
	 */
	Thread commandThread;
		
	String execPath = "";
	String execFilename = "";
	String configDir = "";
	String dhcpDir = "";
	String configFile = "";
	/**
	 * Overwritten in the constructor, so the default only matters before construction finishes.
	 */
	boolean runAsRoot = true;
	String dataDir = "";
	String killCommand = "";//shell command used to stop the udhcpd process
	
	public DhcpNativeThread(Context context, DataSaveSettings datasavesettings, DataSaveServers datasaveservers) {
		super(context, datasavesettings, datasaveservers);
		// The short id is used when it has at least two characters, so with a short id "ab" the
		// server directory becomes configfiles/dhcpnativeipv41_ab/.
		String tempuniq = servers.general_uniqueid;
		if (servers.general_uniqueid_short!=null && servers.general_uniqueid_short.length()>=2) {
			tempuniq = servers.general_uniqueid_short;
		}
		configDir = this.context.getFilesDir().getParent()  + "/configfiles/";
		dhcpDir = configDir + "dhcpnativeipv41_" + tempuniq + "/";

		// Root is needed both when the user asks for it and when port forwarding is on.
		if (servers.general_useroot==true || servers.general_ports_portforwarding==true) { runAsRoot = true; }
		else { runAsRoot = false; }
		
		dataDir = this.context.getFilesDir().getParent() + File.separator;
	}
	
	public void runCommand(final String[] myexec, final boolean asroot, final String type) throws Exception {
		commandThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The real commands are written to the shell's stdin below instead of being
					// passed as arguments.
					String[] myexec2 = new String[] { "sh" };
					
					if (asroot==true) {
						logger.logUpdate("Started " + type + " server as root.", null);
						myexec2 = new String[] { "su", "-c", "sh" };
					} else {
						logger.logUpdate("Started " + type + " server.", null);
					}
					
					// stderr is merged into stdout so the error matching in the read loop also
					// sees udhcpd's error messages.
					ProcessBuilder pb = new ProcessBuilder().command(myexec2).redirectErrorStream(true);
					Process process = pb.start();
					DataOutputStream os = new DataOutputStream(process.getOutputStream());
					
					for (String s : myexec) {
						os.writeBytes(s + "\n");
					}
					// exit ends the shell once udhcpd returns; with -f the shell stays alive while
					// udhcpd runs in the foreground.
					os.writeBytes("exit\n");
					os.flush();
					
					// If no PID is found, killCommand becomes killall by filename, which stops
					// every process with that name.
					if (!findPid()) {
						killCommand = "killall " + execFilename;
						logger.logError("Couldn't get process PID. This will only give problems if multiple servers of this type are running.", "");
					}
					
					BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					// ready() is polled instead of blocking in readLine so the loop can notice
					// running turning false; it sleeps 200 ms when there is no output.
					while (running==true) {					
						if (reader.ready()==true) {
							String line = reader.readLine();
							if (line!=null && !line.trim().equals("")) {
								// Checked first, so "permission denied" is fatal and stops the
								// server even though "denied" also matches the non-fatal branch
								// below.
								if (line.contains("Aborting") || line.contains("already in use") || line.toLowerCase().contains("permission denied")) {
									logger.logError(line, null);
									stop();
									break;
								} else if (line.contains("can't open") || line.contains("No such device") || line.contains("already in use") || line.toLowerCase().contains("error") || line.toLowerCase().contains("denied")) {
									logger.logError("" + line, null);
								} else {
									logger.logUpdate("" + line, null);
								}
							} 
						} else {
							try {
								Thread.sleep(200);
							} catch (Exception e) {}
						}
					}
					try { reader.close(); } catch (Exception e) {}
					try { os.close(); } catch (Exception e) {}
					process.destroy();
					
				} catch (Exception e) {
					// Any failure launching or reading the shell stops the server and logs the
					// message.
					stopWithLog("Error " + type + ": " + e.getMessage(), null);
				}
			}
		});
		commandThread.start();
	}
	
	@Override
	public boolean startServer() {
		logger.sendStatus("Starting server", "starting");
		// Set before the threads start so both wait loops see it as true.
		running = true;
		serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
		try {
				logger.logUpdate("Preparing.", null);
				
				// execPath is put in front of every shell command (udhcpd, grep, kill), and
				// execFilename is the name used by the killall fallback.
				DataOther _dataother = socketHelper.createBusyboxExecInfo();
				execFilename = _dataother._exec_filename;
				execPath = _dataother._exec_path_escaped_inclspace;
				
				// The bundled config data is restored when either the directory or its version
				// marker file is missing; the template chmods run only after a restore.
				if (!(new File(dataDir + "configfiles/").exists() && new File(dataDir + "configfiles/" + DataStatic._version_configfiles).exists()) ) {
					logger.logUpdate("Copying config data.", null);
					FileUtils.restoreBackup(context, R.raw.dataconfigfiles, "configfiles", DataStatic._version_configfiles);
				FileUtils.chmod(configDir + "dnsmasq.conf", "777");
				FileUtils.chmod(configDir + "udhcpd.conf", "777");
			}
			// A device without root is only logged; startup continues.
			if (!RootUtils.isDeviceRooted(context)) {
				logger.logError("No root found...", "");
			}
			logger.logUpdate("Creating config...", "");
			if (!new File(dhcpDir).exists()) { new File(dhcpDir).mkdirs(); }
			configFile = writeConfig();
			FileUtils.chmod(configFile, "777");
			// The lease file is created empty only when missing, so existing leases survive
			// restarts.
			if (!new File(dhcpDir + "udhcpd.leases").exists()) {
				new File(dhcpDir + "udhcpd.leases").createNewFile();
				FileUtils.chmod(dhcpDir + "udhcpd.leases", "777");
			}
			// -f keeps udhcpd in the foreground so its output reaches the read loop in runCommand.
			String tempexec111 = "udhcpd -f " + RootUtils.escapeShellPath(configFile);
			if (!servers._dhcpnative_runinforeground) {
				tempexec111 = "udhcpd " + RootUtils.escapeShellPath(configFile);
			}
			logger.logUpdate("DHCP Native loading.", null);
			String[] myexec = new String[] { execPath + tempexec111 };
			runCommand(myexec, runAsRoot, "DHCP");
			
			// Reported as started as soon as the command thread is launched, without waiting for
			// udhcpd.
			socketHelper.applyUpnpMappings();
			socketHelper.startNetworking();

			// Keeps the server thread alive until stop clears running, then status updates end.
			while (running==true) {
				try {
					Thread.sleep(1000*1);
				} catch (InterruptedException e) { }
			}
			socketHelper.stopNetworking();
			socketHelper.removeUpnpMappings();
			if (running==true) stop();
		} catch (Exception e) {
			stopWithLog("Error: " + e.getMessage(), "");
		}
        }});
		serverThread.start();
		// Returns true at once; later failures are reported from the threads through stopWithLog.
		logger.sendStatus("Server started", "started");
		return true;
	}

	@Override
	public boolean stop() {
		logger.sendStatus("Stopping server", "stopping");
		running = false;
		
		// If findPid has not yet set killCommand, wait 200 ms for it, then fall back to killall by
		// filename.
		if (killCommand.equals("")) {
			try {
				Thread.sleep(200);
			} catch (Exception e) {}
			if (killCommand.equals("")) { killCommand = "killall " + execFilename; }
		}
		
		try {
			// Runs the kill under the same root mode that started udhcpd; any exception here is
			// ignored so cleanup still happens.
			ShellCommand cmd100 = ShellCommand.start(new String[] { execPath + killCommand }, runAsRoot, true);
			String errormsg = cmd100.errorMessage;
			int exitcode = cmd100.exitCode;
			String outputs = cmd100.outputText;
			if (errormsg==null && exitcode==0) {
				logger.logUpdate("Quit command ok, returned: \"" + outputs + "\"", "");
			} else {
				logger.logError("Quit command error: \"" + errormsg + "\" - Exit code: " + exitcode + " - Returned: \"" + outputs + "\"", "");
			}
		} catch (Exception e) {}
		
		try {//delete the leases or the generated config
			// With lease deletion on, the whole per-server directory is removed; otherwise only
			// the pid file and generated config go and the leases stay.
			if (servers._dhcp_lease_delete==true) {
				new File(dhcpDir + "udhcpd.leases").delete();
				FileUtils.deleteRecursive(new File(dhcpDir), false);
			} else { 
				new File(dhcpDir + "udhcpd.pid").delete();
				new File(dhcpDir + "udhcpd.conf").delete();
			}
		} catch (Exception e) {
		}
		
		logger.sendStatus("Server stopped", "stopped");
		return true;
	}
	
	/**
	 * Two ps passes: the first finds which column of the ps header is PID, the second lists
	 * busybox udhcpd processes and reads that column to choose the PID for killCommand.
	 */
	public boolean findPid() {
		try {
			int matching_i_PID = -1, matching_i_TIME = -1;

			// The bracket in [P]ID still matches the header "PID" but not the grep command's own
			// process line.
			String cmd = "ps | " + execPath + "grep [P]ID";
			String[] myexec = new String[] { execPath + cmd };
			ShellCommand cmd100 = ShellCommand.startWithTimeout(myexec, runAsRoot, true, 16000);
			String errormsg = cmd100.errorMessage;
			int exitcode = cmd100.exitCode;
			String outputs = cmd100.outputText;
			String message = "";
			if (errormsg==null && exitcode==0) {
				if (outputs!=null && !outputs.trim().equals("")) {
					message = "1:" + outputs;
					String line, line2, lines[] = outputs.split("\n");
					StringTokenizer tokenizer = null;
					for (int i = 0; i < lines.length; i++) {
						line = lines[i].trim(); int y = 0;
						tokenizer = new StringTokenizer(line, " ", false);
						while (tokenizer.hasMoreTokens()) {
							line2 = tokenizer.nextToken();
							// Records the first PID token's index; for a header "USER PID PPID
							// ..." matching_i_PID becomes 1. The TIME index only ends the search
							// early.
							if ("PID".equals(line2) && matching_i_PID==-1) { matching_i_PID = y; } 
							else if ("TIME".equals(line2) && matching_i_TIME==-1) { matching_i_TIME = y; }
							if (matching_i_PID!=-1 && matching_i_TIME!=-1) { break; }
							y++;
						}
						if (matching_i_PID!=-1 && matching_i_TIME!=-1) { break; }
					}
				} else { return false; }
			} else { logger.logError("Executing PID command error 1: \"" + errormsg + "\" - Exit code: " + exitcode + " - Returned: \"" + outputs + "\"", ""); return false; }
			
			// Without a PID column the second pass cannot locate the PID field.
			if (matching_i_PID==-1) { return false; }
			
			// Matches lines with busybox followed later by udhcpd; the brackets again keep grep
			// from matching itself.
			cmd = "ps | " + execPath + "grep \"[b]usybox.\\+ [u]dhcpd\"";
			myexec = new String[] { execPath + cmd };
			cmd100 = ShellCommand.start(myexec, runAsRoot, true);
			errormsg = cmd100.errorMessage;
			exitcode = cmd100.exitCode;
			outputs = cmd100.outputText;
			message = "";
			if (errormsg==null && exitcode==0) {
				if (outputs!=null && !outputs.trim().equals("")) {
					message = "2:" + outputs;
					int temp_pid = -1, temp_i_PID = -1;
					ArrayList<Integer> alltasks = new ArrayList<Integer>();
					String line3, line2, lines[] = outputs.split("\n");
					StringTokenizer tokenizer = null;
					
					for (int i = 0; i < lines.length; i++) {
						line3 = lines[i];
						
						tokenizer = new StringTokenizer(line3, " ", false);
						line2 = "";
						// One token is read, then matching_i_PID more, so line2 ends at that
						// column; for "root 1234 1 ..." with index 1 it is "1234". Lines with no
						// tokens are skipped.
						try { line2 = tokenizer.nextToken(); } catch (Exception e) { continue; }
						for (int y = 0; y<matching_i_PID; y++) {
							try { line2 = tokenizer.nextToken(); } catch (Exception e) {}
						}
						
						temp_pid=-1; 
						// A non-numeric field leaves temp_pid at -1, so that line is ignored.
						try { temp_pid = Integer.parseInt(line2); } catch (Exception e) {}
						if (temp_pid!=-1) {
							try {
								// A line containing the server's unique id or the escaped config
								// path is preferred; if several match, the last one wins.
								if (line3.contains(servers.general_uniqueid) || line3.contains(RootUtils.escapeShellPath(configFile))) {
									message += "pref:" + temp_pid;
									temp_i_PID = temp_pid;
								}
								alltasks.add(temp_pid);
							} catch (Exception e) {}
						}
						
					}
					
					if (alltasks.size()==0) { return false; }
					
					message += ("3:" + alltasks.size());
					String setpid = "";
					if (temp_i_PID!=-1) {//prefer the process started with our config
						setpid = "" + temp_i_PID;
					} else {
						// With no preferred match, the last udhcpd listed is used.
						setpid = "" + alltasks.get(alltasks.size()-1);
					}
					// Read by stop, which runs it to end this udhcpd.
					killCommand = "kill " + setpid;
					logger.logUpdate("Got PID '" + setpid + "'", "");
					
					return true;
				} else { return false; }
			} else { logger.logError("Executing PID command error 2: \"" + errormsg + "\" - Exit code: " + exitcode + " - Returned: \"" + outputs + "\"", ""); return false; }
		} catch (Exception e) {
			Log.e("pid err", "pid err", e);
			logger.logError("Error getting PID: " + e.getMessage(), "");
		}
		return false;
	}
	
	/**
	 * Returns the path of the config udhcpd should load: an existing custom file is used as is and
	 * nothing is written; otherwise the template's placeholders are filled in and the result
	 * saved.
	 */
	public String writeConfig() throws Exception {
		String data_file = "";
		
		if (servers.general_customlocationconfig_enable && FileUtils.fileExists(servers.general_customlocationconfig_location)) {
			data_file = servers.general_customlocationconfig_location;
		} else {
			logger.logUpdate("Creating DHCP configuration file.", null);
			
			data_file = FileUtils.readFileText(configDir + "udhcpd.conf");
			
			data_file = data_file.replaceAll("%leaseblock_start%", servers._dhcp_iprange_begin);
			data_file = data_file.replaceAll("%leaseblock_end%", servers._dhcp_iprange_end);
			
			String bindstring = "";
			// The value is "all" or an interface name followed by "##" and more text; "wlan0##x"
			// gives "interface wlan0", and a value without "##" gives no interface line.
			if (!servers.general_bindtointerface.equals("all")) {
				String[] temp = servers.general_bindtointerface.split("##");
				if (temp.length>1) {
					bindstring += "interface " + temp[0];
				}
			}
			data_file = data_file.replaceAll("%bindinterface%", bindstring);
			
			data_file = data_file.replaceAll("%bindinterface%", "");
			
			data_file = data_file.replaceAll("%pidfile%", dhcpDir + "udhcpd.pid");
			
			// Old leases are removed before the lease path is written into the config; startServer then
			// creates a new empty lease file.
			if (servers._dhcp_lease_delete) {
				new File(dhcpDir + "udhcpd.leases").delete();
			}
			data_file = data_file.replaceAll("%leasefile%", dhcpDir + "udhcpd.leases");
			
			bindstring = "";
			// Each extra entry becomes one "opt key<TAB>value" line in place of %options%.
			for (DataSaveServersOther data : servers.general_data_other) {
				bindstring += "opt " + data.general_key + "\t" + data.general_value + "\n";
			}
			data_file = data_file.replaceAll("%options%", bindstring);
			
			FileUtils.writeFileText(dhcpDir + "udhcpd.conf", data_file);
			
			// When the custom location is enabled but missing, the generated config is also
			// written there and that path is returned.
			if (servers.general_customlocationconfig_enable && !FileUtils.fileExists(servers.general_customlocationconfig_location)) {
				FileUtils.writeFileText(servers.general_customlocationconfig_location, data_file);
				return servers.general_customlocationconfig_location;
			} else {
				return dhcpDir + "udhcpd.conf";
			}
		}
		
		// Reached only when an existing custom file is used, where data_file holds that file's
		// path.
		return data_file;
	}

	@Override
	public String getThreadClassName() {
		return "ClassThreadDHCPNativeIPv4";
	}
}
