/*
 * Asks the data socket factory for a passive listener on the control connection's local address
 * and reports only its port, in the 229 "(|||port|)" form. A negative port from the factory gets a
 * 425 reply.
 */
package com.seldetra.serversultimate.servers.data.ftpserver;

/**
 * <code>EPSV</code>: extended passive mode (also for IPv6).
 */
public class CmdEPSV extends FtpCmd implements Runnable {

    protected String input;

    public CmdEPSV(SessionThread sessionThread, String input) {
        super(sessionThread, CmdEPSV.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        int port = sessionThread.dataSocketFactory.onPasv(sessionThread.getSocket().getLocalAddress());
        if (port < 0)
            sessionThread.writeString("425 Can't open passive connection\r\n");
        else
            sessionThread.writeString("229 Entering Extended Passive Mode (|||" + port + "|)\r\n");
    }
}
