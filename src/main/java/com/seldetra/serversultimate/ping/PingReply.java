/*
 * One echo reply read from the system ping's output: sequence number, TTL and round-trip time in ms.
 */
package com.seldetra.serversultimate.ping;

public class PingReply {
    final int sequence;
    final int ttl;
    final double time;

    PingReply(int sequence, int ttl, double time) {
        this.sequence = sequence;
        this.ttl = ttl;
        this.time = time;
    }

    public int getSequence() {
        return sequence;
    }

    public int getTtl() {
        return ttl;
    }

    public double getTime() {
        return time;
    }
}
