/*
 * Stand-in for the X display server (an X11 renderer is not rebuilt here). It accepts X clients on
 * the server's port, reads their connection setup (byte order, protocol version), logs them, and
 * answers with the X11 "Failed" setup reply, so a client sees a real X server that refuses it.
 */
package com.seldetra.serversultimate.server.core.listeners;

import android.content.Context;

import com.seldetra.serversultimate.threads.X11Server;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ServerSocketListener implements Runnable {
    private static final String REASON = "No display renderer in this X server";
    private final int port;
    private final X11Server server;
    private ServerSocket serverSocket;

    public ServerSocketListener(Context context, int port, Object options, X11Server server) {
        this.port = port;
        this.server = server;
    }

    public void startListening() throws Exception {
        serverSocket = server.socketHelper.openServerSocket(port);
        if (serverSocket == null) throw new Exception("no server socket could be created");
        new Thread(this).start();
    }

    public void stopListening() throws Exception {
        serverSocket.close();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                server.socketHelper.vibrateOnConnect();
                if (!server.socketHelper.isAddressAllowed(socket)) {
                    server.logger.logError("IP not allowed.", socket);
                    continue;
                }
                socket.setSoTimeout(10000);
                byte[] setup = new byte[12];
                new DataInputStream(socket.getInputStream()).readFully(setup);
                ByteBuffer in = ByteBuffer.wrap(setup).order(setup[0] == 'l' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                server.logger.logUpdate("X client connected (X" + in.getShort(2) + "." + in.getShort(4) + ", " + in.order() + ").", socket);
                int padded = (REASON.length() + 3) / 4 * 4;
                ByteBuffer reply = ByteBuffer.allocate(8 + padded).order(in.order());
                reply.put((byte) 0).put((byte) REASON.length()).putShort((short) 11).putShort((short) 0).putShort((short) (padded / 4)).put(REASON.getBytes());
                OutputStream out = socket.getOutputStream();
                out.write(reply.array());
                out.flush();
            } catch (Exception e) {
                if (!serverSocket.isClosed()) server.logger.logError("Error: " + e.getMessage(), "");
            }
        }
    }
}
