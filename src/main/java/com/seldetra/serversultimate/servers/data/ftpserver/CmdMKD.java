/*
 * Creates one directory under the session root for a user with write permission, replying 257 with
 * the name as given on success and 550 otherwise.
 */
package com.seldetra.serversultimate.servers.data.ftpserver;

import java.io.File;

/**
 * <code>MKD &lt;SP&gt; &lt;pathname&gt;</code>: creates a directory.
 */
public class CmdMKD extends FtpCmd implements Runnable {

    protected String input;

    public CmdMKD(SessionThread sessionThread, String input) {
        super(sessionThread, CmdMKD.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        String param = getParameter(input);
        File dir = fileOf(param);
        // fileOf and checkWrite each send their own 550 reply, so returning here needs no further
        // reply.
        if (dir == null || !checkWrite())
            return;
        // An existing name also gets 550, and mkdir makes only the last part of the path, so a
        // missing parent fails too.
        if (!dir.exists() && dir.mkdir())
            sessionThread.writeString("257 \"" + param + "\" created\r\n");
        else
            sessionThread.writeString("550 Could not create directory\r\n");
    }
}
