/*
 * Runs the MySQL monitor against a real MariaDB server process started for the test on a free
 * loopback port with grant tables skipped. The first test connects with menu item 14, sends a
 * query, and checks that a saved profile restores the port. The second test covers the empty-host
 * alert and a refused connection. The @After method destroys the process.
 */
package com.seldetra.serversultimate.views;

import static com.seldetra.serversultimate.views.ToolTestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class viewMySQLMonitorTest {
	/**
	 * Handle of the server process; it stays null in tests that never start one, which stopServer
	 * checks.
	 */
	Process mariadb;

	@After
	public void stopServer() {
		if (mariadb != null)
			mariadb.destroy();
	}

	/** A MariaDB server of its own on a free loopback port, with an empty data directory. */
	int startMariaDb() throws Exception {
		// Binding port 0 and closing the socket gives a port that is free for mariadbd to bind.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		File dir = Files.createTempDirectory("mariadb").toFile();
		// --no-defaults ignores option files, and --skip-grant-tables accepts any login. The data
		// directory, socket and log all live in a fresh temp directory, so each run starts empty.
		mariadb = new ProcessBuilder("/usr/sbin/mariadbd", "--no-defaults", "--user=" + System.getProperty("user.name"),
				"--datadir=" + dir, "--socket=" + dir + "/s.sock", "--skip-grant-tables", "--bind-address=127.0.0.1",
				"--port=" + port).redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
		// Polls up to 100 times at 200 ms intervals, about 20 s, until a TCP connection to the
		// port succeeds.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return port;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
		fail("mariadbd did not start");
		// fail throws, so this return only satisfies the method's int return type.
		return 0;
	}

	@Test
	public void runsAQueryOnALocalServer() throws Exception {
		int port = startMariaDb();
		viewMySQLMonitor monitor = open(viewMySQLMonitor.class);
		monitor.hostField.setText("127.0.0.1");
		monitor.portField.setText("" + port);
		// Any login is accepted; a space must not split the name into a second argument.
		monitor.usernameField.setText("two words");
		shadowOf(monitor).clickMenuItem(14);
		waitFor(() -> monitor.outputText, "Connected.", 20000);
		monitor.commandField.setText("select 6*7 as answer;");
		click(monitor, "Send command");
		waitFor(() -> monitor.outputText, "answer: 42", 20000);
		// The monitor is stopped before its profile is saved.
		monitor.stopMonitor();
		saveProfile(monitor, monitor.profileNameField);
		// The port is changed to 3306 so the assertion can only pass if picking the profile
		// restores the saved port.
		monitor.portField.setText("3306");
		pickProfile(monitor.profileSpinner);
		assertEquals("" + port, monitor.portField.getText().toString());
	}

	@Test
	public void reportsAnUnreachablePortAndAnEmptyHost() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		viewMySQLMonitor monitor = open(viewMySQLMonitor.class);
		monitor.hostField.setText("");
		shadowOf(monitor).clickMenuItem(14);
		assertEquals("You need to enter a valid socket host.", lastAlert());

		monitor.hostField.setText("127.0.0.1");
		monitor.portField.setText("" + closed.getLocalPort());
		shadowOf(monitor).clickMenuItem(14);
		waitFor(() -> monitor.outputText, "Can't connect to MySQL server on", 20000);
		// The boolean is turned into text for waitFor, which then waits until the monitor has
		// stopped on its own after the failure.
		waitFor(() -> "" + monitor.running, "false", 20000);
	}
}
