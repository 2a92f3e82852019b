/*
 * Defines the single lookup step that turns a host name into a DnsRecord, given the running
 * server's settings.
 */
package com.seldetra.serversultimate.dns;

import com.seldetra.serversultimate.threads.DnsServerThread;

public abstract class AbstractDnsResolver {
    public abstract DnsRecord resolve(String hostname, DnsServerThread server) throws Exception ;
}
