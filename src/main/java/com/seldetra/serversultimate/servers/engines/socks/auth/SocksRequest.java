/*
 * A SOCKS request as read by SocksAuthenticator, and (used as an authenticator) the method that
 * accepts every client without authentication.
 */
package com.seldetra.serversultimate.servers.engines.socks.auth;

public class SocksRequest extends SocksAuthenticator {

    public SocksRequest() {
    }
}
