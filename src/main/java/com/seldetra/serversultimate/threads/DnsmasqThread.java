/*
 * Runs a dnsmasq DNS, DHCP and TFTP daemon as a shell process for one configured server entry.
 * startServer starts a background thread that makes sure the bundled config files exist, builds a
 * per-server config with writeConfig in a work directory, then passes one dnsmasq command line to
 * runCommands. runCommands pipes that line into sh (or su -c sh) and streams the process output
 * into the logger. It also calls findPid so that stop can kill this one instance by PID instead of
 * every dnsmasq process. killCommand and portArgs are the state these steps share, and stop kills
 * the process, clears running so both loops end, and deletes the generated files.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;
import android.util.Log;

import com.seldetra.serversultimate.classes.FileUtils;
import com.seldetra.serversultimate.classes.RootUtils;
import com.seldetra.serversultimate.classes.ShellCommand;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.library.dataserializable.DataStatic;
import com.seldetra.serversultimatepro.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class DnsmasqThread extends ServerLauncher {
    /**
     * Prefix put in front of every shell command in stop and findPid; it stays empty until the
     * server thread reads it from DataOther.
     */
    String execPath = "";
    String execFilename;
    String configDir = "";
    String workDir = "";
    boolean runAsRoot = true;
    /**
     * Parent of the app's files directory, with a trailing separator; the bundled config files are
     * checked under it.
     */
    String baseDir="";
    /**
     * Empty until findPid sets "kill <pid>" or a fallback sets "killall dnsmasq"; stop runs
     * whatever it holds.
     */
    String killCommand = "";
    /**
     * Port flags in command-line form, for example "--port=5353 "; findPid prefers a ps line that
     * contains this text.
     */
    String portArgs = "";

    public DnsmasqThread(Context contextt, DataSaveSettings settingss, DataSaveServers serverss) {
        super(contextt, settingss, serverss);

        // The short id is used only when it has at least two characters, so short id "ab" gives
        // configDir + "dnsmasq1_ab/" as the work directory.
        String uniqueid = "";
        if (servers.general_uniqueid_short!=null && servers.general_uniqueid_short.length()>=2)
            uniqueid = servers.general_uniqueid_short;
        else
            uniqueid = servers.general_uniqueid;
        configDir =  context.getFilesDir().getParent()+"/configfiles/";
        workDir = configDir+"dnsmasq1_"+uniqueid+"/";

        // Root is needed when the user asks for it or when port forwarding is on; the same flag
        // decides whether findPid and stop run as root and whether writeConfig allows TFTP.
        if (servers.general_useroot || servers.general_ports_portforwarding) {
            runAsRoot=true;
        } else {
            runAsRoot=false;
        }

        baseDir = context.getFilesDir().getParent()+ File.separator;

    }

    @Override
    public String getThreadClassName() { return "ClassThreadDNSMasq"; }

    Thread commandThread;
    /**
     * Returns at once; commandThread writes each command and then "exit" into the shell's stdin,
     * then reads the shell's output until running turns false.
     */
    public void runCommands(final String[] setcommands, final boolean setrunasroot, final String setservername) throws Exception {
        commandThread = new Thread(new Runnable(){
            public void run() {
                Process tmp_process = null;
                try {

                    String[] cmd={"sh"};
                    if (setrunasroot) {
                        logger.logUpdate("Started "+setservername+" server as root.", null);
                        cmd=new String[] {"su", "-c", "sh"};
                    } else {
                        logger.logUpdate("Started "+setservername+" server.", null);
                    }

                    // Error output is merged into stdout so dnsmasq's error messages reach the
                    // same reader and get classified below.
                    tmp_process = new ProcessBuilder().command(cmd).redirectErrorStream(true).start();
                    final DataOutputStream tmp_os = new DataOutputStream(tmp_process.getOutputStream());
                    for (String tmp_currcommand : setcommands)
                        tmp_os.writeBytes(tmp_currcommand + "\n");
                    // "exit" follows the commands so the shell ends when they finish instead of
                    // waiting for more input.
                    tmp_os.writeBytes("exit\n");
                    tmp_os.flush();

                    // findPid runs once, right after the commands are flushed; when it fails, stop
                    // falls back to killing every dnsmasq process.
                    if (!findPid()) {
                        killCommand="killall dnsmasq";
                        logger.logError("Couldn't get process PID. This will only give problems if multiple servers of this type are running.", "");
                    }

                    BufferedReader tmp_out = new BufferedReader(new InputStreamReader(tmp_process.getInputStream()));
                    while(running) {
                        // ready() is polled instead of blocking in readLine, so the loop can
                        // notice running turning false; with no output it sleeps 200 ms.
                        if (tmp_out.ready()) {
                            String tmp_line = tmp_out.readLine();
                            if (tmp_line!=null && tmp_line.trim().equals("")==false) {
                                // These lines mean dnsmasq could not run, so the whole server is
                                // stopped; because "already in use" is tested here first, the
                                // later check for that text never fires.
                                if (tmp_line.contains("Aborting") || tmp_line.contains("already in use") || tmp_line.toLowerCase().contains("permission denied")) {
                                    logger.logError(tmp_line, null);
                                    stop();
                                    break;
                                } else if (tmp_line.contains("bad command line")) {
                                    logger.logError(tmp_line, null);
                                } else if (tmp_line.contains("can't open") || tmp_line.contains("No such device") || tmp_line.contains("already in use") || tmp_line.toLowerCase().contains("error") || tmp_line.toLowerCase().contains("denied")) {
                                    logger.logError(tmp_line, null);
                                } else
                                    logger.logUpdate(tmp_line, null);
                            }
                        } else {
                            try {Thread.sleep(200);} catch (Exception e) {}
                        }
                    }



                } catch (Exception e) {
                    // Any exception while starting the shell or reading its output stops the
                    // server and logs the message.
                    stopWithLog("Error " + setservername + ": " + e.getMessage(), null);
                } finally {
                    if (tmp_process != null) tmp_process.destroy();
                }
            }
        });
        commandThread.start();
    }

    @Override
    public boolean startServer() {
        logger.sendStatus("Starting server", "starting");
        running=true;

        serverThread = new Thread( new Runnable() {
            public void run() {
                try {
                    logger.logUpdate("Preparing.", null);

                    DataOther tmp_other = socketHelper.createBusyboxExecInfo();
                    execFilename = tmp_other._exec_filename;
                    execPath = tmp_other._exec_path_escaped_inclspace;

                    File tmpw = new File(baseDir+"configfiles/");
                    // The bundled archive is restored when the configfiles directory or its
                    // version marker file is missing, so a new _version_configfiles value forces a
                    // fresh copy of the templates.
                    if (!tmpw.exists() || !new File(baseDir+"configfiles/"+DataStatic._version_configfiles).exists()) {
                        logger.logUpdate("Copying config data.", null);
                        FileUtils.restoreBackup(context, R.raw.dataconfigfiles, "configfiles", DataStatic._version_configfiles);
                        FileUtils.chmod(configDir+"dnsmasq.conf", "777");
                        FileUtils.chmod(configDir+"udhcpd.conf", "777");
                    }

                    logger.logUpdate("Creating config...", "");
                    // The work directory must exist before writeConfig, which writes resolv.conf
                    // and dnsmasq.conf into it.
                    if (!new File(workDir).exists())
                        new File(workDir).mkdirs();
                    String tmp_configlocation = writeConfig();
                    FileUtils.chmod(tmp_configlocation, "777");

                    // launch DNSMASQ
                    String tmp_commands;
                    // A user-defined start command is used as written except for the
                    // %configlocation% placeholder; "dnsmasq " is still put in front of it below.
                    if (servers._dnsmasq_command_start_enable) {
                        tmp_commands=servers._dnsmasq_command_start;
                        tmp_commands=tmp_commands.replace("%configlocation%", RootUtils.escapeShellPath(tmp_configlocation));
                    } else {
                        portArgs = "";
                        tmp_commands="";

                        // first the DNS ports
                        if (!servers._dnsmasq_dns_enable) {
                            tmp_commands+="--port=0 ";
                            portArgs+="--port=0 ";
                        } else if (servers.general_ports_portforwarding==true && servers.general_port1_portforwarding!=0) {
                            if (servers.general_port1_portforwarding!=53) {
                                tmp_commands+="--port=" + servers.general_port1_portforwarding + " ";
                                portArgs+="--port=" + servers.general_port1_portforwarding + " ";
                            }
                        } else if (servers.general_port1!=53) {
                            tmp_commands+="--port="+servers.general_port1+" ";
                            portArgs+="--port="+servers.general_port1+" ";
                        }

                        // then the DHCP ports
                        if (!servers._dnsmasq_dhcp_enable) {
                            tmp_commands+="--dhcp-alternate-port=0 ";
                            portArgs+="--dhcp-alternate-port=0 ";
                        } else if (servers.general_ports_portforwarding==true && servers.general_port2_portforwarding!=0) {
                            if (servers.general_port2_portforwarding!=67) {
                                tmp_commands+="--dhcp-alternate-port="+servers.general_port2_portforwarding+" ";
                                portArgs+="--dhcp-alternate-port="+servers.general_port2_portforwarding+" ";
                            }
                        } else if (servers.general_port2!=67) {
                            tmp_commands+="--dhcp-alternate-port="+servers.general_port2+" ";
                            portArgs+="--dhcp-alternate-port="+servers.general_port2+" ";
                        }

                        // then the config file and the pid file
                        tmp_commands += "--conf-file="+RootUtils.escapeShellPath(tmp_configlocation)+" --pid-file="+RootUtils.escapeShellPath(workDir+"dnsmasq.pid");
                    }
                    // For example "dnsmasq --conf-file=<config> --pid-file=<workDir>dnsmasq.pid".
                    tmp_commands="dnsmasq "+tmp_commands;

                    logger.logUpdate("DNSMasq loading.", null);
                    String[] tmp_command={tmp_commands};
                    // The array has one element, so the shell gets the whole dnsmasq invocation as
                    // one line.
                    runCommands(tmp_command, runAsRoot, "DNSMasq");

                    socketHelper.applyUpnpMappings();
                    socketHelper.startNetworking();
                    logger.logUpdate("Listening for connections.", null);

                    // This thread only waits; stop() clears running, and then the helpers are shut
                    // down.
                    while(running) {
                        try {Thread.sleep(1000);} catch (InterruptedException e) {}
                    }

                    socketHelper.removeUpnpMappings();
                    socketHelper.stopNetworking();
                    if (running) stop();
                } catch(Exception e) {
                    // Any failure while preparing or launching stops the server with the exception
                    // message.
                    stopWithLog("Error: "+e.getMessage(), "");
                }
            }
        });
        serverThread.start();
        logger.sendStatus("Server started", "started");
        return true;
    }

    @Override
    public boolean stop() {
        logger.sendStatus("Stopping server", "stopping");
        running=false;

        // Waits 100 ms in case findPid is still about to set a PID-based command, and only then
        // falls back to killall.
        if (killCommand.equals("")) {
            try { Thread.sleep(100); } catch (Exception e) {}
            if (killCommand.equals("")) {
                killCommand="killall dnsmasq";
            }
        }

        try {
            // For example execPath + "kill 1234"; the command runs with the same root choice as
            // the server.
            String quit_list = execPath+killCommand;
            ShellCommand shellCommand = ShellCommand.start(new String[]{quit_list}, runAsRoot, true);

            // and check the result
            final String errormsg = shellCommand.errorMessage;
            int exitcode = shellCommand.exitCode;
            String returnt = shellCommand.outputText;
            // Success means no error message and exit code 0; exceptions are swallowed so the file
            // cleanup below still runs.
            if (errormsg==null && exitcode==0)
                logger.logUpdate("Quit command ok, returned: \""+returnt+"\"", "");
            else
                logger.logError("Quit command error: \""+errormsg+"\" - Exit code: "+exitcode+" - Returned: \""+returnt+"\"", "");
        } catch (Exception e) {}

        try {
            // With lease deletion on, the leases file and the work directory contents are removed;
            // otherwise only the generated pid, resolv and config files go, so leases survive a
            // restart.
            if (servers._dnsmasq_dhcp_lease_delete) {
                new File(workDir + "dnsmasq.leases").delete();
                FileUtils.deleteRecursive(new File(workDir), false);
            } else {
                new File(workDir+"dnsmasq.pid").delete();
                new File(workDir+"resolv.conf").delete();
                new File(workDir+"dnsmasq.conf").delete();
            }
        } catch (Exception e) {}

        logger.sendStatus("Server stopped", "stopped");
        return true;
    }

    /**
     * Uses two ps passes: the first finds the header line and the index of its PID column, and the
     * second lists the dnsmasq lines and takes the token at that index. On success it sets
     * killCommand to "kill <pid>" and returns true; on any failure it returns false and leaves
     * killCommand as it was.
     */
    public boolean findPid() {
        try {
            // The bracket in "[P]ID" keeps grep from matching its own command line, so only the ps
            // header line is returned.
            String quit_command = execPath+"ps | "+execPath+"grep [P]ID";
            // The first call gets a 16 second timeout; the second pass uses start without one.
            ShellCommand shellCommand = ShellCommand.startWithTimeout(new String[]{quit_command}, runAsRoot, true, 16000);
            if (shellCommand.errorMessage!=null || shellCommand.exitCode!=0) {
                logger.logError("Executing PID command error 1: \""+shellCommand.errorMessage+"\" - Exit code: "+shellCommand.exitCode+" - Returned: \""+shellCommand.outputText+"\"", "");
                return false;
            }
            // Empty output means no header was found, so the caller's killall fallback applies.
            if (shellCommand.outputText==null || shellCommand.outputText.trim().equals("")) return false;
            String pidData1 = "1:"+shellCommand.outputText;
            String pid_col="";
            String tim_col="";
            String[] linesPIDTIME = shellCommand.outputText.split("\n");
            for (String currentLinePIDTIME : linesPIDTIME) {
                StringTokenizer strtTemp = new StringTokenizer(currentLinePIDTIME.trim(), " ", false);
                for (int i=0; strtTemp.hasMoreTokens(); i++) {
                    String token = strtTemp.nextToken();
                    // Column indexes are kept as strings, and an empty string means not found yet;
                    // only the first PID and TIME headers count.
                    if ("PID".equals(token) && pid_col.equals("")) pid_col=""+i;
                    else if ("TIME".equals(token) && tim_col.equals("")) tim_col=""+i;
                    if (!pid_col.equals("") && !tim_col.equals("")) break;
                }
                if (!pid_col.equals("") && !tim_col.equals("")) break;
            }

            // Only the PID column is required; the TIME column is looked for but not used
            // afterwards.
            if (pid_col.equals("")) {
                return false;
            }

            // "[d]nsmasq" again keeps grep from listing itself.
            quit_command = execPath+"ps | "+execPath+"grep \"[d]nsmasq\"";
            shellCommand = ShellCommand.start(new String[]{quit_command}, runAsRoot, true);
            if (shellCommand.errorMessage!=null || shellCommand.exitCode!=0) {
                logger.logError("Executing PID command error 2: \""+shellCommand.errorMessage+"\" - Exit code: "+shellCommand.exitCode+" - Returned: \""+shellCommand.outputText+"\"", "");
                return false;
            }
            if (shellCommand.outputText==null || shellCommand.outputText.trim().equals("")) return false;

            String pidData2 = "2:"+shellCommand.outputText;
            int prefPid = -1;
            List<Integer> pids = new ArrayList<Integer>();
            String currentLinePIDTIME;
            String[] linesPSNC = shellCommand.outputText.split("\n");
            for (String aLinesPSNC : linesPSNC) {
                currentLinePIDTIME = aLinesPSNC;
                StringTokenizer strtTemp;
                String pidField;
                try {
                    strtTemp = new StringTokenizer(currentLinePIDTIME, " ", false);
                    // Blank lines have no first token and are skipped.
                    pidField = strtTemp.nextToken();
                } catch (Exception e) {
                    continue;
                }
                // a missing token keeps the last one read
                for (int i = 0; i < Integer.parseInt(pid_col); i++) {
                    try {
                        pidField = strtTemp.nextToken();
                    } catch (Exception e) {
                    }
                }
                // -1 marks a token that is not a number; such lines are ignored.
                int pidNumber = -1;
                try {
                    pidNumber = Integer.parseInt(pidField);
                } catch(Exception e) {
                }

                if (pidNumber!=-1) {
                    try {
                        // A line containing this server's port flags or its unique id becomes the
                        // preferred PID; when several lines match, the last one wins.
                        if (!portArgs.equals("") && currentLinePIDTIME.contains(portArgs) || currentLinePIDTIME.contains(servers.general_uniqueid)) {
                            String pidDataPref = "pref:"+pidNumber;
                            prefPid = pidNumber;
                        }
                        pids.add(pidNumber);
                    } catch (Exception e) {
                    }
                }
            }

            if (pids.size()==0) return false;
            String pidData3 = "3:"+pids.size();

            String pid = "";
            // With no preferred match, the last dnsmasq line in ps order is used.
            if (prefPid!=-1)
                pid=""+prefPid;
            else
                pid=""+pids.get(pids.size()-1);

            killCommand="kill "+pid;
            logger.logUpdate("Got PID '"+pid+"'", "");
            return true;

        } catch(Exception e) {
            Log.e("pid err", "pid err", e);
            logger.logError("Error getting PID: " + e.getMessage(), "");
        }
        return false;
    }

    /**
     * Returns the path of the config that dnsmasq should load. An existing custom config is
     * returned untouched, with no generation and no resolv.conf. Otherwise the template's
     * %customconfig% marker is replaced with generated lines and the result is written to the work
     * directory.
     */
    public String writeConfig() throws Exception {
        String config="";
        if (servers.general_customlocationconfig_enable && FileUtils.fileExists(servers.general_customlocationconfig_location)) {
            return servers.general_customlocationconfig_location;
        }

        logger.logUpdate("Creating DNSMasq configuration file.", null);
        config = FileUtils.readFileText(configDir+"dnsmasq.conf");

        String tmp_config = "";
        // "all" means no interface line; any other value is split on "##" and its first part is
        // used only when there are at least two parts, so "wlan0##x" gives "interface=wlan0".
        if (!servers.general_bindtointerface.equals("all")) {
        	String[] interfaceParts = servers.general_bindtointerface.split("##");
        	if (interfaceParts.length>1) {
        		tmp_config += "interface="+interfaceParts[0]+"\n";
        	}
        }
        if (servers._dnsmasq_keepinforeground) tmp_config += "keep-in-foreground\n";
        if (!servers._dnsmasq_daemonize) tmp_config += "no-daemon\n";
        // Same pid path as the command line's --pid-file, so both point at the work directory.
        tmp_config += "pid-file="+workDir+"dnsmasq.pid\n";

        // Same port rules as the command-line flags in startServer, written in config syntax.
        if (!servers._dnsmasq_dns_enable) {
            tmp_config += "port=0\n";
        } else if (servers.general_ports_portforwarding==true && servers.general_port1_portforwarding!=0) {
            if (servers.general_port1_portforwarding!=53) {
                tmp_config += "port=" + servers.general_port1_portforwarding + "\n";
            }
        } else if (servers.general_port1!=53) {
            tmp_config += "port="+servers.general_port1+"\n";
        }

        // Logging
        if (servers._dnsmasq_dns_queries_log) tmp_config += "log-queries\n";

        // Resolve
        String tmp_resolv = "";
        // Without no-resolv, a resolv.conf with two fixed upstream nameservers is written to the
        // work directory and named as dnsmasq's resolv-file; stop deletes it again.
        if (servers._dnsmasq_resolv_noresolv) {
            tmp_config += "no-resolv\n";
        } else {
            tmp_resolv = "";
            tmp_resolv += "nameserver 8.8.8.8\n";
            tmp_resolv += "nameserver 8.8.4.4\n";
            FileUtils.writeFileText(workDir+"resolv.conf", tmp_resolv);
            tmp_config += "resolv-file="+workDir+"resolv.conf\n";
        }

        // DHCP server
        if (!servers._dnsmasq_dhcp_enable) {
            tmp_config += "dhcp-alternate-port=0\n";
        } else if (servers.general_ports_portforwarding==true && servers.general_port2_portforwarding!=0) {
            if (servers.general_port2_portforwarding!=67) {
                tmp_config += "dhcp-alternate-port=" + servers.general_port2_portforwarding + "\n";
            }
        } else if (servers.general_port2!=67) {
            tmp_config += "dhcp-alternate-port=" + servers.general_port2 + "\n";
        }
        // The lease time is always 12h; begin and end come from the settings as they are.
        if (servers._dnsmasq_dhcp_enable)
            tmp_config += "dhcp-range="+servers._dnsmasq_dhcp_iprange_begin+","+servers._dnsmasq_dhcp_iprange_end+",12h\n";

        if (servers._dnsmasq_dhcp_log) tmp_config += "log-dhcp\n";
        // Deleting the leases here as well means every start begins with no leases when the option
        // is on.
        if (servers._dnsmasq_dhcp_lease_delete) new File(workDir + "dnsmasq.leases").delete();
        tmp_config+="dhcp-leasefile="+workDir+"dnsmasq.leases\n";

        // Misc
        tmp_config+="no-hosts\n";

        // TFTP Options
        if (!runAsRoot && servers._dnsmasq_tftp_enable) {
            // TFTP requires root
            logger.logError("TFTP server can't be started since it requires root...", "");
        } else if (servers._dnsmasq_tftp_enable) {
            // TFTP is written only when running as root; the port cannot be set, so a configured
            // port other than 69 is only reported as an error.
            tmp_config+="enable-tftp\n";
            tmp_config+="tftp-root="+servers._dnsmasq_tftp_root+"\n";
            if (servers.general_ports_portforwarding==true && servers.general_port3_portforwarding!=0) {
                if (servers.general_port3_portforwarding!=69) {
                    logger.logError("TFTP port can't be changed...", "");
                }
            } else if (servers.general_port3!=69) {
                logger.logError("TFTP port can't be changed...", "");
            }
        }

        // Everything else in the template stays as it is; only the %customconfig% marker receives
        // the generated lines.
        config = config.replaceAll("%customconfig%", tmp_config);
        FileUtils.writeFileText(workDir+"dnsmasq.conf", config);

        // A custom location that does not exist yet receives the generated config, so later starts
        // return that file unchanged through the first check.
        if (servers.general_customlocationconfig_enable && !FileUtils.fileExists(servers.general_customlocationconfig_location)) {
            FileUtils.writeFileText(servers.general_customlocationconfig_location, config);
            return servers.general_customlocationconfig_location;
        }

        return workDir+"dnsmasq.conf";
    }
}
