/*
 * Handles the FTP CUSTOM command, which runs one of three server-side actions named by its
 * parameter: stopping the server, vibrating the device, or broadcasting a log request. It first
 * checks the session user's custom-command permission, then answers the client with a reply code
 * and records the outcome through the server's logger.
 */
package com.seldetra.serversultimate.servers.data.ftpserver;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;

import com.seldetra.serversultimate.store.AppInfo;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;

import java.util.Date;

/**
 * CUSTOM: runs one of the server's own commands (stop, vibrate, sendlog).
 */
public class CmdCUSTOM extends FtpCmd implements Runnable {
	
	protected String input;
	
    public CmdCUSTOM(SessionThread sessionThread, String input) {
        super(sessionThread, CmdCUSTOM.class.toString());
        this.input = input;
    }
    
    /**
     * Execute command.
     */
    @Override
    public void run() {
    	
    	myLog.l(Log.INFO, "CUSTOM executing");
    	
    	DataSaveServersUsers users = sessionThread._DataSaveServersUsers;
    	// A null users record is let through; only an explicit false refuses the command with 553
    	// and ends it.
    	if(users!=null && !users.general_allowcustomcommand) {
    		sessionThread._ClassThreadFTP.logger.logError("CUSTOM error: no custom commands access...", sessionThread);
			sessionThread.writeString("553 Permission denied\r\n");
			return;
    	}
    	
    	// The parameter is lowercased, so "STOP" and "Stop" both match "stop".
    	String param = getParameter(input).toLowerCase();
    	
    	if(param.equals("stop")) {
    		// The 250 reply and the log entry come before stopWithLog, so they are written before
    		// the server is stopped.
    		sessionThread.writeString("250 Server stopped\r\n");
    		sessionThread._ClassThreadFTP.logger.logUpdate("CUSTOM \"" + param + "\" complete...", sessionThread);
			sessionThread._ClassThreadFTP.stopWithLog("CUSTOM \"" + param + "\", user stopped server...", sessionThread);
			
    	} else if(param.equals("vibrate")) {    		
    		// Vibrates for 300 ms, then replies 250.
    		Vibrator v = (Vibrator) sessionThread._ClassThreadFTP.context.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 300 milliseconds
            v.vibrate(300L);
    		sessionThread.writeString("250 Vibrated\r\n");
    		sessionThread._ClassThreadFTP.logger.logUpdate("CUSTOM \"" + param + "\" complete...", sessionThread);
			
    	} else if(param.equals("sendlog")) {
    		
    		// The broadcast action is the app's package name plus ".action", and the time extra is
    		// the current epoch time in milliseconds.
    		Intent intent_cust = new Intent(AppInfo.getAppPackageName(sessionThread._ClassThreadFTP.context, "") + ".action");
            intent_cust.putExtra("time", (new Date().getTime()));
            intent_cust.putExtra("from", "CmdCUSTOM");
            
            // No single server or connection is involved, so these fields are sent empty.
            intent_cust.putExtra("server_uniqueid", "");
            intent_cust.putExtra("server_name", "");
            intent_cust.putExtra("server_type", "");
            intent_cust.putExtra("connection_ip", "");
            
            intent_cust.putExtra("data_type", "sendlog");
            intent_cust.putExtra("data_message", "Send the log, custom command SENDLOG has been triggered.");
            
            sessionThread._ClassThreadFTP.context.sendBroadcast(intent_cust);
    		
    		// The reply is written as soon as the broadcast is sent and does not wait for any
    		// receiver.
    		sessionThread.writeString("250 Log emailed\r\n");
    		sessionThread._ClassThreadFTP.logger.logUpdate("CUSTOM \"" + param + "\" complete...", sessionThread);
    		
    	} else {    		
    		// Any other parameter, including an empty one, gets 504 and an error log entry.
    		sessionThread.writeString("504 Command not implemented\r\n");
    		sessionThread._ClassThreadFTP.logger.logError("CUSTOM error: \"" + param + "\" not implemented...", sessionThread);
			
    	}
    	

    }
    
}
