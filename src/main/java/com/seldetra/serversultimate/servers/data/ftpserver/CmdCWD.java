/*
 * Resolves the argument through fileOf, which returns null to stop the command, and makes the
 * result the session's working directory only if it is an existing directory. CDUP reuses this
 * command by passing "CWD ..".
 */
package com.seldetra.serversultimate.servers.data.ftpserver;

import java.io.File;

/**
 * <code>CWD &lt;SP&gt; &lt;pathname&gt;</code>: changes the working directory within the root.
 */
public class CmdCWD extends FtpCmd implements Runnable {

    protected String input;

    public CmdCWD(SessionThread sessionThread, String input) {
        super(sessionThread, CmdCWD.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        File dir = fileOf(getParameter(input));
        if (dir == null)
            return;
        if (!dir.isDirectory()) {
            sessionThread.writeString("550 No such directory\r\n");
            return;
        }
        sessionThread.workingDir = dir;
        sessionThread.writeString("250 CWD successful\r\n");
    }
}
