/*
 * Announces a service through a JmDNS instance bound to loopback. It then checks that the mDNS
 * browser, given that service type and started with menu item 13, reports it resolved under its
 * name. The shadowed Wi-Fi connection info supplies the address the browser uses.
 */
package com.seldetra.serversultimate.views;

import static com.seldetra.serversultimate.views.ToolTestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

@RunWith(RobolectricTestRunner.class)
public class viewMulticastDNSTest {

	@Test
	public void findsAServiceAnnouncedOnThisMachine() throws Exception {
		// The device's Wi-Fi address is loopback here, so the browser's mDNS stays on this machine.
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(loopback);
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		JmDNS announcer = JmDNS.create(loopback);
		// The service type must match the text entered below; 8123 is its port and "path=/" its
		// text record.
		announcer.registerService(ServiceInfo.create("_tooltest._tcp.local.", "tool test", 8123, "path=/"));

		viewMulticastDNS mdns = open(viewMulticastDNS.class);
		mdns.typeEdit.setText("_tooltest._tcp.local.");
		shadowOf(mdns).clickMenuItem(13);
		// The wait allows up to 30 s, since resolution can take several rounds of mDNS queries.
		String out = waitFor(() -> mdns.outputText, "Service resolved", 30000);
		assertTrue(out, out.contains("name: 'tool test'"));
		// Clearing running lets the browser's loop end before the announcer is closed.
		mdns.running = false;
		announcer.close();
	}
}
