/*
 * Drives the unpaid edition inside Robolectric. Each test first registers serviceAll's binder
 * through ServiceHost and grants both storage permissions. It then launches viewStart1 or a server
 * editor and reads the dialogs they leave up. The prompts at start are steered by writing the
 * apprater1 and socialmedia1 shared preferences, and the trial start in PrefsStore, before calling
 * start(). Every click drains the main looper, so the dialog's handler and whatever it posts have
 * run before the next assertion.
 */
package com.seldetra.serversultimate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.seldetra.serversultimate.classes.PrefsStore;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.servers.views.viewServerFTP;
import com.seldetra.serversultimate.views.UsersListFragment;
import com.seldetra.serversultimate.views.viewTabUsersPopUp;
import com.seldetra.serversultimatepro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The unpaid edition inside a fresh trial: the prompts at start, the ad consent, the free item limit. */
@RunWith(RobolectricTestRunner.class)
public class EditionTest {

	Application app = RuntimeEnvironment.getApplication();

	/**
	 * The binder has to be registered before any activity is built, so that their bindService
	 * calls connect to this serviceAll instead of staying unanswered.
	 */
	@Before
	public void setUp() {
		ServiceHost.start();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Starts viewStart1 as the launcher does; its startup chain ends in its prompts. */
	viewStart1 start() {
		// setup() runs create, start and resume. idle() then runs what they posted, including the
		// service connection callbacks and the prompt chain that follows them.
		viewStart1 start = Robolectric.buildActivity(viewStart1.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return start;
	}

	/**
	 * Gives null when no alert dialog was ever shown or the latest one is dismissed, so
	 * assertNull(prompt()) means nothing is up. The "" + title turns the CharSequence into a
	 * String for assertEquals.
	 */
	static String prompt() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : "" + shadowOf(dialog).getTitle();
	}

	/**
	 * Assumes an alert dialog exists and throws a NullPointerException otherwise. The idle lets
	 * the button's handler and any dialog it opens run before the caller checks.
	 */
	static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A fresh install shows "What's new" first. Backdating apprater1 to 3 days and 3 starts makes
	 * the rating prompt due, and backdating socialmedia1 to 4 days and 6 starts makes the third
	 * one due. Once each has been answered, a start shows none.
	 */
	@Test
	public void eachStartShowsAtMostOneDuePrompt() {
		start();
		assertEquals("What's new", prompt());
		click(DialogInterface.BUTTON_POSITIVE);
		// 24 * 3600 * 1000 = 86,400,000 ms in a day, so 3 * day puts the first start 259,200,000
		// ms in the past.
		long day = 24 * 3600 * 1000L;
		app.getSharedPreferences("apprater1", 0).edit().putLong("firsttimeappstarted", System.currentTimeMillis() - 3 * day).putInt("started", 3).commit();
		start();
		assertEquals("Rate 5 stars", prompt());
		click(DialogInterface.BUTTON_NEUTRAL); // "No, thanks"
		app.getSharedPreferences("socialmedia1", 0).edit().putLong("firsttimeappstarted", System.currentTimeMillis() - 4 * day).putInt("started", 6).commit();
		start();
		assertEquals("Bluepeak Studio", prompt());
		click(DialogInterface.BUTTON_POSITIVE); // "Remind me later"
		start();
		assertNull(prompt());
	}

	@Test
	public void midwayThroughTheTrialTheStartShowsTheDaysLeft() {
		// With 2.5 of the 7 days gone, 4.5 remain, which the message reports as less than 5.
		new PrefsStore(app).putLong("_time_trialstarted", System.currentTimeMillis() - 60 * 3600 * 1000L); // 2.5 of 7 days
		start();
		// the start's first prompt (Robolectric connects onCreate's and onResume's binds both, so the chain runs twice)
		AlertDialog countdown = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		// The first shown dialog is taken rather than the latest, because the chain runs twice and
		// the latest may be a later dialog.
		assertEquals("Trial", "" + shadowOf(countdown).getTitle());
		assertTrue(("" + shadowOf(countdown).getMessage()).startsWith("You only have less than 5 days left"));
	}

	@Test
	public void theConsentMenuItemAsksAndHandsTheChoiceToTheAdService() {
		viewStart1 start = start();
		// Menu item 2 must exist, since the loop below clicks it once for each of the three
		// buttons.
		assertNotNull(shadowOf(start).getOptionsMenu().findItem(2));
		// Each pass reopens the consent dialog. Positive must set consent with personalized ads,
		// negative must set consent without them, and neutral is checked only after the loop,
		// through the activity it started.
		for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
			shadowOf(start).clickMenuItem(2);
			androidx.appcompat.app.AlertDialog consent = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
			if (button == DialogInterface.BUTTON_NEGATIVE) // "More information" turns to the second page first
				consent.getButton(button).performClick();
			consent.getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Whichever choice is made, the dialog must close.
			assertFalse(consent.isShowing());
			if (button == DialogInterface.BUTTON_POSITIVE)
				assertTrue(start.adManager.consent && start.adManager.personalized);
			else if (button == DialogInterface.BUTTON_NEGATIVE)
				assertTrue(start.adManager.consent && !start.adManager.personalized);
		}
		// the third choice offers the paid edition's store page
		assertEquals("market://details?id=" + app.getString(R.string.package_name_paid), shadowOf(start).getNextStartedActivity().getDataString());
	}

	@Test
	public void theFreeEditionRefusesAFourthUser() {
		// Two users are preloaded and one more is added through the popup, making three. The
		// following Add is then the fourth, and it must be refused.
		DataSaveServers server = new DataSaveServers();
		server.general_servertype = "ftp1";
		server.general_name = "ftp";
		for (int i = 0; i < 2; i++) {
			server.general_data_users.add(new DataSaveServersUsers());
			server.general_data_users.get(i).general_uniqueid = "user" + i;
		}
		// The editor reads the server, the mini list and the settings from these three extras.
		Intent intent = new Intent(app, viewServerFTP.class).putExtra("_DataSaveServers", server).putExtra("_DataSaveServersMini_Array", new ArrayList<>()).putExtra("_DataSaveSettings", new DataSaveSettings());
		viewServerFTP editor = Robolectric.buildActivity(viewServerFTP.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		UsersListFragment users = null;
		// Keeps the last UsersListFragment found. If there is none, users stays null and
		// handleMenuAction throws.
		for (Fragment f : editor.getSupportFragmentManager().getFragments())
			if (f instanceof UsersListFragment) users = (UsersListFragment) f;

		users.handleMenuAction("Add");
		// The first Add opens viewTabUsersPopUp. Its result is then fed back by hand as an OK
		// carrying a new user, which makes the third user.
		Intent popup = shadowOf(editor).getNextStartedActivity();
		assertEquals(viewTabUsersPopUp.class.getName(), popup.getComponent().getClassName());
		shadowOf(editor).receiveResult(popup, Activity.RESULT_OK, new Intent().putExtra("_DataSaveServersUsers", new DataSaveServersUsers()));
		users.handleMenuAction("Add");
		// No started activity means the popup was not opened, and the dialog in its place offers
		// the purchase.
		assertNull(shadowOf(editor).getNextStartedActivity());
		assertEquals("Purchase", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}
}
