/*
 * Runs the Help section in viewStart2 against VendorWebService and goes through a full article
 * round trip. It adds an article through viewHelpAdd and finds it in its category list. It then
 * opens it in viewHelpView, votes once, is refused a second vote, shares it by email, and goes
 * back to the top list. Every network step completes asynchronously, so each one is followed by a
 * waitFor on visible text or a toast, with a 20000 ms limit.
 */
package com.seldetra.serversultimate.views;

import static com.seldetra.serversultimate.views.ToolTestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.stubs.VendorWebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Help section against the vendor stand-in: add an article, find it in its category, read it, vote, email it. */
@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

	/**
	 * Gives an empty string while the list has no adapter or reading it throws, so waitFor keeps
	 * polling during loading instead of failing.
	 */
	static String rows(HelpFragment help) {
		try {
			return help.getListAdapter() == null ? "" : help.listItems.toString();
		} catch (RuntimeException stillLoading) {
			return "";
		}
	}

	/**
	 * String.valueOf turns a missing toast into "null" rather than throwing.
	 */
	static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addReadAndVoteOnAnArticle() throws Exception {
		VendorWebService.start();
		ServiceHost.start();
		viewStart2 host = Robolectric.buildActivity(viewStart2.class, new Intent().putExtra("_start_what", "help")).setup().get();
		HelpFragment help = (HelpFragment) host.getSupportFragmentManager().findFragmentByTag("help");
		waitFor(() -> rows(help), "line1=Contact", 20000);

		shadowOf(host).clickMenuItem(13);
		viewHelpAdd add = Robolectric.buildActivity(viewHelpAdd.class, shadowOf(host).getNextStartedActivity()).setup().get();
		add.titleEdit.setText("Port forwarding");
		add.subtitleEdit.setText("Reach a server from outside");
		add.helpTextEdit.setText("Use the <b>UPnP</b> switch.");
		add.categorySpinner.setSelection(2);
		shadowOf(add).clickMenuItem(31);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(HelpFragmentTest::toast, "Your help article has been added.", 20000);
		assertTrue(add.isFinishing());

		shadowOf(help.getListView()).performItemClick(2);
		waitFor(() -> rows(help), "line1=Port forwarding", 20000);
		// Skips header rows until the first row whose type is "item", then opens that one.
		int item = 0;
		while (!"item".equals(help.listItems.get(item).get("type"))) item++;
		shadowOf(help.getListView()).performItemClick(item);
		viewHelpView view = Robolectric.buildActivity(viewHelpView.class, shadowOf(host).getNextStartedActivity()).setup().get();
		waitFor(() -> view.helpHtml, "Use the <b>UPnP</b>", 20000);

		shadowOf(view).clickMenuItem(33);
		waitFor(HelpFragmentTest::toast, "Thank you for your vote.", 20000);
		// The second vote is refused with an alert instead of a toast.
		shadowOf(view).clickMenuItem(34);
		assertEquals("You already voted on this help item.", lastAlert());
		shadowOf(view).clickMenuItem(32);
		// The email goes out wrapped in a chooser, so the real send intent is read from
		// EXTRA_INTENT.
		Intent mail = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT)).contains("Reach a server from outside"));

		help.goBack();
		waitFor(() -> rows(help), "line1=Contact", 20000);
	}
}
