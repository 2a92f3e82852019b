package com.seldetra.serversultimate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.stubs.UpnpGateway;
import com.seldetra.serversultimate.stubs.VendorWebService;
import com.seldetra.serversultimate.threads.ServerEngineTest;
import com.seldetra.serversultimate.views.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.spongycastle.jce.provider.BouncyCastleProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start command (README), not a test: runs the app in Robolectric, its host here, doing the host's
 * part and no more. It puts the platform's BKS keystore provider and the stand-ins of stubs/ in place,
 * starts serviceAll and hands its binder to bindService, launches viewStart1, prints the main screen and
 * writes it to target/start-screen.png, then runs the main looper in real time, so that the service and
 * the servers it started reach real clients on this machine, until the process is interrupted.
 * -Dstart.data=FILE: the app's saved data (DataSaveAllFiles), read at start and written back at the end
 * (Robolectric gives the app a new data directory each run). -Dstart.qualifiers=large: another screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	static volatile boolean stopping;

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String data = System.getProperty("start.data");
		File saved = data == null ? null : new File(data).getAbsoluteFile(), own = new File(app.getFilesDir(), "DataSaveAllFiles");
		if (saved != null && saved.exists())
			Files.copy(saved.toPath(), own.toPath(), StandardCopyOption.REPLACE_EXISTING);
		if (System.getProperty("start.qualifiers") != null)
			RuntimeEnvironment.setQualifiers("+" + System.getProperty("start.qualifiers"));

		Security.addProvider(new BouncyCastleProvider());
		for (String pack : new String[]{"packa", "packb", "packc", "packd", "packe", "packf"})
			ServerEngineTest.installPack(pack);
		VendorWebService.start();
		UpnpGateway gateway = new UpnpGateway();

		serviceAll service = ServiceHost.start();
		ActivityController<viewStart1> controller = Robolectric.buildActivity(viewStart1.class).setup();
		viewStart1 start = controller.get();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Title:    " + start.getSupportActionBar().getTitle());
		System.out.println("Subtitle: " + start.getSupportActionBar().getSubtitle());
		ListAdapter list = ((MainFragment) start.getSupportFragmentManager().findFragmentByTag("Start")).getListAdapter();
		for (int i = 0; i < list.getCount(); i++)
			System.out.println("  " + ((DataOther) list.getItem(i))._start_txt1 + " - " + ((DataOther) list.getItem(i))._start_txt2);
		for (DataSaveServers s : service.servers)
			System.out.println("Server " + s.general_name + " (" + s.general_servertype + ", port " + s.general_port1 + "): " + (s.general_is_started ? "started" : "stopped"));

		View decor = start.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen:   " + png);

		CountDownLatch done = new CountDownLatch(1);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			stopping = true;
			try {
				done.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}));
		System.out.println("Running; stop it with Ctrl-C (or kill -TERM " + ProcessHandle.current().pid() + ").");
		while (!stopping) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// as Android ends them: the activity, then the service (it stops its servers and saves the data)
		controller.pause().stop().destroy();
		service.onDestroy();
		gateway.stop();
		if (saved != null && own.exists())
			Files.copy(own.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
		done.countDown();
	}
}
