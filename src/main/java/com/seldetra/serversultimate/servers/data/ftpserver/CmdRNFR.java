/*
 * First half of a rename: checks that the source is inside the root, that the user may write and
 * that the source exists, then stores it on the session for RNTO.
 */
package com.seldetra.serversultimate.servers.data.ftpserver;

import java.io.File;

/**
 * <code>RNFR &lt;SP&gt; &lt;pathname&gt;</code>: names the file RNTO renames.
 */
public class CmdRNFR extends FtpCmd implements Runnable {

    protected String input;

    public CmdRNFR(SessionThread sessionThread, String input) {
        super(sessionThread, CmdRNFR.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        File file = fileOf(getParameter(input));
        if (file == null || !checkWrite())
            return;
        if (!file.exists()) {
            sessionThread.writeString("550 No such file\r\n");
            return;
        }
        // This stays until the next RNTO uses it up; a later RNFR replaces it.
        sessionThread.renameFrom = file;
        sessionThread.writeString("350 Ready for RNTO\r\n");
    }
}
