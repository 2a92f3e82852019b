/*
 * Replies 257 with the working directory shown below the session root, doubling any quote as FTP
 * requires.
 */
package com.seldetra.serversultimate.servers.data.ftpserver;

/**
 * <code>PWD</code>: the working directory as the client sees it below its root.
 */
public class CmdPWD extends FtpCmd implements Runnable {

    protected String input;

    public CmdPWD(SessionThread sessionThread, String input) {
        super(sessionThread, CmdPWD.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        String root = sessionThread.chrootDir.getPath();
        // With root "/sdcard" and working directory "/sdcard/music" this gives "/music"; a root of
        // "/" keeps the whole path.
        String path = sessionThread.workingDir.getPath().substring(root.equals("/") ? 0 : root.length());
        // A working directory equal to the root leaves "", which becomes "/".
        if (!path.startsWith("/"))
            path = "/" + path;
        sessionThread.writeString("257 \"" + path.replace("\"", "\"\"") + "\" is the current directory\r\n");
    }
}
