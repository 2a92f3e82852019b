/*
 * Answers one PXE client datagram as a proxyDHCP server: a DISCOVER gets an OFFER and a REQUEST an
 * ACK that assign no address but carry the boot server (own IP, next server) and boot file from the
 * _dhcp_pxe_ settings. Clients that do not say they are PXE clients are left to the real DHCP
 * server.
 */
package com.seldetra.serversultimate.threads.handlers.dhcp;

import android.content.Context;

import com.seldetra.serversultimate.classes.ServerLogger;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.server.protocols.dhcp.DhcpRequestThread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.dhcp4java.DHCPConstants;
import org.dhcp4java.DHCPPacket;
import org.dhcp4java.DHCPResponseFactory;

public class DhcpReplyThread extends Thread {
    Context context;
    ServerLogger logger;
    DataSaveServers servers;
    DatagramSocket socket;
    DatagramPacket packet;

    public DhcpReplyThread(Context context, ServerLogger logger, DataSaveServers servers) {
        this.context = context;
        this.logger = logger;
        this.servers = servers;
    }

    public void setSocket(DatagramSocket socket) { this.socket = socket; }
    public void setPacket(DatagramPacket packet) { this.packet = packet; }

    @Override
    public void run() {
        try {
            DHCPPacket request = DHCPPacket.getPacket(packet);
            String vendor = request.getOptionAsString(DHCPConstants.DHO_VENDOR_CLASS_IDENTIFIER);
            if (vendor == null || !vendor.startsWith("PXEClient")) {
                logger.logUpdate("Not a PXE client, ignored.", packet);
                return;
            }
            InetAddress ownIp = DhcpRequestThread.ownAddress(context, servers._dhcp_pxe_ownip);
            InetAddress none = InetAddress.getByName("0.0.0.0");
            DHCPPacket reply;
            if (request.getDHCPMessageType() == DHCPConstants.DHCPDISCOVER)
                reply = DHCPResponseFactory.makeDHCPOffer(request, none, 0, ownIp, null, null);
            else
                reply = DHCPResponseFactory.makeDHCPAck(request, none, 0, ownIp, null, null);
            reply.removeOption(DHCPConstants.DHO_DHCP_LEASE_TIME);
            DhcpRequestThread.applyBootVariables(context, servers, reply);
            DhcpRequestThread.sendReply(socket, packet, reply);
            logger.logUpdate("Sent boot file '" + servers._dhcp_pxe_file + "' to " + request.getChaddrAsHex() + ".", packet);
        } catch (Exception e) {
            logger.logError("Error handling PXE request: " + e.getMessage(), packet);
        }
    }
}
