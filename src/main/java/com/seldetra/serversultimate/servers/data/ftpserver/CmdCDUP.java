package com.seldetra.serversultimate.servers.data.ftpserver;

/**
 * <code>CDUP</code>: changes to the parent directory, never above the root.
 */
public class CmdCDUP extends FtpCmd implements Runnable {

    protected String input;

    public CmdCDUP(SessionThread sessionThread, String input) {
        super(sessionThread, CmdCDUP.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        new CmdCWD(sessionThread, "CWD ..").run();
    }
}
