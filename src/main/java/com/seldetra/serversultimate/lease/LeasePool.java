/*
 * Manages a fixed pool of named slots that are handed out to hosts through the DhcpConfig calls.
 * Each slot is an Entry that moves from IDLE to INOFFERING on borrow, then to LEASE on
 * confirmLease or renew, and back to IDLE on release or when its lease time runs out. The slot
 * keys come from AddressRange.list(rangeStart, rangeEnd) and are created once, on the first
 * getEntries call, so every setter must run before the first pool call. Every shown call that
 * walks the map does so inside synchronized(this).
 */
package com.seldetra.serversultimate.lease;

import com.seldetra.serversultimate.server.protocols.dhcp.DhcpConfig;
import com.seldetra.serversultimate.server.protocols.dhcp.AddressRange;
import com.seldetra.serversultimate.server.protocols.dhcp.LeaseRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * One slot per key in entries; the key is the address that goes into the LeaseRecord handed
 * back to the host.
 */
public class LeasePool implements DhcpConfig {
    private String dns;
    private String gateway;
    private String netmask;
    private String rangeStart;
    private String rangeEnd;
    private int leaseSeconds;
    private Map<String, Entry> entries = new HashMap<>();
    private boolean initialized = false;

    private enum State {
        IDLE, INOFFERING, LEASE
    }

    /**
     * Per-slot state: which host holds the slot and when its lease was last confirmed or renewed,
     * in epoch milliseconds.
     */
    private class Entry {
        private State state = State.IDLE;
        /**
         * Starts empty so the equals(host) tests in the callers never meet null on a slot that was
         * never borrowed.
         */
        private String host = "";
        private long timestamp;

        public void setState(State state) {
            this.state = state;
        }

        public String getHost() {
            return host;
        }

        public boolean isIdle() {
            return this.state == State.IDLE;
        }
        public boolean isLeased() {
            return this.state == State.LEASE;
        }
        public boolean isInOffering() {
            return this.state == State.INOFFERING;
        }
        public void setHost(String host) {
            this.host = host;
        }
        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
        public long getTimestamp() {
            return this.timestamp;
        }
    }

    /**
     * Runs once; a later setRangeStart or setRangeEnd has no effect on the keys already loaded.
     */
    private void loadEntries() {
        for (String address : AddressRange.list(rangeStart, rangeEnd)) {
            this.entries.put(address, new Entry());
        }
    }

    /**
     * Copies the shared pool settings into a fresh record, so only the address differs
     * between the records of different slots.
     */
    private LeaseRecord buildRecord(String address) {
        final LeaseRecord record = new LeaseRecord();
        record.setDns(this.dns);
        record.setGateway(this.gateway);
        record.setAddress(address);
        record.setNetmask(this.netmask);
        record.setLeaseSeconds(this.leaseSeconds);
        return record;
    }

    public void setLeaseSeconds(int leaseSeconds) {
        this.leaseSeconds = leaseSeconds;
    }

    @Override
    public void renew(String address) {
        synchronized (this) {
            try {
                final Entry entry = this.getEntries().get(address);
                entry.setState(State.LEASE);
                entry.setTimestamp(System.currentTimeMillis());
            } catch (Exception ignored) {}
        }
    }

    @Override
    public LeaseRecord borrow(String host) {
        String address = null;
        this.expireLeases();
        synchronized (this) {
            for (Map.Entry<String, Entry> entry : this.getEntries().entrySet()) {
                if (entry.getValue().getHost().equals(host)
                        && (entry.getValue().isLeased() || entry.getValue().isInOffering())) {
                    entry.getValue().setState(State.INOFFERING);
                    address = entry.getKey();
                }
            }
            if (address == null) {
                for (Map.Entry<String, Entry> entry : this.getEntries().entrySet()) {
                    if (entry.getValue().isIdle()) {
                        final Entry slot = entry.getValue();
                        address = entry.getKey();
                        slot.setState(State.INOFFERING);
                        slot.setHost(host);
                        break;
                    }
                }
            }
        }
        return (address != null) ? buildRecord(address) : null;
    }

    @Override
    public LeaseRecord confirmLease(String host) {
        String address = null;
        Entry theEntry = null;
        synchronized (this) {
            for (Map.Entry<String, Entry> entry : this.getEntries().entrySet()) {
                if (entry.getValue().getHost().equals(host) && entry.getValue().isInOffering()) {
                    theEntry = entry.getValue();
                    address = entry.getKey();
                    theEntry.setState(State.LEASE);
                    theEntry.setTimestamp(System.currentTimeMillis());
                    break;
                }
            }
        }
        if (theEntry != null) {
            return buildRecord(address);
        } else {
            return null;
        }
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    public void setRangeEnd(String rangeEnd) {
        this.rangeEnd = rangeEnd;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public void setRangeStart(String rangeStart) {
        this.rangeStart = rangeStart;
    }

    /**
     * Builds the slot map on first use; every shown caller does this inside synchronized(this).
     */
    public Map<String, Entry> getEntries() {
        if (!this.initialized) {
            loadEntries();
            this.initialized = true;
        }
        return entries;
    }

    @Override
    public boolean isOffered(String host) {
        synchronized (this) {
            for (Entry entry : this.getEntries().values()) {
                if (entry.getHost().equals(host) && entry.isInOffering()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only LEASE slots expire; a slot left in INOFFERING stays there until confirmed or released.
     */
    private void expireLeases() {
        final long now = System.currentTimeMillis();
        synchronized (this) {
            for (Entry entry : this.getEntries().values()) {
                if (entry.isLeased()) {
                    final long ms = entry.getTimestamp();
                    // The lease is in seconds and the timestamps are in milliseconds; with
                    // leaseSeconds 3600, a slot stamped 3,600,001 ms ago is freed.
                    if (now - ms > this.leaseSeconds * 1000) {
                        // Clearing the host keeps an expired slot from matching the host checks in
                        // borrow, isOffered and release.
                        entry.setHost("");
                        entry.setState(State.IDLE);
                    }
                }
            }
        }

    }

    @Override
    public void release(String host) {
        synchronized (this) {
            for (Map.Entry<String, Entry> entry : this.getEntries().entrySet()) {
                if (entry.getValue().getHost().equals(host)) {
                    entry.getValue().setState(State.IDLE);
                    break;
                }
            }
        }
    }
}
