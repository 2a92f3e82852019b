/*
 * Sends a regular file under the session root over the data connection set up by PASV, EPSV or
 * PORT. The file is framed by a 150 reply and a 226 or 426 result.
 */
package com.seldetra.serversultimate.servers.data.ftpserver;

import java.io.File;
import java.io.FileInputStream;

/**
 * <code>RETR &lt;SP&gt; &lt;pathname&gt;</code>: sends a file over the data connection.
 */
public class CmdRETR extends FtpCmd implements Runnable {

    protected String input;

    public CmdRETR(SessionThread sessionThread, String input) {
        super(sessionThread, CmdRETR.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        File file = fileOf(getParameter(input));
        if (file == null)
            return;
        if (!file.isFile()) {
            sessionThread.writeString("550 No such file\r\n");
            return;
        }
        // 150 goes out before the data connection opens, and openDataSocket itself replies 425
        // when there is none.
        sessionThread.writeString("150 Sending " + file.getName() + "\r\n");
        if (sessionThread.openDataSocket() == null)
            return;
        try {
            FileInputStream is = new FileInputStream(file);
            // sendViaDataSocket closes the data connection when it finishes, whether it succeeded
            // or not, so the client sees the end of the file.
            boolean ok = sessionThread.sendViaDataSocket(is);
            is.close();
            sessionThread.writeString(ok ? "226 Transfer complete\r\n" : "426 Transfer aborted\r\n");
            sessionThread._ClassThreadFTP.logger.logUpdate("RETR " + file.getPath(), sessionThread);
        } catch (Exception e) {
            sessionThread.closeDataSocket();
            sessionThread.writeString("451 " + e.getMessage() + "\r\n");
        }
    }
}
