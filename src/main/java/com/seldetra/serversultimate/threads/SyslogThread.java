/*
 * Receives UDP datagrams and records their text in the app log, a rotating file, or both,
 * depending on settings. startServer sets up the file handler and socket on serverThread and then
 * loops on receive while running. stop clears running and closes the socket and file handler,
 * which makes the blocking receive throw and ends the loop. When the loop ends while still
 * running, networking is torn down and the server either restarts or stops.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SyslogThread extends ServerLauncher {

	DatagramSocket socket;

	public SyslogThread(Context context, DataSaveSettings ds, DataSaveServers srv) {
		super(context, ds, srv);
	}
	
	/**
	 * pack may be null, in which case the file line has no sender address; otherwise it reads
	 * "time [name] - host - data".
	 */
	public void log(String data, DatagramPacket pack) {
		if(servers._syslog_logtolog) logger.logUpdate(data, pack);
		if(servers._syslog_logtofile) {
			try {
				
				long curDateLong = (new Date()).getTime();
				// Local time to the second; a new formatter is built on each call.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String currentDate = sdf.format(curDateLong);
				
				String line;
				if(pack==null) {
					line = currentDate + " [" + servers.general_name + "] - " + data;
				} else {
					line = currentDate + " [" + servers.general_name + "] - " +
					pack.getAddress().getHostAddress().toString() + " - " +
					data;
				}
				
				// Goes through LineFormatter, so the file receives exactly this line plus a
				// newline.
				logger2.info(line);
			} catch (Exception e) { 
				logger.logError("Error logging to file: '" + data + "'.", pack);
			}
		}
	}

	/**
	 * Set up in startServer only when file logging is on and null otherwise, which is why stop
	 * closes fileHandler inside a try.
	 */
	java.util.logging.FileHandler fileHandler;
	java.util.logging.Logger logger2;

	@Override
	public boolean startServer() {
		logger.sendStatus("Starting server", "starting");
		running = true;

		serverThread = new Thread(new Runnable() {
		    public void run() { 
				try {
					
					if(servers._syslog_logtofile) {
						try {
							String syslogFile = servers._syslog_logtofile_fileloc;
							int syslogSize = servers._syslog_logtofile_maxfilesize;
							int syslogRotation = servers._syslog_logtofile_maxfiles;

							// Resetting the global LogManager closes and removes the handlers of
							// every logger in the process before this file handler is attached.
							java.util.logging.LogManager.getLogManager().reset();
							logger2 = java.util.logging.Logger.getLogger(SyslogThread.class.getName());

					        final java.util.logging.Handler[] handlers = logger2.getHandlers();
					        for(final java.util.logging.Handler h : handlers) { logger2.removeHandler(h); }
					        
							// The size setting is in kilobytes: 100 gives a 102400-byte limit per
							// file. The rotation setting is the number of files, and append mode
							// keeps existing content. An invalid size or count makes FileHandler
							// throw, which the catch below logs.
							fileHandler = new java.util.logging.FileHandler(syslogFile, syslogSize*1024, syslogRotation, true);
						    fileHandler.setFormatter(new LineFormatter());
						    logger2.addHandler(fileHandler);
						    // Stops records from also reaching parent handlers such as the
						    // console.
						    logger2.setUseParentHandlers(false);
						} catch (Exception e) {
							logger.logError("Error preparing logging to file.", "");
						}
					}
					
					// When no socket can be opened, the server stops at once with a logged
					// message.
					socket = socketHelper.openDefaultDatagramSocket();
					if(socket==null) {
						stopWithLog("Error, no datagramsocket server could be created.", null);
						return;
					}
					
					socketHelper.addPortForwardingRules();
					socketHelper.applyUpnpMappings();
					socketHelper.startNetworking();

			        try { Thread.sleep(200); } catch (Exception er) { }

					//here starts the works
					logger.logUpdate("Listening for udp messages (syslog).", null);

					int acceptError = 0;
					while(running) {
		                
		                try {
		                    // A new 2048-byte buffer per datagram; a longer datagram is cut to the
		                    // buffer length.
		                    byte[] buf = new byte[2048];
		                    DatagramPacket pack = new DatagramPacket(buf, buf.length);
		                    socket.receive(pack);

		                    socketHelper.vibrateOnConnect();
		                    if(!socketHelper.isAddressAllowed(pack.getAddress())) {
			                    logger.logError("IP not allowed.", pack);
		                    } else {
		                    // getLength limits decoding to the bytes actually received, using the
		                    // platform default charset.
		                    String syslogmessage = new String(pack.getData(), 0, pack.getLength());
		                    log(syslogmessage, pack);
		                    }
							// Any successful receive resets the counter, including one from a
							// disallowed address.
							acceptError = 0;
		                    
		                } catch (Exception e) {
		        			acceptError++;
		                    // After stop closes the socket, receive throws; this check keeps that
		                    // expected failure out of the error log.
		                    if(running==true)
		                    	logger.logError("Error accepting/binding socket: " + e.toString(), "");
		                } 
						// The eleventh consecutive failure ends the loop.
						if(acceptError>10) {
							break;
						}
					}

					socketHelper.removePortForwardingRules();
					socketHelper.removeUpnpMappings();
					socketHelper.stopNetworking();
					
					// Still running here means the loop ended through errors: restart if respawn
					// is on, otherwise stop. If stop already ran, running is false and nothing
					// more happens.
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

		// Closing the socket unblocks the pending receive in the loop.
		try { socket.close(); } catch (Exception e) { }
		try { fileHandler.close(); } catch (Exception e) { }
		
		logger.sendStatus("Server stopped", "stopped");
		return true;
	}
	
	/**
	 * Writes only the message and a newline, with no timestamp or level, because log already
	 * builds the whole line.
	 */
	private static class LineFormatter extends java.util.logging.Formatter {
	    @Override
	    public String format(java.util.logging.LogRecord rec) {
	        StringBuffer buf = new StringBuffer();
	        buf.append(rec.getMessage());
	        buf.append("\n");
	        return buf.toString( );
	    }
	}

	@Override
	public String getThreadClassName() {
		return "ClassThreadSyslog";
	}
}
