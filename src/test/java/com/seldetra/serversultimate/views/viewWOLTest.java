/*
 * Checks the Wake-on-LAN screen. A run aimed at a loopback UDP receiver must deliver one 102-byte
 * magic packet, and the amount and port must come back from a saved profile. An empty MAC and a
 * 31-port range must each be refused with an alert.
 */
package com.seldetra.serversultimate.views;

import static com.seldetra.serversultimate.views.ToolTestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class viewWOLTest {

	@Test
	public void sendsAMagicPacket() throws Exception {
		// Port 0 lets the system pick a free port, and the 20 second timeout makes receive throw
		// instead of hanging when no packet arrives.
		DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		receiver.setSoTimeout(20000);
		viewWOL wol = open(viewWOL.class);
		wol.macInput.setText("00:11:22:aa:bb:cc");
		wol.ipInput.setText("127.0.0.1");
		wol.portInput.setText("" + receiver.getLocalPort());
		wol.broadcastCheckBox.setChecked(false);
		shadowOf(wol).clickMenuItem(14);

		DatagramPacket packet = new DatagramPacket(new byte[200], 200);
		receiver.receive(packet);
		// A magic packet is 6 bytes of 0xff followed by the MAC 16 times, so 6 + 16 * 6 = 102.
		// Byte 5 is the last 0xff, and byte 101 is the MAC's last byte, cc.
		assertEquals(102, packet.getLength());
		assertEquals((byte) 0xff, packet.getData()[5]);
		assertEquals((byte) 0xcc, packet.getData()[101]);
		waitFor(() -> wol.outputText, "Stopped...", 20000);
		wol.amountInput.setText("3");
		saveProfile(wol, wol.profileNameInput);
		wol.amountInput.setText("");
		wol.portInput.setText("");
		pickProfile(wol.profileSpinner);
		assertEquals("3", wol.amountInput.getText().toString());
		assertEquals("" + receiver.getLocalPort(), wol.portInput.getText().toString());
		receiver.close();
	}

	@Test
	public void refusesAnEmptyMacOrTooManyPorts() {
		viewWOL wol = open(viewWOL.class);
		shadowOf(wol).clickMenuItem(14);
		assertEquals("You need to enter a valid MAC.", lastAlert());
		wol.macInput.setText("00:11:22:aa:bb:cc");
		wol.ipInput.setText("127.0.0.1");
		wol.portInput.setText("1000-1030");
		shadowOf(wol).clickMenuItem(14);
		assertEquals("The amount of ports given should be below 20.", lastAlert());
		assertFalse(wol.running);
	}
}
