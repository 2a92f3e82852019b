/*
 * Always answers 215 with a fixed UNIX 8-bit system type, whatever the host is.
 */
package com.seldetra.serversultimate.servers.data.ftpserver;

/**
 * <code>SYST</code>: the system type.
 */
public class CmdSYST extends FtpCmd implements Runnable {

    protected String input;

    public CmdSYST(SessionThread sessionThread, String input) {
        super(sessionThread, CmdSYST.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        sessionThread.writeString("215 UNIX Type: L8\r\n");
    }
}
