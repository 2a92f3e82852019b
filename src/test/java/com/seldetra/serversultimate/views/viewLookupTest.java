/*
 * Exercises the lookup tool with VendorWebService started. A host name resolves to an address, an
 * address resolves back to a name with type 1, and a MAC address maps to its vendor name with type
 * 3. The second test covers the empty-input alert and the message for a host that cannot be looked
 * up.
 */
package com.seldetra.serversultimate.views;

import static com.seldetra.serversultimate.views.ToolTestUtil.*;
import static org.junit.Assert.*;

import com.seldetra.serversultimate.stubs.VendorWebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class viewLookupTest {

	@Test
	public void looksUpHostAndAddressThroughTheWebService() throws Exception {
		// The service is started before the activity opens, so the first lookup can reach it.
		VendorWebService.start();
		viewLookup lookup = open(viewLookup.class);
		lookup.lookupDataEdit.setText("localhost");
		click(lookup, "Lookup");
		waitFor(() -> lookup.outputText, "127.0.0.1", 20000);

		lookup.lookupDataEdit.setText("127.0.0.1");
		lookup.lookupTypeSpinner.setSelection(1);
		click(lookup, "Lookup");
		waitFor(() -> lookup.outputText, "localhost", 20000);

		// Type 3 looks up a MAC address, and the vendor text is read from the service's answer.
		lookup.lookupDataEdit.setText("00:0c:29:12:34:56");
		lookup.lookupTypeSpinner.setSelection(3);
		click(lookup, "Lookup");
		waitFor(() -> lookup.outputText, "VMware, Inc.", 20000);
	}

	@Test
	public void refusesEmptyDataAndReportsAnInvalidHost() throws Exception {
		VendorWebService.start();
		viewLookup lookup = open(viewLookup.class);
		click(lookup, "Lookup");
		assertEquals("You need to enter valid data before you can continue.", lastAlert());

		// The brackets make the input invalid as a host name, so the tool reports that it could
		// not look it up.
		lookup.lookupDataEdit.setText("[bad]");
		click(lookup, "Lookup");
		waitFor(() -> lookup.outputText, "Could not look up '[bad]'", 20000);
	}
}
