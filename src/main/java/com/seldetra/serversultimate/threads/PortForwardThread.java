/*
 * Turns each configured port-forwarding rule into iptables command lines, writes them through
 * ShellCommand.startFromScript into a per-server script under the app's files directory, and runs
 * it. startServer builds append (-A) commands, then keeps its worker thread idle until running is
 * cleared. stop clears running and, on its own thread, rebuilds the same rules as delete (-D)
 * commands and runs them the same way. Both methods use the same script path and the
 * iptablesPrefix set by startServer, so startServer is expected to run first.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.classes.ShellCommand;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersRules;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.io.File;
import java.util.ArrayList;

public class PortForwardThread extends ServerLauncher {

    /**
     * Worker that runs the removal script, so stop() returns without waiting for the shell.
     */
    Thread stopThread;
    /**
     * Put before every rule line; startServer's worker sets it and stop reads it back, so both scripts
     * invoke iptables the same way.
     */
    String iptablesPrefix = "";
	
	public PortForwardThread(Context context, DataSaveSettings _dss, DataSaveServers _dsm) {
		super(context, _dss, _dsm);
	
	}

    @Override
    public boolean startServer() {
        logger.sendStatus("Starting server", "starting");
        running = true;
        serverThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // The suffix falls back to the full unique id unless a short id exists with at
                    // least two characters, e.g. a short id "a" is ignored while "ab" is used.
                    String sh_suff = servers.general_uniqueid;
                    if (servers.general_uniqueid_short!=null && servers.general_uniqueid_short.length()>=2) {
                        sh_suff = servers.general_uniqueid_short;
                    }

                    // stop rebuilds the same path, so adding and removing write to one script file
                    // per server.
                    String sh_name = PortForwardThread.this.context.getFilesDir().getAbsolutePath() + File.separator + "portforwarderultimate_" + sh_suff + ".sh";

                    DataOther runPie = socketHelper.createRunPieExecInfo();
                    DataOther iptables = socketHelper.createIptablesExecInfo();

                    // When the iptables info is anything other than the bare "iptables ", the
                    // getBusyboxInfo path is placed in front of it. Each value carries its own
                    // trailing space, as the comparison shows, so concatenation keeps them
                    // separate tokens.
                    if (!iptables._exec_path_escaped_inclspace.equals("iptables ")) {
                        iptablesPrefix = runPie._exec_path_escaped_inclspace + iptables._exec_path_escaped_inclspace;
                    } else {
                        iptablesPrefix = "iptables ";
                    }

                    // Collects one shell line per iptables command, in rule order.
                    ArrayList<String> c = new ArrayList<String>();
                    for (DataSaveServersRules s1 : PortForwardThread.this.servers.general_data_rules) {
                        // Placeholders are filled from the rule, and CRLF becomes LF so a template
                        // with Windows line endings still splits into one command per line. Each
                        // line then gets the prefix.
                        if (s1.general_type.equals("custom")) {
                            String customcommandadd = s1._pf_customcommandadd.replace("%sourceport%", s1._pf_source_port).replace("%destport%", s1._pf_dest_port).replace("%desthost%", s1._pf_dest_host).replace("\r\n", "\n");
                            String customcommandrem = s1._pf_customcommandrem.replace("%sourceport%", s1._pf_source_port).replace("%destport%", s1._pf_dest_port).replace("%desthost%", s1._pf_dest_host).replace("\r\n", "\n");

                            String[] commandp = customcommandadd.split("\n");
                            for (int i = 0; i < commandp.length; i++)
                                c.add(iptablesPrefix + commandp[i]);
                        } else if (s1.general_type.equals("easy") && s1._pf_dest_doexternal) {
                            // The external check comes before plain "easy", so only non-external
                            // easy rules reach the REDIRECT branch, and other types add nothing.
                            // Example: source 8080, host H, port 80 gives "--dport 8080 -j DNAT
                            // --to H:80".
                            c.add(iptablesPrefix + "-A PREROUTING -t nat -p tcp --dport " + s1._pf_source_port + " -j DNAT --to " + s1._pf_dest_host  + ":" + s1._pf_dest_port);
                            c.add(iptablesPrefix + "-A INPUT -p tcp --dport " + s1._pf_source_port + " -m state --state NEW,ESTABLISHED,RELATED -j ACCEPT");

                        } else if (s1.general_type.equals("easy")) {
                            // Local rules redirect the source port to dest_port on this device.
                            // Both easy variants also add an INPUT ACCEPT rule for the source
                            // port.
                            c.add(iptablesPrefix + "-A PREROUTING -t nat -p tcp --dport " + s1._pf_source_port + " -j REDIRECT --to-port " + s1._pf_dest_port);
                            c.add(iptablesPrefix + "-A INPUT -p tcp --dport " + s1._pf_source_port + " -m state --state NEW,ESTABLISHED,RELATED -j ACCEPT");
                        }
                    }

                    // All rule lines go into a single script run; an empty rule list still makes
                    // the call with an empty array.
                    ShellCommand c_run = ShellCommand.startFromScript(sh_name, c.toArray(new String[c.size()]), servers._pf_forceusesu, true);

                    String error = c_run.errorMessage;
                    int exitCode = c_run.exitCode;
                    String output = c_run.outputText;

                    // Success needs both no error message and exit code 0. Otherwise the server is
                    // stopped, with error, exit code and output in the log.
                    if (error == null && exitCode == 0) {
                        logger.logUpdate("IPTables, rules added. " +
                                "Exit code: " + exitCode + " - " +
                                "Returned: \""+output+"\"", "");
                    } else {
                        stopWithLog("IPTables, adding rules error. " +
                                "Error: \""+error+"\" - " +
                                "Exit code: " + exitCode + " - " +
                                "Returned: \""+output+"\"", "");
                    }

                    // Nothing else runs here: the thread wakes every 500 ms to check whether
                    // stop() cleared running. Interrupts are swallowed, so it leaves only through
                    // that flag.
                    while (running && serverThread == Thread.currentThread()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException iee) {
                        }
                        ;
                    }
                } catch (Exception e) {
                    // Any exception while building or running the script stops the server with its
                    // message.
                    stopWithLog("Error starting all: " + e.getMessage(), "");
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
        // Clearing running first lets startServer's loop exit within about 500 ms while removal
        // proceeds.
        running = false;
        final Thread started = serverThread;

        // stop() returns true at once, before the script finishes. "Server stopped" is logged at
        // the end of this thread even after an error.
        stopThread = new Thread(new Runnable() {
			public void run() {
				try {
                    // Wait for startServer's worker so the prefix is set and its rules are added first
                    // (after a restart it ends once a newer worker has replaced it).
                    if (started != null) {
                        started.join();
                    }

                    String sh_suff = servers.general_uniqueid;
                    if (servers.general_uniqueid_short!=null && servers.general_uniqueid_short.length()>=2) {
                        sh_suff = servers.general_uniqueid_short;
                    }

                    String sh_name = PortForwardThread.this.context.getFilesDir().getAbsolutePath() + File.separator + "portforwarderultimate_" + sh_suff + ".sh";

                    ArrayList<String> c = new ArrayList<String>();
                    for (DataSaveServersRules s1 : PortForwardThread.this.servers.general_data_rules) {
                        // Mirrors startServer rule by rule, using the removal template for custom rules
                        // and -D with identical arguments for easy rules, so each added rule is
                        // matched for deletion.
                        if (s1.general_type.equals("custom")) {
                            String customcommandadd = s1._pf_customcommandadd.replace("%sourceport%", s1._pf_source_port).replace("%destport%", s1._pf_dest_port).replace("%desthost%", s1._pf_dest_host).replace("\r\n", "\n");
                            String customcommandrem = s1._pf_customcommandrem.replace("%sourceport%", s1._pf_source_port).replace("%destport%", s1._pf_dest_port).replace("%desthost%", s1._pf_dest_host).replace("\r\n", "\n");

                            String[] commandp = customcommandrem.split("\n");
                            for (int i = 0; i < commandp.length; i++)
                                c.add(iptablesPrefix + commandp[i]);
                        } else if (s1.general_type.equals("easy") && s1._pf_dest_doexternal) {
                            c.add(iptablesPrefix + "-D PREROUTING -t nat -p tcp --dport " + s1._pf_source_port + " -j DNAT --to " + s1._pf_dest_host  + ":" + s1._pf_dest_port);
                            c.add(iptablesPrefix + "-D INPUT -p tcp --dport " + s1._pf_source_port + " -m state --state NEW,ESTABLISHED,RELATED -j ACCEPT");

                        } else if (s1.general_type.equals("easy")) {
                            c.add(iptablesPrefix + "-D PREROUTING -t nat -p tcp --dport " + s1._pf_source_port + " -j REDIRECT --to-port " + s1._pf_dest_port);
                            c.add(iptablesPrefix + "-D INPUT -p tcp --dport " + s1._pf_source_port + " -m state --state NEW,ESTABLISHED,RELATED -j ACCEPT");
                        }
                    }

                    ShellCommand c_run = ShellCommand.startFromScript(sh_name, c.toArray(new String[c.size()]), servers._pf_forceusesu, true);

                    String error = c_run.errorMessage;
                    int exitCode = c_run.exitCode;
                    String output = c_run.outputText;

                    if (error == null && exitCode == 0) {
                        logger.logUpdate("IPTables, rules removed. " +
                                "Exit code: " + exitCode + " - " +
                                "Returned: \""+output+"\"", "");
                    } else {
                        // Unlike startServer, a failed removal only logs an error, since the server is
                        // already stopping.
                        logger.logError("IPTables, rules removing error. " +
                                "Error: \""+error+"\" - " +
                                "Exit code: " + exitCode + " - " +
                                "Returned: \""+output+"\"", "");
                    }

                } catch (Exception e) {
                    logger.logError("Error stopping all: " + e.getMessage(), "");
                }

                logger.sendStatus("Server stopped", "stopped");
			}
		});
		stopThread.start();
        return true;
    }
	
	@Override
	public String getThreadClassName() {
		return "ClassThreadPF";
	}
	
}
