/*
 * Runs the remote-control client screens against an rcapp1 server of this same app on loopback.
 * setUp registers serviceAll through ServiceHost. It adds an rc server with an admin allowed
 * everything and a viewer allowed only the log, plus a webnative server with one index.html, then
 * starts the rc server. Replies reach the client screens through background threads and then the
 * main looper, so each check waits through await(service, condition). The effect on the device
 * side is read directly from service.servers, service.settings and the service log.
 */
package com.seldetra.serversultimate.remotecontrol;

import static com.seldetra.serversultimate.threads.NativeTestUtil.await;
import static com.seldetra.serversultimate.threads.ServerEngineTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersAllowedIP;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimate.stubs.VendorWebService;
import com.seldetra.serversultimate.threads.NativeTestUtil;
import com.seldetra.serversultimate.views.RemoteControlLogFragment;
import com.seldetra.serversultimate.views.RemoteControlServersFragment;
import com.seldetra.serversultimate.views.RemoteServersFragment;
import com.seldetra.serversultimate.views.RemoteSettingsFragment;
import com.seldetra.serversultimate.views.ServerInfoFragment;
import com.seldetra.serversultimate.views.viewRC;
import com.seldetra.serversultimate.views.viewRCConnected1;
import com.seldetra.serversultimate.views.viewRCConnected2;
import com.seldetra.serversultimate.views.viewRCServer;
import com.seldetra.serversultimate.servers.views.viewServerWebNative;
import com.seldetra.serversultimate.widget.providerWidget;
import com.seldetra.serversultimate.widget.viewWidgetConfig;
import com.seldetra.serversultimatepro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The client screens against this app's own rcapp1 server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlThreadTest {

	serviceAll service;
	DataSaveServers rc;
	DataSaveServers web;

	/**
	 * all sets the seven _rc_allow flags together. Viewing the log is always allowed, so a user
	 * made with all false, like viewer, can still read it.
	 */
	static DataSaveServersUsers user(String name, String password, boolean all) {
		DataSaveServersUsers u = new DataSaveServersUsers();
		u.general_username = name;
		u.general_password = password;
		u._rc_allow_serversstart = u._rc_allow_serversstop = u._rc_allow_serversaddedit = u._rc_allow_generalinfoview = u._rc_allow_settingsview = u._rc_allow_settingssave = u._rc_allow_logclear = all;
		u._rc_allow_logview = true;
		return u;
	}

	@Before
	public void setUp() throws Exception {
		VendorWebService.start();
		service = ServiceHost.start();
		// Both ports come from freePort, and web's docroot holds an index.html whose content is
		// "x", which served() looks for.
		rc = addServer(service, "rcapp1", "rc1");
		rc.general_port1 = NativeTestUtil.freePort();
		rc._rc_enableaccessapp = true;
		rc.general_data_users.add(user("admin", "secret", true));
		rc.general_data_users.add(user("viewer", "pw", false));
		web = addServer(service, "webnative1", "web1");
		web.general_port1 = NativeTestUtil.freePort();
		web.general_docroot = NativeTestUtil.docroot("index.html", "x").getPath();
		// rc1 must be started before the idle below, so that the bind it makes is delivered there.
		service.startServer("rc1");
		// the rc server answers "The app's service is not running." until its bind to serviceAll is delivered
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	DataSaveServers connection(String name, String password) {
		DataSaveServers c = new DataSaveServers();
		c.general_name = "loopback";
		c.general_ip = "127.0.0.1";
		c.general_port1 = rc.general_port1;
		c.general_username = name;
		c.general_password = password;
		return c;
	}

	/**
	 * Depth-first in tree order, so callers can rely on the order of found, as connect does for
	 * the editor's fields.
	 */
	static void collect(android.view.View view, Class<?> type, java.util.List<android.view.View> found) {
		if (type.isInstance(view))
			found.add(view);
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++)
			collect(((android.view.ViewGroup) view).getChildAt(i), type, found);
	}

	/** From Tools > Remote control: Add, the connection's editor filled and saved, then the saved connection's "Connect" action. */
	AppCompatActivity connect(DataSaveServers connection) {
		// Clearing first makes the new connection land at index 0, which the assert and
		// showServerActions(0) both rely on.
		service.remoteServers.clear();
		AppCompatActivity activity = Robolectric.buildActivity(viewRC.class).setup().get();
		RemoteServersFragment list = (RemoteServersFragment) activity.getSupportFragmentManager().findFragmentByTag("Remote Control Saved");
		// Menu item 13 is Add. The editor is built from the intent that the list started.
		shadowOf(activity).clickMenuItem(13);
		viewRCServer editor = Robolectric.buildActivity(viewRCServer.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		java.util.List<android.view.View> fields = new ArrayList<>();
		collect(editor.getWindow().getDecorView(), android.widget.EditText.class, fields);
		// In the order of the editor's first five EditText fields in the view tree: name, IP,
		// port, username, password.
		String[] values = {connection.general_name, connection.general_ip, "" + connection.general_port1, connection.general_username, connection.general_password};
		for (int i = 0; i < values.length; i++)
			((android.widget.EditText) fields.get(i)).setText(values[i]);
		fields.clear();
		collect(editor.getWindow().getDecorView(), android.widget.CheckBox.class, fields);
		((android.widget.CheckBox) fields.get(0)).setChecked(true);
		// Menu item 3 saves. The editor's result intent is handed to the list by hand, because the
		// two activities were built separately.
		shadowOf(editor).clickMenuItem(3);
		list.onActivityResult(5, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		assertEquals(connection.general_ip, service.remoteServers.get(0).general_ip);
		// Row 0 is the connection just saved, and item 0 of its action list is Connect.
		list.showServerActions(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		return activity;
	}

	<T> T open(DataSaveServers connection, String what, Class<T> type) {
		// Skips the connect screens by starting viewRCConnected2 with the connection and a
		// _start_what value. That value is also the tag of the fragment returned. type.cast gives
		// null when there is no such fragment and throws on a fragment of another type.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), viewRCConnected2.class);
		intent.putExtra("_DataSaveServersConnectInfo", connection);
		intent.putExtra("_start_what", what);
		return type.cast(Robolectric.buildActivity(viewRCConnected2.class, intent).setup().get().getSupportFragmentManager().findFragmentByTag(what));
	}

	/** The servers the list shows: a load sets servers.servers in the background, then shows them and ends "busy" on the main looper. */
	static java.util.List<DataSaveServers> shown(RemoteControlServersFragment servers) {
		// Reads the adapter, so only servers already put on screen count. It gives an empty list
		// while no adapter is set.
		java.util.List<DataSaveServers> list = new ArrayList<>();
		for (int i = 0; servers.getListAdapter() != null && i < servers.getListAdapter().getCount(); i++)
			list.add((DataSaveServers) servers.getListAdapter().getItem(i));
		return list;
	}

	/**
	 * Matches both the id and the started state, so it can be awaited for either a start or a
	 * stop.
	 */
	static boolean listed(RemoteControlServersFragment servers, String id, boolean started) {
		for (DataSaveServers s : shown(servers))
			if (s.general_uniqueid.equals(id) && s.general_is_started == started)
				return true;
		return false;
	}

	/**
	 * True only when the first byte of index.html is 'x'. Any connection failure counts as not
	 * served, so it can also be awaited to turn false after a stop.
	 */
	static boolean served(int port) {
		try {
			return new java.net.URL("http://127.0.0.1:" + port + "/index.html").openStream().read() == 'x';
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Joins the text of every TextView in the tree, one per line. Buttons and edit fields count
	 * too, since they are TextViews.
	 */
	static String texts(android.view.View view) {
		if (view instanceof android.widget.TextView)
			return ((android.widget.TextView) view).getText() + "\n";
		String all = "";
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++)
			all += texts(((android.view.ViewGroup) view).getChildAt(i));
		return all;
	}

	static String lastAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives "" when no alert dialog exists, and "null" when one exists without a message.
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void clientSession() throws Exception {
		DataSaveServers admin = connection("admin", "secret");
		AppCompatActivity start = connect(admin);
		// A queued viewRCConnected1 means the login succeeded. peek leaves the intent in place.
		await(service, () -> {
			Intent next = shadowOf(start).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(viewRCConnected1.class.getName());
		});

		RemoteControlServersFragment servers = open(admin, "rcserver", RemoteControlServersFragment.class);
		// Two rows are expected, rc1 and web1, and web1 is still stopped.
		await(service, () -> shown(servers).size() == 2 && listed(servers, "web1", false));
		servers.sendServerAction("start", "web1");
		// The start must show up on the device, in the list, and as the page actually being
		// served. The stop must show up in all three as well.
		await(service, () -> web.general_is_started && listed(servers, "web1", true) && served(web.general_port1));
		servers.sendServerAction("stop", "web1");
		await(service, () -> !web.general_is_started && listed(servers, "web1", false) && !served(web.general_port1));
		// started on the device by another path: Refresh (17) downloads the list again
		service.startServer("web1");
		shadowOf(servers.getActivity()).clickMenuItem(17);
		await(service, () -> listed(servers, "web1", true));
		// Stops web1 again so that it ends the session stopped.
		service.stopServer("web1");

		// The serialize and deserialize round trip gives a separate copy, so service.settings
		// changes only when the upload arrives. 777 differs from the current value.
		DataSaveSettings changed = (DataSaveSettings) DataSaveUtils.deserialize(DataSaveUtils.serialize(service.settings));
		changed.settings_log_maxlogkeep = 777;
		open(admin, "rcsettings", RemoteSettingsFragment.class).uploadSettings(changed);
		await(service, () -> service.settings.settings_log_maxlogkeep == 777);

		// a Locale / broadcast command for the remote device, sent by serviceAll
		service.getRemoteAction(admin, "", "sendlog");
		// The command to mail the log fails here, and the failure is written as an error to the
		// device's log.
		await(service, () -> logged(service, "error", "The log can't be mailed"));

		ServerInfoFragment info = open(admin, "rcinformation", ServerInfoFragment.class);
		// "Ethernet IP" appears only after the information reply has filled the screen.
		await(service, () -> texts(info.getView()).contains("Ethernet IP"));

		RemoteControlLogFragment log = open(admin, "rclog", RemoteControlLogFragment.class);
		// The log download must include the earlier start request. After clearall, that entry must
		// be gone from the device's log.
		await(service, () -> log.logItems.toString().contains("/servers/action/get start"));
		log.sendAction("clearall", "");
		await(service, () -> !logged(service, "update", "/servers/action/get start"));
	}

	@Test
	public void aPasswordWithQueryCharactersLogsIn() throws Exception {
		// +, & and % carry meaning in URL query strings. Logging in and loading both the list and
		// the log shows the password reaches the server intact.
		rc.general_data_users.add(user("plus", "a+b&c%d", true));
		DataSaveServers plus = connection("plus", "a+b&c%d");
		AppCompatActivity start = connect(plus);
		await(service, () -> {
			Intent next = shadowOf(start).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(viewRCConnected1.class.getName());
		});
		RemoteControlServersFragment servers = open(plus, "rcserver", RemoteControlServersFragment.class);
		await(service, () -> shown(servers).size() == 2);
		RemoteControlLogFragment log = open(plus, "rclog", RemoteControlLogFragment.class);
		await(service, () -> log.logItems.size() > 0);
	}

	@Test
	public void refusals() throws Exception {
		connect(connection("admin", "wrong"));
		// A wrong password must end in this alert.
		await(service, () -> lastAlert().equals("The username or password is wrong."));

		RemoteControlServersFragment viewer = open(connection("viewer", "pw"), "rcserver", RemoteControlServersFragment.class);
		// viewer.servers is read instead of the adapter, because only the download has to have
		// finished here.
		await(service, () -> viewer.servers.size() == 2);
		viewer.sendServerAction("start", "web1");
		await(service, () -> "This user is not allowed to do this.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// The refusal toast alone is not enough: the server must also have stayed stopped.
		assertFalse(web.general_is_started);

		// The block rule is added while rc1 is running. The next connect being refused, and logged
		// as IP not allowed, shows the list is checked on each request.
		DataSaveServersAllowedIP block = new DataSaveServersAllowedIP();
		block.general_ip = "127.0.0.1";
		block.general_allowblockip = "block";
		rc.general_data_allowedip.add(block);
		connect(connection("admin", "secret"));
		await(service, () -> lastAlert().startsWith("We could not connect to the server."));
		assertTrue(logged(service, "error", "IP not allowed"));
	}

	/** Long-presses the row of a stopped server and picks one of Edit, Start, Information, Log, Export, Clone, Remove. */
	static void action(RemoteControlServersFragment servers, String id, int item) {
		// Throws IndexOutOfBoundsException when no listed server has that id. The items used are 0
		// for Edit, 4 for Export and 5 for Clone.
		int row = 0;
		while (!servers.servers.get(row).general_uniqueid.equals(id)) row++;
		servers.showServerMenu(row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/**
	 * Gives null when no server in the list has the id.
	 */
	static DataSaveServers find(java.util.List<DataSaveServers> list, String id) {
		for (DataSaveServers s : list)
			if (s.general_uniqueid.equals(id))
				return s;
		return null;
	}

	@Test
	public void editCloneAndExportARemoteServer() throws Exception {
		DataSaveServers admin = connection("admin", "secret");
		RemoteControlServersFragment servers = open(admin, "rcserver", RemoteControlServersFragment.class);
		await(service, () -> listed(servers, "web1", false));

		// Edit: the type's editor opens with the connection, and what it returns is uploaded
		action(servers, "web1", 0);
		Intent editor = shadowOf(servers.getActivity()).getNextStartedActivity();
		assertEquals(viewServerWebNative.class.getName(), editor.getComponent().getClassName());
		// The editor is web's own type, and it gets the rc connection so its result can be
		// uploaded.
		assertEquals(rc.general_port1, ((DataSaveServers) editor.getSerializableExtra("_DataSaveServersConnectInfo")).general_port1);
		DataSaveServers edited = (DataSaveServers) editor.getSerializableExtra("_DataSaveServers");
		edited.general_name = "Renamed";
		// The result is handed to the list by hand, as if the editor had returned it.
		servers.onActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("_DataSaveServers", edited));
		// edited is the listed record itself (the intent holds no copy here): wait for the list reloaded after the upload
		await(service, () -> find(service.servers, "web1").general_name.equals("Renamed") && service.servers.size() == 2
				&& find(shown(servers), "web1") != edited && find(shown(servers), "web1").general_name.equals("Renamed"));

		// Clone: the remote device holds the free edition's two servers already
		action(servers, "web1", 5);
		// The positive button offering the purchase means the clone was refused.
		assertEquals("Purchase", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// Export by email: the chooser carries the server's file as a content:// URI of the app's FileProvider
		// (whose static map of roots would still hold an earlier test's cache dir)
		org.robolectric.util.ReflectionHelpers.setStaticField(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
		action(servers, "web1", 4);
		// Item 0 of the export dialog is the email choice.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The chooser wraps the send intent in EXTRA_INTENT, and the file's URI is that intent's
		// EXTRA_STREAM.
		Uri file = shadowOf(servers.getActivity()).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", file.getScheme());
		// The exported file must hold the renamed server, so it was made after the upload and
		// reload.
		assertEquals("Renamed", ((DataSaveServers) DataSaveUtils.deserialize(servers.getActivity().getContentResolver().openInputStream(file).readAllBytes())).general_name);
	}

	/** A widget set up in its configuration screen for a remote device's server: a tap starts it there, the next tap stops it. */
	@Test
	public void aRemoteWidgetStartsAndStopsTheServers() throws Exception {
		// The connection gets the id remote1 and is added to remoteServers, so the config screen
		// lists that device's servers after the local ones.
		DataSaveServers admin = connection("admin", "secret");
		admin.general_uniqueid = "remote1";
		service.remoteServers.add(admin);
		int widget = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(providerWidget.class, R.layout.widget_servers);
		viewWidgetConfig config = Robolectric.buildActivity(viewWidgetConfig.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).setup().get();
		android.widget.ListView list = (android.widget.ListView) ((android.view.ViewGroup) config.findViewById(android.R.id.content)).getChildAt(0);
		// the local rc1 and web1, then the remote device's rc1 and web1
		await(service, () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		// Row 0 is the local rc1 and row 3 is the remote web1, so checking both picks servers of
		// two devices.
		android.widget.CheckBox local = list.getAdapter().getView(0, null, list).findViewById(R.id.selectboxserver);
		local.setChecked(true);
		((android.widget.CheckBox) list.getAdapter().getView(3, null, list).findViewById(R.id.selectboxserver)).setChecked(true);
		// servers of two devices: refused, nothing written
		String before = new PrefsStore(service).getString("data_widgets", "");
		// Menu item 13 saves. Mixing devices must show the refusal, leave data_widgets unchanged
		// and keep the screen open.
		shadowOf(config).clickMenuItem(13);
		assertEquals("Select the servers of one device only.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(before, new PrefsStore(service).getString("data_widgets", ""));
		assertFalse(config.isFinishing());
		local.setChecked(false);
		// With only the remote row checked, saving succeeds, and the stored widget entry now ends
		// with remote1's part.
		shadowOf(config).clickMenuItem(13);
		assertTrue(new PrefsStore(service).getString("data_widgets", "").endsWith("#a#remote1#rc#web1#b##XX#"));
		// The same extras a widget tap carries, handed straight to onStartCommand.
		Intent tap = new Intent().putExtra("type", "widget").putExtra("what", "startstop").putExtra("appWidgetId", widget);

		// The first tap starts the remote web1: the toast, the served page and the widget text all
		// have to say so. The second tap must stop it again.
		service.onStartCommand(tap, 0, 1);
		await(service, () -> "Started.".equals(ShadowToast.getTextOfLatestToast()) && served(web.general_port1));
		android.view.View shown = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widget);
		assertEquals("started", texts(shown.findViewById(R.id.widget_text2)).trim());
		service.onStartCommand(tap, 0, 1);
		await(service, () -> "Stopped.".equals(ShadowToast.getTextOfLatestToast()) && !served(web.general_port1));
	}
}
