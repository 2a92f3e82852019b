/*
 * Publishes multicast DNS services with JmDNS, built from semicolon-separated lists in the server
 * settings. startServer reports success at once and does the work on a worker thread. The worker
 * discards any instance still held in multicastDns, creates one on the socket helper's bind
 * address and registers one service per list position. It then polls the running flag every 500 ms
 * and unregisters and closes its instance once the flag clears. stop clears the flag and tears
 * down whatever multicastDns holds on a separate thread, so both threads may touch the same
 * instance.
 */
package com.seldetra.serversultimate.threads;

import java.util.HashMap;
import java.util.Map;

public class MulticastDnsServerThread extends ServerLauncher {

    /**
     * Current JmDNS instance, written by the worker and by the stop thread without locking; it is
     * null before the first start and after a teardown.
     */
    javax.jmdns.JmDNS multicastDns=null;

    public MulticastDnsServerThread(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss) {
        super(appContext, setd, dss);
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadMulticastDNS";
    }


    @Override
    public boolean startServer() {
        logger.sendStatus( "Starting server", "starting");
        this.running=true;

        serverThread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // An instance left by an earlier start is unregistered and closed first. Each
                    // step is caught separately, so one failure does not block the next.
                    if (multicastDns!=null) {
                        logger.logError( "Multicast DNS server not null, first stopping","");
                        try { multicastDns.unregisterAllServices(); } catch (Exception e) { logger.logError( "Multicast DNS unregister error: " + e.getMessage(),""); }
                        try { multicastDns.close(); } catch (Exception e) { logger.logError( "Multicast DNS close error: " + e.getMessage(),""); }
                        try { multicastDns=null; } catch (Exception e) { }
                    }

                    logger.logUpdate( "Preparing multicast",null);
                    multicastDns = javax.jmdns.JmDNS.create(socketHelper.getBindAddress());
                    // own pins the instance this worker created, so the teardown after the loop
                    // closes it even if stop has meanwhile nulled or replaced the field.
                    javax.jmdns.JmDNS own=multicastDns;


                    // Each setting is split on ';' into a parallel list in which index i describes
                    // service i. An empty setting splits into one empty entry, not zero entries.
                    String[] _multicastdns_name=servers._multicastdns_name.trim().split(";");
                    String[] _multicastdns_port=servers._multicastdns_port.trim().split(";");
                    String[] _multicastdns_type=servers._multicastdns_type.trim().split(";");
                    String[] _multicastdns_subtype=servers._multicastdns_subtype.trim().split(";");
                    String[] _multicastdns_description=servers._multicastdns_description.trim().split(";");
                    String[] _multicastdns_priority=servers._multicastdns_priority.trim().split(";");
                    String[] _multicastdns_weight=servers._multicastdns_weight.trim().split(";");

                    // The service count is the length of the longest list. For name "a;b;c" and
                    // port "80;81", three services are tried, and the third reuses port 81.
                    int _largestCount=0;
                    int _listCount=_multicastdns_name.length;
                    if (_listCount>_largestCount) _largestCount=_listCount;
                    _listCount=_multicastdns_port.length;
                    if (_listCount>_largestCount) _largestCount=_listCount;
                    _listCount=_multicastdns_type.length;
                    if (_listCount>_largestCount) _largestCount=_listCount;
                    _listCount=_multicastdns_subtype.length;
                    if (_listCount>_largestCount) _largestCount=_listCount;
                    _listCount=_multicastdns_description.length;
                    if (_listCount>_largestCount) _largestCount=_listCount;
                    _listCount=_multicastdns_priority.length;
                    if (_listCount>_largestCount) _largestCount=_listCount;
                    _listCount=_multicastdns_weight.length;
                    if (_listCount>_largestCount) _largestCount=_listCount;

                    // Any extra key/value entries become one shared property map, used as TXT data
                    // for every service in place of the description. A repeated key keeps its last
                    // value.
                    Map<String, String> dataother=null;
                    if (servers.general_data_other.size()>0) {
                        dataother = new HashMap<String, String>();
                        for (com.seldetra.serversultimate.library.dataserializable.DataSaveServersOther dbo : servers.general_data_other) {
                            dataother.put(dbo._multicastdns_key,dbo._multicastdns_value);
                        }
                    }

                    //add the services
                    logger.logUpdate( "Registering services",null);
                    int _registered=0;
                    // The try wraps each iteration, so an exception while building one service is
                    // logged and the loop moves on to the next index.
                    for (int i=0;i<_largestCount;i++) try {

                        String n=null;
                        int registerPort=-1;
                        String r=null;
                        String s="";
                        int registerPriority=0;
                        int registerWeight=0;

                        // A list shorter than the count repeats its last element for the remaining
                        // indexes.
                        if (i<_multicastdns_name.length) n=_multicastdns_name[i];
                        else n=_multicastdns_name[_multicastdns_name.length-1];

                        // A port that does not parse leaves registerPort at -1, which skips this
                        // service below.
                        try{
                            if (i<_multicastdns_port.length) registerPort=Integer.parseInt(_multicastdns_port[i].trim());
                            else registerPort=Integer.parseInt(_multicastdns_port[_multicastdns_port.length-1].trim());
                        } catch (Exception e1) { }

                        if (i<_multicastdns_type.length) r=_multicastdns_type[i];
                        else r=_multicastdns_type[_multicastdns_type.length-1];

                        // Subtype, description, priority and weight are only read when their whole
                        // setting is non-blank. Otherwise they keep their initial values.
                        if (!servers._multicastdns_subtype.trim().equals("")) {
                            if (i<_multicastdns_subtype.length) s=_multicastdns_subtype[i];
                            else s=_multicastdns_subtype[_multicastdns_subtype.length-1];
                        }

                        String registerDesc="";
                        if (!servers._multicastdns_description.trim().equals("")) {
                            if (i<_multicastdns_description.length) registerDesc=_multicastdns_description[i];
                            else registerDesc=_multicastdns_description[_multicastdns_description.length-1];
                        }

                        // A priority or weight that fails to parse stays 0 instead of failing the
                        // service.
                        if (!servers._multicastdns_priority.trim().equals("")) try {
                            if (i<_multicastdns_priority.length) registerPriority=Integer.parseInt(_multicastdns_priority[i].trim());
                            else registerPriority=Integer.parseInt(_multicastdns_priority[_multicastdns_priority.length-1].trim());
                        } catch (Exception e1) { }

                        if (!servers._multicastdns_weight.trim().equals("")) try {
                            if (i<_multicastdns_weight.length) registerWeight=Integer.parseInt(_multicastdns_weight[i].trim());
                            else registerWeight=Integer.parseInt(_multicastdns_weight[_multicastdns_weight.length-1].trim());
                        } catch (Exception e1) { }

                        // A service is registered only once a port has been parsed for it.
                        if (n!=null && registerPort!=-1 && r!=null) {
                            javax.jmdns.ServiceInfo serviceInfo;
                            if (dataother!=null) {
                                // JmDNS's create takes weight before priority, and persistent is
                                // false. When a property map is used, the description string is
                                // not passed at all.
                                serviceInfo=javax.jmdns.ServiceInfo.create(r, n, s, registerPort, registerWeight, registerPriority, false, dataother);
                            } else {
                                serviceInfo=javax.jmdns.ServiceInfo.create(r, n, s, registerPort, registerWeight, registerPriority, false, registerDesc);
                            }

                            // A rejected registration is logged and not counted in _registered.
                            try {
                                multicastDns.registerService(serviceInfo);
                                logger.logUpdate( "Registered service: "+n+" - "+registerPort+" - "+r+" ("+s+","+registerWeight+","+registerPriority+")",null);
                                _registered++;
                            } catch (Exception e) {
                                logger.logError( "Error adding '" + n + "' with type '" + r + "': " + e.getMessage(),"");
                            }
                        }

                    } catch (Exception e) {
                        logger.logError( "Error adding: "+e.getMessage(),"");
                    }

                    // Zero registrations is only logged; the instance stays open and the worker
                    // keeps waiting until stop.
                    if (_registered>0) logger.logUpdate( "Started server (services registered: "+_registered+")","");
                    else logger.logError( "Error starting, no services registered","");

                    while (running) { try { Thread.sleep(500); } catch (InterruptedException ignored) { } }
                    // Teardown uses the instance this worker made and clears the shared field only
                    // if the field still points to it, so a newer instance stored there is left
                    // alone.
                    javax.jmdns.JmDNS leftover=own;
                    if (leftover!=null) {
                        try { leftover.unregisterAllServices(); } catch (Exception e) { logger.logError( "Multicast DNS unregister error: " + e.getMessage(),""); }
                        try { leftover.close(); } catch (Exception e) { logger.logError( "Multicast DNS close error: " + e.getMessage(),""); }
                        if (multicastDns==leftover) multicastDns=null;
                    }
                    if (running) stop();
                } catch(Exception e) {
                    // Failures outside the per-service loop, such as JmDNS.create throwing, end in
                    // stopWithLog.
                    stopWithLog( "Error starting all: "+e.getMessage(),"");
                }
            }
        });
        serverThread.start();

        logger.sendStatus( "Server started", "started");
        return true;
    }

    /**
     * Holds the most recent teardown thread started by stop.
     */
    Thread stopThread;
    @Override
    public boolean stop() {
        logger.sendStatus( "Stopping server", "stopping");
        running=false;

        // Teardown runs off the caller's thread, so stop returns true at once. The stopped status
        // is sent only after unregistering and closing finish.
        stopThread=new Thread(new Runnable() {
            @Override
            public void run() {
                // Each JmDNS call is caught on its own, so if multicastDns is already null or
                // closed, the errors are only logged and the status is still sent.
                try {
                    //stop the server
                    try { multicastDns.unregisterAllServices(); } catch (Exception e) { logger.logError( "Multicast DNS unregister error: "+e.getMessage(),""); }
                    try { multicastDns.close(); } catch (Exception e) { logger.logError( "Multicast DNS close error: "+e.getMessage(),""); }
                    try { multicastDns=null; } catch (Exception e) { }
                } catch(Exception e) {
                    logger.logError( "Error stopping all: "+e.getMessage(),"");
                }
                logger.sendStatus( "Server stopped", "stopped");
            }
        });
        stopThread.start();

        return true;
    }

}
