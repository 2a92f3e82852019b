/*
 * Hands the server's one lease configuration to a request thread.
 */
package com.seldetra.serversultimate.server.protocols.dhcp;

public class DhcpConfigHolder {
    private final DhcpConfig config;

    public DhcpConfigHolder(DhcpConfig config) {
        this.config = config;
    }

    public DhcpConfig getConfig() {
        return config;
    }
}
