/*
 * Parses the client's active-mode address and port and hands them to the data socket factory,
 * which connects there at the next transfer.
 */
package com.seldetra.serversultimate.servers.data.ftpserver;

import java.net.InetAddress;

/**
 * <code>PORT &lt;SP&gt; h1,h2,h3,h4,p1,p2</code>: the address to connect the next data connection to.
 */
public class CmdPORT extends FtpCmd implements Runnable {

    protected String input;

    public CmdPORT(SessionThread sessionThread, String input) {
        super(sessionThread, CmdPORT.class.toString());
        this.input = input;
    }

    @Override
    public void run() {
        try {
            String[] p = getParameter(input).split(",");
            byte[] ip = new byte[4];
            for (int i = 0; i < 4; i++)
                ip[i] = (byte) Integer.parseInt(p[i].trim());
            // The last two numbers are the high and low byte of the port, so "195,80" gives
            // 195*256+80 = 50000.
            int port = Integer.parseInt(p[4].trim()) * 256 + Integer.parseInt(p[5].trim());
            sessionThread.dataSocketFactory.onPort(InetAddress.getByAddress(ip), port);
            sessionThread.writeString("200 PORT command successful\r\n");
        } catch (Exception e) {
            sessionThread.writeString("501 Syntax error in PORT\r\n");
        }
    }
}
