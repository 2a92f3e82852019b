/*
 * Lists the IPv4 addresses from a begin address to an end address, both included, in order.
 */
package com.seldetra.serversultimate.server.protocols.dhcp;

import com.seldetra.serversultimate.classes.NetworkUtils;

import java.util.ArrayList;

public class AddressRange {
    public static Iterable<String> list(String beginIp, String endIp) {
        ArrayList<String> addresses = new ArrayList<String>();
        for (long ip = NetworkUtils.hostToLong(beginIp), end = NetworkUtils.hostToLong(endIp); ip <= end; ip++) {
            addresses.add((ip >> 24) + "." + ((ip >> 16) & 255) + "." + ((ip >> 8) & 255) + "." + (ip & 255));
        }
        return addresses;
    }
}
