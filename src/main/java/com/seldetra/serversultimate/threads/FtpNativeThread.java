/*
 * Launches a native FTP server as an external shell process: startServer builds a tcpsvd command line
 * that hands each connection to ftpd, and runScript pipes that command into an sh (or su -c sh)
 * child on its own thread. A reader loop then logs the child's output until running is cleared,
 * and it stops the server when it sees a fatal message. findPid runs on the script thread right
 * after the command is written and stores the kill command that stop later runs. If no PID is
 * found, stop falls back to killall on the executable name. rootMode is set once in the
 * constructor and decides whether launch, ps and kill all go through su.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;
import android.util.Log;

import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ShellCommand;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class FtpNativeThread extends ServerLauncher {
	
/**
 * Runs the child shell and its output reader; runScript replaces it on each call.
 */
Thread thread;
	
	/**
	 * Root is required when port forwarding is on, as well as when root use is asked for directly,
	 * and the same flag is reused by findPid and stop for their ps and kill commands.
	 */
	public FtpNativeThread(Context context1, DataSaveSettings settings1, DataSaveServers servers1) {
		super(context1, settings1, servers1);

		// If root or port forwarding is set, we set rootMode to true.
		if (servers.general_useroot==true || servers.general_ports_portforwarding==true)
			rootMode = true;
		else
			rootMode = false;
	}

	
	/**
	 * Directory prefix taken from DataOther in startServer and placed before every command run here:
	 * tcpsvd, ftpd, ps, grep and the kill command.
	 */
	String execPath = "";
	/**
	 * Executable name used for the killall fallback when no PID is known.
	 */
	String execFilename = "";
	boolean rootMode = true;
	
	
	/**
	 * Each script entry is written as one line to the shell's stdin, followed by exit, so the
	 * shell ends once the commands return. stderr is merged into stdout, so error text from the
	 * server also reaches the line classifier below. Returns at once, because all the work happens
	 * on the new thread.
	 */
	public void runScript(final String script[], final boolean asroot1, final String name) throws Exception {
		thread = new Thread(new Runnable() {
			public void run() {
				Process child = null;
				try {
					boolean runAsRoot1 = asroot1;
					String cmd[] = new String[1];
					cmd[0] = "sh";
					
					if (runAsRoot1==true) {
						logger.logUpdate("Started "+name+" server as root.",null);
						cmd = new String[] { "su", "-c", "sh" };
					} else {
						logger.logUpdate("Started "+name+" server.",null);
					}
					child = new ProcessBuilder().command(cmd).redirectErrorStream(true).start();
					DataOutputStream os = new DataOutputStream(child.getOutputStream());

					for (String cmd1 : script)
						os.writeBytes(cmd1 + "\n");
					os.writeBytes("exit\n");
					os.flush();
					
					
					
					// Called right after the command is written, so the server may not be listed
					// by ps yet; on failure the killall fallback is left for stop to use.
					if (findPid()==false) {
						// We could not get the PID.
						killCommand = "killall "+execFilename;
						logger.logError("Couldn't get process PID. This will only give problems if multiple servers of this type are running.","");
					}
					
					BufferedReader reader = new BufferedReader(new InputStreamReader(child.getInputStream()));
			        String line = null;
			        while (running) {
			        	// ready() is polled rather than blocking in readLine, so the loop can
			        	// notice that running has turned false; when idle it checks every 200 ms.
			        	if (reader.ready()) {
				        	line = reader.readLine();
				        	
				        	if (line==null || line.trim().equals(""))
					       		continue;
					       	
					       	// Matching is by substring, so "Permission denied: /x" stops the whole
					       	// server, while "error reading" is only logged as an error, and all
					       	// other lines are logged as info.
					       	if (line.contains("Aborting") || line.contains("already in use") || line.toLowerCase().contains("permission denied")) {
									logger.logError(line,null);
									stop();
									return;
							} else if (line.contains("can\'t open") || line.contains("No such device") || line.contains("already in use") || line.toLowerCase().contains("error") || line.toLowerCase().contains("denied")) {
								logger.logError(""+line,null);
							} else {
								logger.logUpdate(""+line,null);
							}
			        	} else {
			        		try { Thread.sleep(200); } catch (Exception e) {}
			        	}
			        }
				} catch (Exception e) {
			        // Any failure to spawn or read the child stops the server with this message.
			        stopWithLog("Error "+name+": "+e.getMessage(),null);
			    } finally {
			    	if (child != null)
			    		child.destroy();
			    }
			}
		});
		thread.start();
	}
	
	
	
	
	
	
	
	/**
	 * Builds and launches the command on serverThread and returns true at once. Example: verbose
	 * on, 5 simultaneous, 2 per IP, all interfaces, port 2121 and uploads on give "tcpsvd -Ev -c 5
	 * -C 2 0 2121 <execPath>ftpd -w <docroot>", and execPath is then placed before the whole line
	 * in script1.
	 */
	@Override
	public boolean startServer() {
		logger.sendStatus("Starting server","starting");
		running = true;
		serverThread = new Thread(new Runnable() {  
		     public void run() {
		    	try {
			    	logger.logUpdate("Preparing.",null);
			    	
			       	DataOther data1 = socketHelper.createBusyboxExecInfo();
			       	execFilename = data1._exec_filename;
					execPath = data1._exec_path_escaped_inclspace;
					
					
					String startCmd = "";
					
					startCmd+="tcpsvd ";
					
					// -E and the optional v are merged into one flag token.
					startCmd+=""+"-E";
					if (servers.general_mode_verbose==true)
						startCmd+="v";
					startCmd+=" ";
					
					// Zero means unset for these limits, so the flag is left out entirely.
					if (servers.general_connections_simult!=0)
						startCmd+="-c "+servers.general_connections_simult+" ";
					if (servers.general_connections_perip_max!=0) {
						startCmd+="-C "+servers.general_connections_perip_max;
						// The per-IP message is attached after a colon, as in "-C 2:busy".
						if (!servers.general_connections_perip_max_message.equals(""))
							startCmd+=":"+FileUtils.escapeFilePath(servers.general_connections_perip_max_message);
						startCmd+=" ";
					}
					if (servers.general_backlog!=0)
						startCmd+="-b "+servers.general_backlog+" ";
					
					// A named interface is resolved to its address, and nothing is appended if it
					// cannot be parsed; "all" becomes 0, tcpsvd's wildcard for every address.
					if (!servers.general_bindtointerface.equals("all")) {
						InetAddress ia = NetworkUtils.parseHostAddress(servers.general_bindtointerface);
						if (ia!=null)
							startCmd+=""+ia.getHostAddress()+" ";
						else
							startCmd+="0 ";
					} else {
						startCmd+="0 ";
					}
					
					
					// The forwarded port is used only when forwarding is on and a nonzero
					// forwarded port is set; port is also what findPid looks for in the tcpsvd
					// line.
					if (servers.general_ports_portforwarding==true && servers.general_port1_portforwarding!=0) {
						startCmd+=""+servers.general_port1_portforwarding+" ";
						port = servers.general_port1_portforwarding;
					} else {
						startCmd+=""+servers.general_port1+" ";
						port = servers.general_port1;
					}
					
					startCmd+=execPath+"ftpd ";
					if (servers.general_allowupload==true)
						startCmd+="-w ";
					if (servers.general_timeout_idle!=0) 
						startCmd+="-t "+servers.general_timeout_idle+" ";
					if (servers.general_timeout_absolute!=0) 
						startCmd+="-T "+servers.general_timeout_absolute+" ";
					
					
					// The docroot is escaped because the whole line is interpreted by sh.
					startCmd+=FileUtils.escapeFilePath(servers.general_docroot);
					

					logger.logUpdate("FTP Native loading.",null);
					
					String[] script1 = { execPath+startCmd };
					runScript(script1, rootMode, "FTP");
					
					
					socketHelper.applyUpnpMappings();
					socketHelper.startNetworking();


					logger.logUpdate("Listening for connections.",null);
					// Keeps serverThread alive between the start and stop hooks, polling once a
					// second.
					while (running) {
						try { Thread.sleep(1000); } catch (InterruptedException e) {}
					}
					
					
					socketHelper.removeUpnpMappings();
					socketHelper.stopNetworking();
					
					if (running==true)
						stop();
				} catch (Exception e) {
			        stopWithLog("Error: "+e.getMessage(),"");
			    }
		     }
		});
		serverThread.start();
		logger.sendStatus("Server started","started");
		return true;
	}
		

	/**
	 * Set by findPid to "kill <pid>", or by the fallbacks to "killall <name>"; it stays empty
	 * until one of them runs.
	 */
	String killCommand = "";
	
	/**
	 * Clears running so both loops end, then kills the server process. If findPid has not finished
	 * yet, it waits 100 ms once before falling back to killall. Kill failures are logged and never
	 * thrown, and true is always returned.
	 */
	@Override
	public boolean stop() {
		logger.sendStatus("Stopping server","stopping");
		running = false;

		if (killCommand.equals("")) {
			try { Thread.sleep(100); } catch (Exception e) {}
			if (killCommand.equals("")) {
				killCommand = "killall "+execFilename;
			}
		}

		try {
			ShellCommand cmd = ShellCommand.start(new String[] { execPath+killCommand }, rootMode, true);
			String ERROR = cmd.errorMessage;
			int EXIT = cmd.exitCode;
			String RETURN = cmd.outputText;
			if (ERROR==null && EXIT==0) {
				logger.logUpdate("Quit command ok, returned: \""+RETURN+"\"","");
			} else {
				logger.logError("Quit command error: \""+ERROR+"\" - Exit code: "+EXIT+" - Returned: \""+RETURN+"\"","");
			}
		} catch (Exception e) {
			logger.logError("Quit command error: "+e.getMessage(),"");
		}

		logger.sendStatus("Server stopped","stopped");
		return true;
	}
	
	/**
	 * Listening port chosen in startServer; it stays 21 until then.
	 */
	int port = 21;
	
	/**
	 * Runs ps twice. The first pass finds which column of the ps header is PID. The second lists
	 * tcpsvd processes, reads that column from each line, and prefers a line containing the port
	 * with a space on each side, otherwise the last one. Example: header "USER PID ..." gives
	 * column 1, and "root 4242 ... 0 2121 ..." with port 2121 gives "kill 4242".
	 */
	public boolean findPid() {
		// get the pid and such
		try {
			int pidColumn = -1;
			int timeColumn = -1;
			
			// The bracket in [P]ID matches the header but not the grep command's own line.
			ShellCommand cmd = ShellCommand.startWithTimeout(new String[] { execPath+"ps | "+execPath+"grep [P]ID" }, rootMode, true, 16000);
			if (cmd.errorMessage == null && cmd.exitCode == 0) {
				String add = "";
				if (cmd.outputText==null || cmd.outputText.trim().equals(""))
					return false;
				add += "1:"+cmd.outputText;
				String[] lines = cmd.outputText.split("\n");
				for (int j = 0; j < lines.length; j++) {
					lines[j] = lines[j].trim();
					StringTokenizer st = new StringTokenizer(lines[j], " ", false);
					for (int k = 0; st.hasMoreTokens(); k++) {
						String it = st.nextToken();
						if ("PID".equals(it) && pidColumn == -1) {
							pidColumn = k;
						} else if ("TIME".equals(it) && timeColumn == -1) {
							timeColumn = k;
						}
						if (pidColumn != -1 && timeColumn != -1)
							break;
					}
					if (pidColumn != -1 && timeColumn != -1)
						break;
				}
				// Only the PID column is required; the TIME position is recorded but not needed to
				// continue.
				if (pidColumn==-1)
					return false;
			} else {
				logger.logError("Executing PID command error 1: \""+cmd.errorMessage+"\" - Exit code: "+cmd.exitCode+" - Returned: \""+cmd.outputText+"\"","");
				return false;
			}
			
			
			
			// getting 1 PID of the running tcpsvd
			cmd = ShellCommand.startWithTimeout(new String[] { "" + execPath+"ps | "+execPath+"grep \"[b]usybox.\\+ [t]cpsvd\"" }, rootMode, true, 10000);
			// The preceding grep uses bracketed letters so it never lists itself, and it keeps
			// only lines where busybox is followed by tcpsvd.
			if (cmd.errorMessage == null && cmd.exitCode == 0) {
				String add = "";
				if (cmd.outputText==null || cmd.outputText.trim().equals(""))
					return false;
				add += "2:"+cmd.outputText;
				Integer pid = -1;
				Integer pref = -1;
				List<Integer> pids = new ArrayList<Integer>();
				
				String[] lines = cmd.outputText.split("\n");
				for (int j = 0; j < lines.length; j++) {
					try {
						StringTokenizer st = new StringTokenizer(lines[j], " ", false);
						// The first token is read, then pidColumn more, so spid ends on the PID column;
						// missing tokens are ignored and leave the last one read.
						String spid = st.nextToken();
						for(int t=0; t<pidColumn; t++) {
							try {
								spid = st.nextToken();
							} catch (Exception e) { 
							}
						}
						pid = -1;
						try {
							pid = Integer.parseInt(spid);
						} catch (Exception e) {
						}
						
						// A line matching the port makes its PID preferred, and later matches
						// overwrite earlier ones.
						if (pid != -1 && lines[j].contains(" "+port+" ")) {
							pref = pid;
							add += "pref:"+pid;
						}
						if (pid != -1) {
							pids.add(pid);
						}
					} catch (Exception e) {
					}
				}
				if (pids.size()==0)
					return false;

				add += "3:"+pids.size();
				String pidText = "";
				if (pref != -1)
					pidText += pref;
				else
					pidText += pids.get(pids.size() - 1);
				killCommand = "kill "+pidText;
				logger.logUpdate("Got PID '"+pidText+"'","");
				
				return true;
			} else {
				logger.logError("Executing PID command error 2: \""+cmd.errorMessage+"\" - Exit code: "+cmd.exitCode+" - Returned: \""+cmd.outputText+"\"","");
				return false;
			}
		} catch (Exception e) { 
			Log.e("pid err", "pid err", e);
			logger.logError("Error getting PID: "+e.getMessage(),"");
			return false;
		}
	}
	
	
	 @Override
	 public String getThreadClassName() {
         return "ClassThreadFTPNative";
    }
	
}
