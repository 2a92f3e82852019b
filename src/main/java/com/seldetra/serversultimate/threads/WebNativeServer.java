/*
 * Runs a web server as a separate shell process. startServer prepares config files and builds an httpd
 * command line on serverThread, then runCommands feeds that command to an sh or su shell and tails
 * its output on processThread. Right after launch, findServerPid parses ps output to pick a kill
 * command. stop later runs that command, or killall on the executable name, and deletes the
 * per-instance directory. execFileName, execPathEscaped, killCommand and port are shared across
 * these threads, and the first two are only filled once serverThread has run.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;
import android.util.Log;

import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.RootUtils;
import com.seldetra.serversultimate.classes.ShellCommand;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersAllowedIP;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersRoots;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.library.dataserializable.DataStatic;
import com.seldetra.serversultimatepro.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

public class WebNativeServer extends ServerLauncher {

    /**
     * Prefix placed before every shell command (httpd, ps, grep, kill). It is read from DataOther
     * in startServer, so it stays empty until serverThread gets that far.
     */
    String execPathEscaped = "";
    String execFileName = "";

    String configDir = "";
    String webDir = "";
    boolean runAsRoot = true;
    String appDataDir = "";
    Thread processThread;
    
    /**
     * Command stop() runs to end the server. It is "kill <pid>" when findServerPid succeeds,
     * "killall <execFileName>" otherwise, and empty while not yet decided.
     */
    String killCommand = "";
    /**
     * Port actually given to httpd, kept so findServerPid can prefer the ps line containing ":" +
     * port.
     */
    int port = 80;


    public WebNativeServer(Context context, DataSaveSettings data_settings, DataSaveServers servers) {
		super(context, data_settings, servers);

		// The short id is used once it has at least two characters, giving a directory such as
		// webnative1_ab/ rather than one named after the full id.
		String d = servers.general_uniqueid;
		if (servers.general_uniqueid_short!=null && servers.general_uniqueid_short.length()>=2) { d = servers.general_uniqueid_short; }
		configDir = this.context.getFilesDir().getParent() + "/configfiles/";
		webDir = configDir + "webnative1_"+d+"/";
		runAsRoot = servers.general_useroot;
		// Port forwarding forces root even when general_useroot is false.
		if (servers.general_useroot || (servers.general_ports_portforwarding)) {
			runAsRoot = true;
		}
		appDataDir = this.context.getFilesDir().getParent() + File.separator;
    }


	/**
	 * Returns at once. processThread opens a single shell (su -c sh when asRoot) and writes each
	 * command as its own line followed by exit, so the commands run in order in that one shell.
	 * Any exception inside the thread ends in stopWithLog.
	 */
	public void runCommands(final String[] cmds, final boolean asRoot, final String serverName) throws Exception {
		
	    processThread = new Thread(new Runnable() {

			public void run() {
				try {
					
					String[] allcmds = new String[1];
				    allcmds[0] = "sh";
				    
					if (asRoot) {
						logger.logUpdate("Started " + serverName + " server as root.", null);
						allcmds = new String[] {"su", "-c", "sh"};
					} else {
						logger.logUpdate("Started " + serverName + " server.", null);
					}
					
					ProcessBuilder pb = new ProcessBuilder().command(allcmds);
					// Merging stderr into stdout lets the one reader below also see error
					// messages.
					pb.redirectErrorStream(true);
				    Process pr = pb.start();
					
					DataOutputStream os = new DataOutputStream(pr.getOutputStream());
					
					for(String cmde : cmds) {
						os.writeBytes(cmde+"\n");
					}

					os.writeBytes("exit\n");  
					os.flush();
					
					// The PID is looked up right after the commands are written. Without one, the
					// fallback killall ends every process with that executable name.
					boolean pidok = findServerPid();
					if (!pidok) {
						killCommand = "killall " + execFileName;
						logger.logError("Couldn't get process PID. This will only give problems if multiple servers of this type are running.", "");
					}

					
					BufferedReader in=new BufferedReader(new InputStreamReader(pr.getInputStream()));
					String line=null;
					
				// ready() is polled instead of blocking on readLine, so the loop sees running turn
				// false within about 200 ms.
				while(running) {
					
					if (in.ready()) {
						line=in.readLine();
						if (line!=null && !line.trim().equals("")) {
							// Fatal start-up messages stop the whole server. Other lines that
							// merely look like errors are logged at error level and the loop
							// continues.
							if (line.contains("Aborting") || line.contains("already in use") || line.toLowerCase().contains("permission denied")) {
								logger.logError(line, null);
								stop();
								break;
							} else if (line.contains("can't open") || line.contains("No such device") || line.contains("already in use") || line.contains("404") || line.contains("401") || line.toLowerCase().contains("error") || line.toLowerCase().contains("denied")) {
								logger.logError(""+line, null);
							} else {
								logger.logUpdate(""+line, null);
							}
						}
					} else {
						try {
							Thread.sleep(200);
						} catch (Exception e) {}
					}
					
				}
				
				in.close();
				pr.destroy();
			} catch (Exception e) {
			    stopWithLog("Error " + serverName + ": " + e.getMessage(), null);
			}
			}
			
			});
			processThread.start();
			
	}


	/**
	 * Returns true immediately; all preparation and the launch happen on serverThread. That thread
	 * then idles once per second while holding the wake and Wi-Fi locks, until running is cleared.
	 */
	@Override
	public boolean startServer() {
		logger.sendStatus("Starting server", "starting");
		running = true;
		
		serverThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					
					logger.logUpdate("Preparing.", null);
					DataOther data_other = socketHelper.createBusyboxExecInfo();
					execFileName = data_other._exec_filename;
					execPathEscaped = data_other._exec_path_escaped_inclspace;
					
					// The bundled config files are unpacked when the directory or the version
					// marker file is missing, so a new marker name forces a fresh copy.
					File configFilesDir = new File(appDataDir + "configfiles/");
					File versionFile = new File(appDataDir + "configfiles/" + DataStatic._version_configfiles);
					if (!configFilesDir.exists() || !versionFile.exists()) {
						logger.logUpdate("Copying config data.", null);
						FileUtils.restoreBackup(context, R.raw.dataconfigfiles, "configfiles", DataStatic._version_configfiles);
						FileUtils.chmod(configDir + "dnsmasq.conf", "777");
						FileUtils.chmod(configDir + "udhcpd.conf", "777");
				    }
					
					logger.logUpdate("Creating config...", "");
					
					File webDirFile = new File(webDir);
					if (!webDirFile.exists()) { webDirFile.mkdirs(); }
					
					String lconf = writeConfigFile();
					FileUtils.chmod(lconf, "600");
					
					String allcmds = "httpd ";
					if (!servers.general_daemonize) {
						allcmds += "-f ";
					}
					if (servers.general_mode_verbose) {
						allcmds += "-v ";
					}
					allcmds += "-c "+RootUtils.escapeShellPath(lconf)+" ";
					if (!servers.general_bindtointerface.equals("all")) {
						InetAddress inAddr = NetworkUtils.parseHostAddress(servers.general_bindtointerface);
						if (inAddr!=null)
							allcmds += "-p "+inAddr.getHostAddress()+":";
						else
							allcmds += "-p ";
					} else {
						allcmds += "-p ";
					}
					// A non-zero forwarding port replaces general_port1, and a zero one falls back
					// to it.
					if (servers.general_ports_portforwarding && servers.general_port1_portforwarding!=0 ) {
						allcmds += servers.general_port1_portforwarding+" ";
						port = servers.general_port1_portforwarding;
					} else {
						allcmds += servers.general_port1+" ";
						port = servers.general_port1;
					}
					if (!servers._web_auth_realm.equals("")) {
						// Single-quoted for the shell so the realm is passed as one literal argument
						allcmds += "-r '"+servers._web_auth_realm.replace("'", "'\\''")+"' ";
					}
					allcmds += "-h "+RootUtils.escapeShellPath(servers.general_docroot);
					
					logger.logUpdate("Web Native loading.", null);
					// The whole command goes as one line, so the shell does the word splitting and
					// honours the escaping and quoting above.
					String[] cmds = new String[] { execPathEscaped + allcmds };
					runCommands(cmds, runAsRoot, "Web");
					
	        		socketHelper.applyUpnpMappings();
					socketHelper.startNetworking();
					
					// Idles until stop() clears running. Watching the httpd process itself is left
					// to processThread.
					while(running) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
						}
					}
					
					socketHelper.removeUpnpMappings();
					socketHelper.stopNetworking();
					if (running) { stop(); }
					
				} catch (Exception e) {
					stopWithLog("Error: " + e.getMessage(), "");
				}
			}
		});
		serverThread.start();
		logger.sendStatus("Server started", "started");
		return true;
	}


	/**
	 * Clears running so both threads leave their loops, then ends the process and deletes webDir.
	 * If killCommand is still empty, it waits 100 ms once for findServerPid before falling back to
	 * killall.
	 */
	@Override
	public boolean stop() {
		logger.sendStatus("Stopping server", "stopping");
		
		running = false;
		
		if (killCommand.equals("")) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {}
			if (killCommand.equals("")) {
				killCommand = "killall " + execFileName;
			}
		}

		try {
			// A non-zero exit code or error text is only logged, and stop returns true in every
			// case.
			ShellCommand res = ShellCommand.start(new String[] { execPathEscaped + killCommand }, runAsRoot, true);
		    String error = res.errorMessage;
		    int result = res.exitCode;
		    String output = res.outputText;
		    if (error!=null || result!=0) {
		    	logger.logError("Quit command error: \""+error+"\" - Exit code: "+result+" - Returned: \""+output+"\"", "");
		    } else {
		    	logger.logUpdate("Quit command ok, returned: \""+output+"\"", "");
		    }
		} catch (Exception e) {}
		
		try {
			// Removes the generated httpd.conf with webDir; a config written to the custom
			// location is left in place.
			FileUtils.deleteRecursive(new File(webDir), false);
		} catch (Exception e) {}
		
		logger.sendStatus("Server stopped", "stopped");
		return true;
	}

	
	/**
	 * Makes two ps passes. The first finds which header column holds PID, and the second lists
	 * busybox httpd lines and reads that column from each. It sets killCommand and returns true
	 * only when at least one numeric PID was found.
	 */
	public boolean findServerPid() {
		try {
			
			// Brackets in [P]ID stop grep from matching its own command line while still matching
			// the ps header. The call times out after 16 s.
			ShellCommand res = ShellCommand.startWithTimeout(new String[] { execPathEscaped + "ps | "+execPathEscaped+"grep [P]ID" }, runAsRoot, true, 16000);
		    String error = res.errorMessage;
		    int result = res.exitCode;
		    String output = res.outputText;
		    if (error!=null || result!=0) {
		    	logger.logError("Executing PID command error 1: \""+error+"\" - Exit code: "+result+" - Returned: \""+output+"\"", "");
		    	return false;
		    }
		    if (output==null || output.trim().equals("")) {
		    	return false;
		    }

		    // Find the PID column from the ps header line
		    String[] outputl = output.split("\n");
		    int PIDcolumn = -1;
		    // The TIME column is only used to end the header scan early.
		    int TIMEcolumn = -1;
		    for(String headerLine: outputl)
			{
		    	headerLine = headerLine.trim();
				StringTokenizer st = new StringTokenizer(headerLine," ",false);
				for(int ij=0; st.hasMoreTokens(); ij++)
				{
					String columnName = st.nextToken();
					if ("PID".equals(columnName) && PIDcolumn == -1)
						PIDcolumn = ij;
					else if ("TIME".equals(columnName) && TIMEcolumn == -1)
						TIMEcolumn = ij;
					
					if (PIDcolumn != -1 && TIMEcolumn != -1)
						break;
				}
				if (PIDcolumn != -1 && TIMEcolumn != -1)
					break;
			}
		    
		    
		    if (PIDcolumn==-1)
		    	return false;
		    

		    // Matches lines where busybox is followed by httpd; the bracketed letters again
		    // exclude the grep process itself.
		    res = ShellCommand.start(new String[] { execPathEscaped + "ps | "+execPathEscaped+"grep \"[b]usybox.\\+ [h]ttpd\"" }, runAsRoot, true);
		    error = res.errorMessage;
		    result = res.exitCode;
		    output = res.outputText;
		    if (error!=null || result!=0) {
		    	logger.logError("Executing PID command error 2: \""+error+"\" - Exit code: "+result+" - Returned: \""+output+"\"", "");
		    	return false;
		    }
		    if (output==null || output.trim().equals("")) {
		    	return false;
		    }
		    
		    int usePid = -1;
		    ArrayList<Integer> possiblepid = new ArrayList<Integer>();
		    outputl = output.split("\n");
		    for(String processLine : outputl)
			{
				StringTokenizer st;
				String pidname;
				try {
					// Token 0 is read first, then PIDcolumn more tokens, so pidname ends at index
					// PIDcolumn. For example, header "USER PID ..." gives PIDcolumn 1, and "1234"
					// is taken from "root 1234 1 ... busybox httpd ... :8080".
					st = new StringTokenizer(processLine," ",false);
					pidname = st.nextToken();
				} catch (Exception e) {
					continue;
				}
				for(int ij=0; ij<(PIDcolumn); ij++)
				{
					try {
						pidname = st.nextToken();
					} catch (Exception e) {
					}
				}
				int j = -1;
				try {
					j = Integer.parseInt(pidname);
				} catch (Exception e) {
				}
				// A field that isn't a number leaves j at -1, so that line is skipped.
				if (j != -1) {
					// Prefer the process bound to our port
					if (processLine.matches(".*:" + port + "(\\D.*)?")) {
						usePid = j;
					}
					possiblepid.add(j);
				}
			}
		    
		    if (possiblepid.size()==0)
		    	return false;
		    
		    // A port match wins. Without one, the last listed PID is used: PIDs [310, 452] with no
		    // match give "kill 452".
		    String pidText = "";
		    if (usePid!=-1)
		    	pidText = "" + usePid;
		    else
		    	pidText = ""+possiblepid.get(possiblepid.size()-1);
		    
			killCommand = "kill "+pidText;
			logger.logUpdate("Got PID '"+pidText+"'", "");
			return true;
		} catch (Exception e) {
			Log.e("pid err", "pid err", e);
			logger.logError("Error getting PID: "+e.getMessage(), "");
			return false;
		}
	}
	
	
	/**
	 * Returns the config path httpd should load. An existing custom config is used as it is.
	 * Otherwise configDir/httpd.conf is copied into webDir with %customconfig% replaced by
	 * generated rules. That text is also saved to the custom location when the option is on but
	 * the file doesn't exist yet.
	 */
	public String writeConfigFile() throws Exception {
		
		if (servers.general_customlocationconfig_enable && FileUtils.fileExists(servers.general_customlocationconfig_location))
			return servers.general_customlocationconfig_location;

		logger.logUpdate("Creating web configuration file.", null);
		String data = FileUtils.readFileText(configDir + "httpd.conf");
		
		String customConfig = "";
		customConfig += "\n";
		boolean allow = true;
		for (DataSaveServersAllowedIP servers_allowedip : servers.general_data_allowedip) {
			if (servers_allowedip.general_allowblockip.equals("onlyallow")) {
				allow = false;
				customConfig += "A:"+servers_allowedip.general_ip+"\n";
			} else if (servers_allowedip.general_allowblockip.equals("block")) {
				customConfig += "D:"+servers_allowedip.general_ip+"\n";
			}
		}
		if (allow) {
			customConfig += "A:*\n";
		} else {
			customConfig += "D:*\n";
		}
		customConfig += "\n";
		
		for (DataSaveServersRoots servers_root : servers.general_data_roots) {
			String uselocation = servers_root.general_docroot;
			// Root paths are made relative to the main docroot. Docroot /sdcard/www with root
			// /sdcard/www/private gives "/private:user:pass".
			if (uselocation.startsWith(servers.general_docroot)) {
				uselocation = uselocation.substring(servers.general_docroot.length(), uselocation.length());
			}
			if (!uselocation.startsWith("/")) {
				uselocation = "/"+uselocation;
			}
			customConfig += uselocation+":"+servers_root.general_username+":"+servers_root.general_password+"\n";
		}
		customConfig += "\n";
		
		for(DataSaveServersOther data_dlo : servers.general_data_other)
		{
			customConfig += data_dlo._webnative_ext + ":"+data_dlo._webnative_mime+"\n";
		}
		customConfig += "\n";
		
		// quoteReplacement keeps any $ or \ in passwords, paths or MIME entries literal instead of
		// being read as group references.
		data = data.replaceAll("%customconfig%", Matcher.quoteReplacement(customConfig));
		
		FileUtils.writeFileText(webDir + "httpd.conf", data);
		if (servers.general_customlocationconfig_enable && !FileUtils.fileExists(servers.general_customlocationconfig_location)) {
			FileUtils.writeFileText(servers.general_customlocationconfig_location, data);
			return servers.general_customlocationconfig_location;
		}
		return webDir + "httpd.conf";
	}
	
	
	@Override
	public String getThreadClassName() {
		return "ClassThreadWebNative";
	}

}
