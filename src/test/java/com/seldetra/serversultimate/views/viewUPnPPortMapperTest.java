package com.seldetra.serversultimate.views;

import static com.seldetra.serversultimate.views.ToolTestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.seldetra.serversultimate.stubs.UpnpGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class viewUPnPPortMapperTest {

	@Test
	public void addsAndListsAMappingOnTheGateway() throws Exception {
		UpnpGateway gateway = new UpnpGateway();
		try {
			viewUPnPPortMapper mapper = open(viewUPnPPortMapper.class);
			// Actions are picked by the position of their key in actionKeys, so the test does not
			// depend on how the spinner orders them.
			mapper.actionSpinner.setSelection(Arrays.asList(mapper.actionKeys).indexOf("addremovecheckcommands"));
			mapper.commandsInput.setText("+18080->127.0.0.1:80 tcp");
			shadowOf(mapper).clickMenuItem(14);
			// the run's end (running cleared) is posted after its last line; back and a new run wait for it
			waitFor(() -> mapper.running ? "" : mapper.output, "Added: 'TCP:18080->127.0.0.1:80'", 30000);
			assertEquals("18080", gateway.mappings.get(0).get("NewExternalPort"));

			mapper.onBackPressed();
			mapper.actionSpinner.setSelection(Arrays.asList(mapper.actionKeys).indexOf("listalltcp"));
			shadowOf(mapper).clickMenuItem(14);
			waitFor(() -> mapper.output, "18080", 30000);
		} finally {
			// The gateway holds UDP port 1900 and an HTTP port, so it is stopped here even when an
			// assertion above fails.
			gateway.stop();
		}
	}

	@Test
	public void refusesNoGateway() {
		viewUPnPPortMapper mapper = open(viewUPnPPortMapper.class);
		mapper.gatewaySpinner.setSelection(0);
		shadowOf(mapper).clickMenuItem(14);
		assertEquals("You need to select a valid UPnP device.", lastAlert());
	}
}
