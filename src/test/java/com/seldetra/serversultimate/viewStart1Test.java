/*
 * Launches the viewStart1 activity against a running service and checks its startup chain. The
 * chain covers the bound service, the section list, the storage permission request, the
 * expired-trial stop, and the password gate. Each test builds the activity with Robolectric, then
 * calls main() to drain the main looper before reading the Start fragment. The static helpers act
 * on the latest AlertDialog, and clickLatest drains the looper again so the click's effects have
 * run before asserting.
 */
package com.seldetra.serversultimate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.views.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class viewStart1Test {

	/**
	 * Idling the main looper first lets pending fragment transactions and posted work finish;
	 * without it the Start fragment may not be found yet.
	 */
	static MainFragment main(viewStart1 start) {
		shadowOf(Looper.getMainLooper()).idle();
		return (MainFragment) start.getSupportFragmentManager().findFragmentByTag("Start");
	}

	/**
	 * Takes the dialog's custom view as a LinearLayout whose first child is the password EditText.
	 */
	static void typePassword(String password) {
		LinearLayout form = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((EditText) form.getChildAt(0)).setText(password);
	}

	/**
	 * Returns the dialog that was clicked, so a caller can compare it with any dialog shown as a
	 * result.
	 */
	static AlertDialog clickLatest(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void startsWithTheServiceBoundAndListsTheSections() {
		serviceAll service = ServiceHost.start();
		viewStart1 start = Robolectric.buildActivity(viewStart1.class).setup().get();
		MainFragment main = main(start);
		assertSame(service, start.service);
		// MainFragment's own connection replaced its "loading..." with the running count (none).
		assertNull(start.getSupportActionBar().getSubtitle());
		ListAdapter list = main.getListAdapter();
		ArrayList<String> sections = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			sections.add(((DataOther) list.getItem(i))._start_tag1);
		// The order matters: later tests click position 4 for "tools" and position 8 for "exit".
		assertEquals(Arrays.asList("simple", "servers", "log", "information", "tools", "settings", "help", "about", "exit"), sections);
		// A fresh start is inside the trial, so the chain goes on to the storage permission.
		assertEquals(9, shadowOf(start).getLastRequestedPermission().requestCode);
	}

	@Test
	public void anExpiredTrialStopsTheStartupChain() {
		ServiceHost.start();
		// Backdates the stored trial start by eight days: 8 × 24 × 3600 × 1000 = 691,200,000 ms.
		new PrefsStore(RuntimeEnvironment.getApplication()).putLong("_time_trialstarted", System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
		viewStart1 start = Robolectric.buildActivity(viewStart1.class).setup().get();
		main(start);
		assertTrue("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage(), ("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("trial"));
		// With the trial over, the chain stops at the dialog and never reaches the permission
		// request.
		assertNull(shadowOf(start).getLastRequestedPermission());
	}

	@Test
	@Config(qualifiers = "large")
	public void onALargeScreenASectionOpensBesideTheMenu() {
		ServiceHost.start();
		viewStart1 start = Robolectric.buildActivity(viewStart1.class).setup().get();
		MainFragment main = main(start);
		shadowOf(start).clearNextStartedActivities();
		// Position 4 is "tools" in the section list checked above.
		shadowOf(main.getListView()).performItemClick(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(start.getSupportFragmentManager().findFragmentByTag("tools").isAdded());
		// On a large screen, the section is added as a fragment in this activity and no other
		// activity is started.
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void exitStopsTheService() {
		ServiceHost.start();
		viewStart1 start = Robolectric.buildActivity(viewStart1.class).setup().get();
		MainFragment main = main(start);
		// Position 8 is "exit"; its confirmation dialog's positive button has to stop serviceAll
		// and finish the activity.
		shadowOf(main.getListView()).performItemClick(8);
		clickLatest(DialogInterface.BUTTON_POSITIVE);
		assertEquals(serviceAll.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(start.isFinishing());
	}

	@Test
	public void thePasswordLoginKeepsTheAppClosedOnAWrongPassword() {
		serviceAll service = ServiceHost.start();
		service.settings.settings_protect_enable = true;
		service.settings.settings_protect_password = "secret";
		viewStart1 start = Robolectric.buildActivity(viewStart1.class).setup().get();
		main(start);
		typePassword("wrong");
		// A wrong password replaces the dialog with a new one, which stays showing and cannot be
		// cancelled.
		AlertDialog first = clickLatest(DialogInterface.BUTTON_POSITIVE);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, again);
		assertTrue(again.isShowing());
		assertFalse(shadowOf(again).isCancelable());

		typePassword("secret");
		clickLatest(DialogInterface.BUTTON_POSITIVE);
		// The right password opens no further dialog and closes the current one, leaving the
		// activity running.
		assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(again.isShowing());
		assertFalse(start.isFinishing());
	}
}
