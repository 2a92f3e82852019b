/*
 * The local side of a UPnP gateway found by weupnp: the network interface the gateway was reached
 * through and whether that is IPv4. (The weupnp library itself does not keep the interface name.)
 */
package com.seldetra.serversultimate.classes;

import org.bitlet.weupnp.GatewayDevice;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

public class UpnpInterface {
    public String _interfaceListName = "";
    public boolean _isipv4 = true;
    public InetAddress localAddress;

    public static UpnpInterface of(GatewayDevice device) {
        UpnpInterface info = new UpnpInterface();
        info.localAddress = device.getLocalAddress();
        if (info.localAddress != null) {
            info._isipv4 = info.localAddress instanceof Inet4Address;
            try {
                NetworkInterface ni = NetworkInterface.getByInetAddress(info.localAddress);
                if (ni != null)
                    info._interfaceListName = ni.getName();
            } catch (Exception e) {
            }
        }
        return info;
    }
}
