/*
 * Checks the simple servers screen, which starts one server of the type chosen in a spinner. The
 * first test starts web1, waits for the connect information dialog, checks the public address from
 * the vendor stub and the mailed text, then stops the server. The second test starts sms1 and
 * posts the gateway page's multipart form over HTTP. It expects the page's reply and a log line of
 * the parsed fields. Buttons are pressed inside startButtons and runningButtons by row and
 * position.
 */
package com.seldetra.serversultimate.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.stubs.VendorWebService;
import com.seldetra.serversultimate.threads.ServerEngineTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimpleServersFragmentTest {

	/** The button at row, position of one of the fragment's button groups. */
	static View button(ViewGroup group, int row, int position) {
		// Each child of group is a row ViewGroup, and position indexes within that row; row 0,
		// position 0 is start in startButtons and stop in runningButtons.
		return ((ViewGroup) group.getChildAt(row)).getChildAt(position);
	}

	@Test
	public void startsShowsHowToConnectAndStopsTheChosenServer() throws Exception {
		VendorWebService.start();
		serviceAll service = ServiceHost.start();
		viewStart2 host = Robolectric.buildActivity(viewStart2.class, new Intent().putExtra("_start_what", "simple")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		SimpleServersFragment simple = (SimpleServersFragment) host.getSupportFragmentManager().findFragmentByTag("simple");
		// The spinner index is the type id's position in serverIds, so the spinner items and the
		// ids are taken to share one order.
		simple.serverSpinner.setSelection(Arrays.asList(simple.serverIds).indexOf("web1"));
		shadowOf(Looper.getMainLooper()).idle();

		button(simple.startButtons, 0, 0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The screen names its server simple1 followed by the type id, here simple1web1, and
		// exactly one runner is active.
		assertTrue(service.containsServerId("simple1web1"));
		assertEquals(1, service.runners.size());
		// The dialog opens by itself once the server reports it started.
		for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Connect information", "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(View.VISIBLE, simple.runningButtons.getVisibility());
		// The public address (from the vendor's service) is shown and shared, with the Wi-Fi and Ethernet ones.
		String address = "http://127.0.0.1:" + service.servers.get(0).general_port1 + "/";
		// Waits up to 5 s until externalIpText shows the URL built from the loopback address and
		// the server's port.
		ToolTestUtil.waitFor(() -> "" + simple.externalIpText.getText(), address, 5000);
		// The dialog's positive button, then item 1 and item 3 of the lists that follow, lead to
		// the mail chooser, whose EXTRA_INTENT carries the text.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		Intent mail = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The text gives the external address first, directly followed by the Wi-Fi line.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("External network: " + address + "\nWIFI network: "));

		button(simple.runningButtons, 0, 0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Stop leaves no runners and shows the start buttons again.
		assertEquals(0, service.runners.size());
		assertEquals(View.VISIBLE, simple.startButtons.getVisibility());
	}

	/** The SMS Gateway started here listens with its page on, and the page's form reaches the gateway. */
	@Test
	public void smsGatewayServesItsPageAndReadsItsForm() throws Exception {
		serviceAll service = ServiceHost.start();
		viewStart2 host = Robolectric.buildActivity(viewStart2.class, new Intent().putExtra("_start_what", "simple")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		SimpleServersFragment simple = (SimpleServersFragment) host.getSupportFragmentManager().findFragmentByTag("simple");
		simple.serverSpinner.setSelection(Arrays.asList(simple.serverIds).indexOf("sms1"));
		shadowOf(Looper.getMainLooper()).idle();
		button(simple.startButtons, 0, 0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DataSaveServers s = service.servers.get(0);
		// The id follows the same rule of simple1 plus the type id.
		assertEquals("simple1sms1", s.general_uniqueid);

		// The page's form: multipart, fields smsto, smsbody and smstype.
		String body = "--b1\r\nContent-Disposition: form-data; name=\"smsto\"\r\n\r\n5551234\r\n--b1\r\nContent-Disposition: form-data; name=\"smsbody\"\r\n\r\nhello\r\n"
				+ "--b1\r\nContent-Disposition: form-data; name=\"smstype\"\r\n\r\nsms\r\n--b1--\r\n";
		// The body posts smsto 5551234, smsbody hello and smstype sms, each part opened by --b1
		// and the whole ended by --b1--.
		String page = null;
		// Retries while the connection is refused, since the server may not listen yet; once i
		// passes 50 at 100 ms each, the ConnectException is rethrown.
		for (int i = 0; page == null; i++) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + s.general_port1 + "/send.htm").openConnection();
				c.setReadTimeout(10000);
				// setDoOutput makes HttpURLConnection send the body as a POST.
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b1");
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.getBytes());
				}
				try (InputStream in = c.getInputStream()) {
					page = new String(in.readAllBytes());
				}
			} catch (java.net.ConnectException e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
		// The page answers that SMS is disabled, yet the next check shows that the form fields
		// were still read.
		assertTrue(page, page.contains("SMS has been disabled on the settings page."));
		// Polls until logged finds an update entry with the three fields quoted in the order they
		// were posted.
		assertTrue(ServerEngineTest.waitFor(() -> ServerEngineTest.logged(service, "update", "POST data request: \"5551234\" - \"hello\" - \"sms\""), null));
		button(simple.runningButtons, 0, 0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
