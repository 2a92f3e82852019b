/*
 * Starts a native dnsd process through a plain or root shell and stops it again by PID or by
 * process name. startServer writes a hosts-style config from the server entries and builds the dnsd
 * command line. It then hands the command to runShell, which pipes it into a shell on its own
 * thread, calls findPid to record a kill command, and logs the shell output. execPath,
 * execFilename, dnsPort and killCommand are set during startup and read later by findPid and stop,
 * so stop only targets the right process after startServer has filled them.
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
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.library.dataserializable.DataStatic;
import com.seldetra.serversultimatepro.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class DnsNativeThread extends ServerLauncher {

    /**
     * Prefix put in front of every shell command (dnsd, ps, grep, killall, kill); it stays empty
     * until startServer reads it from DataOther.
     */
    String execPath = "";
    /**
     * Process name used by the killall fallback when no PID was found.
     */
    String execFilename = "";

    String configBaseDir = "";
    /**
     * Per-instance directory that holds dnsd.conf; stop deletes it recursively, so it only lives
     * while the server runs.
     */
    String dnsConfigDir = "";
    /**
     * When true, commands go through su, both for the launch and for the PID lookup and kill
     * commands.
     */
    boolean useRoot = true;
    Thread shellThread;

    String appDataDir = "";
    /**
     * Empty means no target is known yet; findPid sets "kill <pid>", otherwise stop or runShell
     * fall back to "killall <execFilename>".
     */
    String killCommand = "";

    /**
     * Overwritten in startServer with the port actually passed to dnsd; findPid uses it to prefer the
     * matching ps row.
     */
    int dnsPort = 53;

    public DnsNativeThread(Context context, DataSaveSettings _settings, DataSaveServers _servers) {
        super(context, _settings, _servers);

        String uniqueid = servers.general_uniqueid;
        // The short id is used only if it has at least two characters; a one-character or null
        // short id keeps the full general_uniqueid.
        if (servers.general_uniqueid_short != null && servers.general_uniqueid_short.length() >= 2)
            uniqueid = servers.general_uniqueid_short;

        configBaseDir = this.context.getFilesDir().getParent() + "/configfiles/";
        // For example, a short id "ab" gives <parent>/configfiles/dnsnative1_ab/, so each server
        // instance gets its own config directory.
        dnsConfigDir = configBaseDir + "dnsnative1" + "_" + uniqueid + "/";

        // Root is needed when it was chosen explicitly or when port forwarding is on.
        useRoot = false;
        if (servers.general_useroot || servers.general_ports_portforwarding)
            useRoot = true;
        // Ends with a separator so startServer can append "configfiles/" directly.
        appDataDir = this.context.getFilesDir().getParent() + File.separator;

    }

    // Runs the given commands in a (root) shell and forwards its output to the log.
    public void runShell(final String[] command, final boolean useRoot, final String name) throws Exception {
        // The shell runs on its own thread so startServer can return while the process output is still
        // being read; the handle is kept in shellThread.
        shellThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process process = null;
                try {
                    // The command is "sh", or "su -c sh" for root, and the real commands are fed
                    // through stdin rather than as arguments.
                    String[] cmd = new String[1];
                    cmd[0] = "sh";
                    if (useRoot) {
                        cmd = new String[3];
                        cmd[0] = "su";
                        cmd[1] = "-c";
                        cmd[2] = "sh";

                        logger.logUpdate("Started " + name + " server as root.", null);
                    } else {
                        logger.logUpdate("Started " + name + " server.", null);
                    }

                    // Merging stderr into stdout lets dnsd error messages reach the same reader
                    // and go through the error classification below.
                    process = new ProcessBuilder().command(cmd).redirectErrorStream(true).start();
                    DataOutputStream stdin = new DataOutputStream(process.getOutputStream());

                    for (String s : command)
                        stdin.writeBytes(s + "\n");
                    // The trailing exit makes the shell end once the given commands return.
                    stdin.writeBytes("exit\n");
                    stdin.flush();

                    // The PID lookup runs right after the commands are written; if it fails, the
                    // killall fallback would end every process with that name.
                    if (!findPid()) {
                        killCommand = "killall " + execFilename;
                        logger.logError("Couldn't get process PID. This will only give problems if multiple servers of this type are running.", "");
                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                    // ready() plus a 200 ms sleep avoids a blocking readLine, so clearing running
                    // ends this loop within about 200 ms.
                    while (running) {
                        if (reader.ready()) {
                            String strLine = reader.readLine();
                            if (strLine == null || strLine.trim().equals("")) {
                                continue;
                            }
                            // These messages are treated as fatal and stop the whole server. Lines
                            // with other error words are only logged as errors, and all remaining
                            // lines are logged as info.
                            if (strLine.contains("Aborting") || strLine.contains("already in use") || strLine.toLowerCase().contains("permission denied")) {
                                logger.logError(strLine, null);
                                stop();
                                break;
                            } else if (strLine.contains("can't open") || strLine.contains("No such device") || strLine.contains("already in use") || strLine.toLowerCase().contains("error") || strLine.toLowerCase().contains("denied")) {
                                logger.logError("" + strLine, null);
                            } else {
                                logger.logUpdate("" + strLine, null);
                            }
                        } else {
                            try {
                                Thread.sleep(200);
                            } catch (Exception ex) {
                            }
                        }
                    }

                } catch (Exception ex) {
                    // Any failure while launching or reading the shell stops the server with the
                    // exception message.
                    stopWithLog("Error " + name + ": " + ex.getMessage(), null);
                } finally {
                    // Ending the shell process also closes its streams.
                    if (process != null)
                        process.destroy();
                }

            }
        });
        shellThread.start();
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadDNSNative";
    }

    @Override
    public boolean startServer() {
        logger.sendStatus("Starting server", "starting");
        // running is set before the worker starts, so both the wait loop and the shell reader loop
        // see it as true.
        running = true;
        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    logger.logUpdate("Preparing.", null);

                    DataOther data_other = socketHelper.createBusyboxExecInfo();
                    execFilename = data_other._exec_filename;
                    // Both exec values must be set here, before runShell, findPid or stop build
                    // their commands from them.
                    execPath = data_other._exec_path_escaped_inclspace;

                    // The bundled config archive is restored when the configfiles directory or its
                    // version marker file is missing, and the two bundled config files are then
                    // made world-writable.
                    if (!new File(appDataDir + "configfiles/").exists() || !new File(appDataDir + "configfiles/" + DataStatic._version_configfiles).exists()) {
                        logger.logUpdate("Copying config data.", null);
                        FileUtils.restoreBackup(context, R.raw.dataconfigfiles, "configfiles", DataStatic._version_configfiles);

                        FileUtils.chmod(configBaseDir + "dnsmasq.conf", "777");
                        FileUtils.chmod(configBaseDir + "udhcpd.conf", "777");
                    }

                    logger.logUpdate("Creating config...", "");
                    if (!new File(dnsConfigDir).exists())
                        new File(dnsConfigDir).mkdirs();
                    String configFile = writeDnsConfig();
                    FileUtils.chmod(configFile, "777");

                    // The config path is shell-escaped because the whole command line is later
                    // parsed by the shell.
                    String cmdString = "dnsd -c " + RootUtils.escapeShellPath(configFile);

                    // "all" means no -i flag is added, and a value that cannot be parsed also
                    // leaves -i off, so dnsd uses its own default.
                    if (!servers.general_bindtointerface.equals("all")) {
                        InetAddress bindAddress = NetworkUtils.parseHostAddress(servers.general_bindtointerface);
                        if (bindAddress != null)
                            cmdString += " -i " + bindAddress.getHostAddress();
                    }

                    // For example, with port forwarding on and general_port1_portforwarding 5353,
                    // this appends " -p 5353" and dnsPort becomes 5353. A forwarding port of 0
                    // falls back to general_port1.
                    if (servers.general_ports_portforwarding && servers.general_port1_portforwarding != 0) {
                        cmdString += " -p " + servers.general_port1_portforwarding;
                        dnsPort = servers.general_port1_portforwarding;
                    } else {
                        cmdString += " -p " + servers.general_port1;
                        dnsPort = servers.general_port1;
                    }

                    // A TTL of 0 adds no -t flag, so dnsd keeps its own default.
                    if (servers._dnsnative_ttlinseconds != 0) {
                        cmdString += " -t " + servers._dnsnative_ttlinseconds;
                    }

                    if (servers._dnsnative_daemonize) {
                        cmdString += " -d";
                    }

                    logger.logUpdate("DNS Native loading.", null);
                    String[] command = new String[]{execPath + cmdString};
                    runShell(command, useRoot, "DNS");
                    // The start callbacks fire as soon as the shell thread is started, not after
                    // dnsd confirms it is listening.
                    socketHelper.applyUpnpMappings();
                    socketHelper.startNetworking();
                    logger.logUpdate("Listening for connections.", null);

                    // This keeps the worker alive, polling once a second, until stop or a fatal
                    // shell line clears running.
                    while (running == true) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex2) {
                        }
                    }
                    socketHelper.removeUpnpMappings();
                    socketHelper.stopNetworking();

                    if (running == true)
                        stop();
                } catch (Exception ex) {
                    stopWithLog("Error: " + ex.getMessage(), "");
                }
            }
        });
        serverThread.start();
        logger.sendStatus("Server started", "started");
        // Always returns true at once; later failures are only reported through stopWithLog on the
        // worker threads.
        return true;
    }

    @Override
    public boolean stop() {
        logger.sendStatus("Stopping server", "stopping");
        // Clearing running ends both the worker wait loop and the shell reader loop.
        running = false;

        try {
            // If findPid has not finished yet, this waits 100 ms for it and then falls back to
            // killall by process name.
            if (killCommand.equals("")) {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                }

                if (killCommand.equals(""))
                    killCommand = "killall " + execFilename;
            }

            // The kill runs with the same root mode and execPath prefix that were used to launch
            // dnsd.
            ShellCommand shellhelper = ShellCommand.start(new String[]{execPath + killCommand}, useRoot, true);
            String errormsg = shellhelper.errorMessage;
            int exitcode = shellhelper.exitCode;
            String text = shellhelper.outputText;
            // A non-null error or a non-zero exit code is logged, but stopping continues, and any
            // exception is swallowed so the config cleanup still runs.
            if (errormsg != null || exitcode != 0)
                logger.logError("Quit command error: \"" + errormsg + "\" - Exit code: " + exitcode + " - Returned: \"" + text + "\"", "");
            else
                logger.logUpdate("Quit command ok, returned: \"" + text + "\"", "");
        } catch (Exception ex) {
        }

        try {
            // Removing the per-instance directory deletes dnsd.conf; the next startServer writes it
            // again.
            FileUtils.deleteRecursive(new File(dnsConfigDir), false);
        } catch (Exception ex) {
        }

        logger.sendStatus("Server stopped", "stopped");
        return true;
    }

    // Looks up the PID of the running dnsd process in the ps output and sets the kill command for it.
    public boolean findPid() {
        try {
            // The bracket in "[P]ID" matches the ps header line without matching the grep command
            // itself. This call is bounded by a 16 second timeout.
            ShellCommand shellhelper = ShellCommand.startWithTimeout(new String[]{execPath + "ps | " + execPath + "grep [P]ID"}, useRoot, true, 16000);
            String errormsg = shellhelper.errorMessage;
            int exitcode = shellhelper.exitCode;
            String text = shellhelper.outputText;
            if (errormsg != null || exitcode != 0) {
                logger.logError("Executing PID command error 1: \"" + errormsg + "\" - Exit code: " + exitcode + " - Returned: \"" + text + "\"", "");
                return false;
            } else {
                if (text == null || text.trim().equals(""))
                    return false;

                String stage = "1:" + text;
                String rows[] = text.split("\n");
                // These are column positions in the ps header, with -1 meaning not found.
                int pid_id = -1;
                int time_id = -1;
                // Rows are scanned until both PID and TIME are found, keeping the first match of
                // each. For example, the header "PID USER TIME COMMAND" gives pid_id 0.
                for (String row : rows) {
                    row = row.trim();
                    StringTokenizer tokens = new StringTokenizer(row, " ", false);
                    for (int id = 0; tokens.hasMoreTokens(); id++) {
                        String token = tokens.nextToken();
                        if ("PID".equals(token)) {
                            if (pid_id == -1)
                                pid_id = id;
                        } else if ("TIME".equals(token)) {
                            if (time_id == -1)
                                time_id = id;
                        }
                        if (pid_id != -1 && time_id != -1)
                            break;
                    }
                    if (pid_id != -1 && time_id != -1)
                        break;
                }

                // Without a PID column the process rows cannot be read, so the kill falls back to
                // killall.
                if (pid_id == -1)
                    return false;

                // The second ps keeps only rows for busybox running dnsd, and the brackets again
                // keep grep from matching its own row.
                shellhelper = ShellCommand.start(new String[]{execPath + "ps | " + execPath + "grep \"[b]usybox.\\+ [d]nsd\""}, useRoot, true);
                errormsg = shellhelper.errorMessage;
                exitcode = shellhelper.exitCode;
                text = shellhelper.outputText;
                if (errormsg != null || exitcode != 0) {
                    logger.logError("Executing PID command error 2: \"" + errormsg + "\" - Exit code: " + exitcode + " - Returned: \"" + text + "\"", "");
                    return false;
                } else {
                    if (text == null || text.trim().equals(""))
                        return false;
                    stage = "2:" + text;

                    int prefered_value = -1;
                    List<Integer> possible_pid = new ArrayList<>();

                    rows = text.split("\n");
                    for (String _row : rows) {
                        try {
                            String row = _row;
                            // The loop skips pid_id tokens to reach the PID column. For example,
                            // the row "1234 root 0:00 busybox dnsd -p 53" with pid_id 0 yields
                            // "1234". Missing tokens are ignored, and token keeps its last value.
                            StringTokenizer tokens = new StringTokenizer(row, " ", false);
                            String token = tokens.nextToken();
                            for (int id = 0; id < pid_id; id++) {
                                try {
                                    token = tokens.nextToken();
                                } catch (Exception ex) {
                                }
                            }

                            int pid = -1;
                            try {
                                // A token that is not a number leaves pid at -1, so that row is
                                // skipped.
                                pid = Integer.parseInt(token);
                            } catch (Exception ex) {
                            }
                            if (pid != -1) {
                                // A row that contains " <port>" or the full unique id becomes the
                                // preferred PID; if several rows match, the last one wins.
                                if ((row + " ").contains(" " + dnsPort + " ") || row.contains(servers.general_uniqueid)) {
                                    stage = "pref:" + pid;
                                    prefered_value = pid;
                                }

                                possible_pid.add(pid);
                            }
                        } catch (Exception ex) {
                        }
                    }

                    if (possible_pid.size() == 0)
                        return false;

                    stage = "3:" + possible_pid.size();
                    String mypid = "";
                    // The preferred PID is used if there is one, otherwise the last candidate. For
                    // example, candidates [1200, 1234] with none preferred give "kill 1234".
                    if (prefered_value != -1) {
                        mypid = prefered_value + "";
                    } else {
                        mypid = possible_pid.get(possible_pid.size() - 1) + "";
                    }
                    killCommand = "kill " + mypid;

                    logger.logUpdate("Got PID '" + mypid + "'", "");
                    return true;
                }
            }
        } catch (Exception ex) {
            Log.e("pid err", "pid err", ex);
            logger.logError("Error getting PID: " + ex.getMessage(), "");
            return false;
        }
    }

    /**
     * Writes one "host<TAB>ip" line per entry in general_data_other into dnsd.conf, replacing the
     * previous file, and returns its path. With no entries the file is empty.
     */
    public String writeDnsConfig() throws Exception {
        logger.logUpdate("Creating DNS configuration file.", null);

        String data = "";
        for (DataSaveServersOther data_other : servers.general_data_other) {
            data += data_other._dnsnative_host + "\t" + data_other._dnsnative_ip + "\n";
        }
        FileUtils.writeFileText(dnsConfigDir + "dnsd.conf", data);

        return dnsConfigDir + "dnsd.conf";
    }


}
