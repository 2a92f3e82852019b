/*
 * Drives the server list screen through its user actions against a started service. It adds a web
 * server through the type dialog and the editor's result, starts and stops it from its row,
 * exports it, clones up to the free limit and removes one. Further tests view a running server's
 * information and edit a type with no editor. action opens the long-press menu of row 0 and picks
 * an entry by its label, so the tests follow the fragment's own menu order.
 */
package com.seldetra.serversultimate.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimate.servers.views.viewServerWeb;
import com.seldetra.serversultimate.stubs.VendorWebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ServersFragmentTest {

	/**
	 * Depth-first search for the first ListView in a view tree, returning null if there is none;
	 * it reaches the list inside the type dialog.
	 */
	static ListView findList(View view) {
		if (view instanceof ListView) return (ListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = findList(((ViewGroup) view).getChildAt(i));
			if (list != null) return list;
		}
		return null;
	}

	/** Long-presses row 0 and chooses the action. */
	static void action(ServersFragment servers, String label) {
		servers.showServerActions(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(servers.actionItems).indexOf(label));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addsStartsClonesUpToTheFreeLimitAndRemovesAServer() throws Exception {
		serviceAll service = ServiceHost.start();
		viewStart2 host = Robolectric.buildActivity(viewStart2.class, new Intent().putExtra("_start_what", "servers")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ServersFragment servers = (ServersFragment) host.getSupportFragmentManager().findFragmentByTag("servers");

		// Add: the chosen type's editor opens, and the server it returns joins the list with ids of its own.
		shadowOf(host).clickMenuItem(13);
		shadowOf(Looper.getMainLooper()).idle();
		int web = 0;
		while (!"web1".equals(servers.typeList.get(web).get("type"))) web++;
		// web is the position of the web1 entry in typeList, and clicking that row of the dialog's
		// list starts viewServerWeb.
		shadowOf(findList(servers.typeDialog.getWindow().getDecorView())).performItemClick(web);
		assertEquals(viewServerWeb.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		DataSaveServers edited = new DataSaveServers();
		edited.general_servertype = "web1";
		edited.general_name = "Web";
		// Binding port 0 lets the system pick a free port, which is released when the try ends so
		// the server can bind it.
		try (ServerSocket s = new ServerSocket(0)) { edited.general_port1 = s.getLocalPort(); }
		// Calling onActivityResult with the fragment's requestCode and an edited server plays the
		// editor's return.
		servers.onActivityResult(servers.requestCode, Activity.RESULT_OK, new Intent().putExtra("_DataSaveServers", edited));
		assertEquals(1, servers.getListAdapter().getCount());
		// The edited server had no id, so the fragment assigns one; the check asks only for three
		// or more characters.
		assertTrue(service.servers.get(0).general_uniqueid.length() >= 3);

		// Start from the row: a client on loopback reaches it; stop again.
		servers.actionListener.onStringIntEvent("imageright1_start", 0);
		com.seldetra.serversultimate.threads.InAppClients.tcp(edited.general_port1).close();
		servers.actionListener.onStringIntEvent("imageright1_stop", 0);
		assertFalse(service.servers.get(0).general_is_started);

		// Export by Email: the chooser's stream is a content:// URI of the app's FileProvider (whose
		// static map of roots would still hold an earlier test's cache dir).
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
		action(servers, "Export");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("content", ((Uri) ((Intent) shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

		// Clone: the free edition keeps two servers, the third is refused with the limit dialog.
		action(servers, "Clone");
		// The positive button confirms the clone, giving a second server whose port must differ
		// from the first.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, service.servers.size());
		assertNotEquals(service.servers.get(0).general_port1, service.servers.get(1).general_port1);
		// With two servers held, a further clone is refused: the count stays 2, and the dialog's
		// positive button reads Purchase.
		action(servers, "Clone");
		assertEquals(2, service.servers.size());
		assertEquals("Purchase", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		action(servers, "Remove");
		// Remove asks for confirmation, and only after the positive click does the list drop to
		// one server.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, service.servers.size());
	}

	@Test
	public void informationShowsARunningServersAddressReachabilityAndId() throws Exception {
		// The vendor stub supplies the public address, so the expected external value is the
		// loopback URL with the server's port.
		VendorWebService.start();
		serviceAll service = ServiceHost.start();
		DataSaveServers web = new DataSaveServers();
		web.general_servertype = "web1";
		web.general_name = "Web";
		web.general_uniqueid = "webinfo1";
		try (ServerSocket s = new ServerSocket(0)) { web.general_port1 = s.getLocalPort(); }
		service.servers.add(web);
		service.startServer("webinfo1");
		com.seldetra.serversultimate.threads.InAppClients.tcp(web.general_port1).close();
		viewStart2 host = Robolectric.buildActivity(viewStart2.class, new Intent().putExtra("_start_what", "servers")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		action((ServersFragment) host.getSupportFragmentManager().findFragmentByTag("servers"), "Information");
		// The activity started by the Information action is built from the recorded intent, so it
		// gets the server data as the fragment sent it.
		viewInformationSpecific info = Robolectric.buildActivity(viewInformationSpecific.class, shadowOf(host).getNextStartedActivity()).setup().get();
		// worker does the address and reachability lookups. Joining it for up to 10 s and then
		// idling the looper lets its results reach the text views.
		info.worker.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://127.0.0.1:" + web.general_port1 + "/", "" + info.externalIpText.getText());
		assertEquals("Yes", "" + info.connectableText.getText());

		// Menu item 13 offers copy choices, and item 0 copies the server's unique id to the
		// clipboard.
		shadowOf(info).clickMenuItem(13);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("webinfo1", "" + ((ClipboardManager) info.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
		service.stopServer("webinfo1");
	}

	@Test
	public void editOfATypeOutsideTheCatalogueSaysItsViewCannotStart() throws Exception {
		serviceAll service = ServiceHost.start();
		DataSaveServers sms = new DataSaveServers();
		// sms1 has no entry in the catalogue, so Edit cannot open an editor and shows the error
		// alert instead.
		sms.general_servertype = "sms1";
		sms.general_name = "SMS Gateway";
		service.servers.add(sms);
		viewStart2 host = Robolectric.buildActivity(viewStart2.class, new Intent().putExtra("_start_what", "servers")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		action((ServersFragment) host.getSupportFragmentManager().findFragmentByTag("servers"), "Edit");
		assertEquals("Error, we could not start the view, do you have the latest version installed? Otherwise contact us.", ToolTestUtil.lastAlert());
	}
}
