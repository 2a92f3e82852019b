/*
 * Holds a host name and its distinct IPv4 addresses, the unit resolvers return and responses are
 * built from.
 */
package com.seldetra.serversultimate.dns;

import java.util.ArrayList;
import java.util.Iterator;

public class DnsRecord implements Comparable {
    String name = null;
    ArrayList addresses = new ArrayList();

    public DnsRecord(String name) {
        this.name = name;
    } 

    /**
     * Duplicates are found by byte comparison through IpAddress.matches, so adding the same
     * address twice keeps one entry, in insertion order.
     */
    public void addAddress(IpAddress addr) {
        Iterator iter = addresses.iterator();
        IpAddress elem;

        while (iter.hasNext()) {
            elem = (IpAddress)iter.next();

            if ( elem.matches(addr) )
                return;
        }

        addresses.add(addr);
    }

    /**
     * Returns the live list, so callers that add to it skip the duplicate check.
     */
    public ArrayList getAddresses() {
        return addresses;
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof DnsRecord) {
            DnsRecord other = (DnsRecord)o;
            // Names are compared reversed so records sort by their endings: "x.org" becomes
            // "gro.x", which sorts after "moc.y" from "y.com". Non-record arguments compare as
            // equal.
            return (new StringBuffer(name).reverse().toString()).compareTo( (new StringBuffer(other.name).reverse().toString()) );
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        return addresses.toString();
    }

    public String getName() {
        return name;
    }
}
