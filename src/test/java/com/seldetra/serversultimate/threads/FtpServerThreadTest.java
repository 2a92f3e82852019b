/*
 * Tests the FTP server as started through the service, using commons-net clients. Each test builds
 * a server record with startFtp. The record gets a fresh control port and two users confined to
 * one docroot: alice may write and bob may not. The test then sets anything extra, starts the
 * server and connects through connect, which retries refused connections until the server listens.
 * The tests cover plain listing and transfers over a passive port list, explicit TLS with a
 * keystore made by keytool, and refusal of a bad password, a path above the root, a read-only
 * upload and repeated failed logins.
 */
package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;
import com.seldetra.serversultimate.serviceAll;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/** ftp1: the FTP server started through serviceAll, with commons-net clients. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FtpServerThreadTest {

    /**
     * The folder is made fresh for each test and removed after it. setUp puts outside.txt next to
     * root, not inside it, so reading "../outside.txt" from the docroot would mean leaving it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    serviceAll service;
    File root;

    @Before
    public void setUp() throws Exception {
        // Each test starts a new service, so records added to it by earlier tests do not carry
        // over.
        service = ServiceHost.start();
        root = tmp.newFolder("root");
        Files.write(new File(root, "a.txt").toPath(), "hello".getBytes());
        Files.write(tmp.newFile("outside.txt").toPath(), "secret".getBytes());
    }

    /**
     * The OS picks a free port for a throwaway socket, and the socket is closed before the number
     * is returned, so the port is free but not held for the caller.
     */
    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * The user is confined to root through forcestayindocroot, and write decides whether uploads,
     * renames and deletes are allowed.
     */
    static DataSaveServersUsers user(String name, String pass, File root, boolean write) {
        DataSaveServersUsers u = new DataSaveServersUsers();
        u.general_username = name;
        u.general_password = pass;
        u.general_docroot = root.getPath();
        u.general_forcestayindocroot = true;
        u.general_allowwrite = write;
        return u;
    }

    /**
     * addServer uses id as both the record's unique id and its name. type goes into
     * _ftp_servertype ("ftp" or "ftpes" here). The record comes back unstarted, so callers can add
     * a port range, TLS or a login limit before startServer.
     */
    DataSaveServers startFtp(String id, String type) throws Exception {
        DataSaveServers s = ServerEngineTest.addServer(service, "ftp1", id);
        s.general_port1 = freePort();
        s._ftp_servertype = type;
        s.general_data_users.add(user("alice", "secret", root, true));
        s.general_data_users.add(user("bob", "pw", root, false));
        return s;
    }

    /** Connects once the server's thread listens; every reply and transfer then waits 10 s at most. */
    public static void connect(FTPClient c, int port) throws Exception {
        c.setDefaultTimeout(10000);
        c.setDataTimeout(java.time.Duration.ofSeconds(10));
        // A refused connection is retried 100 ms apart and rethrown on the 52nd attempt, about 5 s
        // in all. Any other exception ends the loop at once.
        for (int i = 0; ; i++) {
            try {
                c.connect("127.0.0.1", port);
                return;
            } catch (java.net.ConnectException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    static String get(FTPClient c, String path) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // retrieveFile returns false when the server refuses the transfer, so null marks a refused
        // download, and callers then check getReplyCode.
        return c.retrieveFile(path, out) ? out.toString() : null;
    }

    @Test
    public void clientLogsInListsDownloadsUploadsAndStopFreesPort() throws Exception {
        DataSaveServers s = startFtp("ftp1", "ftp");
        // busy keeps an OS-chosen port bound, so the server cannot use it for passive data.
        ServerSocket busy = new ServerSocket(0);
        int passive = freePort();
        // With busy on 40001 and passive 40002, for example, the range is "40001;40002". The test
        // expects the server to skip the bound first entry and offer the second, which
        // getPassivePort checks after the listing.
        s.general_portrange1 = busy.getLocalPort() + ";" + passive; // the list form; its first port is taken
        service.startServer("ftp1");
        FTPClient c = new FTPClient();
        connect(c, s.general_port1);
        assertTrue(c.login("alice", "secret"));
        c.enterLocalPassiveMode();
        c.setFileType(FTP.BINARY_FILE_TYPE);
        assertEquals("a.txt", c.listFiles()[0].getName());
        assertEquals(passive, c.getPassivePort());
        // busy is closed only after the passive port was checked, so it stayed taken while the
        // listing ran.
        busy.close();
        assertEquals("hello", get(c, "a.txt"));
        assertTrue(c.storeFile("b.txt", new ByteArrayInputStream("up".getBytes())));
        // Reading the uploaded file straight from disk shows that the virtual path "b.txt" maps
        // into root.
        assertEquals("up", new String(Files.readAllBytes(new File(root, "b.txt").toPath())));
        assertTrue(c.makeDirectory("d") && c.changeWorkingDirectory("d"));
        assertEquals("/d", c.printWorkingDirectory());
        // From here the server connects back to the client for data, so listNames below uses
        // active mode, while the earlier transfers used passive mode.
        c.enterLocalActiveMode();
        // The source is given from the root while the working directory is /d, so "c.txt" ends up
        // in /d, where listNames finds it as the only entry.
        assertTrue(c.rename("/b.txt", "c.txt") && c.listNames()[0].equals("c.txt"));
        // The order matters: the file must be deleted and the working directory moved back to /
        // before d can be removed.
        assertTrue(c.deleteFile("c.txt") && c.changeToParentDirectory() && c.removeDirectory("d"));
        c.logout();

        service.stopServer("ftp1");
        // After stopServer the control port must become bindable again.
        assertTrue(InAppClients.freed(s.general_port1, false));
    }

    @Test
    public void ftpesSwitchesControlAndDataToTlsAndRefusesPlainLogin() throws Exception {
        DataSaveServers s = startFtp("ftp2", "ftpes");
        // keytool from the running JDK makes a self-signed RSA key, valid for 2 days, in a PKCS12
        // store. The test fails unless keytool exits with 0.
        File keystore = new File(tmp.getRoot(), "ks.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ftp", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", "secret12", "-keypass", "secret12").inheritIO().start();
        assertEquals(0, p.waitFor());
        s.general_ssl_enablessl = true;
        s.general_ssl_keystorefile = keystore.getPath();
        s.general_ssl_keystorepassword = s.general_ssl_keymanagerpassword = "secret12";
        s.general_ssl_keystoretype = "PKCS12";
        s.general_ssl_sslcontexttype = "TLS";
        service.startServer("ftp2");

        // On an ftpes server, login must fail until the client has switched the control connection
        // to TLS.
        FTPClient plain = new FTPClient();
        connect(plain, s.general_port1);
        assertFalse(plain.login("alice", "secret"));
        plain.disconnect();

        // false selects explicit TLS: the client connects in plain text and sends AUTH TLS before
        // logging in. The certificate is self-signed, so it is accepted without checks.
        FTPSClient c = new FTPSClient(false);
        c.setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
        connect(c, s.general_port1);
        assertTrue(c.login("alice", "secret"));
        // PBSZ 0 followed by PROT P switches the data connection to TLS as well, so the a.txt
        // download below is encrypted.
        c.execPBSZ(0);
        c.execPROT("P");
        c.enterLocalPassiveMode();
        assertEquals("hello", get(c, "a.txt"));
        c.logout();
        service.stopServer("ftp2");
    }

    @Test
    public void wrongPasswordPathOutsideRootAndReadOnlyUserAreRefused() throws Exception {
        DataSaveServers s = startFtp("ftp3", "ftp");
        // At most two failed logins are allowed. alice's single failure on c does not close c,
        // while bob's second failure on his own connection does, so the test expects failures to
        // be counted per connection.
        s._ftp_auth_failed_max = 2;
        service.startServer("ftp3");
        FTPClient c = new FTPClient();
        connect(c, s.general_port1);
        assertFalse(c.login("alice", "wrong"));
        // 530 is the "not logged in" reply.
        assertEquals(530, c.getReplyCode());
        assertTrue(c.login("alice", "secret"));
        c.enterLocalPassiveMode();
        // Changing to the parent of the docroot root must be refused.
        assertFalse(c.changeWorkingDirectory("/.."));
        assertNull(get(c, "../outside.txt"));
        // 550 means the file is unavailable; here it is the reply for a path outside the docroot.
        assertEquals(550, c.getReplyCode());

        FTPClient bob = new FTPClient();
        connect(bob, s.general_port1);
        assertTrue(bob.login("bob", "pw"));
        bob.enterLocalPassiveMode();
        // bob lacks write access, so the upload must fail and nothing may appear on disk.
        assertFalse(bob.storeFile("x.txt", new ByteArrayInputStream("x".getBytes())));
        assertFalse(new File(root, "x.txt").exists());
        // bob is already logged in, and this wrong re-login is the first failure on his
        // connection.
        assertFalse(bob.login("bob", "a"));
        try {
            // The second failure closes the connection, which commons-net reports by throwing
            // FTPConnectionClosedException.
            bob.login("bob", "b");
            fail("the second failure of two allowed must close the connection");
        } catch (org.apache.commons.net.ftp.FTPConnectionClosedException e) {
        }
        service.stopServer("ftp3");
    }
}
