package com.seldetra.serversultimate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Does the host's part for the tests: creates serviceAll and hands its binder to every bindService, as Android would. */
public class ServiceHost {

	public static serviceAll start() {
		Application app = RuntimeEnvironment.getApplication();
		serviceAll service = Robolectric.buildService(serviceAll.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceAll.class), service.onBind(new Intent(app, serviceAll.class)));
		return service;
	}
}
