/*
 * The TFTP server's well-known port: waits for read and write requests there and hands each one
 * on as an AcceptedConnection; any other datagram on that port is dropped.
 */
package com.seldetra.serversultimate.server.lib.tftp;

import com.seldetra.serversultimate.classes.NetworkManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPRequestPacket;

public class ConnectionAcceptor {
    private DatagramSocket socket;
    /**
     * 0 makes receive wait with no limit. It must be set before open, because open copies it onto
     * the socket.
     */
    private int timeout = 0;

    public ConnectionAcceptor() {
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void open(NetworkManager socketHelper) throws Exception {
        // The socket comes from the NetworkManager helper; a null result is turned into an
        // IOException so that accept never runs without a socket.
        socket = socketHelper.openDefaultDatagramSocket();
        if (socket == null) throw new IOException("no datagram socket could be created");
        socket.setSoTimeout(timeout);
    }

    /**
     * Blocks until a request arrives. With a nonzero timeout, SocketTimeoutException (an
     * IOException) propagates to the caller. Data, ACK and error packets and unparsable datagrams
     * are dropped, and the wait continues.
     */
    public AcceptedConnection accept() throws IOException {
        while (true) {
            DatagramPacket datagram = new DatagramPacket(new byte[TFTPPacket.SEGMENT_SIZE + 4], TFTPPacket.SEGMENT_SIZE + 4);
            socket.receive(datagram);
            try {
                TFTPPacket packet = TFTPPacket.newTFTPPacket(datagram);
                if (packet instanceof TFTPRequestPacket) return new AcceptedConnection((TFTPRequestPacket) packet);
            } catch (Exception ignored) {
            }
        }
    }

    public void close() {
        // Closing the socket makes a pending accept throw.
        socket.close();
    }
}
