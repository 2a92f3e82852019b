/*
 * Base of every server handler. In-app handlers override startServer() and stop() and run their engine
 * in this process. Pack types run in the server pack app (package com.seldetra.serversultimate.<pack>):
 * the default startServer()/stop()/restart() hand the server to the pack by an explicit broadcast
 * "<pack package>.action" (data_type start/stop/restart, the thread class name, the settings, the
 * server record and the mini list), and the pack answers with ServerLogger's ".log" and ".status"
 * broadcasts, which this launcher follows to know whether the server runs.
 */
package com.seldetra.serversultimate.threads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.seldetra.serversultimate.classes.NetworkManager;
import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerLogger;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public abstract class ServerLauncher {

	public Context context;
	public DataSaveSettings settings;
	public DataSaveServers servers;
	public ArrayList<DataSaveServersMini> serversMini;
	public ServerLogger logger;
	public NetworkManager socketHelper;
	public volatile boolean running = false;
	public Thread serverThread;

	public ServerLauncher(Context context, DataSaveSettings settings, DataSaveServers servers) {
		this(context, settings, servers, null);
	}

	public ServerLauncher(Context context, DataSaveSettings settings, DataSaveServers servers, ArrayList<DataSaveServersMini> serversMini) {
		this.context = context;
		this.settings = settings;
		this.servers = servers;
		this.serversMini = serversMini;
		logger = new ServerLogger(context, settings, servers, getThreadClassName());
		socketHelper = new NetworkManager(context, settings, servers, logger);
	}

	/** The original class name of the handler: the log's "from" name and the class a pack runs. */
	public abstract String getThreadClassName();

	/** "packa".."packf" for pack types, "" for in-app handlers. */
	public String getPackName() {
		return "";
	}

	public boolean start() {
		return startServer();
	}

	public boolean isRunning() {
		return running;
	}

	/** Logs an error that ends the server, then stops it. */
	public void stopWithLog(String message, Object otherdata) {
		logger.logErrorStop(message, otherdata);
		stop();
	}

	/** Stops and starts again without letting serviceAll take the stop for the server stopping. */
	public boolean restart() {
		if (!getPackName().equals(""))
			return sendToPack("restart");
		logger.silenced = true;
		try {
			stop();
			return start();
		} finally {
			logger.silenced = false;
		}
	}

	// ---- in-app TCP servers ----

	/** What an in-app TCP server does with each client that its address rules allow. */
	public interface ClientHandler {
		void serve(Socket socket) throws Exception;
	}

	/** The listening socket of a server started by startAccepting; its stop closes it. */
	public ServerSocket listenSocket;

	/**
	 * Starts an in-app TCP server: a thread opens the first port, hands each allowed client to
	 * handler until the server stops or accept fails more than 10 times in a row, then removes its
	 * networking and respawns or stops as the server's settings ask.
	 */
	protected boolean startAccepting(final ClientHandler handler) {
		logger.sendStatus("Starting server", "starting");
		running = true;
		serverThread = new Thread(new Runnable() {
			public void run() {
				try {
					listenSocket = socketHelper.openPrimaryServerSocket();
					if (listenSocket == null) {
						stopWithLog("Error, no server could be created.", null);
						return;
					}
					socketHelper.addPortForwardingRules();
					socketHelper.applyUpnpMappings();
					socketHelper.startNetworking();

					logger.logUpdate("Listening for connections...", "");
					int errors = 0;
					while (running && errors <= 10) {
						try {
							Socket socket = listenSocket.accept();
							socketHelper.vibrateOnConnect();
							if (!socketHelper.isAddressAllowed(socket)) {
								logger.logError("IP not allowed", socket);
								socket.close();
							} else {
								handler.serve(socket);
							}
							errors = 0;
						} catch (Exception e) {
							errors++;
							if (running)
								logger.logError("Error socket: " + e.toString(), "");
						}
					}

					try { listenSocket.close(); } catch (Exception e) { } // stop may have run before the socket was open
					endServing();
				} catch (Exception e) {
					stopWithLog("Error: " + e.getMessage(), "");
				}
			}
		});
		serverThread.start();
		logger.sendStatus("Server started", "started");
		return true;
	}

	/** After a server's accept loop: removes its networking, then respawns or stops as its settings ask. */
	protected void endServing() throws Exception {
		socketHelper.removePortForwardingRules();
		socketHelper.removeUpnpMappings();
		socketHelper.stopNetworking();

		if (running && servers.general_respawnonerror) {
			logger.logUpdate("Respawning...", "");
			restart();
		} else if (running)
			stop();
	}

	// ---- pack path ----

	public String getPackPackage() {
		return "com.seldetra.serversultimate." + getPackName();
	}

	public boolean isPackInstalled() {
		return NetworkUtils.isPackageInstalled(context, getPackPackage());
	}

	BroadcastReceiver packStatusReceiver;

	/** Default: hands the server to its pack; a missing pack is reported and the server stops. */
	public boolean startServer() {
		if (!isPackInstalled()) {
			stopWithLog("The server pack '" + getPackPackage() + "' is not installed, please install it first.", null);
			return false;
		}
		running = true;
		if (packStatusReceiver == null) {
			packStatusReceiver = new BroadcastReceiver() {
				public void onReceive(Context c, Intent intent) {
					if (!servers.general_uniqueid.equals(intent.getStringExtra("server_uniqueid")) || !getThreadClassName().equals(intent.getStringExtra("from")))
						return;
					String status = intent.getStringExtra("data_type");
					if ("starting".equals(status) || "started".equals(status))
						running = true;
					else if ("stopped".equals(status)) {
						running = false;
						try {
							context.unregisterReceiver(this);
						} catch (Exception e) {
						}
						packStatusReceiver = null;
					}
				}
			};
			try {
				context.registerReceiver(packStatusReceiver, new IntentFilter(settings.general_packagename + ".status"));
			} catch (Exception e) {
			}
		}
		return sendToPack("start");
	}

	/** Default: tells the pack to stop the server; for an absent pack the launcher reports the stop itself. */
	public boolean stop() {
		running = false;
		if (!getPackName().equals("") && isPackInstalled())
			return sendToPack("stop");
		logger.sendStatus("Server stopped", "stopped");
		return true;
	}

	boolean sendToPack(String command) {
		try {
			Intent intent = new Intent(getPackPackage() + ".action");
			intent.setPackage(getPackPackage());
			intent.putExtra("data_type", command);
			intent.putExtra("thread_class", getThreadClassName());
			intent.putExtra("server_uniqueid", servers.general_uniqueid);
			intent.putExtra("settings", settings);
			intent.putExtra("server", servers);
			if (serversMini != null)
				intent.putExtra("servers_mini", serversMini);
			context.sendBroadcast(intent);
			return true;
		} catch (Exception e) {
			logger.logError("Error contacting the server pack: " + e.getMessage(), null);
			return false;
		}
	}
}
