/*
 * Starts a local UPnP gateway object that records port mappings, then configures the mapper with
 * the default gateway and one mapping of two-port ranges. The test waits until the gateway holds
 * two mappings. The ranges pair up in order, so the first mapping is external 15000 to internal
 * 8080 on client 10.0.0.5. After stopServer the test waits until the gateway's list is empty, then
 * stops the gateway.
 */
package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersOther;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimate.stubs.UpnpGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** upnpportmapper1: its mappings are added on the gateway (the stand-in IGD) while it runs, and removed after stop. */
@RunWith(RobolectricTestRunner.class)
public class UPnPPortMapperTest {

    @Test
    public void mapsItsPortsOnTheGatewayWhileRunning() throws Exception {
        serviceAll service = ServiceHost.start();
        UpnpGateway gateway = new UpnpGateway();
        DataSaveServers s = ServerEngineTest.addServer(service, "upnpportmapper1", "upnp1");
        s._upnpportmapper1_defaultgateway = "default";
        DataSaveServersOther mapping = new DataSaveServersOther();
        mapping._upnpportmapper_port_external = "15000-15001";
        mapping._upnpportmapper_port_internal = "8080-8081";
        mapping._upnpportmapper_protocol = "tcp";
        mapping._upnpportmapper_toip = "10.0.0.5";
        s.general_data_other.add(mapping);
        service.startServer("upnp1");

        // Each two-port range yields one mapping per port, so two entries are expected.
        assertTrue(ServerEngineTest.waitFor(() -> gateway.mappings.size() == 2, null));
        Map<String, String> first = gateway.mappings.get(0);
        assertEquals("15000", first.get("NewExternalPort"));
        assertEquals("8080", first.get("NewInternalPort"));
        assertEquals("10.0.0.5", first.get("NewInternalClient"));
        // The protocol is configured as lowercase "tcp" and must reach the gateway as "TCP".
        assertEquals("TCP", first.get("NewProtocol"));

        service.stopServer("upnp1");
        // The mappings are removed after the stop, so their removal is polled for.
        assertTrue(ServerEngineTest.waitFor(() -> gateway.mappings.isEmpty(), null));
        gateway.stop();
    }
}
