/*
 * Checks the flashpolicy1 server on a TCP port. policy sends the configured request with a NUL at
 * the end and collects the reply. The test first expects the built-in policy, which allows every
 * domain and port. It then turns the built-in option off on the running server and expects the
 * configured file's content, which shows the option is read again for each request.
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** flashpolicy1: the policy file is served for a policy request, the built-in one or the configured file. */
@RunWith(RobolectricTestRunner.class)
public class FlashPolicyThreadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String policy(int port) throws Exception {
        try (Socket c = InAppClients.tcp(port)) {
            // The trailing NUL ends the request; _flashpolicy_policyrequestdata below is the same
            // text without it.
            c.getOutputStream().write("<policy-file-request/>\0".getBytes());
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // read returns 0 for the NUL that ends the policy and -1 at end of stream; both end
            // the loop, and the NUL is not kept.
            for (int b; (b = in.read()) > 0; ) out.write(b);
            return out.toString();
        }
    }

    @Test
    public void servesTheBuiltInOrTheConfiguredPolicy() throws Exception {
        serviceAll service = ServiceHost.start();
        File file = tmp.newFile("policy.xml");
        Files.write(file.toPath(), "<cross-domain-policy><allow-access-from domain=\"example.test\" to-ports=\"80\"/></cross-domain-policy>".getBytes());
        DataSaveServers s = ServerEngineTest.addServer(service, "flashpolicy1", "flash1");
        s.general_port1 = FtpServerThreadTest.freePort();
        s._flashpolicy_policyrequestdata = "<policy-file-request/>";
        s._flashpolicy_policyfile = file.getPath();
        s._flashpolicy_usebuiltinpolicyfile = true;
        s._flashpolicy_connectiontimeout = 10;
        service.startServer("flash1");

        assertTrue(policy(s.general_port1).contains("<allow-access-from domain=\"*\" to-ports=\"*\""));
        // This is changed on the running server, with no restart.
        s._flashpolicy_usebuiltinpolicyfile = false;
        assertTrue(policy(s.general_port1).contains("domain=\"example.test\""));

        service.stopServer("flash1");
        assertTrue(InAppClients.freed(s.general_port1, false));
    }
}
