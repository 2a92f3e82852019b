/*
 * Second half of a rename: takes the file stored by RNFR and renames it to the new path under the
 * root.
 */
package com.seldetra.serversultimate.servers.data.ftpserver;

import java.io.File;

/**
 * <code>RNTO &lt;SP&gt; &lt;pathname&gt;</code>: renames the file named by RNFR.
 */
public class CmdRNTO extends FtpCmd implements Runnable {

    protected String input;

    public CmdRNTO(SessionThread sessionThread, String input) {
        super(sessionThread, CmdRNTO.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        File from = sessionThread.renameFrom;
        // It is cleared before any check, so every RNTO, failed or not, needs a new RNFR.
        sessionThread.renameFrom = null;
        if (from == null) {
            sessionThread.writeString("503 RNFR first\r\n");
            return;
        }
        File to = fileOf(getParameter(input));
        if (to == null || !checkWrite())
            return;
        // renameTo gives only true or false, so every failure ends as 550 with no reason.
        if (from.renameTo(to))
            sessionThread.writeString("250 Rename successful\r\n");
        else
            sessionThread.writeString("550 Rename failed\r\n");
    }
}
