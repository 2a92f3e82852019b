/*
 * Decides whether a SOCKS 5 user name and password may use the server.
 */
package com.seldetra.serversultimate.servers.engines.socks.auth;

import java.net.Socket;

public interface UserPassCheck {

    boolean check(String username, String password, Socket socket);
}
