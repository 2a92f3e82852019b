/*
 * Asks the ident service (RFC 1413, port 113) on a client's machine which user owns the client's
 * connection; valid and username hold the answer.
 */
package com.seldetra.serversultimate.servers.engines.socks.auth;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class IdentResponse {

    public boolean valid = false;
    public String username = "";

    /**
     * Waits up to 5 s to connect and 5 s for the reply. Any failure, including no reply line,
     * leaves valid false and username empty.
     */
    public IdentResponse(Socket socket) {
        Socket ident = new Socket();
        try {
            ident.connect(new InetSocketAddress(socket.getInetAddress(), 113), 5000);
            ident.setSoTimeout(5000);
            OutputStream out = ident.getOutputStream();
            // RFC 1413 query: the port on the client's side first, then the port on this server.
            out.write((socket.getPort() + " , " + socket.getLocalPort() + "\r\n").getBytes("ISO-8859-1"));
            out.flush();
            String line = new BufferedReader(new InputStreamReader(ident.getInputStream(), "ISO-8859-1")).readLine();
            // The limit of 4 keeps any colons inside the user name. In "6191, 23 : USERID : UNIX :
            // name", everything after the third colon, trimmed, is the user.
            String[] parts = line.split(":", 4);
            if (parts.length == 4 && parts[1].trim().equals("USERID")) {
                username = parts[3].trim();
                valid = !username.equals("");
            }
        } catch (Exception e) {
        }
        try {
            ident.close();
        } catch (Exception e) {
        }
    }
}
