/*
 * Starts a native TFTP server by building a udpsvd command line that runs tftpd on the configured
 * document root, feeding it to a sh shell (or su -c sh when root is needed) on a background thread
 * and relaying the shell's output to the logger. startServer builds the command and calls
 * runShellCommands, then idles until running is cleared. After the commands are sent, findPid
 * parses ps output to set killCommand to "kill <pid>", and stop later runs killCommand, falling
 * back to "killall <execFilename>". The fields execPath, execFilename, port and killCommand are
 * shared across the server thread, the shell-reader thread and stop.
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

public class TftpNativeServerThread extends ServerLauncher {

    /**
     * Thread that owns the shell process and reads its output; a new one replaces it on every
     * runShellCommands call.
     */
    Thread commandThread;
    String execPath = "";
    String execFilename = "";
    /**
     * Chosen in the constructor and reused for the ps and kill commands, so those run with the
     * same privilege as the server.
     */
    boolean useRoot = true;
    /**
     * Stays empty until findPid or a fallback fills it; stop runs whatever it holds.
     */
    String killCommand = "";
    /**
     * Overwritten in startServer with the port actually used, before findPid needs it to pick the right
     * process line.
     */
    int port = 69;

    public TftpNativeServerThread(Context cont, DataSaveSettings _ss, DataSaveServers _servers) {
        super(cont, _ss, _servers);

        // Root is used whenever it is requested or port forwarding is enabled.
        if (servers.general_useroot || servers.general_ports_portforwarding) {
            useRoot = true;
        } else {
            useRoot = false;
        }
    }

    /**
     * Each command goes to the shell's stdin on its own line, followed by exit so the shell ends
     * after them; output is then read until running goes false.
     */
    public void runShellCommands(final String[] command, final boolean root, final String pass_name) throws Exception {
        commandThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process process = null;
                try {
                    String[] exec = new String[]{"sh"};
                    if (root) {
                        logger.logUpdate("Started " + pass_name + " server as root.", null);
                        exec = new String[]{"su", "-c", "sh"};
                    } else {
                        logger.logUpdate("Started " + pass_name + " server.", null);
                    }

                    // Merging stderr into stdout lets the reader loop below see error messages
                    // from udpsvd and tftpd.
                    process = new ProcessBuilder().command(exec).redirectErrorStream(true).start();

                    DataOutputStream os = new DataOutputStream(process.getOutputStream());
                    for (String cmd : command) {
                        os.writeBytes(cmd + "\n");
                    }
                    os.writeBytes("exit\n");
                    os.flush();

                    // If no PID is found, killall by file name is the fallback, which would also
                    // end other servers started from the same executable.
                    if (!findPid()) {
                        killCommand = "killall " + execFilename;
                        logger.logError("Couldn't get process PID. This will only give problems if multiple servers of this type are running.", "");
                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    // Polling ready() with 200 ms sleeps, rather than blocking in readLine, lets
                    // the loop notice quickly that stop has cleared running.
                    while (running) {
                        if (reader.ready()) {

                            String line = reader.readLine();
                            if (line == null || line.trim().equals("")) {
                                continue;
                            } else if (line.contains("Aborting") || line.contains("already in use") || line.toLowerCase().contains("permission denied")) {
                                logger.logError(line, null);
                                stop();
                                break;
                            } else if (line.contains("can't open") || line.contains("No such device") || line.contains("already in use") || line.toLowerCase().contains("error") || line.toLowerCase().contains("denied")) {
                                logger.logError("" + line, null);
                            } else {
                                logger.logUpdate("" + line, null);
                            }
                        } else {
                            try {
                                Thread.sleep(200);
                            } catch (Exception ex) {
                            }
                        }
                    }


                } catch (Exception ex) {
                    // Any failure in starting the shell or reading its output stops the server
                    // with the message logged.
                    stopWithLog("Error " + pass_name + ": " + ex.getMessage(), null);
                } finally {
                    if (process != null) {
                        try {
                            process.getOutputStream().close();
                            process.getInputStream().close();
                        } catch (Exception ignored) {
                        }
                        process.destroy();
                    }
                }
            }
        });
        commandThread.start();
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadTFTPNative";
    }

    @Override
    public boolean startServer() {
        logger.sendStatus("Starting server", "starting");
        running = true;

        serverThread = new Thread(new Runnable() {
            public void run() {
                try {
                    logger.logUpdate("Preparing.", null);

                    DataOther o = socketHelper.createBusyboxExecInfo();
                    execFilename = o._exec_filename;
                    execPath = o._exec_path_escaped_inclspace;

                    // Example: with verbose on, 10 connections, all interfaces, port 69 and
                    // uploads disabled, this builds "udpsvd -Ev -c 10 0 69 <execPath>tftpd -r
                    // <escaped docroot>".
                    String execute = "udpsvd ";
                    execute += "-E";
                    if (servers.general_mode_verbose) {
                        execute += "v";
                    }
                    execute += " ";
                    // A value of 0 leaves out the -c option.
                    if (servers.general_connections_simult != 0) {
                        execute += "-c " + servers.general_connections_simult + " ";
                    }
                    if (!servers.general_bindtointerface.equals("all")) {
                        InetAddress addr2 = NetworkUtils.parseHostAddress(servers.general_bindtointerface);
                        // If the address cannot be parsed, "0" (all interfaces) is passed.
                        if (addr2 != null) {
                            execute += addr2.getHostAddress() + " ";
                        } else {
                            execute += "0 ";
                        }
                    } else {
                        // "0" is passed when binding to all interfaces.
                        execute += "0 ";
                    }

                    // The forwarded port is used only when forwarding is on and a nonzero port is
                    // set; otherwise the normal port is used.
                    if (servers.general_ports_portforwarding && servers.general_port1_portforwarding != 0) {
                        execute += servers.general_port1_portforwarding + " ";
                        port = servers.general_port1_portforwarding;
                    } else {
                        execute += servers.general_port1 + " ";
                        port = servers.general_port1;
                    }

                    execute += execPath + "tftpd ";
                    // -r is added when uploads are not allowed, and -c when file creation is
                    // allowed.
                    if (!servers.general_allowupload) {
                        execute += "-r ";
                    }
                    if (servers.general_allowfilecreation) {
                        execute += "-c ";
                    }
                    execute += FileUtils.escapeFilePath(servers.general_docroot);

                    logger.logUpdate("TFTP Native loading.", null);
                    // A single array element makes the whole line one shell command.
                    String[] commands = {execPath + execute};
                    runShellCommands(commands, useRoot, "TFTP");

                    // Services start and the start notice is sent as soon as the shell thread is
                    // launched, without waiting for any output from tftpd.
                    socketHelper.applyUpnpMappings();
                    socketHelper.startNetworking();
                    logger.logUpdate("Listening for connections.", null);

                    // The process does the serving; this thread only waits so it can stop services
                    // once running is cleared.
                    while (running) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                        }
                    }

                    socketHelper.removeUpnpMappings();
                    socketHelper.stopNetworking();

                    if (running) {
                        stop();
                    }

                } catch (Exception ex) {
                    stopWithLog("Error: " + ex.getMessage(), "");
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
        running = false;

        // An empty killCommand gets a 100 ms wait, giving a findPid call still in progress a
        // chance to fill it, before falling back to killall.
        if (killCommand.equals("")) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }
            if (killCommand.equals("")) {
                killCommand = "killall " + execFilename;
            }
        }

        try {
            // Failures are logged with the error text, exit code and output; exceptions are
            // ignored so stop always returns true.
            ShellCommand shellCommand = ShellCommand.start(new String[]{execPath + killCommand}, useRoot, true);
            String errormsg = shellCommand.errorMessage;
            int exitvalue = shellCommand.exitCode;
            String returned = shellCommand.outputText;
            if (errormsg != null || exitvalue != 0) {
                logger.logError("Quit command error: \"" + errormsg + "\" - Exit code: " + exitvalue + " - Returned: \"" + returned + "\"", "");
            } else {
                logger.logUpdate("Quit command ok, returned: \"" + returned + "\"", "");
            }
        } catch (Exception e) {
        }

        logger.sendStatus("Server stopped", "stopped");
        return true;
    }

    public boolean findPid() {
        // Two ps passes are used: the first finds which column holds PID, and the second lists
        // busybox udpsvd lines and reads that column. The bracket in "[P]ID" keeps grep from
        // matching its own entry in the ps list.
        try {
            // Execute the "ps" command
            ShellCommand shellCommand = ShellCommand.startWithTimeout(new String[]{execPath + "ps | " + execPath + "grep [P]ID"}, useRoot, true, 16000);

            String errormsg = shellCommand.errorMessage;
            int exitvalue = shellCommand.exitCode;
            String returned = shellCommand.outputText;
            // Any failure returns false, leaving killCommand for the caller's killall fallback.
            if (errormsg != null || exitvalue != 0) {
                logger.logError("Executing PID command error 1: \"" + errormsg + "\" - Exit code: " + exitvalue + " - Returned: \"" + returned + "\"", "");
                return false;
            }

            if (returned == null || returned.trim().equals("")) {
                return false;
            }

            // Find the "PID" column and the position of the "TIME" column
            int pidcolumn = -1;
            int timecolumn = -1;
            // Example: the header "PID USER TIME COMMAND" gives pidcolumn 0 and timecolumn 2; the
            // TIME column only serves to end the scan early.
            for (String line : returned.split("\n")) {
                line = line.trim();
                StringTokenizer st2 = new StringTokenizer(line, " ", false);
                int tokenCount = st2.countTokens();
                for (int i = 0; i < tokenCount; i++) {
                    String column = st2.nextToken();
                    if ("PID".equals(column) && pidcolumn == -1) {
                        pidcolumn = i;
                    } else if ("TIME".equals(column) && timecolumn == -1) {
                        timecolumn = i;
                    }
                    if (pidcolumn != -1 && timecolumn != -1) break;
                }
                // It's no use parsing the rest lines when we have detected "PID" and "TIME"
                if (pidcolumn != -1 && timecolumn != -1) break;
            }

            if (pidcolumn == -1) {
                return false;
            }


            // The bracketed letters again keep the grep process itself out of the matches.
            shellCommand = ShellCommand.start(new String[]{execPath + "ps | " + execPath + "grep \"[b]usybox.\\+ [u]dpsvd\""}, useRoot, true);

            errormsg = shellCommand.errorMessage;
            exitvalue = shellCommand.exitCode;
            returned = shellCommand.outputText;
            if (errormsg != null || exitvalue != 0) {
                logger.logError("Executing PID command error 2: \"" + errormsg + "\" - Exit code: " + exitvalue + " - Returned: \"" + returned + "\"", "");
                return false;
            }

            if (returned == null || returned.trim().equals("")) {
                return false;
            }

            List<Integer> pids = new ArrayList<Integer>();
            int pidfound = -1;
            // Each line is walked token by token up to pidcolumn; if a line runs out of tokens,
            // the exception is swallowed and the last token read is kept. A token that is not a
            // number leaves -1, and that line is skipped.
            for (String line : returned.split("\n")) {
                try {
                    int column_id = 0;
                    StringTokenizer st2 = new StringTokenizer(line, " ", false);
                    String column_val = st2.nextToken();
                    while (column_id < pidcolumn) {
                        try {
                            column_id++;
                            column_val = st2.nextToken();
                        } catch (Exception ex) {
                        }
                    }
                    int pid_value = -1;
                    try {
                        pid_value = Integer.parseInt(column_val);
                    } catch (Exception exx) {
                    }

                    if (pid_value != -1) {
                        // Prefer the process that listens on our port
                        if (line.contains(" " + port + " ")) {
                            pidfound = pid_value;
                        }
                        pids.add(pid_value);
                    }

                } catch (Exception ex) {
                }
            }

            // No PID can be found
            if (pids.size() == 0) {
                return false;
            }

            String pid_to_save = "";
            if (pidfound != -1) {
                pid_to_save += pidfound;
            } else {
                // Without a port match, the last PID listed is used.
                pid_to_save += pids.get(pids.size() - 1);
            }

            // A PID-specific kill replaces the killall fallback, so other servers of this type are
            // left running.
            killCommand = "kill " + pid_to_save;
            logger.logUpdate("Got PID '" + pid_to_save + "'", "");
            return true;
        } catch (Exception ex2) {
            // Unexpected errors are logged and give false.
            Log.e("pid err", "pid err", ex2);
            logger.logError("Error getting PID: " + ex2.getMessage(), "");
        }
        return false;
    }


}
