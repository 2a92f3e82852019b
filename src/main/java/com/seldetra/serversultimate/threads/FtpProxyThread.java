/*
 * Runs an FTP proxy. A server thread accepts client sockets, checks each one against the allow
 * rules, and hands it to a new FtpConnectionThread built from a ProxyConfig assembled from the
 * server settings. Live connections are tracked in a list guarded by this object, which is pruned
 * of finished threads on every add and closed as a whole by stop. stop also closes the listening
 * socket, which ends the blocking accept so the loop sees running turned off. Repeated accept
 * failures end the loop, after which the server either respawns or stops.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.dns.subnet.FtpConnectionThread;
import com.seldetra.serversultimate.dns.subnet.ProxyConfig;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class FtpProxyThread extends ServerLauncher {
	public FtpProxyThread(Context context1, DataSaveSettings settings1, DataSaveServers servers1) {
		super(context1, settings1, servers1);
	}
	
	/**
	 * Null until serverThread creates it; stop copes with that through its catch.
	 */
	ServerSocket serverSocket;
	/**
	 * Guarded by synchronized(this), because both the accept thread and stop use it.
	 */
	List<FtpConnectionThread> connections = new ArrayList<FtpConnectionThread>();
	 
	 /**
	  * Closes every tracked connection but leaves it in the list.
	  */
	 private void closeConnections() {
         synchronized (this) {
                 for (FtpConnectionThread t : connections) {
                         if (t != null) {
                                 t.close();
                         }
                 }
         }
	 }
	 
	 
	 /**
	  * Finished threads are joined, which returns at once since they are dead, then closed and
	  * removed, so the list holds only live connections plus the new one. Removal is done in a
	  * second pass because removing inside the for-each would throw
	  * ConcurrentModificationException.
	  */
	 public void addConnection(FtpConnectionThread t) {
         synchronized (this) {
        	 // Clean up finished connections before adding the new one.
        	 List<FtpConnectionThread> toRemove = new ArrayList<FtpConnectionThread>();
                 for (FtpConnectionThread c : connections) {
                         if (!c.isAlive()) {
                                 try {
                                         c.join();
                                         toRemove.add(c);
                                         c.close();
                                 } catch (InterruptedException e) {
                                 }
                         }
                 }
                 for (FtpConnectionThread c : toRemove) {
                         connections.remove(c);
                 }
                 connections.add(t);
         }
	 }
	 
	 
	 
	/**
	 * Does all setup and accepting on serverThread and returns true immediately.
	 */
	@Override
	public boolean startServer() {
		logger.sendStatus("Starting server","starting");
		running = true;
		serverThread = new Thread(new Runnable() {  
		     public void run() {
		    	 try {
			    	serverSocket = socketHelper.openPrimaryServerSocket();
			    	if (serverSocket==null) {
			    		stopWithLog("Error, no server could be created.", null);
			    		return;
			    	}
			    	if (!running) {
			    		serverSocket.close();
			    		return;
			    	}
			    	
			    	socketHelper.addPortForwardingRules();
			    	socketHelper.applyUpnpMappings();
			    	
			    	socketHelper.startNetworking();
			    	
			    	logger.logUpdate("Loading settings.",null);
			    	
			    	// Keys are set only for enabled option groups, so ProxyConfig never sees keys
			    	// for disabled features, while url syntax and debug output are always written
			    	// as "1" or "0".
			    	Properties p = new Properties();
			    	if (servers._ftpproxy_masquerade_enable==true)
			    		p.setProperty("masquerade_host", servers._ftpproxy_masquerade_host);
			    	if (servers._ftpproxy_transparentgateway_enable==true) {
			    		p.setProperty("auto_host", servers._ftpproxy_transparentgateway_host);
			    		p.setProperty("auto_port", ""+servers._ftpproxy_transparentgateway_port);
			    		if (servers._ftpproxy_transparentgateway_onlyallowthis==true)
				    		p.setProperty("only_auto", "1");
			    		else
			    			p.setProperty("only_auto", "0");
			    	}
			    	if (servers._ftpproxy_customactivepassive_enable==true) {
			    		p.setProperty("use_active", servers._ftpproxy_customactivepassive_active);
			    		p.setProperty("use_passive", servers._ftpproxy_customactivepassive_passive);
			    	}
			    	if (servers._ftpproxy_custombindports_enable==true) {
			    		p.setProperty("server_bind_ports", servers._ftpproxy_custombindports_server);
			    		p.setProperty("client_bind_ports", servers._ftpproxy_custombindports_client);
			    	}
			    	if (servers._ftpproxy_urlsyntax_enable==true)
			    		p.setProperty("enable_url_syntax", "1");
			    	else
			    		p.setProperty("enable_url_syntax", "0");
			    	
			    	p.setProperty("output_debug_info", "0");
			    	
			    	if (servers._ftpproxy_accesscontrol_enable==true) {
			    		p.setProperty("deny_to", servers._ftpproxy_accesscontrol_denyto);
			    		p.setProperty("deny_from", servers._ftpproxy_accesscontrol_denyfrom);
			    		p.setProperty("allow_to", servers._ftpproxy_accesscontrol_allowto);
			    		p.setProperty("allow_from", servers._ftpproxy_accesscontrol_allowfrom);
			    	}
			    	
			    	if (servers._ftpproxy_custommssg_enable==true) {
			    		p.setProperty("msg_connect", servers._ftpproxy_custommssg_connect);
			    		p.setProperty("msg_origin_access_denied", servers._ftpproxy_custommssg_originaccessdenied);
			    		p.setProperty("msg_destination_access_denied", servers._ftpproxy_custommssg_destinationaccessdenied);
			    		p.setProperty("msg_incorrect_syntax", servers._ftpproxy_custommssg_incorrectsyntax);
			    		p.setProperty("msg_internal_error", servers._ftpproxy_custommssg_internalerror);
			    		p.setProperty("msg_masqerade_hostname_dns_error", servers._ftpproxy_custommssg_masqeradehostnamednserror);
			    	}
					
					ProxyConfig config = new ProxyConfig(p);
					
					
					try { Thread.sleep(200); } catch (Exception e) {}
					
					logger.logUpdate("Listening for connections.",null);
			    	// count holds consecutive accept failures and resets on any successful accept,
			    	// so the 11th failure in a row ends the loop. After stop closes the socket,
			    	// accept throws and running is false, so the loop ends on its condition.
			    	int count = 0;
			    	while (running) {
			    		try {
			                // Accept the connection
			                // This method blocks until there somebody connects
			                Socket socket = serverSocket.accept();
			                socketHelper.vibrateOnConnect();
			                
			                // Rejected sockets are closed at once and never reach a connection
			                // thread.
			                if (socketHelper.isAddressAllowed(socket)==false) {
			                	logger.logError("IP not allowed.", socket);
			                	socket.close();
			                } else {
			                	logger.logUpdate("New connection.", socket);
			                	// The connection thread is started before it is added to the list.
			                	FtpConnectionThread conn = new FtpConnectionThread(config, socket, FtpProxyThread.this);
				                conn.start();
				                addConnection(conn);
			                }
			                count = 0;
			            } catch (Exception e) {
			                count++;
			                if (running==true)
			                	logger.logError("Error accepting/binding socket: "+e.toString(),null);
			            }
			        	
			        	if (count>10) {
			        		break;
			        	}
			    	}

			    	socketHelper.removePortForwardingRules();
			    	socketHelper.removeUpnpMappings();
			    	socketHelper.stopNetworking();
			    	
			    	// running is still true only when the loop ended through errors; the server
			    	// then respawns if configured, and otherwise stops.
			    	if (running==true && servers.general_respawnonerror==true) {
			    		logger.logUpdate("Respawning...","");
			    		restart();
			    		return;
			    	}
			    	if (running==true)
						stop();
					return;
					
		    	} catch (Exception e) {
					stopWithLog("Error: "+e.getMessage(),null);
				}
		     }
		});
		serverThread.start();
		logger.sendStatus("Server started","started");
		return true;
	}
	
	/**
	 * Closing the socket ends the blocking accept. Exceptions from either step, such as a null
	 * socket before start, are swallowed, and true is always returned.
	 */
	@Override
	public boolean stop() {
		logger.sendStatus("Stopping server","stopping");
		running = false;
		try {
			serverSocket.close();
        } catch (Exception e2) {
        }
        try {
        	closeConnections();
        } catch (Exception e2) {
        }
		logger.sendStatus("Server stopped","stopped");
		return true;
	}
	
	 @Override
	 public String getThreadClassName() {
         return "ClassThreadFTPProxy";
    }
}
