package com.seldetra.serversultimate.views;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.seldetra.serversultimate.serviceAll;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.Supplier;

/** Shared by the tool tests: let the main looper run until a tool's output shows a text. */
class ToolTestUtil {

	/** Opens a tool the way Android does: serviceAll runs and binding to it hands over its binder. */
	static <T extends Activity> T open(Class<T> tool, Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		serviceAll service = Robolectric.setupService(serviceAll.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceAll.class), service.onBind(new Intent()));
		return Robolectric.buildActivity(tool, intent).setup().get();
	}

	static <T extends Activity> T open(Class<T> tool) {
		return open(tool, null);
	}

	static String waitFor(Supplier<String> output, String expected, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (output.get().contains(expected))
				return output.get();
			Thread.sleep(50);
		}
		fail("'" + expected + "' not shown in: " + output.get());
		return null;
	}

	/** The message of the alert shown last (NetworkUtils.showAlert), "" if none. */
	static String lastAlert() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? "" : "" + shadowOf(dialog).getMessage();
	}

	/** Saves the form as the profile "saved"; pickProfile (on the rebuilt spinner) fills the form from it. */
	static void saveProfile(Activity tool, EditText name) {
		name.setText("saved");
		click(tool, "Save current");
	}

	static void pickProfile(Spinner profiles) {
		profiles.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the button showing text, as the user would. */
	static void click(Activity activity, String text) {
		find(activity.getWindow().getDecorView(), text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View find(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}
}
