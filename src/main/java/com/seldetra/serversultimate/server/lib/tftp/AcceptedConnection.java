/*
 * One TFTP read or write request as received on the server port, with the client it came from.
 */
package com.seldetra.serversultimate.server.lib.tftp;

import java.net.InetAddress;

import org.apache.commons.net.tftp.TFTPRequestPacket;

public class AcceptedConnection {
    final TFTPRequestPacket request;

    AcceptedConnection(TFTPRequestPacket request) {
        this.request = request;
    }

    public InetAddress getAddress() {
        return request.getAddress();
    }

    public int getPort() {
        return request.getPort();
    }
}
