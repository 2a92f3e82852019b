/*
 * Runs a remote-control listener on a background thread and hands each accepted client whose IP
 * passes the filter to a RemoteControlThread, together with a reference to this object. Starting
 * also launches two independent background loads. One fills internet_info and _publicIP from a
 * location client response, and the other fills upnp_info from UPnP gateway discovery. The
 * constructor binds to serviceAll so that the as field is set once the service connects, and the
 * listener thread unbinds when its loop ends. stop clears the running flag and closes the server
 * socket, which unblocks accept and lets the loop exit.
 */
package com.seldetra.serversultimate.threads;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.seldetra.serversultimate.classes.LocationClient;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.remotecontrol.RemoteControlThread;
import com.seldetra.serversultimate.serviceAll;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.json.JSONArray;
import org.json.JSONObject;

public class RcServerThread extends ServerLauncher {
    /**
     * Created inside the listener thread but closed by stop from the caller's thread; that close
     * is what breaks a blocked accept.
     */
    ServerSocket serverSocket;

    /**
     * Set by conServiceAll only after the bind completes and reset to null on disconnect, so it
     * can still be null right after construction.
     */
    public serviceAll as = null;
    public WifiManager wm = null;

    ServiceConnection conServiceAll = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast expects serviceAll to hand back its own LocalBinder; any other binder
            // type would throw ClassCastException here.
            serviceAll.LocalBinder b = (serviceAll.LocalBinder) binder;
            as = b.getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            as = null;
        }
    };

    /**
     * One title row followed by key/value rows, rebuilt in place on a worker thread each time
     * startServer runs.
     */
    public ArrayList<DataOther> internet_info = new ArrayList<>();
    Thread thread_internet = null;
    /**
     * Taken from the "public_ip" entry of the loaded data; stays null until that load succeeds or
     * if no such entry arrives.
     */
    public String _publicIP;

    public ArrayList<DataOther> upnp_info = new ArrayList<>();
    /**
     * Holds the last discovery failure message with an "Error: " prefix; a later successful run
     * does not clear it.
     */
    String upnp_error = "";
    Thread thread_upnp = null;

    LocationClient infoProvider;

    public RcServerThread(Context c, DataSaveSettings dsc, DataSaveServers dscs) {
        super(c,dsc, dscs);

        // Initialize our client
        infoProvider = new LocationClient(c);

        // as is still null at construction, so the bind always runs; BIND_AUTO_CREATE creates
        // serviceAll if it is not already running.
        if(as==null) {
            try {
                context.bindService(new Intent(context, serviceAll.class), conServiceAll, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
            } catch (Error e) {
            }
        }

        try {
            // If this lookup fails, wm stays null and the startScan call in startServer throws inside
            // its own try and is ignored.
            wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        } catch(Exception e) {
        }

    }

    @Override
    public boolean startServer() {
        logger.sendStatus("Starting server", "starting");
        // Must be true before the worker starts, or the accept loop would never be entered; stop
        // sets it back to false.
        running = true;

        try {
            wm.startScan();
        } catch(Exception e) {
        }

        //load the data
        loadInternetInfo();
        loadUpnpInfo();


        serverThread = new Thread(new Runnable() {
            public void run() {

                try  {

                    //start settings
                    if(servers._rc_enableaccessapp==false)
                        serverSocket = socketHelper.openPrimaryServerSocket();
                    else
                        serverSocket = socketHelper.openFallbackServerSocket();

                    if(serverSocket==null) {
                        // This early return skips the unbind at the end of the thread, so the binding is released here.
                        stopWithLog("Error, no server could be created.", null);
                        try {
                            context.unbindService(conServiceAll);
                        } catch(Exception e) {
                        } catch(Error e) {
                        }
                        return;
                    }

                    // Open, apply options, then set up the IP filter, all before the first accept.
                    socketHelper.addPortForwardingRules();
                    socketHelper.applyUpnpMappings();
                    socketHelper.startNetworking();

                    try {
                        Thread.sleep(200);
                    } catch(Exception e) {
                    }

                    logger.logUpdate("Listening for connections.", null);
                    // Counts consecutive failures only; any accept that returns a socket resets
                    // it, whether the client is then allowed or rejected.
                    int errorCount = 0;
                    while(running) {
                        try {
                            // Blocks until a client connects or stop closes the socket; in the
                            // latter case it throws, no error is logged because running is false,
                            // and the loop ends.
                            Socket clientSocket = serverSocket.accept();
                            // The allowed list is reloaded on every connection, so filter changes
                            // apply from the next client on.
                            socketHelper.vibrateOnConnect();
                            if(!socketHelper.isAddressAllowed(clientSocket)) {
                                logger.logError("IP not allowed", clientSocket);
                                try {
                                    clientSocket.close();
                                } catch(Exception e) {
                                }
                            } else
                                new RemoteControlThread(clientSocket,RcServerThread.this).start();

                            errorCount = 0;
                        } catch(Exception e) {
                            errorCount++;
                            if(running)
                                logger.logError("Error socket: "+e.toString(), "");
                        }
                        // Eleven failed accepts in a row (errorCount 11) end the loop even while
                        // running is still true.
                        if(errorCount>10) break;
                    }
                    // Cleanup runs whichever way the loop ended.
                    try {
                        serverSocket.close();
                    } catch(Exception e) {
                    }
                    socketHelper.removePortForwardingRules();
                    socketHelper.removeUpnpMappings();
                    socketHelper.stopNetworking();

                    // running is still true here only when the error limit ended the loop; the
                    // server then restarts if general_respawnonerror is set and stops otherwise.
                    if(running && servers.general_respawnonerror) {
                        logger.logUpdate("Respawning...", "");
                        restart();
                    } else if(running)
                        stop();

                } catch(Exception e) {
                    // Any exception from socket setup or cleanup ends the server and logs its
                    // message.
                    stopWithLog("Error: "+e.getMessage(), "");
                }

                try {
                    // Releases the binding made in the constructor; failures here are ignored.
                    context.unbindService(conServiceAll);
                } catch(Exception e) {
                } catch(Error e) {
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
        running = false;
        // try to close it all, end the loops
        try {
            // A null socket, when stop runs before the listener created one, throws here and is
            // ignored.
            serverSocket.close();
        }  catch(Exception e) {
        }
        logger.sendStatus("Server stopped", "stopped");
        return true;
    }

    public void loadInternetInfo() {
        thread_internet = new Thread(new Runnable() {
            public void run() {
                try {
                    LocationClient.ApiResponse response = infoProvider.fetchLocation("internet.info");
                    // On an unsuccessful response this returns before the clear, so rows from an
                    // earlier load remain.
                    if (!response.isSuccess()) {
                        if(response.parseJson()==null) return;
                        logger.logError("Error: " + response.getStatusMessage(), "");
                        return;
                    }

                    // Entries are read as strings below; a non-string key or value throws
                    // ClassCastException, which is caught at the end and leaves the list partly
                    // rebuilt.
                    JSONArray array = response.getDataArray();

                    // Cleared only after a successful response, just before the new rows are
                    // added.
                    internet_info.clear();

                    DataOther di = new DataOther();
                    di._generalinfo_istitle = true;
                    di._generalinfo_key = "Internet information";
                    di._generalinfo_value = "";
                    internet_info.add(di);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jo = array.getJSONObject(i);
                        // public_ip is both stored in _publicIP and, since it has no "_" prefix,
                        // listed as a row.
                        if(((String) jo.get("key")).equals("public_ip"))
                            _publicIP = (String) jo.get("value");
                        // keys starting with "_" are internal and not shown
                        if (!((String) jo.get("key")).startsWith("_")) {
                            DataOther di2 = new DataOther();
                            di2._generalinfo_istitle = false;
                            di2._generalinfo_key = (String) jo.get("key");
                            di2._generalinfo_value = (String) jo.get("value");
                            internet_info.add(di2);
                        }
                    }
                    // Size 1 means only the title was added, for example when the array is empty
                    // or every key starts with "_", so an error row is shown instead.
                    if (internet_info.size()==1) {
                        DataOther di2 = new DataOther();
                        di2._generalinfo_istitle = false;
                        di2._generalinfo_key = "Error loading data";
                        di2._generalinfo_value = "";
                        internet_info.add(di2);
                    }

                } catch (Exception e1) {
                    try {
                        logger.logError("Error: " + e1.getMessage(), "");
                    } catch (Exception e2) {
                    }
                }
            }
        });
        thread_internet.start();
    }

    public void loadUpnpInfo() {
        thread_upnp = new Thread(new Runnable() {
            public void run() {

                try {
                    // Sets the SAX driver system property for the whole JVM to the xmlpull driver
                    // before discovery.
                    System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

                    GatewayDiscover gatewayDiscover = new GatewayDiscover();
                    // Blocks while it searches the network; the result maps each local address to
                    // the gateway found through it.
                    Map<InetAddress, GatewayDevice> gateways = gatewayDiscover.discover();

                    // Reached only when discovery returns, so a discovery failure keeps the
                    // previous rows.
                    upnp_info.clear();

                    DataOther di = new DataOther();
                    di._generalinfo_istitle = true;
                    di._generalinfo_key = "UPnP gateway devices";
                    di._generalinfo_value = "";
                    upnp_info.add(di);

                    if (!gateways.isEmpty()) {
                        for (GatewayDevice device : gateways.values()) {
                            DataOther di2 = new DataOther();
                            di2._generalinfo_istitle = false;
                            // Friendly name, model name and model number are trimmed without a
                            // null check; a null throws, is caught below, and leaves the list
                            // partly rebuilt.
                            di2._generalinfo_key = device.getFriendlyName().trim();
                            di2._generalinfo_value = device.getModelName().trim() + " (" + device.getModelNumber().trim() + ")";
                            upnp_info.add(di2);
                            // The optional detail rows use an empty key so they sit under the
                            // device row.
                            if (device.getManufacturer() != null && !device.getManufacturer().trim().equals("")) {
                                DataOther di3 = new DataOther();
                                di3._generalinfo_istitle = false;
                                di3._generalinfo_key = "";
                                di3._generalinfo_value = device.getManufacturer().trim();
                                upnp_info.add(di3);
                            }
                            if (device.getPresentationURL() != null && !device.getPresentationURL().trim().equals("")) {
                                DataOther di4 = new DataOther();
                                di4._generalinfo_istitle = false;
                                di4._generalinfo_key = "";
                                di4._generalinfo_value = device.getPresentationURL().trim();
                                upnp_info.add(di4);
                            }
                            if (device.getLocation() != null && !device.getLocation().trim().equals("")) {
                                DataOther di5 = new DataOther();
                                di5._generalinfo_istitle = false;
                                di5._generalinfo_key = "";
                                di5._generalinfo_value = device.getLocation().trim();
                                upnp_info.add(di5);
                            }

                            // The external IP query has its own try, so a failure drops only this
                            // row.
                            try {
                                DataOther dnewip = new DataOther();
                                dnewip._generalinfo_istitle = false;
                                dnewip._generalinfo_key = "";
                                dnewip._generalinfo_value = "External IP: " + device.getExternalIPAddress().trim();
                                upnp_info.add(dnewip);
                            } catch (Exception e) {
                            }

                            if (device.getLocalAddress() != null && !device.getLocalAddress().getHostAddress().trim().equals("")) {
                                DataOther dloc = new DataOther();
                                dloc._generalinfo_istitle = false;
                                dloc._generalinfo_key = "";
                                dloc._generalinfo_value = "This local IP: " + device.getLocalAddress().getHostAddress().toString();
                                upnp_info.add(dloc);
                            }

                        }
                    } else {
                        // An empty discovery result still gets the title plus a "No devices" row.
                        DataOther di3 = new DataOther();
                        di3._generalinfo_istitle = false;
                        di3._generalinfo_key = "No devices";
                        di3._generalinfo_value = "";
                        upnp_info.add(di3);
                    }

                } catch (Exception e1) {
                    try {
                        // Kept in upnp_error as well as logged.
                        upnp_error = "Error: " + e1.getMessage();
                        logger.logError(upnp_error, "");
                    } catch (Exception e2) {
                    }
                }
            }
        });
        thread_upnp.start();
    }


    @Override
    public String getThreadClassName() {
        // Fixed identifier returned for this server type.
        return "ClassThreadRC";
    }

}
