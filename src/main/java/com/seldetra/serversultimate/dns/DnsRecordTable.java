/*
 * Keeps DnsRecord entries in a list with at most one per exact, case-sensitive name, found by a
 * linear scan.
 */
package com.seldetra.serversultimate.dns;

import java.util.ArrayList;
import java.util.Iterator;

public class DnsRecordTable {
    ArrayList entries = new ArrayList();

    DnsRecord find(String name) {
        Iterator iter = entries.iterator();
        DnsRecord rec;

        while(iter.hasNext()) {
            rec = (DnsRecord)iter.next();
            if ( rec.getName().equals(name) )
                return rec;
        }

        return null;
    }

    /**
     * A record whose name is already present is dropped, so the first one added is kept.
     */
    void add(DnsRecord rec) {
        if ( find( rec.getName() ) == null )
            entries.add(rec);
    }
}
