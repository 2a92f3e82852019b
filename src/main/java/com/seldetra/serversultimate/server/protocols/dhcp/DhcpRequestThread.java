/*
 * Answers one DHCP datagram on its own thread: a DISCOVER gets an OFFER from the lease
 * configuration, a REQUEST an ACK (or a NAK when the address is not the client's), a RELEASE or
 * DECLINE frees the client's lease. Clients are keyed by hardware address. With boot variables on,
 * replies carry the next server, boot file and vendor name. A reply goes back to the sender, or,
 * when the sender has no address yet, where RFC 2131 says (broadcast to the client port).
 */
package com.seldetra.serversultimate.server.protocols.dhcp;

import android.content.Context;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerLogger;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.dhcp4java.DHCPConstants;
import org.dhcp4java.DHCPOption;
import org.dhcp4java.DHCPPacket;
import org.dhcp4java.DHCPResponseFactory;

/**
 * setConfigHolder, setSocket and setPacket must all be called before start, because run uses these
 * fields without checking them.
 */
public class DhcpRequestThread extends Thread {
    Context context;
    ServerLogger logger;
    DataSaveServers servers;
    DhcpConfigHolder configHolder;
    DatagramSocket socket;
    DatagramPacket packet;

    public DhcpRequestThread(Context context, ServerLogger logger, DataSaveServers servers) {
        this.context = context;
        this.logger = logger;
        this.servers = servers;
    }

    public void setConfigHolder(DhcpConfigHolder configHolder) { this.configHolder = configHolder; }
    public void setSocket(DatagramSocket socket) { this.socket = socket; }
    public void setPacket(DatagramPacket packet) { this.packet = packet; }

    @Override
    public void run() {
        try {
            DHCPPacket request = DHCPPacket.getPacket(packet);
            Byte type = request.getDHCPMessageType();
            // Needs a BOOTREQUEST op, the DHCP magic cookie (isDhcp) and a message-type option; a
            // packet without one of them gets no reply.
            if (!request.isDhcp() || request.getOp() != DHCPConstants.BOOTREQUEST || type == null) {
                logger.logError("Not a DHCP request.", packet);
                return;
            }
            DhcpConfig config = configHolder.getConfig();
            // The hardware address in hex is the key for every lease call.
            String host = request.getChaddrAsHex();
            // With boot variables on, the configured PXE address is used; otherwise the empty
            // setting makes ownAddress pick this device's local address. This value is the server
            // identifier in replies and the value compared below.
            InetAddress ownIp = ownAddress(context, servers._dhcp_enablebootvariables ? servers._dhcp_pxe_ownip : "");
            LeaseRecord rec;
            DHCPPacket reply;
            if (type == DHCPConstants.DHCPDISCOVER) {
                // borrow picks the address to offer; null means no address is free, and then no
                // reply is sent.
                rec = config.borrow(host);
                if (rec == null) {
                    logger.logError("DHCPDISCOVER from " + host + ": no free address.", packet);
                    return;
                }
                reply = DHCPResponseFactory.makeDHCPOffer(request, InetAddress.getByName(rec.getAddress()), rec.getLeaseSeconds(), ownIp, null, leaseOptions(rec));
            } else if (type == DHCPConstants.DHCPREQUEST) {
                InetAddress chosenServer = request.getOptionAsInetAddr(DHCPConstants.DHO_DHCP_SERVER_IDENTIFIER);
                // A server identifier that is not ownIp means the client chose another server's
                // offer, so the held address is freed. A REQUEST with no identifier, as sent when
                // renewing or rebooting, goes on.
                if (chosenServer != null && !chosenServer.equals(ownIp)) {
                    // the client took another server's offer
                    config.release(host);
                    return;
                }
                // A client that skipped DISCOVER, for example after a reboot, first has an address
                // borrowed so that confirmLease has an offer to confirm.
                if (!config.isOffered(host)) config.borrow(host);
                rec = config.confirmLease(host);
                InetAddress wanted = request.getOptionAsInetAddr(DHCPConstants.DHO_DHCP_REQUESTED_ADDRESS);
                if (wanted == null && !request.getCiaddr().isAnyLocalAddress()) wanted = request.getCiaddr();
                if (rec == null || (wanted != null && !wanted.getHostAddress().equals(rec.getAddress()))) {
                    if (rec != null) config.release(host);
                    logger.logError("DHCPREQUEST from " + host + " refused (NAK).", packet);
                    reply = DHCPResponseFactory.makeDHCPNak(request, ownIp, "Address not available");
                } else {
                    reply = DHCPResponseFactory.makeDHCPAck(request, InetAddress.getByName(rec.getAddress()), rec.getLeaseSeconds(), ownIp, null, leaseOptions(rec));
                }
            } else if (type == DHCPConstants.DHCPRELEASE || type == DHCPConstants.DHCPDECLINE) {
                config.release(host);
                logger.logUpdate("Released lease of " + host + ".", packet);
                return;
            } else {
                logger.logUpdate("Ignored request type " + type + ".", packet);
                return;
            }
            // Boot variables are added to NAK replies too.
            if (servers._dhcp_enablebootvariables) applyBootVariables(context, servers, reply);
            sendReply(socket, packet, reply);
            // A NAK carries no assigned address, so the log names its type instead.
            logger.logUpdate("Sent " + (reply.getDHCPMessageType() == DHCPConstants.DHCPNAK ? "DHCPNAK" : reply.getYiaddr().getHostAddress()) + " to " + host + ".", packet);
        } catch (Exception e) {
            // Any failure, an unresolvable address for example, is logged and no reply is sent.
            logger.logError("Error handling DHCP request: " + e.getMessage(), packet);
        }
    }

    /**
     * The subnet mask, router and DNS options each carry exactly one address, taken from the lease
     * record.
     */
    private DHCPOption[] leaseOptions(LeaseRecord rec) throws Exception {
        return new DHCPOption[]{
                DHCPOption.newOptionAsInetAddress(DHCPConstants.DHO_SUBNET_MASK, InetAddress.getByName(rec.getNetmask())),
                DHCPOption.newOptionAsInetAddress(DHCPConstants.DHO_ROUTERS, InetAddress.getByName(rec.getGateway())),
                DHCPOption.newOptionAsInetAddress(DHCPConstants.DHO_DOMAIN_NAME_SERVERS, InetAddress.getByName(rec.getDns()))};
    }

    /** The setting's address; a placeholder such as %ip_default% or an empty one means this device. */
    public static InetAddress ownAddress(Context context, String setting) throws Exception {
        String ip = setting.trim();
        // An empty setting, or one that starts with "%", means this device's local address.
        if (ip.equals("") || ip.startsWith("%")) ip = NetworkUtils.getLocalIpAddressString(context);
        return InetAddress.getByName(ip);
    }

    public static void applyBootVariables(Context context, DataSaveServers servers, DHCPPacket reply) throws Exception {
        // The next server follows the same placeholder rules as the own address.
        reply.setSiaddr(ownAddress(context, servers._dhcp_pxe_nextserverip));
        reply.setFile(servers._dhcp_pxe_file);
        reply.setSname(servers._dhcp_pxe_vendorname);
        // The vendor class identifier is always "PXEClient" when boot variables are applied.
        reply.setOptionAsString(DHCPConstants.DHO_VENDOR_CLASS_IDENTIFIER, "PXEClient");
    }

    public static void sendReply(DatagramSocket socket, DatagramPacket request, DHCPPacket reply) throws Exception {
        if (!request.getAddress().isAnyLocalAddress()) {
            reply.setAddress(request.getAddress());
            reply.setPort(request.getPort());
        }
        // Broadcast is enabled before every send, so a broadcast destination set by the factory
        // can be used.
        socket.setBroadcast(true);
        byte[] data = reply.serialize();
        socket.send(new DatagramPacket(data, data.length, reply.getAddress(), reply.getPort()));
    }
}
