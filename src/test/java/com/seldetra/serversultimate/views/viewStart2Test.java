/*
 * Opens each main section from the start screen's list and checks that it reaches viewStart2 as an
 * intent carrying a "_start_what" tag. The fragment under that tag must be added and have the
 * expected class. A second test opens the log section with a server passed in and checks that its
 * name ends the subtitle. section() builds the host activity and waits for the loading thread of
 * sections that have one.
 */
package com.seldetra.serversultimate.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.viewStart1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class viewStart2Test {

	/**
	 * Builds viewStart2 from the intent and idles the main looper. It then joins the fragment's
	 * loading thread, if it has one, for up to 10 s and idles again, so the thread's posted
	 * results run within the calling test.
	 */
	static viewStart2 section(Intent intent) throws Exception {
		viewStart2 host = Robolectric.buildActivity(viewStart2.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// a section's loading thread posts to the main looper: it ends within this test, not in the next one
		Fragment f = host.getSupportFragmentManager().findFragmentByTag(intent.getStringExtra("_start_what"));
		// Only LogFragment, ServerInfoFragment and SimpleServersFragment expose a loading thread
		// here; for any other section, loader is null and nothing is joined.
		Thread loader = f instanceof LogFragment ? ((LogFragment) f).refreshThread : f instanceof ServerInfoFragment ? ((ServerInfoFragment) f).refreshThread
				: f instanceof SimpleServersFragment ? ((SimpleServersFragment) f).thread : null;
		if (loader != null)
			loader.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		return host;
	}

	@Test
	public void eachMainSectionOpensThroughViewStart2() throws Exception {
		ServiceHost.start();
		viewStart1 start = Robolectric.buildActivity(viewStart1.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		MainFragment main = (MainFragment) start.getSupportFragmentManager().findFragmentByTag("Start");
		// The order must match the main list, because item i is clicked and sections[i] is the
		// expected fragment class.
		Class<?>[] sections = {SimpleServersFragment.class, ServersFragment.class, LogFragment.class, ServerInfoFragment.class,
				ToolsFragment.class, ServerSettingsFragment.class, HelpFragment.class, AboutFragment.class};
		for (int i = 0; i < sections.length; i++) {
			shadowOf(main.getListView()).performItemClick(i);
			// Each click must start viewStart2; the section comes from the intent's "_start_what"
			// extra.
			Intent intent = shadowOf(start).getNextStartedActivity();
			assertEquals(viewStart2.class.getName(), intent.getComponent().getClassName());
			String tag = intent.getStringExtra("_start_what");
			Fragment section = section(intent).getSupportFragmentManager().findFragmentByTag(tag);
			assertTrue(tag, section.isAdded());
			assertEquals(tag, sections[i], section.getClass());
		}
	}

	@Test
	public void aServersLogOpensWithThatServer() throws Exception {
		ServiceHost.start();
		DataSaveServers server = new DataSaveServers();
		server.general_name = "Web one";
		// The server object travels in the "_DataSaveServers" extra, with an empty
		// "_url_data_string".
		Intent intent = new Intent().putExtra("_start_what", "log").putExtra("_url_data_string", "").putExtra("_DataSaveServers", server);
		viewStart2 host = section(intent);
		assertTrue(host.getSupportFragmentManager().findFragmentByTag("log") instanceof LogFragment);
		// Prefixing "" turns a null subtitle into the text "null" instead of throwing, so the
		// failure message shows what was there.
		assertTrue("" + host.getSupportActionBar().getSubtitle(), ("" + host.getSupportActionBar().getSubtitle()).endsWith("Web one"));
	}
}
