/*
 * Runs a STOMP message server on the configured first port and checks clients against this
 * server's user list. startServer starts a thread that creates a StompServer with a StompAuthCallback,
 * turns on connection watching and the helpers, then idles until stop clears running and shuts the
 * helpers down. stop clears running and stops the StompServer. The callback decides logins,
 * subscriptions and channel access through the owning thread's socketHelper.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.server.impl.stomp.StompAuthHandler;
import com.seldetra.serversultimate.server.impl.stomp.StompServer;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class StompThread extends ServerLauncher {
    /**
     * Null until the server thread creates it; stop's try/catch covers a call made before that.
     */
    StompServer server = null;

    public StompThread(Context contextt, DataSaveSettings settingss, DataSaveServers serverss) {
        super(contextt, settingss, serverss);
    }

    @Override
    public String getThreadClassName() { return "ClassThreadStomp"; }

    @Override
    public boolean startServer() {
        logger.sendStatus("Starting server", "starting");
        running=true;

        serverThread = new Thread( new Runnable() {
            public void run() {
                try {

                    StompAuthCallback auth = new StompAuthCallback(StompThread.this);
                    server = new StompServer(servers.general_port1, auth, StompThread.this);
                    socketHelper.addPortForwardingRules();

                    socketHelper.applyUpnpMappings();
                    socketHelper.startNetworking();

                    // Checks running every 500 ms; the watch, the helpers and the stop
                    // announcement are handled only after stop clears it.
                    while(running) {
                        try {Thread.sleep(500);} catch (InterruptedException e) {}
                    }

                    socketHelper.removePortForwardingRules();
                    socketHelper.removeUpnpMappings();
                    socketHelper.stopNetworking();

                } catch(Exception e) {
                    stopWithLog("Error: "+e.getMessage(), null);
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

        running=false;
        // Stopping the StompServer is what closes its socket; clearing running only ends the idle
        // loop.
        try { server.stop(); } catch (Exception e) {}

        logger.sendStatus("Server stopped", "stopped");
        return true;
    }

    /**
     * An empty user list means open access to login, subscribe and channel; otherwise a login
     * returns the user's unique id as a token, and the other checks look the user up again by that
     * token.
     */
    public class StompAuthCallback implements StompAuthHandler {
        StompThread owner = null;

        public StompAuthCallback(StompThread contextt) { owner = contextt; }

        @Override
        public Object authorize(String login, String passcode) throws Exception {
            // With no users configured, any login is accepted with an empty token, and the success
            // is still logged through logError.
            if (owner.servers.general_data_users.size()==0) {
                owner.logger.logError("New authorization from '"+login+"'.", "");
                return "";
            }

            DataSaveServersUsers sausers = owner.socketHelper.findUserByCredentials(login, passcode);
            if (sausers==null) {
                owner.logger.logError("Authorization from '"+login+"' refused, not found", "");
                // Throwing is how a login is refused; the StompServer receives the exception.
                throw new Exception("Incorrect login");
            }

            owner.logger.logError("New authorization from '"+login+"'.", "");
            // The unique id is the token that authorizeSubscribe and authorizeChannel receive
            // later as login.
            return sausers.general_uniqueid;
        }

        @Override
        public boolean authorizeSubscribe(Object login, String channel) {
            if (owner.servers.general_data_users.size()==0) return true;

            try {
                // login is the token from authorize; a value that is not a String throws, and the
                // catch turns that into a refusal.
                DataSaveServersUsers sausers = owner.socketHelper.findUserByUniqueId((String)login);
                if (sausers==null) {
                    owner.logger.logError("Authorization subscribe refused, token not found. Channel: " + channel, "");
                    return false;
                }
                return true;
            } catch (Exception e) {
                owner.logger.logError("Authorization subscribe error: "+e.getMessage(), "");
                return false;
            }
        }

        @Override
        public boolean authorizeChannel(Object login, String channel) {
            // Same rule as authorizeSubscribe; the channel name appears only in the log, and any
            // known user may use any channel.
            if (owner.servers.general_data_users.size()==0) return true;

            try {
                DataSaveServersUsers sausers = owner.socketHelper.findUserByUniqueId((String)login);
                if (sausers==null) {
                    owner.logger.logError("Authorization channel refused, token not found. Channel: "+channel, "");
                    return false;
                }
                return true;
            } catch (Exception e) {
                owner.logger.logError("Authorization channel error: "+e.getMessage(), "");
                return false;
            }
        }
    }

}
