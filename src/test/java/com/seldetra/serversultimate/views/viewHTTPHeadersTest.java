/*
 * Drives the HTTP headers tool under Robolectric. A JDK HttpServer on a loopback port answers with
 * a known header. Menu item 24 starts the fetch, and waitFor polls the headersText field until a
 * marker text shows. The second test checks the empty-URL alert and the error for a closed port.
 * The third saves profiles through the "Save current" dialogs and reads them back with
 * DataSaveUtils to check that a refused rename leaves the others in place.
 */
package com.seldetra.serversultimate.views;

import static com.seldetra.serversultimate.views.ToolTestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveProfiles;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class viewHTTPHeadersTest {

	@Test
	public void listsTheHeadersOfALocalPage() throws Exception {
		// Port 0 lets the system choose a free port, and a backlog of 0 falls back to the system
		// default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			ex.getResponseHeaders().add("X-Tool-Test", "yes");
			// A response length of -1 means no body is sent, so the exchange ends right after the
			// headers.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		viewHTTPHeaders headers = open(viewHTTPHeaders.class);
		// The URL is built from the port the server actually bound, not a fixed one.
		headers.urlEditText.setText("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		shadowOf(headers).clickMenuItem(24);
		String out = waitFor(() -> headers.headersText, "Done...", 20000);
		// The output is lower-cased so the check passes however the tool prints the header name's
		// case.
		assertTrue(out, out.toLowerCase().contains("x-tool-test: yes"));
		server.stop(0);
	}

	@Test
	public void reportsAnUnreachablePortAndAnEmptyUrl() throws Exception {
		// Binding port 0 and closing the socket at once yields a port that was just free and now
		// has no listener, so a connection to it should be refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		viewHTTPHeaders headers = open(viewHTTPHeaders.class);
		headers.urlEditText.setText("");
		shadowOf(headers).clickMenuItem(24);
		// An empty URL is rejected before any network work, so the alert can be read straight away
		// without waiting.
		assertEquals("You need to enter a valid URL.", lastAlert());

		headers.urlEditText.setText("http://127.0.0.1:" + closed.getLocalPort() + "/");
		shadowOf(headers).clickMenuItem(24);
		// Only the "Error: " prefix is awaited, because the rest of the message comes from the
		// platform's exception text.
		waitFor(() -> headers.headersText, "Error: ", 20000);
	}

	@Test
	public void overwritingWithAnotherProfilesNameKeepsTheSelectedProfile() {
		viewHTTPHeaders headers = open(viewHTTPHeaders.class);
		headers.profileNameEdit.setText("a");
		click(headers, "Save current");
		headers.profileNameEdit.setText("b");
		click(headers, "Save current");
		// Select "a", rename it to the name of "b" and choose Overwrite: refused as a duplicate.
		pickProfile(headers.profileSpinner);
		headers.profileNameEdit.setText("b");
		click(headers, "Save current");
		// The positive button of the dialog raised by "Save current" is the overwrite choice; it
		// is refused here because "b" already exists.
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("There is already another profile with the same name.", lastAlert());
		// A later save as a new profile must keep "a".
		headers.profileNameEdit.setText("c");
		click(headers, "Save current");
		// The negative button stores "c" as a new profile, after the refused overwrite above.
		dialogButton(AlertDialog.BUTTON_NEGATIVE);
		List<String> names = new ArrayList<>();
		// Only profiles whose type is "viewHTTPHeaders" are collected, so profiles saved by other
		// tools cannot affect the check.
		for (DataSaveProfiles p : DataSaveUtils.loadProfiles(RuntimeEnvironment.getApplication()))
			if (p.general_profiletype.equals("viewHTTPHeaders"))
				names.add(p.general_name);
		// The name list is the failure message, so a failing run shows which of "a", "b" and "c"
		// survived.
		assertTrue(names.toString(), names.contains("a") && names.contains("b") && names.contains("c"));
	}

	/**
	 * Clicks a button on the newest AlertDialog, then idles the main looper so any work the click
	 * posts, such as a follow-up alert, has run before the caller asserts.
	 */
	private static void dialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
