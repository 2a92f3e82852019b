/*
 * Drives a web1 server through serviceAll against a temporary folder and talks to it over HTTP.
 * Each test starts from setUp, which writes a.txt and a per-folder .shtaccess inside the www root.
 * It also writes secret.txt one level above that root. Some tests overwrite .shtaccess before
 * startServer to switch folder features such as login, SSI, gzip and encryption. The helpers get,
 * body and gunzip build each request on the current port and read its reply. Each test starts and
 * stops the server itself.
 */
package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersAllowedIP;
import com.seldetra.serversultimate.serviceAll;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.kamranzafar.jtar.TarInputStream;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

/** web1: listing, download, upload and directory tar through serviceAll; then login, refused IP and paths outside the root. */
@RunWith(RobolectricTestRunner.class)
public class WebThreadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    serviceAll service;
    File root;
    DataSaveServers s;

    /**
     * Enabling directory config is what makes the server read .shtaccess. Its two lines turn on
     * folder upload and folder download, which the first test's upload form and ?dtar rely on.
     */
    @Before
    public void setUp() throws Exception {
        service = ServiceHost.start();
        root = tmp.newFolder("www");
        Files.write(new File(root, "a.txt").toPath(), "hello web".getBytes());
        Files.write(new File(root, ".shtaccess").toPath(), "_dir_enabledirupload=true\n_dir_enabledirdownload=true\n".getBytes());
        // secret.txt sits in the temporary folder's top, outside www, so it is reachable only by
        // climbing out of the root.
        Files.write(tmp.newFile("secret.txt").toPath(), "secret".getBytes());
        s = ServerEngineTest.addServer(service, "web1", "web1");
        s.general_port1 = FtpServerThreadTest.freePort();
        s.general_root = root.getPath();
        s._web_enabledirectoryconfig = true;
        s._web_connectiontimeout = 10;
    }

    /**
     * Opens and at once closes a plain socket to the port before building the request. The
     * connection is only created here, so callers can still set output or headers before sending.
     */
    HttpURLConnection get(String path, String auth) throws Exception {
        InAppClients.tcp(s.general_port1).close();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + s.general_port1 + path).openConnection();
        c.setReadTimeout(10000);
        // Basic auth sends "user:password" Base64-encoded; for example "alice:secret" becomes the
        // header value "Basic " plus its encoding.
        if (auth != null) c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes()));
        return c;
    }

    String body(HttpURLConnection c) throws Exception {
        return new String(c.getInputStream().readAllBytes());
    }

    @Test
    public void listsDownloadsUploadsAndArchives() throws Exception {
        service.startServer("web1");
        String listing = body(get("/", null));
        assertTrue(listing.contains("<a href=\"a.txt\">a.txt</a>"));
        // The listing shows a.txt but has to hide the folder config file itself.
        assertFalse(listing.contains(".shtaccess"));
        // The upload form appears only because .shtaccess enabled folder upload.
        assertTrue(listing.contains("enctype=\"multipart/form-data\""));
        assertEquals("hello web", body(get("/a.txt", null)));

        // A POST to the folder with one multipart part named file. The body ends with the closing
        // boundary "--XyZ--", and the reply listing has to include the new name.
        HttpURLConnection up = get("/", null);
        up.setDoOutput(true);
        up.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = up.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\nContent-Type: text/plain\r\n\r\n"
                    + "uploaded\r\n--XyZ--\r\n").getBytes());
        }
        assertTrue(body(up).contains("up.txt"));
        assertEquals("uploaded", new String(Files.readAllBytes(new File(root, "up.txt").toPath())));

        // The ?dtar query returns the folder as a tar stream. Both the original file and the one
        // just uploaded must be in it.
        TarInputStream tar = new TarInputStream(get("/?dtar", null).getInputStream());
        java.util.Set<String> names = new java.util.TreeSet<>();
        for (org.kamranzafar.jtar.TarEntry e; (e = tar.getNextEntry()) != null; ) names.add(e.getName());
        assertTrue(names.contains("a.txt") && names.contains("up.txt"));

        service.stopServer("web1");
        // After stopServer the listening port has to be released.
        assertTrue(InAppClients.freed(s.general_port1, false));
    }

    @Test
    public void refusesWrongLoginsOtherAddressesAndPathsOutsideTheRoot() throws Exception {
        s._web_auth_enable = true;
        s._web_auth_username = "alice";
        s._web_auth_password = "secret";
        service.startServer("web1");
        // No credentials and a wrong password both get 401; only the right pair gets the file.
        assertEquals(401, get("/a.txt", null).getResponseCode());
        assertEquals(401, get("/a.txt", "alice:wrong").getResponseCode());
        assertEquals("hello web", body(get("/a.txt", "alice:secret")));

        // A raw socket sends the path exactly as typed. "/../secret.txt" climbs from www to the
        // temp folder's top, where secret.txt lies. The reply has to be a 404 that does not carry
        // the file's text.
        try (Socket c = InAppClients.tcp(s.general_port1)) {
            c.getOutputStream().write(("GET /../secret.txt HTTP/1.0\r\nAuthorization: Basic "
                    + Base64.getEncoder().encodeToString("alice:secret".getBytes()) + "\r\n\r\n").getBytes());
            String reply = new String(c.getInputStream().readAllBytes());
            assertTrue(reply.startsWith("HTTP/1.1 404"));
            assertFalse(reply.contains("secret\n") || reply.endsWith("secret"));
        }

        DataSaveServersAllowedIP only = new DataSaveServersAllowedIP();
        only.general_ip = "10.9.9.9";
        only.general_allowblockip = "onlyallow";
        s.general_data_allowedip.add(only);
        try {
            get("/a.txt", "alice:secret").getResponseCode();
            fail("served a refused address");
        } catch (IOException expected) {
        }
        service.stopServer("web1");
    }

    String gunzip(HttpURLConnection c) throws Exception {
        return new String(new java.util.zip.GZIPInputStream(c.getInputStream()).readAllBytes());
    }

    @Test
    public void aFolderConfigLetsItsFourthUserInAndServesWholeGzipAndIncludes() throws Exception {
        // Four users and four passwords are listed in matching order, so user d pairs with
        // password 4. SSI and gzip are switched on for the folder.
        Files.write(new File(root, ".shtaccess").toPath(), ("_auth_enabled=true\n_auth_username=a,b,c,d\n_auth_password=1,2,3,4\n"
                + "_file_enablessi=true\n_file_enablegzipcompression=true\n").getBytes());
        Files.write(new File(root, "b.bin").toPath(), "binary".getBytes());
        Files.write(new File(root, "self.txt").toPath(), "top {{include=self.txt}} end".getBytes());
        service.startServer("web1");
        // With gzip on, each body is compressed. The binary file comes back unchanged, while the
        // text file gains a trailing newline.
        assertEquals("binary", gunzip(get("/b.bin", "d:4")));
        assertEquals("hello web\n", gunzip(get("/a.txt", "d:4")));
        // The include is expanded once: "top {{include=self.txt}} end" becomes "top " plus the
        // file's raw text plus "\n end\n". The included copy keeps its directive unexpanded, so a
        // self-include cannot recurse.
        assertEquals("top top {{include=self.txt}} end\n end\n", gunzip(get("/self.txt", "d:4")));
        service.stopServer("web1");
    }

    @Test
    public void anEncryptedFileDecryptsWithTheFolderPasswordSaltAndIterations() throws Exception {
        Files.write(new File(root, ".shtaccess").toPath(), "_file_encryption_enable=true\n_file_encryption_password=pw\n_file_encryption_salt=salty\n".getBytes());
        Files.write(new File(root, "b.bin").toPath(), "sixteen byte blk and more".getBytes());
        service.startServer("web1");
        // The test rebuilds the cipher from the folder's password "pw" and salt "salty" with 100
        // iterations. The bytes served for b.bin have to decrypt back to the original text.
        String pbe = "PBEWITHSHAAND128BITAES-CBC-BC";
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(pbe);
        c.init(javax.crypto.Cipher.DECRYPT_MODE, javax.crypto.SecretKeyFactory.getInstance(pbe).generateSecret(
                new javax.crypto.spec.PBEKeySpec("pw".toCharArray())), new javax.crypto.spec.PBEParameterSpec("salty".getBytes(), 100));
        assertEquals("sixteen byte blk and more", new String(c.doFinal(get("/b.bin", null).getInputStream().readAllBytes())));
        service.stopServer("web1");
    }

    @Test
    public void aFailedSslSetupServesNothingUnencrypted() throws Exception {
        // SSL points at a keystore file that does not exist. The server has to log an error_stop
        // naming that file, clear its started flag and free the port, instead of serving plain
        // HTTP.
        s.general_ssl_enablessl = true;
        s.general_ssl_keystorefile = new File(tmp.getRoot(), "missing.p12").getPath();
        s.general_ssl_keystorepassword = s.general_ssl_keymanagerpassword = "secret12";
        s.general_ssl_keystoretype = "PKCS12";
        service.startServer("web1");
        assertTrue(ServerEngineTest.waitFor(() -> ServerEngineTest.logged(service, "error_stop", "missing.p12") && !s.general_is_started, null));
        assertTrue(InAppClients.freed(s.general_port1, false));
    }
}
