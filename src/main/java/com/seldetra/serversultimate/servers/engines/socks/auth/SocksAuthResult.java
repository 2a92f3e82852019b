/*
 * What a SOCKS handshake yields: the request's version (4 or 5), command (1 CONNECT, 3 UDP
 * ASSOCIATE), destination host and port, and the user it was made for.
 */
package com.seldetra.serversultimate.servers.engines.socks.auth;

public class SocksAuthResult {

    public int version = 5;
    public int command = 1;
    public String host = "";
    public int port;
    public String username = "";
}
