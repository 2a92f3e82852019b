/*
 * Wake-on-LAN client: sends the magic packet (six 0xFF bytes, then the MAC address sixteen times)
 * for general_mac over UDP to general_ip on each port general_port1_string names, also to the
 * broadcast address when _wolc_broadcast is set, and _wolc_sendmultiple_amount times with
 * _wolc_sendmultiple_timeout ms between them when _wolc_sendmultiple is set. It stops itself when
 * the packets are sent.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

public class WOLCServerThread extends ServerLauncher {

    public WOLCServerThread(Context context, DataSaveSettings settings, DataSaveServers servers) {
        super(context, settings, servers);
    }

    @Override
    public boolean startServer() {
        logger.sendStatus("Starting server", "starting");
        running = true;
        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (DatagramSocket socket = new DatagramSocket()) {
                    String[] hex = servers.general_mac.trim().split("[:\\-. ]");
                    if (hex.length != 6)
                        throw new Exception("invalid MAC address '" + servers.general_mac + "'");
                    byte[] magic = new byte[6 + 16 * 6];
                    for (int i = 0; i < 6; i++) magic[i] = (byte) 0xff;
                    for (int i = 6; i < magic.length; i++) magic[i] = (byte) Integer.parseInt(hex[(i - 6) % 6], 16);
                    ArrayList<Integer> ports = NetworkUtils.parsePorts(servers.general_port1_string);
                    InetAddress target = InetAddress.getByName(servers.general_ip.trim());
                    socket.setBroadcast(true);

                    int amount = servers._wolc_sendmultiple ? Math.max(servers._wolc_sendmultiple_amount, 1) : 1;
                    // each round sends to every port, with the timeout between rounds
                    for (int i = 0; i < amount * ports.size() && running; i++) {
                        int port = ports.get(i % ports.size());
                        if (i % ports.size() == 0 && i > 0)
                            Thread.sleep(servers._wolc_sendmultiple_timeout);
                        socket.send(new DatagramPacket(magic, magic.length, target, port));
                        logger.logUpdate("Sent magic packet for " + servers.general_mac + " to " + target.getHostAddress() + ":" + port + ".", "");
                        if (servers._wolc_broadcast) {
                            socket.send(new DatagramPacket(magic, magic.length, InetAddress.getByName("255.255.255.255"), port));
                            logger.logUpdate("Sent broadcast magic packet for " + servers.general_mac + ".", "");
                        }
                    }
                    if (running)
                        stop();
                } catch (Exception e) {
                    if (running)
                        stopWithLog("Error: " + e.getMessage(), "");
                }
            }
        });
        // reported first: the packets may all be sent, and the stop reported, at once
        logger.sendStatus("Server started", "started");
        serverThread.start();
        return true;
    }

    @Override
    public boolean stop() {
        logger.sendStatus("Stopping server", "stopping");
        running = false;
        if (serverThread != null && serverThread != Thread.currentThread())
            serverThread.interrupt();
        logger.sendStatus("Server stopped", "stopped");
        return true;
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadWOLC";
    }
}
