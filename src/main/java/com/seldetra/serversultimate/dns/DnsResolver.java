/*
 * Sends an address lookup to one upstream DNS server over a private UDP socket and collects the
 * addresses from its reply. A random transaction id is put in the query, and receive keeps reading
 * until a packet from the same server and port carries that id. The overall wait is bounded by the
 * server thread's timeout setting. Only answers whose type matches DnsNameReader.TYPE_A
 * become addresses of the returned record.
 */
package com.seldetra.serversultimate.dns;

import com.seldetra.serversultimate.threads.DnsServerThread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayList;

public class DnsResolver extends AbstractDnsResolver {

    private static final SecureRandom TXN_RANDOM = new SecureRandom();

    Inet4Address server;
    public DatagramSocket socket;
    int port;

    public DnsResolver(Inet4Address server, int port) throws Exception {
        this.server = server;
        socket = new DatagramSocket();
        this.port = port;
    }

    @Override
    public DnsRecord resolve(String host, DnsServerThread dnsServerThread) throws Exception {

        int txnId = TXN_RANDOM.nextInt();

        // 256 sets the single bit shown in buildQuery's flag comment, the recursion-desired bit of
        // the DNS header.
        int flags = (256);
        byte[] bb = DnsQuery.buildQuery(txnId, flags, host);

        DatagramPacket p = new DatagramPacket(bb, bb.length);

        p.setAddress(server);
        p.setPort(port);

        /* timeout setting is in seconds */
        int timeoutMs = dnsServerThread.servers._dns_defaultdnsservertimeoutrequest * 1000;
        // A setting of 0 gives a timeout of 0, which DatagramSocket treats as waiting forever.
        socket.setSoTimeout(timeoutMs);
        socket.send(p);

        byte[] buf = new byte[1024];
        DatagramPacket svReplyPkt = new DatagramPacket(buf, buf.length);
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // receive shrinks the packet length to the last datagram, so it is reset before each
            // read.
            svReplyPkt.setLength(buf.length);
            socket.receive(svReplyPkt);
            if (isReplyTo(svReplyPkt, txnId)) {
                break;
            }
            // Stray packets cannot lengthen the wait: with a 5 s timeout and a foreign packet at 2
            // s, the next receive gets 3000 ms.
            if (timeoutMs > 0) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    throw new SocketTimeoutException("Receive timed out");
                }
                socket.setSoTimeout((int) remaining);
            }
        }

        DnsResponse reply = new DnsResponse(buf, svReplyPkt.getLength());
        ArrayList<ResourceRecord> records = reply.getRecords();

        DnsRecord rec = new DnsRecord(host);

        for ( int ii = 0 ; ii < records.size(); ii++ ){

            ResourceRecord r = records.get(ii);

            if ( r.getType() == DnsNameReader.TYPE_A ){
                rec.addAddress(r.getDataStream());
            }
        }

        return rec;
    }

    /**
     * Checks the source address and port, then reads the first two bytes as the big-endian id.
     * Only the low 16 bits of txnId went on the wire, so only those are compared.
     */
    private boolean isReplyTo(DatagramPacket pkt, int txnId) {
        if (pkt.getLength() < 2 || !server.equals(pkt.getAddress()) || pkt.getPort() != port) {
            return false;
        }
        byte[] d = pkt.getData();
        int off = pkt.getOffset();
        int id = ((d[off] & 0xff) << 8) | (d[off + 1] & 0xff);
        return id == (txnId & 0xffff);
    }

    @Override
    public void finalize(){
      socket.close();
    }
}
