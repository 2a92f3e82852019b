/*
 * A source of DHCP leases keyed by the client's hardware address: LeasePool (an address range)
 * and SingleLease (one address) implement it.
 */
package com.seldetra.serversultimate.server.protocols.dhcp;

public interface DhcpConfig {
    LeaseRecord borrow(String host);

    LeaseRecord confirmLease(String host);

    boolean isOffered(String host);

    void release(String host);

    void renew(String address);
}
