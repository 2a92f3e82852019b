/*
 * Stand-in for the server pack apps (com.seldetra.serversultimate.packa .. packf), separate APKs
 * that are not available here. It takes what ServerLauncher hands a pack (the "<pack>.action"
 * broadcast: data_type start/stop/restart, thread_class, settings, server) and answers with the
 * status broadcasts of a pack server: starting/started on start, stopping/stopped on stop, nothing
 * on restart (a pack restart is silent, like the launcher's own). It runs no server. The host
 * installs it for a pack: the package in the PackageManager and register(context, pack package).
 */
package com.seldetra.serversultimate.stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.seldetra.serversultimate.classes.ServerLogger;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class ServerPackStandIn extends BroadcastReceiver {

    public static ServerPackStandIn register(Context context, String packPackage) {
        ServerPackStandIn pack = new ServerPackStandIn();
        context.registerReceiver(pack, new IntentFilter(packPackage + ".action"));
        return pack;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra("data_type");
        ServerLogger logger = new ServerLogger(context, (DataSaveSettings) intent.getSerializableExtra("settings"), (DataSaveServers) intent.getSerializableExtra("server"), intent.getStringExtra("thread_class"));
        logger.silenced = "restart".equals(command);
        if ("stop".equals(command) || "restart".equals(command)) {
            logger.sendStatus("Stopping server", "stopping");
            logger.sendStatus("Server stopped", "stopped");
        }
        if ("start".equals(command) || "restart".equals(command)) {
            logger.sendStatus("Starting server", "starting");
            logger.sendStatus("Server started", "started");
        }
    }
}
