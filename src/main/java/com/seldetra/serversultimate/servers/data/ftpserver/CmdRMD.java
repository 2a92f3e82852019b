/*
 * Removes a directory for a user with write permission and refuses the session root itself.
 */
package com.seldetra.serversultimate.servers.data.ftpserver;

import java.io.File;

/**
 * <code>RMD &lt;SP&gt; &lt;pathname&gt;</code>: removes an empty directory (never the root).
 */
public class CmdRMD extends FtpCmd implements Runnable {

    protected String input;

    public CmdRMD(SessionThread sessionThread, String input) {
        super(sessionThread, CmdRMD.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        File dir = fileOf(getParameter(input));
        if (dir == null || !checkWrite())
            return;
        // File.delete fails on a directory that is not empty, so only empty ones are removed; a
        // plain file fails the isDirectory test and gets 550.
        if (dir.isDirectory() && !dir.equals(sessionThread.chrootDir) && dir.delete())
            sessionThread.writeString("250 Directory removed\r\n");
        else
            sessionThread.writeString("550 Could not remove directory\r\n");
    }
}
