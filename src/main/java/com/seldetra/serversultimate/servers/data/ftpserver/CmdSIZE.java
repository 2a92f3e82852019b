/*
 * Replies 213 with the size in bytes of a file under the root, or 550 for directories and missing
 * names.
 */
package com.seldetra.serversultimate.servers.data.ftpserver;

import java.io.File;

/**
 * <code>SIZE &lt;SP&gt; &lt;pathname&gt;</code>: the size of a file in bytes.
 */
public class CmdSIZE extends FtpCmd implements Runnable {

    protected String input;

    public CmdSIZE(SessionThread sessionThread, String input) {
        super(sessionThread, CmdSIZE.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        File file = fileOf(getParameter(input));
        // A path outside the root has already had its 550 reply inside fileOf.
        if (file == null)
            return;
        if (file.isFile())
            sessionThread.writeString("213 " + file.length() + "\r\n");
        else
            sessionThread.writeString("550 No such file\r\n");
    }
}
