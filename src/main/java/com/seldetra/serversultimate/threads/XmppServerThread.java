/* Launcher of a server-pack type: the pack com.seldetra.serversultimate.packe runs ClassThreadXMPP. */
package com.seldetra.serversultimate.threads;

/**
 * Differs from the ServerLauncher base only through the two name overrides; the constructor passes
 * context, settings and server data straight to the base.
 */
public class XmppServerThread extends ServerLauncher {

    public XmppServerThread(android.content.Context appContext, com.seldetra.serversultimate.library.dataserializable.DataSaveSettings setd, com.seldetra.serversultimate.library.dataserializable.DataSaveServers dss) {
        super(appContext, setd, dss);
    }

    @Override
    public String getThreadClassName() { return "ClassThreadXMPP"; }

    @Override
    public String getPackName() { return "packe"; }
}
