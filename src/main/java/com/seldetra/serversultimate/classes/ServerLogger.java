/*
 * Reports a server's events in two ways: as broadcast Intents that other components can receive,
 * and optionally as lines in rotating log files through java.util.logging. The constructor builds
 * one reusable Intent for the log action and one for the status action, both named from the app
 * package name. When file logging is on, it also attaches a FileHandler to a Logger keyed by the
 * server's unique id. logUpdate, logError and logErrorStop turn the optional connection object
 * into text, fill the shared log Intent, broadcast it and pass it to logToFile, while sendStatus
 * broadcasts on the status Intent.
 */
package com.seldetra.serversultimate.classes;

import android.content.Context;
import android.content.Intent;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.servers.data.ftpserver.SessionThread;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ServerLogger {
    Context context;
    /**
     * Both Intents are made once and refilled on every call, so each message overwrites the
     * previous extras. Nothing here locks them, so concurrent calls write into the same objects.
     */
    Intent logIntent;
    Intent statusIntent;
    Logger logger;
    /**
     * Sent as the "from" extra of every broadcast.
     */
    String sourceName = "";

    /**
     * Only sendStatus checks this flag. It stops the status broadcast but not the log update that
     * sendStatus sends first.
     */
    public boolean silenced = false;

    DataSaveSettings settings;
    DataSaveServers serverSettings;

    public ServerLogger(Context context, DataSaveSettings settings, DataSaveServers serverSettings, String sourceName) {
        this.context = context;
        this.serverSettings = serverSettings;
        this.settings = settings;

        // The action strings are the package name plus ".log" or ".status", and receivers must
        // register for those exact actions.
        logIntent = new Intent(this.settings.general_packagename + ".log");
        statusIntent = new Intent(this.settings.general_packagename + ".status");
        this.sourceName = sourceName;

        if (this.serverSettings.general_logtofile) {
            try {
                // Logger.getLogger returns the same Logger for the same name within the process,
                // so every ServerLogger for one server id shares its handlers.
                logger = Logger.getLogger(this.serverSettings.general_uniqueid + "logging");
                Handler[] h = logger.getHandlers();
                // A FileHandler is attached only when the shared logger has none. A second
                // ServerLogger for the same server therefore reuses the existing handler instead
                // of writing each line twice.
                if (h.length == 0) {
                    for (Handler h1 : h) {
                        logger.removeHandler(h1);
                    }

                    // The size setting is in kilobytes: a value of 512 gives a limit of 524288
                    // bytes per file. Files rotate over maxfiles names, and the final true appends
                    // to existing files instead of truncating them.
                    FileHandler fh = new FileHandler(this.serverSettings.general_logtofile_fileloc, (this.serverSettings.general_logtofile_maxfilesize * 1024), this.serverSettings.general_logtofile_maxfiles, true);
                    // Records are written as bare message lines, since logToFile already puts the
                    // time and server name into the message.
                    fh.setFormatter(new MessageFormatter());
                    logger.addHandler(fh);
                    // Keeps records out of the parent handlers, so they go only to the file.
                    logger.setUseParentHandlers(false); //Remove the console logger
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Acts only when the logging setting is "all". otherdata yields the connection text as
     * follows: null gives "", a String is used as is, a supported network object gives its host
     * address, and any other type gives "". If reading the address throws, the text stays "error",
     * for example with an unconnected Socket, whose getInetAddress returns null.
     */
    public void logUpdate(String message, Object otherdata) {
        if (serverSettings.general_logging.equals("all")) {
            String conn_ip = "";
            if (otherdata != null) {
                conn_ip = "error";
                try {
                    if (otherdata instanceof String) {
                        conn_ip = (String) otherdata;
                    } else if (otherdata instanceof Socket) {
                        conn_ip = ((Socket) otherdata).getInetAddress().getHostAddress().toString();
                    } else if (otherdata instanceof ServerSocket) {
                        conn_ip = ((ServerSocket) otherdata).getInetAddress().getHostAddress().toString();
                    } else if (otherdata instanceof DatagramPacket) {
                        conn_ip = ((DatagramPacket) otherdata).getAddress().getHostAddress().toString();
                    } else if (otherdata instanceof SessionThread) {
                        // Session threads are shown as "<ip> (<session id>)".
                        conn_ip = ((SessionThread) otherdata).getIPSession() + " (" + ((SessionThread) otherdata).getUniqueIDSession() + ")";
                    } else if (otherdata instanceof InetAddress) {
                        conn_ip = ((InetAddress) otherdata).getHostAddress().toString();
                    } else if (otherdata instanceof InetSocketAddress) {
                        conn_ip = ((InetSocketAddress) otherdata).getAddress().getHostAddress().toString();
                    } else {
                        conn_ip = "";
                    }
                } catch (Exception e) {
                }
            }

            // The time is in milliseconds since the epoch, and logToFile formats it back into a
            // date.
            synchronized (logIntent) { // one Intent serves every thread of the server
            logIntent.putExtra("time", new Date().getTime());
            logIntent.putExtra("from", sourceName);
            logIntent.putExtra("server_uniqueid", serverSettings.general_uniqueid);
            logIntent.putExtra("server_name", serverSettings.general_name);
            logIntent.putExtra("server_type", serverSettings.general_servertype);
            logIntent.putExtra("connection_ip", conn_ip);
            logIntent.putExtra("data_type", "update");
            logIntent.putExtra("data_message", message);
            // The broadcast goes out before the file write, so listeners get the message even if
            // writing the file fails.
            context.sendBroadcast(new Intent(logIntent));
            logToFile(logIntent);
            }
        }
    }

    /**
     * Runs when the logging setting is "all" or "onlyerrors", and tags the message as "error". It
     * extracts the connection text the same way as logUpdate.
     */
    public void logError(String message, Object otherdata) {
        if (serverSettings.general_logging.equals("all") || serverSettings.general_logging.equals("onlyerrors")) {
            String conn_ip = "";
            if (otherdata != null) {
                conn_ip = "error";
                try {
                    if (otherdata instanceof String) {
                        conn_ip = (String) otherdata;
                    } else if (otherdata instanceof Socket) {
                        conn_ip = ((Socket) otherdata).getInetAddress().getHostAddress().toString();
                    } else if (otherdata instanceof ServerSocket) {
                        conn_ip = ((ServerSocket) otherdata).getInetAddress().getHostAddress().toString();
                    } else if (otherdata instanceof DatagramPacket) {
                        conn_ip = ((DatagramPacket) otherdata).getAddress().getHostAddress().toString();
                    } else if (otherdata instanceof SessionThread) {
                        conn_ip = ((SessionThread) otherdata).getIPSession() + " (" + ((SessionThread) otherdata).getUniqueIDSession() + ")";
                    } else if (otherdata instanceof InetAddress) {
                        conn_ip = ((InetAddress) otherdata).getHostAddress().toString();
                    } else if (otherdata instanceof InetSocketAddress) {
                        conn_ip = ((InetSocketAddress) otherdata).getAddress().getHostAddress().toString();
                    } else {
                        conn_ip = "";
                    }
                } catch (Exception e) {
                }
            }

            synchronized (logIntent) { // one Intent serves every thread of the server
            logIntent.putExtra("time", new Date().getTime());
            logIntent.putExtra("from", sourceName);
            logIntent.putExtra("server_uniqueid", serverSettings.general_uniqueid);
            logIntent.putExtra("server_name", serverSettings.general_name);
            logIntent.putExtra("server_type", serverSettings.general_servertype);
            logIntent.putExtra("connection_ip", conn_ip);
            logIntent.putExtra("data_type", "error");
            logIntent.putExtra("data_message", message);
            context.sendBroadcast(new Intent(logIntent));
            logToFile(logIntent);
            }

            try {
                // Blocks the calling thread for 100 ms after each logged error. An interrupt
                // during the wait is swallowed.
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Does not check the logging setting, so every call broadcasts and reaches logToFile with type
     * "error_stop". The 100 ms sleeps before and after mean each call blocks for at least 200 ms.
     */
    public void logErrorStop(String message, Object otherdata) {
        {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }

            String conn_ip = "";
            if (otherdata != null) {
                conn_ip = "error";
                try {
                    if (otherdata instanceof String) {
                        conn_ip = (String) otherdata;
                    } else if (otherdata instanceof Socket) {
                        conn_ip = ((Socket) otherdata).getInetAddress().getHostAddress().toString();
                    } else if (otherdata instanceof ServerSocket) {
                        conn_ip = ((ServerSocket) otherdata).getInetAddress().getHostAddress().toString();
                    } else if (otherdata instanceof DatagramPacket) {
                        conn_ip = ((DatagramPacket) otherdata).getAddress().getHostAddress().toString();
                    } else if (otherdata instanceof SessionThread) {
                        conn_ip = ((SessionThread) otherdata).getIPSession() + " (" + ((SessionThread) otherdata).getUniqueIDSession() + ")";
                    } else if (otherdata instanceof InetAddress) {
                        conn_ip = ((InetAddress) otherdata).getHostAddress().toString();
                    } else if (otherdata instanceof InetSocketAddress) {
                        conn_ip = ((InetSocketAddress) otherdata).getAddress().getHostAddress().toString();
                    } else {
                        conn_ip = "";
                    }
                } catch (Exception e) {
                }
            }

            synchronized (logIntent) { // one Intent serves every thread of the server
            logIntent.putExtra("time", new Date().getTime());
            logIntent.putExtra("from", sourceName);
            logIntent.putExtra("server_uniqueid", serverSettings.general_uniqueid);
            logIntent.putExtra("server_name", serverSettings.general_name);
            logIntent.putExtra("server_type", serverSettings.general_servertype);
            logIntent.putExtra("connection_ip", conn_ip);
            logIntent.putExtra("data_type", "error_stop");
            logIntent.putExtra("data_message", message);
            context.sendBroadcast(new Intent(logIntent));
            logToFile(logIntent);
            }

            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }

        }
    }

    public void sendStatus(String message, String status) {
        // A non-empty message is also logged as an update. Passing "" as otherdata takes the
        // String branch, so connection_ip is empty. A null message throws here.
        if (!message.equals("")) {
            logUpdate(message, "");
        }

        // Checked after the log update, so silencing suppresses only the status broadcast.
        if (silenced) {
            return;
        }

        synchronized (statusIntent) { // one Intent serves every thread of the server
        statusIntent.putExtra("time", new Date().getTime());
        statusIntent.putExtra("from", sourceName);
        statusIntent.putExtra("server_uniqueid", serverSettings.general_uniqueid);
        statusIntent.putExtra("server_name", serverSettings.general_name);
        statusIntent.putExtra("server_type", serverSettings.general_servertype);
        statusIntent.putExtra("connection_ip", "");
        // The status string travels as data_type, and connection_ip is always empty for status
        // messages.
        statusIntent.putExtra("data_type", status);
        statusIntent.putExtra("data_message", message);
        context.sendBroadcast(new Intent(statusIntent));
        }
    }


    /**
     * Writes nothing unless file logging is on. If the file type is "onlyerrors", it skips
     * everything but "error" and "error_stop". Lines look like "<time> [Web] - <ip> - Started",
     * with the ip part left out when it is empty, and errors are wrapped as "**...**".
     */
    public void logToFile(Intent logIntent) {
        try {
            if (serverSettings.general_logtofile == true) {
                if (serverSettings.general_loggingfiletype.equals("onlyerrors") && (!logIntent.getStringExtra("data_type").equals("error") && !logIntent.getStringExtra("data_type").equals("error_stop"))) {
                    return;
                }

                long time = 0;
                try {
                    time = logIntent.getLongExtra("time", 0);
                } catch (Exception e) {
                }

                // A new SimpleDateFormat is built on each call, so no formatter instance is shared
                // between threads.
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String currentDateandTime = sdf.format(time);

                String message = "";
                if (logIntent.getStringExtra("connection_ip").equals("")) {
                    message = currentDateandTime + " [" + logIntent.getStringExtra("server_name") + "] - " + logIntent.getStringExtra("data_message");
                } else {
                    message = currentDateandTime + " [" + logIntent.getStringExtra("server_name") + "] - " + logIntent.getStringExtra("connection_ip") + " - " + logIntent.getStringExtra("data_message");
                }

                if ((logIntent.getStringExtra("data_type").equals("error") || logIntent.getStringExtra("data_type").equals("error_stop"))) {
                    message = "**" + message + "**";
                }

                // Goes to the FileHandler attached in the constructor. Any exception while
                // building or writing the line is swallowed by the outer catch, so logging never
                // throws to the caller.
                logger.info(message);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Outputs only the record's message and a newline, with no level or timestamp from the record
     * itself.
     */
    private static class MessageFormatter extends Formatter {

        public MessageFormatter() {
            super();
        }

        @Override
        public String format(LogRecord log) {
            StringBuffer sb = new StringBuffer();
            sb.append(log.getMessage()).append("\n");
            return sb.toString();
        }

    }

}
