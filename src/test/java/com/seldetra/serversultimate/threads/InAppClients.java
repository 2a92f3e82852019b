package com.seldetra.serversultimate.threads;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/** Clients for the in-app server tests: the servers bind on their own thread, so these retry until it listens. */
public class InAppClients {

    /** Sends request to the UDP port from socket until a reply comes back (10 s at most); null if none. */
    public static byte[] udp(DatagramSocket socket, int port, byte[] request) throws Exception {
        socket.setSoTimeout(300);
        DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
        for (int i = 0; i < 33; i++) {
            socket.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), port));
            try {
                socket.receive(reply);
                return Arrays.copyOf(reply.getData(), reply.getLength());
            } catch (SocketTimeoutException e) {
            }
        }
        return null;
    }

    /** Waits (10 s at most) until something listens on the UDP port: a closed port answers with ICMP unreachable. */
    public static void awaitUdp(int port) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getLoopbackAddress(), port);
            socket.setSoTimeout(200);
            for (int i = 0; i < 50; i++) {
                socket.send(new DatagramPacket(new byte[]{0, 0}, 2));
                try {
                    socket.receive(new DatagramPacket(new byte[16], 16));
                    return;
                } catch (SocketTimeoutException e) {
                    return;
                } catch (java.net.PortUnreachableException e) {
                    Thread.sleep(100);
                }
            }
        }
    }

    public static byte[] udp(int port, byte[] request) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return udp(socket, port, request);
        }
    }

    /** Whether the port can be bound again within 5 s (a socket closed under a blocked accept or receive is released when that thread wakes). */
    public static boolean freed(int port, boolean udp) throws Exception {
        for (int i = 0; i < 50; i++) {
            try {
                if (udp) new DatagramSocket(port).close();
                else new java.net.ServerSocket(port).close();
                return true;
            } catch (java.net.BindException e) {
                Thread.sleep(100);
            }
        }
        return false;
    }

    public static Socket tcp(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
                socket.setSoTimeout(10000);
                return socket;
            } catch (java.net.ConnectException e) {
                if (i > 100) throw e;
                Thread.sleep(100);
            }
        }
    }
}
