/*
 * Opens each server type's editor as a new record and works its tabs. It reaches tab fragments by
 * their pager tag and fills private EditText fields by reflection. For each list tab it runs Add,
 * then the popup activity, then Save, and the result goes back to the editor. editor() builds the
 * activity; popup(), add() and save() play one entry's round trip; saved() names the server, saves
 * it and returns the record from the result intent. A test must go through popup or add before
 * save, because save reads the result intent that the popup started with.
 */
package com.seldetra.serversultimate.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.classes.ServerTypes;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimatepro.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/** The editors' list tabs: each tab's Add opens its popup, whose entry the editor saves with the server. */
@RunWith(RobolectricTestRunner.class)
public class EditorTabsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The editor of a new server of the type, opened as ServersFragment's Add does. */
	static AppCompatActivity editor(String type) {
		// The activity class comes from the type's server definition. The extras are an empty list
		// of existing servers and fresh default settings, as a new server gets them.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServerTypes.getServerDefinitions(RuntimeEnvironment.getApplication()).get(type).viewClass)
				.putExtra("_DataSaveServersMini_Array", new ArrayList<DataSaveServersMini>()).putExtra("_DataSaveSettings", new DataSaveSettings());
		AppCompatActivity editor = (AppCompatActivity) Robolectric.buildActivity(activityClass(intent), intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return editor;
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Pager tabs are fragments tagged by the pager id and the tab index; index 0 is the first tab.
	 */
	static Object page(AppCompatActivity editor, int tab) {
		return editor.getSupportFragmentManager().findFragmentByTag(NetworkUtils.getSwitcherTag(R.id.pager, tab));
	}

	/**
	 * Reads a private field by name and sets its text. The field has to be an EditText declared on
	 * the object's own class, since getDeclaredField does not search superclasses.
	 */
	static void set(Object owner, String field, String text) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(field);
		f.setAccessible(true);
		((EditText) f.get(owner)).setText(text);
	}

	/** The tab's Add: the popup it starts. */
	static Activity popup(AppCompatActivity editor, int tab, int addId) {
		((Fragment) page(editor, tab)).onOptionsItemSelected(new RoboMenuItem(addId).setTitle("Add"));
		ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		return Robolectric.buildActivity(activityClass(started.intent), started.intent).setup().get();
	}

	/** The tab's Add, the popup's fields (name, text, ...) filled, its Save, and the result back to the tab. */
	static void add(AppCompatActivity editor, int tab, int addId, int saveId, String... fields) throws Exception {
		save(editor, popup(editor, tab, addId), saveId, fields);
	}

	static void save(AppCompatActivity editor, Activity popup, int saveId, String... fields) throws Exception {
		// Fields come in name/text pairs, so index i is a field name and i + 1 its text.
		for (int i = 0; i < fields.length; i += 2)
			set(popup, fields[i], fields[i + 1]);
		shadowOf(popup).clickMenuItem(saveId);
		// The last alert's text is the assertion message, so a failed save shows why the popup
		// refused.
		assertEquals(ToolTestUtil.lastAlert(), Activity.RESULT_OK, shadowOf(popup).getResultCode());
		// Feeds the popup's result back to the editor against the intent it was started with, so
		// the editor matches it to its request, then drains the looper so the tab updates.
		shadowOf(editor).receiveResult(popup.getIntent(), Activity.RESULT_OK, shadowOf(popup).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sets the name on tab 0, because an editor does not save without one. It then clicks menu
	 * item 3 and expects the editor to finish. The saved record is read from the _DataSaveServers
	 * extra of the result.
	 */
	static DataSaveServers saved(AppCompatActivity editor) throws Exception {
		set(page(editor, 0), "serverNameInput", "edited");
		shadowOf(editor).clickMenuItem(3);
		assertTrue(ToolTestUtil.lastAlert(), editor.isFinishing());
		return (DataSaveServers) shadowOf(editor).getResultIntent().getSerializableExtra("_DataSaveServers");
	}

	@Test
	public void eachTabsPopupAddsItsEntryToTheSavedServer() throws Exception {
		AppCompatActivity socks = editor("socks1");
		add(socks, 3, 5, 13, "socksHost", "proxy.lan", "socksPort", "1081");
		add(socks, 4, 5, 13, "genericUsername", "anna", "genericPassword", "pw");
		add(socks, 5, 5, 13, "ipEdit", "10.0.0.0/8");
		add(socks, 6, 5, 13, "wifiNetworkField", "HomeWifi");
		// This tab's Add and Save use ids 1 and 1, unlike the 5 and 13 of the other tabs.
		add(socks, 7, 1, 1, "emailToField", "admin@lan");
		DataSaveServers server = saved(socks);
		assertEquals("proxy.lan", server.general_data_other.get(0).general_host);
		assertEquals("anna", server.general_data_users.get(0).general_username);
		assertEquals("10.0.0.0/8", server.general_data_allowedip.get(0).general_ip);
		// For the start/stop and notification tabs, only the entry count is checked, not their
		// fields.
		assertEquals(1, server.general_data_startstop.size());
		assertEquals(1, server.general_data_notifications.size());

		AppCompatActivity dlna = editor("dlna1");
		add(dlna, 2, 5, 13, "defaultNameInput", "Music", "defaultLocationInput", folder.getRoot().getPath());
		assertEquals("Music", saved(dlna).general_data_roots.get(0).general_docname);

		AppCompatActivity pf = editor("pf1");
		add(pf, 2, 5, 13, "sourcePortField", "8081", "destPortField", "80");
		assertEquals("8081", saved(pf).general_data_rules.get(0)._pf_source_port);
	}

	@Test
	public void aNewServerStartsFromValuesItsEditorAccepts() throws Exception {
		// Untouched, no editor reports a change (dhcpnativeipv41 picks wlan0, which this host lacks).
		for (String type : ServerTypes.getServerDefinitions(RuntimeEnvironment.getApplication()).keySet()) {
			if (type.equals("dhcpnativeipv41"))
				continue;
			AppCompatActivity editor = editor(type);
			// Back on an untouched editor has to finish it at once; if it reported a change, the
			// activity would stay open.
			editor.onBackPressed();
			assertTrue(type, editor.isFinishing());
		}
		// The kinds the Simple mode leaves to a new record's values save with just a name.
		for (String type : new String[]{"ftp1", "flashpolicy1", "rcapp1", "ssh1", "syslog1", "test1"})
			saved(editor(type));
	}

	@Test
	public void aNewCvsServerSavesAndMakesItsMissingTempFolder() throws Exception {
		AppCompatActivity editor = editor("cvs1");
		add(editor, 2, 5, 13, "cvsNameInput", "Repo", "cvsLocationInput", folder.getRoot().getPath());
		add(editor, 3, 5, 13, "cvsUsername", "anna", "cvsPassword", "pw");
		DataSaveServers cvs = saved(editor);
		assertTrue(cvs._cvs_path_temp, new File(cvs._cvs_path_temp).isDirectory());
	}

	@Test
	public void anEditedNzbExtensionIsNotDroppedOnBack() throws Exception {
		AppCompatActivity nzb = editor("nzbdownloader1");
		set(page(nzb, 1), "extensionField", ".nzbx");
		// Back after an edit has to keep the editor open rather than drop the change.
		nzb.onBackPressed();
		assertFalse(nzb.isFinishing());
	}

	@Test
	public void nginxsForceRootBoxShowsOnItsSettingsTabAndIsSaved() throws Exception {
		AppCompatActivity nginx = editor("nginx1");
		// Clicking the checkbox's label text ticks it; the saved record has to carry the flag.
		ToolTestUtil.find(((Fragment) page(nginx, 1)).getView(), "Force use root to start the server").performClick();
		assertTrue(saved(nginx)._nginx_useroot);
	}

	@Test
	public void selectFolderEntersAFolderTappedInTheList() throws Exception {
		AppCompatActivity web = editor("web1");
		File site = new File(Environment.getExternalStorageDirectory(), "Site");
		assertTrue(site.mkdirs());
		ToolTestUtil.find(((Fragment) page(web, 1)).getView(), "Browse").performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		ListView rows = ServersFragmentTest.findList(picker.getWindow().getDecorView());
		int row = 0;
		while (!"Site/".equals(((Map<?, ?>) rows.getAdapter().getItem(row)).get("line1"))) row++;
		shadowOf(rows).performItemClick(row);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The chosen folder is saved with a trailing slash.
		assertEquals(site.getPath() + "/", saved(web).general_root);
	}

	@Test
	public void aNewNotificationAsksForTheEmailItsRuleShows() throws Exception {
		// Opens tab 6's popup on an ftp1 editor and saves it empty. The popup has to show the
		// email message and stay open.
		Activity popup = popup(editor("ftp1"), 6, 1);
		shadowOf(popup).clickMenuItem(1);
		assertEquals("You need to fill in at least one email.", ToolTestUtil.lastAlert());
		assertFalse(popup.isFinishing());
	}

	@Test
	public void aWifiNetworkRuleSavesWithItsNetwork() throws Exception {
		AppCompatActivity trigger = editor("trigger1");
		viewTabRulesPopUp popup = (viewTabRulesPopUp) popup(trigger, 1, 5);
		// Both spinners are set by finding the wanted value's index in the popup's value arrays,
		// so the test does not depend on positions.
		popup.triggerSpinner.setSelection(Arrays.asList(popup.triggerValues).indexOf("wifinetworkconnected"));
		popup.doWhatSpinner.setSelection(Arrays.asList(popup.doWhatValues).indexOf("vibrate"));
		shadowOf(Looper.getMainLooper()).idle();
		// save asserts RESULT_OK, so this fails if the rule is refused with the network text
		// filled in.
		save(trigger, popup, 13, "ruleNameField", "Home", "triggerLine1", "HomeWifi");
	}
}
