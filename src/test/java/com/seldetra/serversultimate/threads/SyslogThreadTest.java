/*
 * Starts a syslog server that logs to a file in a temporary folder, sends it one UDP syslog line,
 * and polls the file until that line appears with the server name and the sender's address.
 * Stopping the server must free its UDP port.
 */
package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;

/** syslog1: a syslog line sent over UDP is written to the server's log file (logging to the app log: ServerEngineTest). */
@RunWith(RobolectricTestRunner.class)
public class SyslogThreadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesReceivedLinesToItsLogFile() throws Exception {
        serviceAll service = ServiceHost.start();
        File log = new File(tmp.getRoot(), "syslog.txt");
        DataSaveServers s = ServerEngineTest.addServer(service, "syslog1", "syslogfile");
        // The port is chosen free for UDP because syslog lines arrive as datagrams.
        s.general_port1 = ServerEngineTest.freeUdpPort();
        s._syslog_logtofile = true;
        s._syslog_logtofile_fileloc = log.getPath();
        s._syslog_logtofile_maxfiles = 1;
        s._syslog_logtofile_maxfilesize = 100;
        service.startServer("syslogfile");

        // The server writes on its own thread, so the file is polled, and a read error while the
        // file is being created counts as not yet.
        assertTrue(ServerEngineTest.waitFor(() -> {
            try {
                // The expected entry is the server name in brackets, the sender's address, then
                // the raw message with its priority "<14>".
                return log.exists() && new String(Files.readAllBytes(log.toPath())).contains("[syslogfile] - 127.0.0.1 - <14>disk full");
            } catch (Exception e) {
                return false;
            }
        }, ServerEngineTest.sendSyslog(s.general_port1, "<14>disk full")));

        service.stopServer("syslogfile");
        // true checks the UDP port, where the other tests pass false for TCP.
        assertTrue(InAppClients.freed(s.general_port1, true));
    }
}
