/*
 * Handles both PBSZ and PROT. PBSZ is always answered with 0. PROT works only once the control
 * connection uses TLS, and it sets whether later data connections are wrapped in TLS.
 */
package com.seldetra.serversultimate.servers.data.ftpserver;

/**
 * <code>PBSZ</code> and <code>PROT &lt;SP&gt; C|P</code>: plain (C) or TLS (P) data connections
 * once the control connection uses TLS.
 */
public class CmdPROT extends FtpCmd implements Runnable {

    protected String input;

    public CmdPROT(SessionThread sessionThread, String input) {
        super(sessionThread, CmdPROT.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        String param = getParameter(input).toUpperCase();
        // The raw line is tested here, so PBSZ is answered even before AUTH TLS, and its argument
        // is ignored.
        if (input.toUpperCase().startsWith("PBSZ")) {
            sessionThread.writeString("200 PBSZ=0\r\n");
        } else if (!sessionThread.isTls()) {
            sessionThread.writeString("503 Use AUTH TLS first\r\n");
        } else if (param.equals("C") || param.equals("P")) {
            // openDataSocket reads this flag at each transfer, so the change applies only to data
            // connections opened after it.
            sessionThread.dataTls = param.equals("P");
            sessionThread.writeString("200 Protection level set to " + param + "\r\n");
        } else {
            sessionThread.writeString("504 Protection level not supported\r\n");
        }
    }
}
