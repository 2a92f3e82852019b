package com.seldetra.serversultimate.servers.data.ftpserver;

import android.util.Log;

/**
 * <code>AUTH &lt;SP&gt; &lt;mechanism-name&gt; &lt;CRLF&gt;</code><br>
 *
 * Switches the control connection to TLS when the server runs as FTPES
 * and the mechanism name contains "ssl" or "tls".
 */
public class CmdAUTH extends FtpCmd implements Runnable {
	
	protected String input;
	
    public CmdAUTH(SessionThread sessionThread, String input) {
        super(sessionThread, CmdAUTH.class.toString());
        this.input = input;
    }
    
    /**
     * Execute command.
     */
    @Override
    public void run() {
		
		myLog.l(Log.INFO, "AUTH executing");
		String arguments =  getParameter(input);
		
		if(sessionThread._ClassThreadFTP.servers._ftp_servertype!=null && sessionThread._ClassThreadFTP.servers._ftp_servertype.equals("ftpes")) {					
			
			// confirm if the arguments contain ssl or tls
			if(arguments.toLowerCase().contains("ssl") || arguments.toLowerCase().contains("tls")) {
				
				try {
					// send positive confirmation
					sessionThread.writeString("234 Using authentication type TLS\r\n");
					
					// switch to the TLS socket
					sessionThread.openSocketTemp();
					
					sessionThread._ClassThreadFTP.logger.logUpdate("AUTH \"" + arguments + "\" complete...", sessionThread);
				} catch (Exception e) {
					// send error response if switching the socket fails
			        sessionThread.writeString("550 Error during setting AUTH " + arguments + "\r\n");
					sessionThread._ClassThreadFTP.logger.logError("AUTH \"" + arguments + "\" failed: " + e.getMessage() + "...", sessionThread);
				}
				
			} else {				
				// send error response if not ssl or tls
				sessionThread.writeString("504 Invalid argument " + arguments + ", not allowed\r\n");
				sessionThread._ClassThreadFTP.logger.logError("AUTH \"" + arguments + "\" invalid, not allowed...", sessionThread);
			}

		} else {
			// send error response if the server is not running as FTPES
	        sessionThread.writeString("550 Invalid argument " + arguments + ", not allowed, FTPES not enabled\r\n");
			sessionThread._ClassThreadFTP.logger.logError("AUTH \"" + arguments + "\" invalid, not allowed, FTPES not enabled...", sessionThread);
		}
		
    }
    
}
