/*
 * Opens the tools section of the host activity and checks that its list holds exactly the sixteen
 * expected tools in this order, and that clicking each row starts that tool's activity.
 */
package com.seldetra.serversultimate.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.seldetra.serversultimate.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolsFragmentTest {

	@Test
	public void toolsOpensEachTool() {
		ServiceHost.start();
		viewStart2 host = Robolectric.buildActivity(viewStart2.class, new Intent().putExtra("_start_what", "tools")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ToolsFragment tools = (ToolsFragment) host.getSupportFragmentManager().findFragmentByTag("tools");
		Class<?>[] expected = {viewPing.class, viewTraceroute.class, viewWhois.class, viewLookup.class, viewWOL.class,
				viewIPCalculator.class, viewSocketRaw.class, viewHTTPHeaders.class, viewNetworkSpeed.class, viewMulticastDNS.class,
				viewUPnPPortMapper.class, viewMySQLMonitor.class, viewCommandLine.class, viewConnectability.class,
				viewGenerateKeys.class, viewRC.class};
		// Matching the adapter count to the array length makes any added or removed tool fail
		// until expected is updated.
		assertEquals(expected.length, tools.getListAdapter().getCount());
		for (int i = 0; i < expected.length; i++) {
			shadowOf(tools.getListView()).performItemClick(i);
			// getNextStartedActivity consumes each started intent, so every iteration reads the
			// intent of its own click.
			assertEquals(expected[i].getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
