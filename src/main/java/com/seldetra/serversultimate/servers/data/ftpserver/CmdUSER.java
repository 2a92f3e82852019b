/*
 * Stores the user name for the next PASS and ends any earlier login, or refuses with 530 while the
 * server needs TLS first.
 */
package com.seldetra.serversultimate.servers.data.ftpserver;

/**
 * <code>USER &lt;SP&gt; &lt;username&gt;</code>: remembers the user name for PASS.
 */
public class CmdUSER extends FtpCmd implements Runnable {

    protected String input;

    public CmdUSER(SessionThread sessionThread, String input) {
        super(sessionThread, CmdUSER.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        String param = getParameter(input);
        if (sessionThread.requiresTls()) {
            sessionThread.writeString("530 Use AUTH TLS first\r\n");
            return;
        }
        sessionThread.username = param;
        // A new USER logs the session out, so commands that need a login get 530 until PASS
        // succeeds again.
        sessionThread.authenticated = false;
        sessionThread.writeString("331 Password required for " + param + "\r\n");
    }
}
