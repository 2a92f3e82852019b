/*
 * Runs a SOCKS proxy whose listening loop lives on a worker thread; startServer reports success at
 * once. The worker sets class-wide SocksServer options and, optionally, an upstream proxy chain.
 * It then builds a listening SocksServer with the chosen authenticator and gives it the primary
 * server socket from socketHelper. Each accepted, IP-allowed connection gets its own SocksServer,
 * sharing that authenticator, on a new thread. The loop ends when stop clears running or after
 * more than ten consecutive accept errors; networking is then torn down and the server either
 * respawns or stops.
 */
package com.seldetra.serversultimate.threads;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServersOther;
import com.seldetra.serversultimate.servers.engines.socks.SocksServer;
import com.seldetra.serversultimate.servers.engines.socks.auth.IdentResponse;
import com.seldetra.serversultimate.servers.engines.socks.auth.SocksAuthResult;
import com.seldetra.serversultimate.servers.engines.socks.auth.SocksAuthenticator;
import com.seldetra.serversultimate.servers.engines.socks.auth.SocksRequest;
import com.seldetra.serversultimate.servers.engines.socks.auth.UserPassAuthenticator;
import com.seldetra.serversultimate.servers.engines.socks.auth.UserPassCheck;

import java.io.IOException;

public class SocksServerThread extends ServerLauncher {

    /**
     * Listening instance built by the worker. stop closes it, and it stays null until the worker
     * assigns it.
     */
    SocksServer socksServer;

    public SocksServerThread(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss) {
        super(appContext, setd, dss);
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadSOCKS";
    }

    @Override
    public boolean startServer() {
        logger.sendStatus( "Starting server", "starting");
        this.running=true;

        serverThread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // These setters are static, so they configure every SocksServer instance. The
                    // 3-minute defaults (180000 ms) and the 65535-byte datagram size are
                    // overwritten below from settings given in seconds, except the datagram size
                    // when its setting is 0.
                    SocksServer.setLocalAddress(null);
                    SocksServer.setIdleTimeout( 3 * 60 * 1000 );
                    SocksServer.setAcceptTimeout( 3 * 60 * 1000 );
                    SocksServer.setUdpTimeout( 3 * 60 * 1000 );
                    SocksServer.setDatagramSize( 65535 );


                    // Each extra entry becomes one proxy spec of the form
                    // host[:port][:user[:pass]]. A user with port 0 gets port 1080 inserted so the
                    // fields keep their positions: host h, port 0, user u and password p give
                    // "h:1080:u:p".
                    if (servers._socks_useaproxy && servers.general_data_other.size()>0) {
                        com.seldetra.serversultimate.servers.engines.socks.ProxyChain proxyChain=null;
                        for (DataSaveServersOther dbo : servers.general_data_other) {
                            String data=dbo.general_host;
                            if (dbo.general_port1!=0) data+=":"+dbo.general_port1;
                            if (!dbo.general_username.equals("")) {
                                if (dbo.general_port1==0) data+=":1080";
                                data+=":"+dbo.general_username;
                                if (!dbo.general_password.equals("")) {
                                    data+=":"+dbo.general_password;
                                }
                            }

                            com.seldetra.serversultimate.servers.engines.socks.ProxyChain pc = com.seldetra.serversultimate.servers.engines.socks.ProxyChain.parse(data);
                            // An entry that ProxyChain.parse rejects is logged and skipped without
                            // affecting the rest.
                            if (pc==null) {
                                logger.logError( "Error parsing proxy data: \""+dbo.general_host+"\"","");
                                continue;
                            }
                            // Each new proxy is linked in front of the previous head, so the final
                            // chain starts at the last entry and ends at the first.
                            if (proxyChain!=null) pc.setNext(proxyChain);
                            proxyChain=pc;
                        }
                        if (proxyChain!=null) {
                            logger.logUpdate( "Setting proxies...","");
                            SocksServer.setProxyChain(proxyChain);
                        }
                    }

                    //timeout in milliseconds, between rx packets
                    SocksServer.setIdleTimeout( servers._socks_idletimeout*1000 );
                    //timeout in milliseconds, for accept connection
                    SocksServer.setAcceptTimeout( servers._socks_accepttimeout*1000 );
                    //timeout in milliseconds, for accept UDP socket
                    SocksServer.setUdpTimeout( servers._socks_udptimeout*1000 );
                    //Maximum datagram UDP socket receive length, in bytes
                    if (servers._socks_datagramsize!=0) SocksServer.setDatagramSize( servers._socks_datagramsize );

                    // With neither allowed IPs nor users, a plain SocksRequest does no checks.
                    // With IPs but no users, or with users and _socks_authtype 1, the ident
                    // authenticator is used; otherwise a username and password are required.
                    if (servers.general_data_allowedip.size()==0 && servers.general_data_users.size()==0) {
                        logger.logUpdate( "Setting no authentication (no users/no ip)...","");
                        socksServer=new SocksServer( SocksServerThread.this, new SocksRequest() );
                    } else if (servers.general_data_users.size()==0) {
                        logger.logUpdate( "Setting ident authentication (no users)...","");
                        socksServer=new SocksServer( SocksServerThread.this, createIdentAuthenticator() );
                    } else if (servers._socks_authtype==1) {
                        logger.logUpdate( "Setting ident authentication...","");
                        socksServer=new SocksServer( SocksServerThread.this, createIdentAuthenticator() );
                    } else {
                        logger.logUpdate( "Setting user/pass authentication...","");
                        socksServer=new SocksServer( SocksServerThread.this, createUserPassAuthenticator() );
                    }

                    // If no socket can be opened, the worker stops here, before any forwarding,
                    // UPnP or networking has been set up, so nothing needs undoing.
                    socksServer.serverSocket=socketHelper.openPrimaryServerSocket();
                    if (socksServer.serverSocket==null) {
                        stopWithLog( "Error, no server could be created.", null);
                        return;
                    }
                    socketHelper.addPortForwardingRules();
                    socketHelper.applyUpnpMappings();
                    socketHelper.startNetworking();
                    try { Thread.sleep(200); } catch(Exception e) {}
                    logger.logUpdate( "Listening for connections.",null);

                    int num_errors=0;
                    while (running) {
                        try
                        {
                            java.net.Socket socket = socksServer.serverSocket.accept();

                            socketHelper.vibrateOnConnect();
                            // The address filter is applied at accept time, and the ident and
                            // user/pass authenticators below check it again.
                            if (!socketHelper.isAddressAllowed(socket)) {
                                logger.logError( "IP not allowed",socket);
                                try { socket.close(); } catch (Exception e) {}
                            } else {
                                logger.logUpdate("New request...",socket);

                                // The header comes from the listening socksServer's readHeader. It
                                // is handed, with the accepted socket and the shared
                                // authenticator, to a per-connection SocksServer on its own
                                // thread, so accept resumes immediately.
                                String line=socksServer.readHeader();
                                SocksServer server=new SocksServer( SocksServerThread.this, socksServer.authenticator, socket, line );

                                Thread t1 = new Thread(server);
                                t1.start();
                            }
                            // Any successful pass resets the counter, so only consecutive failures
                            // count toward the limit.
                            num_errors=0;

                        } catch (Exception se) {
                            num_errors++;
                            // Errors after running has been cleared are counted but not logged.
                            if (running) logger.logError( "Error accepting/binding socket: "+se.toString(),"");
                        }
                        // give up after too many accept errors in a row
                        if (num_errors>10) break;
                    }

                    try { socksServer.serverSocket.close(); } catch (Exception e) { } // stop may have run before the socket was open
                    socketHelper.removePortForwardingRules();
                    socketHelper.removeUpnpMappings();
                    socketHelper.stopNetworking();

                    // Reaching here with running still set means the loop gave up on errors.
                    // respawnonerror restarts the server; otherwise it is stopped.
                    if (running && servers.general_respawnonerror) {
                        logger.logUpdate( "Respawning...","");
                        restart();
                    } else if (running) stop();
                } catch (Exception e) {
                    // Any exception not caught inside the accept loop ends the worker through
                    // stopWithLog.
                    stopWithLog( "Error: "+e.getMessage(), "");
                }
            }
        });
        serverThread.start();

        logger.sendStatus( "Server started", "started");
        return true;
    }

    @Override
    public boolean stop() {
        logger.sendStatus( "Stopping server", "stopping");
        running=false;

        // socksServer may still be null if the worker has not assigned it yet; any exception from
        // close is ignored.
        try { socksServer.close(); } catch (Exception e) { }

        logger.sendStatus( "Server stopped", "stopped");
        return true;
    }

    /**
     * Builds an authenticator that admits a connection by the user name from an IdentResponse on
     * its socket, not by a password. Each failed check returns null.
     */
    public SocksAuthenticator createIdentAuthenticator() {
        return new SocksAuthenticator() {

            @Override
            public SocksAuthResult authenticate(java.net.Socket socket) throws IOException {

                if (!socketHelper.isAddressAllowed(socket)) {
                    logger.logError( "IP not allowed",socket);
                    try { socket.close(); } catch (Exception e) {}
                    return null;
                }

                // The inherited authenticate reads the SOCKS request first; only then is the ident
                // lookup made, and an invalid response returns null.
                SocksRequest req=(SocksRequest) super.authenticate(socket);
                if (req==null) return null;

                IdentResponse resp=new IdentResponse( socket );
                if (!resp.valid) return null;

                // When users are configured, the ident name must match one through
                // findUserByCredentials. With no users, any valid ident name passes.
                if (servers.general_data_users.size()!=0 && socketHelper.findUserByCredentials(resp.username,"")==null) return null;
                // The name is stored in the username field and passed, with the requested host and
                // port, into the returned SocksAuthenticator.
                username=resp.username;

                return new SocksAuthenticator( req.host, req.port, username );
            }
        };
    }

    /**
     * Builds a user/pass authenticator around a check that first applies the address filter,
     * closing disallowed sockets. It then accepts any credentials when no users are configured and
     * otherwise requires a match from findUserByCredentials.
     */
    public UserPassAuthenticator createUserPassAuthenticator() {

        UserPassCheck check=new UserPassCheck() {
                @Override
                public boolean check(String username, String password, java.net.Socket socket) {

                    if (!socketHelper.isAddressAllowed(socket)) {
                        logger.logError( "IP not allowed",socket);
                        try { socket.close(); } catch (Exception e) {}
                        return false;
                    }

                    if (servers.general_data_users.size()==0) return true;
                    else if (socketHelper.findUserByCredentials( username, password ) == null) {
                        return false;
                    } else {
                        return true;
                    }
                }
            };

        return new UserPassAuthenticator(check);
    }

}
