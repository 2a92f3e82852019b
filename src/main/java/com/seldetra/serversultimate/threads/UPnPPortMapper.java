/*
 * Opens UPnP port mappings on a router for as long as the server runs, and removes them when it
 * stops. startServer runs a worker thread that calls applyMappings, waits while the inherited running
 * flag stays set, and then calls removeMappings. Both paths find the router with findGateway, then
 * parse each entry's semicolon-separated port lists, where each item is a single port or an
 * inclusive "from-to" range. The per-port helpers queryMapping, addMappings and deleteMapping
 * return "PROTO:port/" fragments for logging. The mappingConflict field links the apply phase to
 * the teardown phase.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.UpnpInterface;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.bitlet.weupnp.PortMappingEntry;

public class UPnPPortMapper extends ServerLauncher {
    /**
     * Set only by applyMappings, when a configured external port already has a mapping on the
     * router and overwriting is off. The worker thread then skips removeMappings, so those
     * mappings are left as they were.
     */
    boolean mappingConflict = false;


    public UPnPPortMapper(Context context, DataSaveSettings prefs, DataSaveServers servers) {
        super(context, prefs, servers);
    }

    @Override
    public boolean startServer() {
        // Returns true and reports "started" right away, before the worker thread has finished
        // applying any mapping; failures reach the log later from the thread.
        logger.sendStatus("Starting server", "starting");
        running = true;

        serverThread = new Thread(new Runnable() {
            public void run() {
                try {
                    logger.logUpdate("Preparing...", "");

                    applyMappings();

                    logger.logUpdate("Done...", "");

                    // Polls the inherited running flag every 500 ms, so teardown starts at most
                    // about half a second after stop() clears it. An interrupt only cuts one sleep
                    // short.
                    while (running) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                    }

                    //this means that the mapping was already there
                    if(!mappingConflict) {
                        removeMappings();
                    }

                    if (running) {
                        stop();
                    }
                } catch (Exception e) {
                    // Any exception that escapes applyMappings, the wait or removeMappings ends up
                    // here as a single stop message.
                    stopWithLog("Error: " + e.getMessage(), "");
                }
            }
        });

        serverThread.start();
        logger.sendStatus("Server started", "started");

        return true;
    }

    @Override
    public boolean stop() {
        logger.sendStatus("Stopping server", "stopping");
        // Does not touch the router itself; clearing the flag lets the worker thread leave its
        // wait loop and run removeMappings.
        running = false;
        logger.sendStatus("Server stopped", "stopped");
        return true;
    }


    /**
     * Works in two passes over servers.general_data_other. The first pass queries every external
     * port for existing mappings and deletes them when overwriting is enabled. The second pass
     * resolves the target address, expands the port lists and adds the mappings. Every loop checks
     * running, so a stop request cuts the work short. Exceptions are caught and passed to
     * stopWithLog rather than thrown.
     */
    public void applyMappings() throws Exception {
        try {
            // An empty gateway setting means no router has been chosen; "default" and
            // "name##version" values are handled by findGateway.
            if (servers._upnpportmapper1_defaultgateway.equals("")) {
                stopWithLog("Applying UPnP mapping error: no default gateway set...", "");
                return;
            }

            logger.logUpdate("Applying UPnP mapping...", "");

            GatewayDevice d = findGateway();
            if (d == null) {
                stopWithLog("Applying UPnP mapping error: no gateway found...", "");
                return;
            }

            logger.logUpdate("UPnP device found:" + d.getModelName() + " (" + d.getModelNumber() + ") / " + d.getLocalAddress().getHostAddress(), "");

            //check if the external ports are not already being used
            PortMappingEntry portMapping = new PortMappingEntry();
            String strAlreadyExists = "";
            for (DataSaveServersOther _data_other : servers.general_data_other) {

                for (String _port_external : _data_other._upnpportmapper_port_external.trim().split("\\;")) {

                    // A range item such as "8000-8002" is expanded inclusively to 8000, 8001 and
                    // 8002. An end that fails to parse stays 0, so "x-5" covers ports 0 to 5, and
                    // a reversed range such as "9-3" produces no ports.
                    if (_port_external.trim().contains("-")) {
                        int int1 = 0;
                        try {
                            int1 = Integer.parseInt(_port_external.trim().split("\\-")[0].trim());
                        } catch (Exception e) {
                        }

                        int int2 = 0;
                        try {
                            int2 = Integer.parseInt(_port_external.trim().split("\\-")[1].trim());
                        } catch (Exception e) {
                        }

                        for (int i = int1; i <= int2; i++) {
                            // Each hit appends fragments such as "TCP:8000/" or
                            // "TCP:8000/UDP:8000/", so the string gathers every clash across all
                            // entries.
                            String strExists = queryMapping(d, portMapping, i, _data_other._upnpportmapper_protocol);
                            strAlreadyExists += strExists;

                            if (!strExists.equals("") && servers._upnpportmapper1_overwriteexistingmappings) {
                                deleteMapping(d, i, _data_other._upnpportmapper_protocol);
                            }

                            if (!running) {
                                break;
                            }
                        }
                    } else {
                        //def not en list...
                        int int1 = -1;
                        // A single item that is not a number stays -1 and is skipped, so empty
                        // items left by the split (for example from "80;;81") are dropped.
                        try {
                            int1 = Integer.parseInt(_port_external.trim());
                        } catch (Exception ec) {
                        }

                        if (int1 != -1) {
                            String strExists = queryMapping(d, portMapping, int1, _data_other._upnpportmapper_protocol);
                            strAlreadyExists += strExists;
                            if (!strExists.equals("") && servers._upnpportmapper1_overwriteexistingmappings) {
                                deleteMapping(d, int1, _data_other._upnpportmapper_protocol);
                            }
                        }
                    }

                    if (!running) {
                        break;
                    }

                }

                if (!running) {
                    break;
                }

            }

            //remove the last slash
            if (strAlreadyExists.endsWith("/")) {
                // Drops only the trailing "/" so the message reads "TCP:80/UDP:80" and not
                // "TCP:80/UDP:80/".
                strAlreadyExists = strAlreadyExists.substring(0, strAlreadyExists.length() - 1);
            }
            // Fails the whole run when any port clashes, even if other ports were free; nothing
            // has been added to the router at this point.
            if (!strAlreadyExists.equals("") && !servers._upnpportmapper1_overwriteexistingmappings) {
                mappingConflict = true;
                stopWithLog("Applying UPnP mapping error: already existing mappings for " + strAlreadyExists + "...", "");
                return;
            }
            if (!strAlreadyExists.equals("")) {
                logger.logUpdate("Already existing mappings for " + strAlreadyExists + ", overwriting...", "");
            }

            //add the mappings (checked earlier if ports aren't already being used by other app or server)
            for (DataSaveServersOther _data_other : servers.general_data_other) {

                // The router-facing local address is the fallback, and it is also what
                // "%ip_default%" selects explicitly.
                String strAddress = d.getLocalAddress().getHostAddress();
                if (_data_other._upnpportmapper_toip.trim().equals("%ip_default%")) {
                    strAddress = d.getLocalAddress().getHostAddress();
                } else if (_data_other._upnpportmapper_toip.trim().equals("%ip_wifi%")) {
                    strAddress = NetworkUtils.getLocalIpAddressString(context);
                } else if (_data_other._upnpportmapper_toip.trim().startsWith("%ip_ipv4_") && _data_other._upnpportmapper_toip.trim().endsWith("%")) {
                    // Index 9 is the length of "%ip_ipv4_", so "%ip_ipv4_wlan0%" passes the
                    // interface name "wlan0" to the lookup. The boolean chooses an IPv4 address
                    // here and an IPv6 address in the branch below.
                    strAddress = NetworkUtils.getInterfaceAddressString(_data_other._upnpportmapper_toip.trim().substring(9, _data_other._upnpportmapper_toip.trim().length() - 1), true);
                } else if (_data_other._upnpportmapper_toip.trim().startsWith("%ip_ipv6_") && _data_other._upnpportmapper_toip.trim().endsWith("%")) {
                    strAddress = NetworkUtils.getInterfaceAddressString(_data_other._upnpportmapper_toip.trim().substring(9, _data_other._upnpportmapper_toip.trim().length() - 1), false);
                } else {
                    // Any other value is used as a literal target address, untrimmed.
                    strAddress = _data_other._upnpportmapper_toip;
                }

                //first for external ports
                ArrayList<Integer> _external_ports = new ArrayList<Integer>();
                ArrayList<Integer> _internal_ports = new ArrayList<Integer>();
                for (String _port_external : _data_other._upnpportmapper_port_external.trim().split("\\;")) {
                    if (_port_external.trim().contains("-")) {
                        int int1 = 0;
                        try {
                            int1 = Integer.parseInt(_port_external.trim().split("\\-")[0].trim());
                        } catch (Exception e) {
                        }

                        int int2 = 0;
                        try {
                            int2 = Integer.parseInt(_port_external.trim().split("\\-")[1].trim());
                        } catch (Exception e) {
                        }

                        for (int i = int1; i <= int2; i++) {
                            _external_ports.add(i);

                            if (!running) {
                                break;
                            }
                        }
                    } else {
                        //def not en list...
                        int int1 = -1;
                        try {
                            int1 = Integer.parseInt(_port_external.trim());
                        } catch (Exception ec) {
                        }

                        if (int1 != -1) {
                            _external_ports.add(int1);
                        }
                    }

                    if (!running) {
                        break;
                    }
                }

                //then for internal ports
                for (String _port_internal : _data_other._upnpportmapper_port_internal.trim().split("\\;")) {
                    if (_port_internal.trim().contains("-")) {
                        int int1 = 0;
                        try {
                            int1 = Integer.parseInt(_port_internal.trim().split("\\-")[0].trim());
                        } catch (Exception e) {
                        }

                        int int2 = 0;
                        try {
                            int2 = Integer.parseInt(_port_internal.trim().split("\\-")[1].trim());
                        } catch (Exception e) {
                        }

                        for (int i = int1; i <= int2; i++) {
                            _internal_ports.add(i);

                            if (!running) {
                                break;
                            }
                        }
                    } else {
                        //def not en list...
                        int int1 = -1;
                        try {
                            int1 = Integer.parseInt(_port_internal.trim());
                        } catch (Exception ec) {
                        }

                        if (int1 != -1) {
                            _internal_ports.add(int1);
                        }
                    }

                    if (!running) {
                        break;
                    }
                }

                // Three shapes are accepted. One external to one internal port. Many external
                // ports to one internal port, for example "8000-8002" to "80" gives 8000→80,
                // 8001→80 and 8002→80. Equal counts paired by position, for example "8000;8001" to
                // "80;81" gives 8000→80 and 8001→81. Any other shape, such as 1 external and 2
                // internal, or an empty list, is rejected.
                if (_external_ports.size() == 1 && _internal_ports.size() == 1 ||
                        _external_ports.size() > 1 && _internal_ports.size() == 1 ||
                        (_external_ports.size() == _internal_ports.size() && _external_ports.size() > 1 && _internal_ports.size() > 1)) {
                    for (int i = 0; i < _external_ports.size(); i++) {
                        int port_external = _external_ports.get(i);
                        int port_internal = _internal_ports.get(0);
                        // With a single internal port, every external port reuses index 0;
                        // otherwise the lists run in step.
                        if(_internal_ports.size() != 1) {
                            port_internal = _internal_ports.get(i);
                        }

                        String[] result = addMappings(d, port_external, port_internal, _data_other._upnpportmapper_protocol, strAddress);
                        String success = result[0];
                        String error = result[1];

                        //remove the last slash
                        if (success.endsWith("/")) {
                            success = success.substring(0, success.length() - 1);
                        }
                        if (error.endsWith("/")) {
                            error = error.substring(0, error.length() - 1);
                        }

                        // Three log outcomes: all added, partly added (success and error are both
                        // logged), or nothing added.
                        if (error.equals("")) {
                            logger.logUpdate("Added: '" + success + "'...", "");
                        } else if (!success.equals("")) {
                            logger.logUpdate("Added: '" + success + "'...", "");
                            logger.logError("Error adding: '" + error + "'...", "");
                        } else {
                            logger.logError("Error adding: '" + error + "'...", "");
                        }

                        if (!running) {
                            break;
                        }

                    }
                } else {
                    // Only this entry is rejected here; the outer loop still goes on to later
                    // entries unless running has been cleared.
                    stopWithLog("Applying UPnP mapping error: internal and external ports amount don't correspond (" + _external_ports.size() + "/" + _internal_ports.size() + ")...", "");
                }

                if (!running) {
                    break;
                }

            }

            logger.logUpdate("Applied all UPnP mappings...", "");
        } catch (Exception e) {
            stopWithLog("Applying UPnP mapping error: " + e.getMessage() + "...", "");
        }
    }


    public String[] addMappings(GatewayDevice d, int port_external, int port_internal, String protocol, String strAddress) throws Exception {
        String success = "";
        String error = "";
        if (port_external != 0 && port_internal != 0) {
            if (protocol.equals("both") || protocol.equals("tcp")) {
                try {
                    if (!d.addPortMapping(port_external, port_internal, strAddress, "TCP", servers.general_name)) {
                        error += "TCP:" + port_external + "->" + strAddress + ":" + port_internal + "/";
                    } else {
                        success += "TCP:" + port_external + "->" + strAddress + ":" + port_internal + "/";
                    }
                } catch (Exception e) {
                    error += "TCP:" + port_external + "->" + strAddress + ":" + port_internal + "/";
                }
            }

            if (protocol.equals("both") || protocol.equals("udp")) {
                try {
                    if (!d.addPortMapping(port_external, port_internal, strAddress, "UDP", servers.general_name)) {
                        error += "UDP:" + port_external + "->" + strAddress + ":" + port_internal + "/";
                    } else {
                        success += "UDP:" + port_external + "->" + strAddress + ":" + port_internal + "/";
                    }
                } catch (Exception e) {
                    error += "UDP:" + port_external + "->" + strAddress + ":" + port_internal + "/";
                }
            }
        }

        return new String[]{success, error};
    }

    /**
     * Returns the chosen router, or null when none matches. With "default" it takes the gateway
     * that discovery reports as valid. Otherwise the setting is split on "##" into an interface
     * name and a version. The first discovered device on that interface whose address family fits
     * is returned.
     */
    public GatewayDevice findGateway() throws Exception {
        if (servers._upnpportmapper1_defaultgateway.equals("default")) {
            // Sets the standard SAX property that names the XML reader class, before discovery
            // begins.
            System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
            GatewayDiscover discover = new GatewayDiscover();

            discover.discover();
            return discover.getValidGateway();
        } else {
            // stored as "<interface name>##<ipv4|ipv6>"
            String[] _parts = servers._upnpportmapper1_defaultgateway.split("##");

            // A value without "##" yields a single part, so it matches nothing and the method
            // returns null.
            if (_parts.length >= 2) {
                String _name = _parts[0];
                String _version = _parts[1];
                System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
                GatewayDiscover discover = new GatewayDiscover();
                Map<InetAddress, GatewayDevice> devices = discover.discover();

                if (!devices.isEmpty()) {
                    for (GatewayDevice device : devices.values()) {
                        if (_name.trim().equals(UpnpInterface.of(device)._interfaceListName.trim())) {
                            // An IPv4 device is accepted unless the version is "ipv6", and an IPv6
                            // device unless it is "ipv4". Any other version text therefore accepts
                            // both families. When several devices match, the map's iteration order
                            // decides which one is returned.
                            if (UpnpInterface.of(device)._isipv4 == true && !_version.equals("ipv6") ||
                                    UpnpInterface.of(device)._isipv4 == false && !_version.equals("ipv4")) {
                                return device;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Mirrors the add pass: it expands each entry's external port list the same way and deletes
     * that port for the entry's protocol. It does not know which adds succeeded, so every
     * configured port is attempted. It does not check running, because it only runs after the flag
     * has been cleared.
     */
    public void removeMappings() throws Exception {
        try {
            if (servers._upnpportmapper1_defaultgateway.equals("")) {
                stopWithLog("Removing UPnP mapping error: no default gateway set...", "");
                return;
            }

            logger.logUpdate("Removing UPnP mapping...", "");

            GatewayDevice d = findGateway();
            if (d == null) {
                stopWithLog("Removing UPnP mapping error: no gateway found...", "");
                return;
            }

            logger.logUpdate("UPnP device found:" + d.getModelName() + " (" + d.getModelNumber() + ") / " + d.getLocalAddress().getHostAddress(), "");

            for (DataSaveServersOther _data_other : servers.general_data_other) {
                ArrayList<Integer> _external_ports = new ArrayList<Integer>();
                for (String _port_external : _data_other._upnpportmapper_port_external.trim().split("\\;")) {
                    if (_port_external.trim().contains("-")) {
                        int int1 = 0;
                        try {
                            int1 = Integer.parseInt(_port_external.trim().split("\\-")[0].trim());
                        } catch (Exception e) {
                        }

                        int int2 = 0;
                        try {
                            int2 = Integer.parseInt(_port_external.trim().split("\\-")[1].trim());
                        } catch (Exception e) {
                        }

                        // Unlike the apply pass, this expansion has no early exit, so a large
                        // range is always walked to its end.
                        for (int i = int1; i <= int2; i++) {
                            _external_ports.add(i);
                        }
                    } else {
                        //def not en list...
                        int int1 = -1;
                        try {
                            int1 = Integer.parseInt(_port_external.trim());
                        } catch (Exception ec) {
                        }

                        if (int1 != -1) {
                            _external_ports.add(int1);
                        }
                    }
                }

                for (int i = 0; i < _external_ports.size(); i++) {
                    int port_external = _external_ports.get(i);
                    String[] result = deleteMapping(d, port_external, _data_other._upnpportmapper_protocol);
                    String success = result[0];
                    String error = result[1];

                    //remove the last slash
                    if (success.endsWith("/")) {
                        success = success.substring(0, success.length() - 1);
                    }
                    if (error.endsWith("/")) {
                        error = error.substring(0, error.length() - 1);
                    }

                    // An entry with no parsed ports logs nothing. An entry whose protocol matches
                    // neither "tcp", "udp" nor "both" logs an empty "Removed: ''" line for each
                    // port.
                    if (error.equals("")) {
                        logger.logUpdate("Removed: '" + success + "'...", "");
                    } else if (success.equals("")) {
                        logger.logError("Error removing: '" + error + "'...", "");
                    } else {
                        logger.logUpdate("Removed: '" + success + "'...", "");
                        logger.logError("Error removing: '" + error + "'...", "");
                    }
                }

            }

            logger.logUpdate("Removed all UPnP mappings...", "");
        } catch (Exception e) {
            stopWithLog("Removing UPnP mapping error: " + e.getMessage() + "...", "");
        }
    }


    /**
     * Returns {success, error} fragments such as "TCP:8080/". A port of 0 or an unknown protocol
     * gives two empty strings. A router exception records that protocol in the error string.
     */
    public String[] deleteMapping(GatewayDevice d, int port_external, String protocol) throws Exception {
        String success = "";
        String error = "";
        if (port_external != 0) {
            if (protocol.equals("both") || protocol.equals("tcp")) {
                try {
                    if (!d.deletePortMapping(port_external, "TCP")) {
                        error += "TCP:" + port_external + "/";
                    } else {
                        success += "TCP:" + port_external + "/";
                    }
                } catch (Exception e) {
                    error += "TCP:" + port_external + "/";
                }
            }
            if (protocol.equals("both") || protocol.equals("udp")) {
                try {
                    if (!d.deletePortMapping(port_external, "UDP")) {
                        error += "UDP:" + port_external + "/";
                    } else {
                        success += "UDP:" + port_external + "/";
                    }
                } catch (Exception e) {
                    error += "UDP:" + port_external + "/";
                }
            }
        }

        return new String[]{success, error};
    }

    /**
     * Returns "" when no mapping exists or the port is 0. Otherwise it returns "TCP:p/", "UDP:p/"
     * or both, depending on which protocols the router reports as mapped. A failed lookup counts
     * as not mapped, so errors never block the overwrite or conflict check.
     */
    public String queryMapping(GatewayDevice d, PortMappingEntry portMapping, int port_external, String protocol) throws Exception {
        String success = "";
        if (port_external != 0) {
            if (protocol.equals("both") || protocol.equals("tcp")) {
                try {
                    if (!d.getSpecificPortMappingEntry(port_external, "TCP", portMapping)) {
                    } else {
                        success += "TCP:" + port_external + "/";
                    }
                } catch (Exception e) {
                }
            }
            if (protocol.equals("both") || protocol.equals("udp")) {
                try {
                    if (!d.getSpecificPortMappingEntry(port_external, "UDP", portMapping)) {
                    } else {
                        success += "UDP:" + port_external + "/";
                    }
                } catch (Exception e) {
                }
            }
        }

        return success;
    }

    @Override
    public String getThreadClassName() {
        // A fixed identifier for this launcher type, returned through the inherited hook.
        return "ClassThreadUPnPPortMapper";
    }


}
