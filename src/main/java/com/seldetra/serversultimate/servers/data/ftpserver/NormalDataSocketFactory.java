package com.seldetra.serversultimate.servers.data.ftpserver;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.threads.FtpServerThread;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Makes the data connections of one FTP session: passive (PASV/EPSV) listens on a port of the
 * server's passive ports ("6", "6;7" or "6-9", any free port when unset) and accepts the client, active
 * (PORT) connects to the address the client gave.
 */
public class NormalDataSocketFactory {

    FtpServerThread server;
    ServerSocket pasvServer;
    InetAddress remoteAddr;
    int remotePort;

    public NormalDataSocketFactory(FtpServerThread server) {
        this.server = server;
    }

    /**
     * Listens for a passive data connection on the given local address; the port, or -1.
     */
    public int onPasv(InetAddress local) {
        clearState();
        // The editor's help gives the forms "6", "6;7" and "6-9"; an unset field means any free port.
        for (int port : NetworkUtils.parsePorts(server.servers.general_portrange1)) {
            ServerSocket ss = null;
            try {
                ss = new ServerSocket();
                ss.setReuseAddress(true);
                ss.bind(new InetSocketAddress(local, port), 1);
                ss.setSoTimeout(30000);
                pasvServer = ss;
                return ss.getLocalPort();
            } catch (Exception e) {
                try {
                    if (ss != null)
                        ss.close();
                } catch (Exception e2) {
                }
            }
        }
        server.logger.logError("No passive port free in '" + server.servers.general_portrange1 + "'", null);
        return -1;
    }

    public boolean onPort(InetAddress addr, int port) {
        clearState();
        remoteAddr = addr;
        remotePort = port;
        return true;
    }

    /**
     * The data connection for the next transfer, or null when none was set up.
     */
    public Socket onTransfer() throws Exception {
        if (pasvServer != null)
            return pasvServer.accept();
        if (remoteAddr != null) {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(remoteAddr, remotePort), 30000);
            return s;
        }
        return null;
    }

    public void clearState() {
        try {
            if (pasvServer != null)
                pasvServer.close();
        } catch (Exception e) {
        }
        pasvServer = null;
        remoteAddr = null;
    }
}
