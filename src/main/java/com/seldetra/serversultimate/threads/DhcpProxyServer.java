/*
 * Receives DHCP on two UDP sockets and hands selected client requests to DhcpReplyThread. The
 * port-2 loop binds general_port2 (4011, the PXE port) and dispatches message types 1 and 3. The port-1 loop uses the
 * socket socketHelper creates and dispatches only type 1, logging type 3 as ignored. stop() clears
 * the shared running flag and closes both sockets, which makes a blocked receive throw so each
 * loop can end. A loop gives up after more than 10 consecutive errors, then restarts or stops
 * depending on general_respawnonerror.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.threads.handlers.dhcp.DhcpReplyThread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.dhcp4java.DHCPConstants;
import org.dhcp4java.DHCPPacket;

public class DhcpProxyServer extends ServerLauncher {

	/**
	 * Runs the port-2 loop, while the inherited serverThread runs the port-1 loop.
	 */
	Thread listenerThread;
	DatagramSocket port1Socket = null;
	DatagramSocket port2Socket = null;
	/**
	 * Each receive uses a fresh buffer of this size, so a longer datagram is cut to 2048 bytes.
	 */
	int bufferSize = 2048;


    public DhcpProxyServer(Context context, DataSaveSettings data_settings, DataSaveServers servers) {
		super(context, data_settings, servers);
    }

    /**
     * Every dispatched request gets its own DhcpReplyThread, so the receiving loop goes straight
     * back to listening. The thread is given the receiving socket and the raw datagram.
     */
    public void dispatchRequest(DatagramSocket socket, DHCPPacket request, DatagramPacket inpacket) {
    	
    	DhcpReplyThread dhcprt = new DhcpReplyThread(this.context, logger, this.servers);
    	dhcprt.setSocket(socket);
    	dhcprt.setPacket(inpacket);
    	
    	dhcprt.start();
    }


	@Override
	public boolean startServer() {
		logger.sendStatus("Starting server", "starting");
		running = true;
		// Each listener starts its own thread, so startServer returns without waiting for either socket
		// to bind.
		startPort2Listener();
		startPort1Listener();
		logger.sendStatus("Server started", "started");
		return true;
	}


	@Override
	public boolean stop() {
		logger.sendStatus("Stopping server", "stopping");
		running = false;
		// Each close sits in its own try, so a socket that was never created doesn't prevent
		// closing the other.
		try {
			port1Socket.close();
		} catch (Exception e) {}
		try {
			port2Socket.close();
		} catch (Exception e) {}
		logger.sendStatus("Server stopped", "stopped");
		return true;
	}
	
	public void startPort2Listener() {

		listenerThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					
					logger.logUpdate("Preparing for '" + servers.general_port2+"'.", null);
					port2Socket = socketHelper.openDatagramSocket(servers.general_port2);
					if (port2Socket==null) {
						stopWithLog("Error, no datagramsocket server on '" + servers.general_port2+"' could be created.", null);
						return;
					}
	
					try {
						Thread.sleep(100);
					} catch (Exception e) {}
					

	        		logger.logUpdate("Listening for requests on '" + servers.general_port2+"'.", null);
					
	        		DatagramPacket inpacket;
					
	        		int errors = 0;
					// The error counter resets after every handled packet. Only 11 exceptions in a
					// row end the loop, such as those thrown once stop() closes the socket.
					while(running) {						
	        			try {
	        				byte[] indata = new byte[bufferSize];
	        				inpacket = new DatagramPacket(indata, indata.length);
	        				
	        				port2Socket.receive(inpacket);
	        				socketHelper.vibrateOnConnect();	
	        				
	    					if (!socketHelper.isAddressAllowed(inpacket.getAddress())) {
	    						logger.logError("IP not allowed on '" + servers.general_port2+"'.", inpacket);
	    						errors=0;
	    						continue;
	    					}
	    					
	    					logger.logUpdate("New connection on '" + servers.general_port2+"'.", inpacket);
        					
	    					DHCPPacket dhcppacket = DHCPPacket.getPacket(inpacket);
							if (!dhcppacket.isDhcp()) {
								logger.logError("Not a DHCP request on '" + servers.general_port2+"'.", inpacket);
								errors=0;
								continue;
							}
							
					            
							Byte messageType = dhcppacket.getDHCPMessageType();
					        // Only op 1 (client requests) is handled; datagrams with any other op
					        // are dropped without a log entry.
					        if (dhcppacket.getOp() == DHCPConstants.BOOTREQUEST) {
					            switch (messageType.byteValue()) {
					            case DHCPConstants.DHCPDISCOVER:
					            	dispatchRequest(port2Socket, dhcppacket, inpacket);
					                break;
					            case DHCPConstants.DHCPREQUEST:
					            	dispatchRequest(port2Socket, dhcppacket, inpacket);
					                break;
					            case DHCPConstants.DHCPRELEASE:
									logger.logUpdate("Ignored request: DHCPRELEASE.", inpacket);
					                break;
					            case DHCPConstants.DHCPDECLINE:
									logger.logUpdate("Ignored request: DHCPDECLINE.", inpacket);
					                break;
					            case DHCPConstants.DHCPINFORM:
									logger.logUpdate("Ignored request: DHCPINFORM.", inpacket);
					                break;
					            default:
					            	logger.logError("Unsupported message type: " + messageType + ".", inpacket);
					            }
					        }
							
							
	        				errors=0;
	        				
	        			} catch (Exception e) {
	        				errors++;
	        				if (running)
	        					logger.logError("Error accepting/binding socket on '" + servers.general_port2+"': " + e.toString(), "");
	        			}
	        			if (errors>10) { break; }
					}
					
					
					// Respawn only applies when the loop ended on errors while still running.
					// After stop(), running is false and nothing more happens.
					if (running && servers.general_respawnonerror) {
						logger.logUpdate("Respawning '" + servers.general_port2+"'...", "");
						restart();
					} else {
						if (running)
							stop();
					}
				} catch (Exception e) {
	        		stopWithLog("Error '" + servers.general_port2+"': " + e.getMessage(), "");
				}
			}
			
		});
		
		listenerThread.start();
		
	}
	

	public void startPort1Listener() {
		
		serverThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					logger.logUpdate("Preparing for '" + servers.general_port1+"'.", null);
					port1Socket = socketHelper.openDefaultDatagramSocket();
					if (port1Socket==null) {
						stopWithLog("Error, no datagramsocket server on '" + servers.general_port1+"' could be created.", null);
						return;
					}
					
					socketHelper.addPortForwardingRules();
					socketHelper.applyUpnpMappings();
					socketHelper.startNetworking();
					
					try {
						Thread.sleep(200);
					} catch (Exception e) {}

	        		logger.logUpdate("Listening for requests on '" + servers.general_port1+"'.", null);
					
	        		DatagramPacket inpacket;
					
	        		int errors = 0;
					while(running) {						
	        			try {
	        				byte[] indata = new byte[bufferSize];
	        				inpacket = new DatagramPacket(indata, indata.length);
	        				
	        				port1Socket.receive(inpacket);
	        				socketHelper.vibrateOnConnect();
	        				
	    					if (!socketHelper.isAddressAllowed(inpacket.getAddress())) {
	    						logger.logError("IP not allowed on '" + servers.general_port1+"'.", inpacket);
	    						errors=0;
	    						continue;
	    					}
	    					
	    					logger.logUpdate("New connection on '" + servers.general_port1+"'.", inpacket);
        					

	    					DHCPPacket dhcppacket = DHCPPacket.getPacket(inpacket);
							if (!dhcppacket.isDhcp()) {
								logger.logError("Not a DHCP request on '" + servers.general_port1+"'.", inpacket);
								errors=0;
								continue;
							}
							
					            
							Byte messageType = dhcppacket.getDHCPMessageType();
							if (dhcppacket.getOp() == DHCPConstants.BOOTREQUEST) {
							switch (messageType.byteValue()) {
					            case DHCPConstants.DHCPDISCOVER:
					            	dispatchRequest(port1Socket, dhcppacket, inpacket);

									// The request that follows this discover is expected on the
									// port-2 socket, where type 3 is dispatched.
									logger.logUpdate("Now waiting for request on '" + servers.general_port2+"'.", inpacket);
					                
					                break;
					            case DHCPConstants.DHCPREQUEST:
									logger.logUpdate("Ignored request: DHCPREQUEST.", inpacket);
					                break;
					            case DHCPConstants.DHCPRELEASE:
									logger.logUpdate("Ignored request: DHCPRELEASE.", inpacket);
					                break;
					            case DHCPConstants.DHCPDECLINE:
									logger.logUpdate("Ignored request: DHCPDECLINE.", inpacket);
					                break;
					            case DHCPConstants.DHCPINFORM:
									logger.logUpdate("Ignored request: DHCPINFORM.", inpacket);
					                break;
					            default:
					            	logger.logError("Unsupported message type: " + messageType + ".", inpacket);
					            	break;
					            }
							}
					        
					        
	        				errors=0;
	        			} catch (Exception e) {
	        				errors++;
	        				if (running)
	        					logger.logError("Error accepting/binding socket on '" + servers.general_port1+"': " + e.toString(), "");
	        			}
	        			if (errors>10) { break; }
					}

					
					// The locks are held for exactly as long as the port-1 loop runs.
					socketHelper.removePortForwardingRules();
					socketHelper.removeUpnpMappings();
					socketHelper.stopNetworking();
					
					if (running && servers.general_respawnonerror) {
						logger.logUpdate("Respawning '" + servers.general_port1+"'...", "");
						restart();
					} else {
						if (running)
							stop();
					}
				} catch (Exception e) {
	        		stopWithLog("Error '" + servers.general_port1+"': " + e.getMessage(), "");
				}
				
			}
			
		});
		
		serverThread.start();
		
	}


	@Override
	public String getThreadClassName() {
		return "ClassThreadDHCPProxy";
	}

}
