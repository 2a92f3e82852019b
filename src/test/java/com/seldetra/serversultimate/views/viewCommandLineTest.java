/*
 * Runs the command line tool, opened through ToolTestUtil.open with a newly bound serviceAll, and
 * reads its output by polling outputText with waitFor. It covers multi-line commands with their
 * echo and exit code, root through su, an empty command, a failing one, output larger than a pipe
 * buffer, and a slow command that must leave the click fast.
 */
package com.seldetra.serversultimate.views;

import static com.seldetra.serversultimate.views.ToolTestUtil.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class viewCommandLineTest {

	@Test
	public void showsTheOutputOfTheCommands() throws Exception {
		viewCommandLine cmd = open(viewCommandLine.class);
		// The two lines run as two commands; each is echoed with a > prefix and followed by its
		// output, so one and then 42.
		cmd.commandField.setText("echo one\nexpr 40 + 2");
		click(cmd, "Send command");
		String out = waitFor(() -> cmd.outputText, "(Exit code: 0)", 20000);
		assertTrue(out, out.contains(">echo one"));
		assertTrue(out, out.contains("one\n42"));

		// with root the commands go through su (this machine has it, so no warning)
		cmd.useRootBox.setChecked(true);
		assertEquals("", lastAlert());
		cmd.commandField.setText("id -un");
		click(cmd, "Send command");
		// Under su, id -un prints root just before the exit code.
		waitFor(() -> cmd.outputText, "root\n(Exit code: 0)", 20000);
	}

	@Test
	public void reportsNoCommandAndAFailingOne() throws Exception {
		viewCommandLine cmd = open(viewCommandLine.class);
		cmd.commandField.setText(" ");
		click(cmd, "Send command");
		waitFor(() -> cmd.outputText, "Commands length is 0", 5000);
		cmd.commandField.setText("ls /no/such/dir");
		click(cmd, "Send command");
		String out = waitFor(() -> cmd.outputText, "No such file or directory", 20000);
		// ls gives exit code 2 for a missing path; the check stops at the slash, so whatever
		// follows the code is not pinned.
		assertTrue(out, out.contains("(Exit code: 2/"));
	}

	@Test
	public void showsAnOutputLargerThanThePipe() throws Exception {
		viewCommandLine cmd = open(viewCommandLine.class);
		// seq prints 20000 lines, more than a pipe holds, so the tool must read output while the
		// process runs for the last lines and the exit code to appear.
		cmd.commandField.setText("seq 1 20000");
		click(cmd, "Send command");
		String out = waitFor(() -> cmd.outputText, "(Exit code:", 20000);
		assertTrue(out, out.contains("\n19999\n20000\n(Exit code: 0)"));
	}

	@Test
	public void runsTheCommandsOffTheUiThread() throws Exception {
		viewCommandLine cmd = open(viewCommandLine.class);
		cmd.clearCommandBox.setChecked(true);
		cmd.commandField.setText("sleep 2\necho slept");
		long start = System.currentTimeMillis();
		click(cmd, "Send command");
		// The click must return within 1 s while the command sleeps 2 s; clearCommandBox then
		// leaves the command field empty.
		assertTrue("the click held the UI thread", System.currentTimeMillis() - start < 1000);
		waitFor(() -> cmd.outputText, "slept\n(Exit code: 0)", 20000);
		assertEquals("", cmd.commandField.getText().toString());
	}
}
