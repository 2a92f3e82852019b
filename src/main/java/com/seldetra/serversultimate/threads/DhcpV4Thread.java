/*
 * Runs a DHCPv4 service over UDP on a background thread. startServer opens the datagram socket via
 * socketHelper, builds one lease configuration from the server settings, fires the lifecycle
 * callbacks and then receives datagrams in a loop. In listen-only mode each packet is decoded and
 * logged without a reply; otherwise each packet from an allowed address goes to its own
 * DhcpRequestThread, sharing the socket and the single configuration. stop clears running and
 * closes the socket to end the loop.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.server.protocols.dhcp.DhcpConfig;
import com.seldetra.serversultimate.server.protocols.dhcp.DhcpConfigHolder;
import com.seldetra.serversultimate.server.protocols.dhcp.DhcpRequestThread;
import com.seldetra.serversultimate.lease.LeasePool;
import com.seldetra.serversultimate.lease.SingleLease;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.dhcp4java.DHCPConstants;
import org.dhcp4java.DHCPPacket;

public class DhcpV4Thread extends ServerLauncher {
    public DhcpV4Thread(Context context, DataSaveSettings dataSaveSettings, DataSaveServers servers) {
        super(context, dataSaveSettings, servers);
    }

    /**
     * Created on the server thread, passed to every DhcpRequestThread and closed by stop; null
     * until creation, in which case stop's close fails and is ignored.
     */
    DatagramSocket datagramSocket = null;

    /**
     * A fresh buffer of this size is allocated per receive; a longer datagram is cut to 2048
     * bytes, as DatagramPacket discards the excess.
     */
    int bufferSize = 2048;

    /**
     * Returns true right after launching the thread, so a socket or configuration failure surfaces
     * only through stopWithLog on that thread.
     */
    @Override
    public boolean startServer() {
        logger.sendStatus("Starting server", "starting");
        running = true;

        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    logger.logUpdate("Preparing.", null);
                    datagramSocket = socketHelper.openDefaultDatagramSocket();
                    if (datagramSocket==null) {
                        stopWithLog("Error, no datagramsocket server could be created.", null);
                        return;
                    }

                    // a single address gets a fixed lease, a range gets a pool
                    DhcpConfig dhcpConfig;
                    // A null begin address makes equals throw, which the outer catch turns into
                    // stopWithLog; comparison is by exact string, so two differently written forms
                    // of one address still give a pool.
                    if (servers._dhcp_iprange_begin.equals(servers._dhcp_iprange_end)) {
                        SingleLease singleLease = new SingleLease();
                        dhcpConfig = singleLease;

                        // Begin address goes to setAddress, mask to setNetmask, gateway to
                        // setGateway and first DNS server to setDns.
                        singleLease.setAddress(servers._dhcp_iprange_begin);
                        singleLease.setNetmask(servers._dhcp_mask);
                        singleLease.setGateway(servers._dhcp_gateway);
                        singleLease.setDns(servers._dhcp_dns1);
                        singleLease.setLeaseSeconds(servers._dhcp_leasetime);
                    } else {
                        LeasePool leasePool = new LeasePool();
                        dhcpConfig = leasePool;

                        // Begin and end addresses go to setRangeStart and setRangeEnd, then mask,
                        // gateway and first DNS server to setNetmask, setGateway and setDns.
                        leasePool.setRangeStart(servers._dhcp_iprange_begin);
                        leasePool.setRangeEnd(servers._dhcp_iprange_end);
                        leasePool.setNetmask(servers._dhcp_mask);
                        leasePool.setGateway(servers._dhcp_gateway);
                        leasePool.setDns(servers._dhcp_dns1);
                        leasePool.setLeaseSeconds(servers._dhcp_leasetime);
                    }

                    socketHelper.addPortForwardingRules();
                    socketHelper.applyUpnpMappings();
                    socketHelper.startNetworking();

                    try {
                        Thread.sleep(200);
                    } catch (Exception ignored) {
                    }

                    logger.logUpdate("Listening for requests.", null);
                    // Counts consecutive receive or handling failures; each handled packet,
                    // including ones skipped as non-DHCP or refused by address, resets it, so 11
                    // failures in a row end the loop.
                    int socketErrors = 0;
                    while (running) {
                        try {
                            // A new buffer per packet matters because the packet is passed to a
                            // request thread that runs while the next receive fills another
                            // buffer; a shared one would be overwritten.
                            DatagramPacket inputPacket = new DatagramPacket(new byte[bufferSize], bufferSize);
                            datagramSocket.receive(inputPacket);

                            socketHelper.vibrateOnConnect();

                            // Listen-only mode never builds a request thread or replies, and it
                            // skips the address check applied in the other branch.
                            if (servers._dhcp_onlylisten) {
                                DHCPPacket dhcpPacket = DHCPPacket.getPacket(inputPacket);
                                // Non-DHCP datagrams are logged as errors but reset the failure
                                // counter, so a stream of them never stops the server.
                                if (!dhcpPacket.isDhcp()) {
                                    //Not a DHCP message
                                    logger.logError("Listening: not a DHCP request.", inputPacket);
                                    socketErrors = 0;
                                    continue;
                                }

                                Byte messageType = dhcpPacket.getDHCPMessageType();

                                // Packets whose op is neither BOOTREQUEST nor BOOTREPLY are passed
                                // over without any log line.
                                if (dhcpPacket.getOp() == DHCPConstants.BOOTREQUEST) {
                                    // Switching on the boxed Byte unboxes it, so a null message
                                    // type throws and counts as one failure.
                                    switch (messageType) {
                                        case DHCPConstants.DHCPDISCOVER:
                                            logger.logUpdate("Listening: new request: DHCPDISCOVER.", inputPacket);
                                            break;
                                        case DHCPConstants.DHCPREQUEST:
                                            logger.logUpdate("Listening: new request: DHCPREQUEST.", inputPacket);
                                            break;
                                        case DHCPConstants.DHCPRELEASE:
                                            logger.logUpdate("Listening: new request: DHCPRELEASE.", inputPacket);
                                            break;
                                        case DHCPConstants.DHCPDECLINE:
                                            logger.logUpdate("Listening: new request: DHCPDECLINE.", inputPacket);
                                            break;
                                        case DHCPConstants.DHCPINFORM:
                                            logger.logUpdate("Listening: new request: DHCPINFORM.", inputPacket);
                                            break;
                                        default:
                                            logger.logUpdate("Listening: unsupported request message type: " + messageType + ".", inputPacket);
                                            break;
                                    }
                                } else if (dhcpPacket.getOp() == DHCPConstants.BOOTREPLY) {
                                    switch (messageType) {
                                        case DHCPConstants.DHCPDISCOVER:
                                            logger.logUpdate("Listening: new reply: DHCPDISCOVER.", inputPacket);
                                            break;
                                        case DHCPConstants.DHCPREQUEST:
                                            logger.logUpdate("Listening: new reply: DHCPREQUEST.", inputPacket);
                                            break;
                                        case DHCPConstants.DHCPRELEASE:
                                            logger.logUpdate("Listening: new reply: DHCPRELEASE.", inputPacket);
                                            break;
                                        case DHCPConstants.DHCPDECLINE:
                                            logger.logUpdate("Listening: new reply: DHCPDECLINE.", inputPacket);
                                            break;
                                        case DHCPConstants.DHCPINFORM:
                                            logger.logUpdate("Listening: new reply: DHCPINFORM.", inputPacket);
                                            break;
                                        default:
                                            logger.logUpdate("Listening: unsupported reply message type: " + messageType + ".", inputPacket);
                                            break;
                                    }
                                }
                            } else {
                                // Refused senders are logged and skipped without counting as a
                                // failure.
                                if (socketHelper.isAddressAllowed(inputPacket.getAddress())==false) {
                                    logger.logError("IP not allowed.", inputPacket);
                                    socketErrors = 0;
                                    continue;
                                }

                                // A new holder and thread per datagram, but every holder wraps the
                                // same dhcpConfig built once before the loop, and every thread is
                                // given the shared datagramSocket.
                                DhcpConfigHolder dhcpConfigHolder = new DhcpConfigHolder(dhcpConfig);
                                DhcpRequestThread requestThread = new DhcpRequestThread(context, logger, servers);
                                requestThread.setConfigHolder(dhcpConfigHolder);
                                requestThread.setSocket(datagramSocket);
                                requestThread.setPacket(inputPacket);
                                requestThread.start();
                            }

                            socketErrors = 0;
                        } catch (Exception ew) {
                            // Also reached when stop closes the socket: receive throws, running is
                            // false so nothing is logged, and the loop ends on its next check.
                            socketErrors++;
                            if (running)
                                logger.logError("Error accepting/binding socket: " + ew.toString(), "");
                        }

                        // give up after more than 10 consecutive failures
                        if (socketErrors > 10)
                            break;
                    }

                    socketHelper.removePortForwardingRules();
                    socketHelper.removeUpnpMappings();
                    socketHelper.stopNetworking();

                    // Running is still true only if the loop broke on repeated failures; then the
                    // respawn setting picks restart over stop, and after an explicit stop neither
                    // runs.
                    if (running && servers.general_respawnonerror) {
                        logger.logUpdate("Respawning...", "");
                        restart();
                    } else {
                        if (running)
                            stop();
                    }
                } catch (Exception e) {
                    // Any exception outside the per-packet handling, such as during configuration,
                    // stops the server and logs its message.
                    stopWithLog("Error: "+e.getMessage(), "");
                }
            }
        });
        serverThread.start();

        logger.sendStatus("Server started", "started");
        return true;
    }

    /**
     * Clearing running before closing makes the receive failure that the close triggers read as a
     * shutdown rather than an error to log.
     */
    @Override
    public boolean stop() {
        logger.sendStatus("Stopping server", "stopping");

        running = false;
        try {
            datagramSocket.close();
        } catch (Exception ignored) {
        }

        logger.sendStatus("Server stopped", "stopped");
        return true;
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadDHCPIPv4";
    }
}
