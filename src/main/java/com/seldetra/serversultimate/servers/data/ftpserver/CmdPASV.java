/*
 * Opens a passive listener through the session's data socket factory and replies 227 with the
 * local IPv4 address and the port split into two bytes.
 */
package com.seldetra.serversultimate.servers.data.ftpserver;

/**
 * <code>PASV</code>: listens for the next data connection and tells the client where.
 */
public class CmdPASV extends FtpCmd implements Runnable {

    protected String input;

    public CmdPASV(SessionThread sessionThread, String input) {
        super(sessionThread, CmdPASV.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        int port = sessionThread.dataSocketFactory.onPasv(sessionThread.getSocket().getLocalAddress());
        if (port < 0) {
            sessionThread.writeString("425 Can't open passive connection\r\n");
            return;
        }
        // Any local address that is not 4 bytes long is replaced by the loopback address in the
        // reply.
        byte[] ip = sessionThread.getSocket().getLocalAddress().getAddress();
        if (ip.length != 4)
            ip = new byte[]{127, 0, 0, 1};
        // & 0xff turns signed bytes into 0 to 255; port 50000 is sent as 195,80, since 195*256+80
        // = 50000.
        sessionThread.writeString("227 Entering Passive Mode (" + (ip[0] & 0xff) + "," + (ip[1] & 0xff) + "," + (ip[2] & 0xff) + "," + (ip[3] & 0xff) + "," + (port >> 8) + "," + (port & 0xff) + ")\r\n");
    }
}
