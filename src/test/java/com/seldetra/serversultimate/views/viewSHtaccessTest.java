/*
 * Opens the web server editor's Specific tab for "web1", presses Create/Edit and accepts the
 * notice. It then builds viewSHtaccess from the intent the editor started. The folder, a login and
 * a password are filled in and menu item 13 saves them. A "web1" server is then started with that
 * folder as its root and directory config on. It must answer 401 without credentials and 200 with
 * them.
 */
package com.seldetra.serversultimate.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimate.threads.InAppClients;
import com.seldetra.serversultimate.threads.ServerEngineTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Base64;

/** The web server's .shtaccess editor, opened from its editor's Specific tab: the web server follows the file it writes. */
@RunWith(RobolectricTestRunner.class)
public class viewSHtaccessTest {

	/**
	 * A fresh folder for each test, deleted afterwards; it holds the written file and is also the
	 * web root.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void itsFileMakesTheWebServerAskForALogin() throws Exception {
		serviceAll service = ServiceHost.start();
		AppCompatActivity editor = EditorTabsTest.editor("web1");
		ToolTestUtil.click(editor, "Create/Edit");
		// Parsing is off on a new server: a notice comes first.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		viewSHtaccess shtaccess = Robolectric.buildActivity(viewSHtaccess.class, shadowOf(editor).getNextStartedActivity()).setup().get();
		shtaccess.folderInput.setText(tmp.getRoot().getPath());
		// The first option spinner's second entry is chosen, with the first two text fields given
		// the user and password that the 200 request below sends.
		shtaccess.optionSpinners[0].setSelection(1);
		shtaccess.textInputs[0].setText("anna");
		shtaccess.textInputs[1].setText("pw");
		shadowOf(shtaccess).clickMenuItem(13);
		// Saving finishes the activity, which shows the file was accepted.
		assertTrue(shtaccess.isFinishing());

		DataSaveServers web = ServerEngineTest.addServer(service, "web1", "web1");
		// Binding port 0 and closing the socket through try-with-resources gives a free port for
		// the server.
		try (ServerSocket s = new ServerSocket(0)) { web.general_port1 = s.getLocalPort(); }
		web.general_root = tmp.getRoot().getPath();
		// Directory config is switched on, so the web server reads the file in its root.
		web._web_enabledirectoryconfig = true;
		service.startServer("web1");
		InAppClients.tcp(web.general_port1).close();
		// getResponseCode sends the request; without credentials the file's login rule must answer
		// 401.
		assertEquals(401, get(web, null).getResponseCode());
		assertEquals(200, get(web, "anna:pw").getResponseCode());
		service.stopServer("web1");
	}

	/**
	 * Builds a GET to the server's root without connecting. With a login, it adds a Basic
	 * Authorization header holding the Base64 of "user:password" in the platform charset, for
	 * example "anna:pw". The caller's getResponseCode sends the request.
	 */
	static HttpURLConnection get(DataSaveServers web, String login) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + web.general_port1 + "/").openConnection();
		c.setReadTimeout(10000);
		if (login != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes()));
		return c;
	}
}
