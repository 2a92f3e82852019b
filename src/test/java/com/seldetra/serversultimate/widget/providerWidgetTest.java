/*
 * Runs the server widget end to end under Robolectric with a serviceAll host. A web server entry
 * is added on a free port, and the widget configuration screen saves it for a new widget. Two taps
 * must then start and stop a listener on that port, with the widget's state line reading started
 * and then stopped. The helpers reproduce Android's order by hand: tap clears recorded service
 * starts, clicks the widget, drains the main looper and hands the started intent to
 * onStartCommand. state drains the looper again so the status broadcast reaches the widget.
 */
package com.seldetra.serversultimate.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;
import com.seldetra.serversultimatepro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class providerWidgetTest {

	static boolean listening(int port) {
		// The connect attempt is the probe: a refused or failed connect counts as nothing
		// listening.
		try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; }
	}

	/** Taps the widget and lets serviceAll handle the intent the tap sent, as Android would. */
	static void tap(serviceAll service, int widgetId) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearStartedServices();
		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
	}

	/** The state line the widget shows once serviceAll has had the server's status broadcast. */
	static String state(int widgetId) {
		shadowOf(Looper.getMainLooper()).idle();
		View widget = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
		return ((TextView) widget.findViewById(R.id.widget_text2)).getText().toString();
	}

	static void waitFor(int port, boolean up) throws InterruptedException {
		// Polls every 100 ms for up to about 10 seconds until the port's state matches up, then
		// asserts it, so a timeout fails as a clear mismatch.
		for (int i = 0; i < 100 && listening(port) != up; i++) Thread.sleep(100);
		assertEquals(up, listening(port));
	}

	@Test
	public void theConfigurationWritesItsEntryAndATapStartsThenStopsTheServer() throws Exception {
		serviceAll service = ServiceHost.start();
		int port;
		// The socket is opened only to learn a free port and is closed before the server binds it.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		DataSaveServers web = new DataSaveServers();
		web.general_servertype = "web1";
		web.general_uniqueid = "webwidget1";
		web.general_name = "Web";
		web.general_port1 = port;
		service.servers.add(web);

		Application app = RuntimeEnvironment.getApplication();
		int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(providerWidget.class, R.layout.widget_servers);
		viewWidgetConfig config = Robolectric.buildActivity(viewWidgetConfig.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((CheckBox) config.adapter.getView(0, null, config.listView).findViewById(R.id.selectboxserver)).setChecked(true);
		shadowOf(config).clickMenuItem(13);
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		String saved = new PrefsStore(app).getString("data_widgets", "");
		// The pattern expects the widget id, one word token, the server name and its unique id,
		// separated by #a# and ending in #b##XX#. Any change to that saved format breaks this
		// assertion.
		assertTrue(saved, saved.matches(widgetId + "#a#\\w+#a#Web#a#webwidget1#b##XX#"));

		tap(service, widgetId);
		waitFor(port, true);
		assertEquals("started", state(widgetId));
		tap(service, widgetId);
		waitFor(port, false);
		assertEquals("stopped", state(widgetId));
	}
}
