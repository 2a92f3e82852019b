/*
 * Deletes one regular file found through fileOf, after the write check in checkWrite; if either
 * check fails, the command returns without sending its own reply.
 */
package com.seldetra.serversultimate.servers.data.ftpserver;

import java.io.File;

/**
 * <code>DELE &lt;SP&gt; &lt;pathname&gt;</code>: deletes a file.
 */
public class CmdDELE extends FtpCmd implements Runnable {

    protected String input;

    public CmdDELE(SessionThread sessionThread, String input) {
        super(sessionThread, CmdDELE.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        File file = fileOf(getParameter(input));
        if (file == null || !checkWrite())
            return;
        // Directories are refused, and a missing file and a failed delete get the same 550 reply.
        if (file.isFile() && file.delete())
            sessionThread.writeString("250 File deleted\r\n");
        else
            sessionThread.writeString("550 Could not delete file\r\n");
    }
}
