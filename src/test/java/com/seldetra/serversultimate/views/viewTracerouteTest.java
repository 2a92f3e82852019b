package com.seldetra.serversultimate.views;

import static com.seldetra.serversultimate.views.ToolTestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class viewTracerouteTest {

	@Test
	public void tracesTheRouteToLoopback() throws Exception {
		viewTraceroute trace = open(viewTraceroute.class);
		trace.hostInput.setText("127.0.0.1");
		shadowOf(trace).clickMenuItem(14);
		// Concatenating with an empty string gives the lambda a String whatever type output has.
		String out = waitFor(() -> "" + trace.output, "Done...", 60000);
		assertTrue(out, out.contains("traceroute to 127.0.0.1"));
		assertTrue(out, out.contains(" 1  127.0.0.1"));
	}

	@Test
	public void refusesAnEmptyHost() {
		viewTraceroute trace = open(viewTraceroute.class);
		shadowOf(trace).clickMenuItem(14);
		assertEquals("You need to enter a valid host.", lastAlert());
		assertFalse(trace.running);
	}
}
