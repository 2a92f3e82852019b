/*
 * The UDP side of the DNS server: binds the server's port, hands every datagram from an allowed
 * address to its own DnsRequestHandler, and resolves names that no rule answers through the
 * upstream the settings name (a DNS server "ip[:port]", or the web DNS page), keeping answers in a
 * DnsRecordTable when caching is allowed.
 */
package com.seldetra.serversultimate.dns;

import com.seldetra.serversultimate.threads.DnsServerThread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;

public class DnsServer extends Thread {
    public Object lock = new Object();
    public DatagramSocket socket;
    DnsServerThread server;
    AbstractDnsResolver resolver = null;
    DnsRecordTable cache = new DnsRecordTable();

    public DnsServer(int port, DnsServerThread server) throws Exception {
        this.server = server;
        socket = server.socketHelper.openDatagramSocket(port);
        if (socket == null) throw new Exception("no datagram socket on port " + port);
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try {
                byte[] data = new byte[1024];
                DatagramPacket packet = new DatagramPacket(data, data.length);
                socket.receive(packet);
                server.socketHelper.vibrateOnConnect();
                if (!server.socketHelper.isAddressAllowed(packet)) {
                    server.logger.logError("IP not allowed.", packet);
                    continue;
                }
                new DnsRequestHandler(packet, data, this, server).start();
            } catch (Exception e) {
                if (!socket.isClosed()) server.logger.logError("Error receiving: " + e.getMessage(), "");
            }
        }
    }

    /** Called under lock by the request handlers. */
    public DnsRecord resolve(String host) throws Exception {
        if (server.servers._dns_allowcache) {
            DnsRecord cached = cache.find(host);
            if (cached != null) return cached;
        }
        if (resolver == null) {
            if (server.servers._dns_usedefaultwebdnsserver) {
                resolver = new WebDnsResolver();
            } else {
                String[] upstream = server.servers._dns_defaultdnsserver.trim().split(":");
                resolver = new DnsResolver((Inet4Address) InetAddress.getByName(upstream[0]), upstream.length > 1 ? Integer.parseInt(upstream[1]) : 53);
            }
        }
        DnsRecord record = resolver.resolve(host, server);
        if (server.servers._dns_allowcache && !record.getAddresses().isEmpty()) cache.add(record);
        return record;
    }

    public void close() {
        socket.close();
        if (resolver instanceof DnsResolver) ((DnsResolver) resolver).socket.close();
    }
}
