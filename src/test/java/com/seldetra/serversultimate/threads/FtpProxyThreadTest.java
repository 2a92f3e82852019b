/*
 * Tests ftpproxy1 placed in front of the in-app ftp1 server, both on free TCP ports, with the
 * temporary folder as the FTP docroot. setUp configures both servers without starting them; each
 * test starts what it needs. The client names the destination in its login user as user@host:port.
 * One test fetches a.txt through the proxy. The other checks that denying first the destination
 * network and then the client address makes the proxy answer 531.
 */
package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.serviceAll;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/** ftpproxy1: an FTP client fetches a file from the in-app FTP server through the proxy. */
@RunWith(RobolectricTestRunner.class)
public class FtpProxyThreadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    serviceAll service;
    DataSaveServers ftp, proxy;

    @Before
    public void setUp() throws Exception {
        service = ServiceHost.start();
        // a.txt, written here, is the file the first test retrieves.
        File root = tmp.getRoot();
        Files.write(new File(root, "a.txt").toPath(), "through the proxy".getBytes());
        ftp = ServerEngineTest.addServer(service, "ftp1", "ftp");
        ftp.general_port1 = FtpServerThreadTest.freePort();
        ftp._ftp_servertype = "ftp";
        ftp.general_docroot = root.getPath();
        proxy = ServerEngineTest.addServer(service, "ftpproxy1", "proxy");
        proxy.general_port1 = FtpServerThreadTest.freePort();
    }

    @Test
    public void fileIsFetchedThroughTheProxy() throws Exception {
        service.startServer("ftp");
        // The FTP server is started first, so the destination is already running before any client
        // logs in through the proxy.
        service.startServer("proxy");
        FTPClient c = new FTPClient();
        FtpServerThreadTest.connect(c, proxy.general_port1);
        // The part after @ names the destination, here the ftp server on loopback at its port.
        assertTrue(c.login("anonymous@127.0.0.1:" + ftp.general_port1, "guest"));
        c.enterLocalPassiveMode();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(c.retrieveFile("a.txt", out));
        assertEquals("through the proxy", out.toString());
        c.logout();
        service.stopServer("proxy");
        service.stopServer("ftp");
    }

    @Test
    public void deniedClientAndDestinationAreRefused() throws Exception {
        // The ftp server is never started in this test, so the 531 code is what tells a rule
        // refusal apart from an unreachable destination.
        proxy._ftpproxy_accesscontrol_enable = true;
        proxy._ftpproxy_accesscontrol_denyto = "127.0.0.0/8";
        service.startServer("proxy");
        FTPClient c = new FTPClient();
        FtpServerThreadTest.connect(c, proxy.general_port1);
        assertFalse(c.login("anonymous@127.0.0.1:" + ftp.general_port1, "guest"));
        assertEquals(531, c.getReplyCode());
        c.disconnect();
        service.stopServer("proxy");
        // the old listener goes only when its accept wakes; until then it may still take the next client
        assertTrue(InAppClients.freed(proxy.general_port1, false));

        // denyto stays set. With the client's own address denied, the refusal comes at connect, so
        // the greeting's reply code is already 531 and no login is tried.
        proxy._ftpproxy_accesscontrol_denyfrom = "127.0.0.1";
        service.startServer("proxy");
        FtpServerThreadTest.connect(c, proxy.general_port1);
        assertEquals(531, c.getReplyCode());
        service.stopServer("proxy");
    }
}
