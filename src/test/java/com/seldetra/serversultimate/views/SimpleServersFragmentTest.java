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
import com.seldetra.serversultimate.stubs.VendorWebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimpleServersFragmentTest {

	/** The button at row, position of one of the fragment's button groups. */
	static View button(ViewGroup group, int row, int position) {
		return ((ViewGroup) group.getChildAt(row)).getChildAt(position);
	}

	@Test
	public void startsShowsHowToConnectAndStopsTheChosenServer() throws Exception {
		VendorWebService.start();
		serviceAll service = ServiceHost.start();
		viewStart2 host = Robolectric.buildActivity(viewStart2.class, new Intent().putExtra("_start_what", "simple")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		SimpleServersFragment simple = (SimpleServersFragment) host.getSupportFragmentManager().findFragmentByTag("simple");
		simple.serverSpinner.setSelection(Arrays.asList(simple.serverIds).indexOf("web1"));
		shadowOf(Looper.getMainLooper()).idle();

		button(simple.startButtons, 0, 0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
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
		ToolTestUtil.waitFor(() -> "" + simple.externalIpText.getText(), address, 5000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		Intent mail = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("External network: " + address + "\nWIFI network: "));

		button(simple.runningButtons, 0, 0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, service.runners.size());
		assertEquals(View.VISIBLE, simple.startButtons.getVisibility());
	}
}
