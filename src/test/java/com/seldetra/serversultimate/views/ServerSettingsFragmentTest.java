package com.seldetra.serversultimate.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.classes.DataSaveUtils;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.library.dataserializable.DataSaveAll;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingsFragmentTest {

	/**
	 * TemporaryFolder gives each run a new empty directory, so the file count below sees only this
	 * export.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void anExportedBackupImportsItsServersAgain() throws Exception {
		serviceAll service = ServiceHost.start();
		DataSaveServers server = new DataSaveServers();
		server.general_servertype = "web1";
		server.general_name = "Web";
		server.general_uniqueid = "backup1";
		service.servers.add(server);
		service.saveData();
		// Points the export location at the temporary folder, so the saved backup can be found
		// there with listFiles.
		new PrefsStore(RuntimeEnvironment.getApplication()).putString("serversrcdefault_exportsaveloc", folder.getRoot().getPath() + "/");

		viewStart2 host = Robolectric.buildActivity(viewStart2.class, new Intent().putExtra("_start_what", "settings")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ServerSettingsFragment settings = (ServerSettingsFragment) host.getSupportFragmentManager().findFragmentByTag("settings");
		settings.new ExportClickListener().onClick(null);
		shadowOf(Looper.getMainLooper()).idle();
		// In the export chooser, item 1 saves to a file, and the positive button confirms the
		// save; item 0 below sends by email instead.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		File[] saved = folder.getRoot().listFiles();
		// Exactly one file must exist, and it is the backup fed to the importer at the end.
		assertEquals(1, saved.length);

		// Email shares the backup as a content:// URI of the app's FileProvider, readable by the chosen app
		// (FileProvider keeps the roots it read in a static map, but Robolectric gives each test a new cache dir).
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
		settings.new ExportClickListener().onClick(null);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The started activity is a chooser, which wraps the send intent in EXTRA_INTENT.
		Intent send = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		// Without the read grant, the receiving app could not open the content URI.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Left open: closing Robolectric's ParcelFileDescriptor needs java.io opened to it on JDK 17.
		byte[] exported = host.getContentResolver().openInputStream(stream).readAllBytes();
		// The exported bytes deserialize into a DataSaveAll whose first server is the one added
		// above, named Web.
		assertEquals("Web", ((DataSaveAll) DataSaveUtils.deserialize(exported))._data_servers.get(0).general_name);

		settings.new ImportClickListener().onClick(null);
		// The import listener only starts viewImport; the test then builds that activity itself,
		// with the saved file as its data.
		assertEquals(viewImport.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		// Clearing the list first makes the final check prove the server came from the file.
		service.servers.clear();
		viewImport importer = Robolectric.buildActivity(viewImport.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(saved[0]))).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		importer.importServersBox.setChecked(true);
		// Menu item 14 imports with the servers box checked. The import lands asynchronously, so
		// the loop polls up to 50 times at 100 ms, about 5 s.
		shadowOf(importer).clickMenuItem(14);
		for (int i = 0; i < 50 && service.servers.isEmpty(); i++) Thread.sleep(100);
		assertEquals("Web", service.servers.get(0).general_name);
	}
}
