/*
 * Checks the IP calculator by filling the address and netmask fields, pressing Calculate and
 * polling outputText for a marker line. It covers an IPv4 /24, an IPv6 /64, the hex and binary
 * output of the second type selection, and the alert for an empty address and the error for an
 * octet above 255.
 */
package com.seldetra.serversultimate.views;

import static com.seldetra.serversultimate.views.ToolTestUtil.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class viewIPCalculatorTest {

	@Test
	public void calculatesSubnetsAndConvertsAddresses() throws Exception {
		viewIPCalculator calc = open(viewIPCalculator.class);
		calc.ipEdit.setText("192.168.1.10");
		calc.netmaskEdit.setText("255.255.255.0");
		click(calc, "Calculate");
		String out = waitFor(() -> calc.outputText, "IP integer", 5000);
		assertTrue(out, out.contains("CIDR: 192.168.1.0/24"));
		assertTrue(out, out.contains("Address range: 192.168.1.1 - 192.168.1.254"));
		assertTrue(out, out.contains("Broadcast address: 192.168.1.255"));

		// The prefix length comes with the address here, and /64 keeps the first four groups, so
		// the range ends in four groups of ffff.
		calc.ipEdit.setText("2001:db8::1/64");
		click(calc, "Calculate");
		out = waitFor(() -> calc.outputText, "Info:", 5000);
		assertTrue(out, out.contains("Address range (short): 2001:db8:: - 2001:db8::ffff:ffff:ffff:ffff"));

		calc.ipEdit.setText("192.168.1.10");
		calc.typeSpinner.setSelection(1);
		click(calc, "Calculate");
		out = waitFor(() -> calc.outputText, "Hex IP: c0.a8.01.0a", 5000);
		assertTrue(out, out.contains("Binary IP: 11000000.10101000.00000001.00001010"));
	}

	@Test
	public void refusesAnEmptyOrInvalidAddress() throws Exception {
		viewIPCalculator calc = open(viewIPCalculator.class);
		click(calc, "Calculate");
		assertEquals("You need to enter a valid IP before you can continue.", lastAlert());

		// The first octet is 300, above the 255 an IPv4 octet can hold, so the tool reports an
		// error instead of a result.
		calc.ipEdit.setText("300.1.1.1/24");
		click(calc, "Calculate");
		waitFor(() -> calc.outputText, "Error calculating", 5000);
	}
}
