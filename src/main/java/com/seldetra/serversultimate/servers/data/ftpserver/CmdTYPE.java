/*
 * Sets the session's transfer type from the argument and answers 504 for anything other than a
 * prefix of A or I, or exactly "L 8".
 */
package com.seldetra.serversultimate.servers.data.ftpserver;

/**
 * <code>TYPE &lt;SP&gt; &lt;type-code&gt;</code>: ASCII (A) or binary (I, L 8); files are sent as stored.
 */
public class CmdTYPE extends FtpCmd implements Runnable {

    protected String input;

    public CmdTYPE(SessionThread sessionThread, String input) {
        super(sessionThread, CmdTYPE.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        String param = getParameter(input).toUpperCase();
        if (param.startsWith("A") || param.startsWith("I") || param.equals("L 8")) {
            sessionThread.binaryMode = !param.startsWith("A");
            sessionThread.writeString("200 Type set to " + param + "\r\n");
        } else {
            sessionThread.writeString("504 Type not implemented\r\n");
        }
    }
}
