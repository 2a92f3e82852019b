/*
 * Replies 221, then closes the control socket, which ends the session's read loop.
 */
package com.seldetra.serversultimate.servers.data.ftpserver;

/**
 * <code>QUIT</code>: ends the session.
 */
public class CmdQUIT extends FtpCmd implements Runnable {

    protected String input;

    public CmdQUIT(SessionThread sessionThread, String input) {
        super(sessionThread, CmdQUIT.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        sessionThread.writeString("221 Goodbye\r\n");
        sessionThread.closeSocket();
    }
}
