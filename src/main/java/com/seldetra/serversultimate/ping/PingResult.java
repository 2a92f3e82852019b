/*
 * The outcome of one Pinger.ping run: the replies in order, how many came back, the TTL of the
 * last reply and the smallest round-trip time in ms (-1 when nothing came back).
 */
package com.seldetra.serversultimate.ping;

import java.util.ArrayList;
import java.util.List;

public class PingResult {
    final List<PingReply> replies = new ArrayList<PingReply>();
    int ttl = -1;
    double rttMin = -1;

    public int getTtl() {
        return ttl;
    }

    public double getRttMin() {
        return rttMin;
    }

    public int getReceived() {
        return replies.size();
    }

    public List<PingReply> getReplies() {
        return replies;
    }
}
