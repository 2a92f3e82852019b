/*
 * Gives out one single lease that at most one holder can have at a time, through the same
 * DhcpConfig calls as the pool. A host first borrows, which records it as holder, then
 * confirmLease stamps the lease time. The lease counts as taken until leaseSeconds have passed
 * since that stamp or the last renew. The record returned always carries the same configured fields.
 */
package com.seldetra.serversultimate.lease;

import com.seldetra.serversultimate.server.protocols.dhcp.DhcpConfig;
import com.seldetra.serversultimate.server.protocols.dhcp.LeaseRecord;

public class SingleLease implements DhcpConfig {
    private String holder = null;
    private long leasedAt;
    private String dns;
    private String address;
    private String gateway;
    private String netmask;
    private int leaseSeconds;
    /**
     * Set by renew when the given name matches and cleared by release; no other shown code reads
     * it.
     */
    private boolean pendingRelease = false;

    /**
     * Frees the lease as a side effect once it has expired. An offer that was never confirmed is
     * judged by the old leasedAt, which starts at 0, so another host can take it over.
     */
    private boolean isLeaseValid() {

        if(holder == null) return false;

        final long now = System.currentTimeMillis();

        if(now > this.leasedAt + this.leaseSeconds * 1000) {
            this.holder = null;
            return false;
        }

        return true;
    }

    @Override
    public synchronized void release(String holder) {
        if(holder.equals(this.holder)) {
            this.holder = null;
        }
        if(this.pendingRelease) {
            this.pendingRelease = false;
        }
    }

    @Override
    public synchronized boolean isOffered(String host) {
        // Compares against the holder alone, without checking whether the lease has expired or was
        // confirmed.
        return host.equals(holder);
    }

    @Override
    public synchronized LeaseRecord borrow(String host) {

        LeaseRecord rec = null;

        if(isLeaseValid() && !host.equals(holder)) {
            // someone else currently owns the lease
            return null;
        }

        // The same host borrowing again simply gets the record again; leasedAt is left unchanged
        // until confirmLease.
        holder = host;
        rec = buildRecord();

        return rec;
    }

    @Override
    public synchronized LeaseRecord confirmLease(String holder) {
        if(holder.equals(this.holder)) {
            markLeased();
            return buildRecord();
        }
        return null;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }
    public void setGateway(String gateway) {
        this.gateway = gateway;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    private  void markLeased() {
        this.leasedAt = System.currentTimeMillis();
    }

    @Override
    public void renew(String address) {
        // Slashes are removed first, so "/address" and "address" both match.
        if(address.replace("/","").equals(this.address)) {
            this.pendingRelease = true;
            markLeased();
        }
    }

    /**
     * Copies the configured address, netmask, gateway and DNS server into a fresh record.
     */
    private LeaseRecord buildRecord() {
        final LeaseRecord record = new LeaseRecord();
        record.setDns(this.dns);
        record.setGateway(this.gateway);
        record.setAddress(this.address);
        record.setNetmask(this.netmask);
        record.setLeaseSeconds(this.leaseSeconds);
        return record;
    }

    public void setLeaseSeconds(int leaseSeconds) {
        this.leaseSeconds = leaseSeconds;
    }
}
