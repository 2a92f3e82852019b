/*
 * Finishes the USER/PASS login. It first checks that USER gave a name and that TLS is in place
 * when the server needs it. The name and password are then matched against the server's users, or
 * anyone is let in when the server has no users. Each failure is counted on the session and
 * delayed, and the connection closes once the configured limit is reached. On success the matched
 * user, or null, goes to SessionThread.authenticate, which sets the root and the write permission.
 */
package com.seldetra.serversultimate.servers.data.ftpserver;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;

/**
 * <code>PASS &lt;SP&gt; &lt;password&gt;</code>: logs in against the server's users; a server
 * without users is open to any name (anonymous) with its default root. Too many failures close
 * the connection.
 */
public class CmdPASS extends FtpCmd implements Runnable {

    protected String input;

    public CmdPASS(SessionThread sessionThread, String input) {
        super(sessionThread, CmdPASS.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        String param = getParameter(input);
        if (sessionThread.username == null || sessionThread.username.equals("")) {
            sessionThread.writeString("503 Login with USER first\r\n");
            return;
        }
        if (sessionThread.requiresTls()) {
            sessionThread.writeString("530 Use AUTH TLS first\r\n");
            return;
        }
        DataSaveServersUsers user = null;
        // With no users set up, user stays null, so authenticate uses the server's own root and
        // write setting.
        if (sessionThread._DataSaveServers.general_data_users.size() > 0) {
            user = sessionThread._ClassThreadFTP.socketHelper.findUserByCredentials(sessionThread.username, param);
            if (user == null) {
                // The count is kept on the session and USER does not reset it, so trying another
                // name does not start it again.
                sessionThread.authFails++;
                sessionThread._ClassThreadFTP.logger.logError("Failed login for '" + sessionThread.username + "'", sessionThread);
                try {
                    // Math.max stops a negative timeout from throwing; an interrupt only ends the
                    // wait early.
                    Thread.sleep(Math.max(0, sessionThread._DataSaveServers._ftp_auth_failed_timeout));
                } catch (InterruptedException e) {
                }
                // A limit of 0 or less never closes the connection; with a limit of 3, the third
                // failure gets 421 and the socket is closed.
                if (sessionThread._DataSaveServers._ftp_auth_failed_max > 0 && sessionThread.authFails >= sessionThread._DataSaveServers._ftp_auth_failed_max) {
                    sessionThread.writeString("421 Too many failed logins\r\n");
                    sessionThread.closeSocket();
                } else {
                    sessionThread.writeString("530 Login incorrect\r\n");
                }
                return;
            }
        }
        sessionThread.authenticate(user);
        sessionThread._ClassThreadFTP.logger.logUpdate("User '" + sessionThread.username + "' logged in", sessionThread);
        sessionThread.writeString("230 Login successful\r\n");
    }
}
