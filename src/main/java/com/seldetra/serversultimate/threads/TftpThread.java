/*
 * Runs a TFTP service: a ConnectionAcceptor opened through socketHelper hands out connections, and
 * each allowed one runs as a ClientSession on its own daemon thread. Live sessions are tracked in
 * clients so that stop can end them through closeConnections, which also closes the acceptor. The
 * accept loop, error counting and restart or stop on exit follow the same pattern as the other
 * servers.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.server.lib.tftp.AcceptedConnection;
import com.seldetra.serversultimate.server.lib.tftp.ClientSession;
import com.seldetra.serversultimate.server.lib.tftp.ConnectionAcceptor;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.util.HashSet;

public class TftpThread extends ServerLauncher {

    private ConnectionAcceptor tftpServer;
    /**
     * Access is guarded by synchronizing on the set itself; each session thread adds its entry
     * before starting and removes it when run returns.
     */
    public HashSet<ClientSession> clients = new HashSet<ClientSession>();
    
	public TftpThread(Context context, DataSaveSettings ds, DataSaveServers srv) {
		super(context, ds, srv);
	}
	
	@Override
	public boolean startServer() {
		logger.sendStatus("Starting server", "starting");
		running = true;
		
		serverThread = new Thread(new Runnable() {
		    public void run() { 			
				try {

					tftpServer = new ConnectionAcceptor();
					tftpServer.setTimeout(0);
					tftpServer.open(socketHelper);
					
					socketHelper.addPortForwardingRules();
					socketHelper.applyUpnpMappings();
					socketHelper.startNetworking();

			        try { Thread.sleep(200); } catch (Exception er) { }

					//here starts the works
					logger.logUpdate("Listening for connections.", null);

					int acceptError = 0;
					while(running) {

		                try {
		                    // Blocks until the next connection. A connection from a disallowed
		                    // address is logged and never gets a session.
		                    AcceptedConnection connection = tftpServer.accept();

		                    socketHelper.vibrateOnConnect();
		                    if(!socketHelper.isAddressAllowed(connection.getAddress())) {
			                    logger.logError("IP not allowed...", connection.getAddress());
		                    } else {
		                    logger.logUpdate("New connection.", connection.getAddress());
		                    final ClientSession cs = new ClientSession(connection, servers, logger);
		                    synchronized(clients) {
		                    	clients.add(cs);
		                    }

		        			Thread cst = new Thread(new Runnable() {
		        				public void run() {
		        					try {
		        						// The finally removes the session from clients even if run
		        						// throws.
		        						cs.run();
		        					} finally {
		        						synchronized(clients) {
		        							clients.remove(cs);
		        						}
		        					}
		        				}
		        			});
		        			// Daemon threads, so open sessions do not keep the process alive.
		        			cst.setDaemon(true);
		        			cst.start();
		                    }
							acceptError = 0;
		                    
		                } catch (Exception e) {
		        			acceptError++;
		                    if(running==true)
		                    	logger.logError("Error 76 accepting/binding socket: " + e.toString(), "");
		                } 
						// The eleventh consecutive accept failure ends the loop.
						if(acceptError>10) {
							break;
						}
					}

					socketHelper.removePortForwardingRules();
					socketHelper.removeUpnpMappings();
					socketHelper.stopNetworking();
					
					// Still running here means the loop ended through errors: restart if respawn
					// is on, otherwise stop.
					if(running==true && servers.general_respawnonerror) {
						logger.logUpdate("Respawning...", "");
						restart();
					} else if(running==true) {
						stop();
					}
				} catch (Exception e) {
					stopWithLog("Error: " + e.getMessage(), "");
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

		try { closeConnections(); } catch (Exception e) { }
		
		logger.sendStatus("Server stopped", "stopped");
		return true;
	}
	
	/**
	 * Stops each session while holding the lock, so a finishing session waits to remove itself
	 * until the loop ends, and the set is not changed during iteration. It then closes the
	 * acceptor; a null acceptor before the first start throws a RuntimeException, which is
	 * ignored.
	 */
	public void closeConnections() {
		synchronized(clients) {
			for(ClientSession tftpcs: clients) {
				tftpcs.stop();
			}
		}

		try 
		{
			tftpServer.close();
		} 
		catch (RuntimeException ignored) {}
	}

	@Override
	public String getThreadClassName() {
		return "ClassThreadTFTP";
	}
}
