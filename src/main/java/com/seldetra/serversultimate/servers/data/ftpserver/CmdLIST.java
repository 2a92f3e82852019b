/*
 * Builds the whole listing in memory, then sends the 150 reply, opens the data connection and
 * streams the text through sendViaDataSocket. list(true) gives "ls -l" lines and list(false) gives
 * bare names, each ending in CRLF.
 */
package com.seldetra.serversultimate.servers.data.ftpserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * <code>LIST [&lt;SP&gt; &lt;pathname&gt;]</code>: a directory listing in the Unix "ls -l" form over
 * the data connection (NLST sends the names only). Options such as "-a" are ignored.
 */
public class CmdLIST extends FtpCmd implements Runnable {

    protected String input;

    public CmdLIST(SessionThread sessionThread, String input) {
        super(sessionThread, CmdLIST.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        list(true);
    }

    public void list(boolean full) {
        String param = getParameter(input);
        // Drops leading option words, so "-la docs" becomes "docs" and a lone "-a" becomes an
        // empty parameter.
        while (param.startsWith("-"))
            param = param.indexOf(' ') == -1 ? "" : param.substring(param.indexOf(' ') + 1).trim();
        File target = fileOf(param);
        if (target == null)
            return;
        File[] files = target.isDirectory() ? target.listFiles() : new File[]{target};
        // listFiles returns null for a directory it cannot read, and the exists check catches a
        // missing target that is not a directory.
        if (files == null || !target.exists()) {
            sessionThread.writeString("550 No such file or directory\r\n");
            return;
        }
        StringBuilder sb = new StringBuilder();
        SimpleDateFormat recent = new SimpleDateFormat("MMM dd HH:mm", Locale.US);
        SimpleDateFormat old = new SimpleDateFormat("MMM dd  yyyy", Locale.US);
        // As in ls, entries changed in the last 180 days show the time and older ones show the
        // year; the double space in the older pattern keeps the columns aligned.
        long halfYearAgo = System.currentTimeMillis() - 180L * 24 * 60 * 60 * 1000;
        for (File f : files) {
            if (full) {
                Date date = new Date(f.lastModified());
                // Permissions, link count, owner and group are fixed text; directories show size
                // 0, and sizes are right-aligned in 13 columns.
                sb.append(f.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--").append(" 1 owner group ")
                        .append(String.format(Locale.US, "%13d ", f.isDirectory() ? 0 : f.length()))
                        .append((f.lastModified() > halfYearAgo ? recent : old).format(date)).append(' ');
            }
            sb.append(f.getName()).append("\r\n");
        }
        sessionThread.writeString("150 Opening data connection for file list\r\n");
        // If openDataSocket returns null, the command ends here without a 226 reply.
        if (sessionThread.openDataSocket() == null)
            return;
        try {
            // The text is encoded in the session's encoding, and a false result from
            // sendViaDataSocket gets a 426 reply.
            boolean ok = sessionThread.sendViaDataSocket(new ByteArrayInputStream(sb.toString().getBytes(sessionThread.encoding)));
            sessionThread.writeString(ok ? "226 Transfer complete\r\n" : "426 Transfer aborted\r\n");
        } catch (Exception e) {
            sessionThread.closeDataSocket();
            sessionThread.writeString("451 " + e.getMessage() + "\r\n");
        }
    }
}
