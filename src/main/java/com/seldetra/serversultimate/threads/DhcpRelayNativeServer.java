/*
 * DHCP relay server (dhcprelaynative1): runs busybox dhcprelay between the client interface and
 * the server interface chosen in viewServerDHCPRelay ("name##ipv4" values), relaying to the server
 * IP when one is set, else by broadcast on the server interface. Like the other native servers it
 * pipes the command into sh (su -c sh as root); the shell prints its PID and then becomes
 * dhcprelay, so stop kills exactly that process. Its output goes to the log; when it ends on its
 * own the server stops with the last line.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.classes.ShellCommand;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

public class DhcpRelayNativeServer extends ServerLauncher {

	String execPath = "";
	/**
	 * "kill <pid>" once the shell has reported its PID; empty before.
	 */
	String killCommand = "";
	boolean runAsRoot = true;

	public DhcpRelayNativeServer(Context context, DataSaveSettings settings, DataSaveServers servers) {
		super(context, settings, servers);
		runAsRoot = servers.general_useroot || servers.general_ports_portforwarding;
	}

	@Override
	public boolean startServer() {
		logger.sendStatus("Starting server", "starting");
		running = true;
		serverThread = new Thread(new Runnable() {
			public void run() {
				try {
					execPath = socketHelper.createBusyboxExecInfo()._exec_path_escaped_inclspace;
					String command = execPath + "dhcprelay " + servers._dhcprelay_client_bindtointerface.split("##")[0] + " "
							+ servers._dhcprelay_server_bindtointerface.split("##")[0] + " " + servers._dhcprelay_server_ip;
					logger.logUpdate("DHCP Relay loading.", null);
					Process process = new ProcessBuilder().command(runAsRoot ? new String[]{"su", "-c", "sh"} : new String[]{"sh"}).redirectErrorStream(true).start();
					DataOutputStream os = new DataOutputStream(process.getOutputStream());
					os.writeBytes("echo $$\nexec " + command.trim() + "\n");
					os.flush();
					BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					killCommand = "kill " + reader.readLine().trim();

					socketHelper.applyUpnpMappings();
					socketHelper.startNetworking();
					String line = "";
					for (String next; running && (next = reader.readLine()) != null; line = next)
						logger.logUpdate(next, null);
					socketHelper.removeUpnpMappings();
					socketHelper.stopNetworking();
					if (running)
						stopWithLog("DHCP relay ended: " + line, null);
				} catch (Exception e) {
					stopWithLog("Error: " + e.getMessage(), null);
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
		if (!killCommand.equals("")) {
			ShellCommand shell = ShellCommand.start(new String[]{killCommand}, runAsRoot, true);
			if (shell == null || shell.errorMessage != null || shell.exitCode != 0)
				logger.logError("Quit command error: " + (shell == null ? "" : shell.errorMessage + " - " + shell.outputText), null);
		}
		killCommand = "";
		logger.sendStatus("Server stopped", "stopped");
		return true;
	}

	@Override
	public String getThreadClassName() {
		return "ClassThreadDHCPRelay";
	}
}
