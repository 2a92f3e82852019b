/*
 * Answers 200 and changes nothing; the dispatcher also routes OPTS here, so every OPTS option gets
 * 200.
 */
package com.seldetra.serversultimate.servers.data.ftpserver;

/**
 * <code>NOOP</code> (and OPTS): does nothing.
 */
public class CmdNOOP extends FtpCmd implements Runnable {

    protected String input;

    public CmdNOOP(SessionThread sessionThread, String input) {
        super(sessionThread, CmdNOOP.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        sessionThread.writeString("200 OK\r\n");
    }
}
