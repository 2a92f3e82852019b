/*
 * Drives the in-app IRC server with clients on raw sockets that speak IRC lines. setUp adds a
 * record with the id "irc" on a free port, each test starts it, and tearDown stops it. A Client
 * registers as soon as it is built. expect reads and discards lines until one contains the given
 * text, so every check waits for a given numeric reply or relayed message, in the order the lines
 * arrive.
 */
package com.seldetra.serversultimate.threads;

import static org.junit.Assert.*;

import com.seldetra.serversultimate.ServiceHost;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersUsers;
import com.seldetra.serversultimate.serviceAll;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/** irc1: IRC clients on the in-app IRC server. */
@RunWith(RobolectricTestRunner.class)
public class IRCServerThreadTest {

    serviceAll service;
    DataSaveServers s;

    @Before
    public void setUp() throws Exception {
        service = ServiceHost.start();
        s = ServerEngineTest.addServer(service, "irc1", "irc");
        s.general_port1 = FtpServerThreadTest.freePort();
    }

    @After
    public void tearDown() {
        // This uses the id set in setUp and runs even when a test fails, so the port is released
        // each time.
        service.stopServer("irc");
    }

    class Client {
        Socket socket;
        BufferedReader in;
        PrintWriter out;

        /**
         * PASS must come before NICK and USER, and it is sent only when pass is given.
         * InAppClients.tcp retries until the server listens.
         */
        Client(String nick, String pass) throws Exception {
            socket = InAppClients.tcp(s.general_port1);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new PrintWriter(socket.getOutputStream(), true);
            if (pass != null) send("PASS " + pass);
            send("NICK " + nick);
            send("USER " + nick + " 0 * :" + nick + " real");
        }

        void send(String line) {
            // IRC lines end in CRLF, and println would use the platform's line separator, so the
            // ending is written out and flushed at once.
            out.print(line + "\r\n");
            out.flush();
        }

        /** The first line received that contains text (null when the connection ends first). */
        String expect(String text) throws Exception {
            for (String line; (line = in.readLine()) != null; )
                if (line.contains(text)) return line;
            return null;
        }
    }

    @Test
    public void twoClientsInAChannelSeeEachOther() throws Exception {
        service.startServer("irc");
        Client a = new Client("alice", null), b = new Client("bob", null);
        // 001 is the welcome reply that completes registration, and 366, end of names, confirms
        // that alice has joined.
        a.expect(" 001 alice ");
        b.expect(" 001 bob ");
        a.send("JOIN #chat");
        a.expect(" 366 alice #chat ");
        b.send("JOIN #chat");
        // Relayed messages carry the prefix nick!user@host, with the host given as the client's
        // loopback address.
        assertNotNull(a.expect(":bob!bob@127.0.0.1 JOIN #chat"));
        // 353 is the names reply, and the test expects alice to be listed before bob.
        assertTrue(b.expect(" 353 bob = #chat ").endsWith(":alice bob"));
        a.send("PRIVMSG #chat :hello bob");
        assertEquals(":alice!alice@127.0.0.1 PRIVMSG #chat :hello bob", b.expect("PRIVMSG"));
        b.send("TOPIC #chat :news");
        assertNotNull(a.expect("TOPIC #chat :news"));
        b.send("NOTICE alice :psst");
        assertNotNull(a.expect("NOTICE alice :psst"));
        a.send("WHO #chat");
        // 352 is a WHO row, and here it is bob's row as seen by alice.
        assertNotNull(a.expect(" 352 alice #chat bob 127.0.0.1 "));
        b.send("PING :x");
        assertNotNull(b.expect("PONG"));
        b.send("QUIT :bye");
        assertNotNull(a.expect(":bob!bob@127.0.0.1 QUIT :bye"));
    }

    @Test
    public void wrongPasswordAndTakenNickAreRefused() throws Exception {
        DataSaveServersUsers u = new DataSaveServersUsers();
        u.general_username = "alice";
        u.general_password = "pw";
        s.general_data_users.add(u);
        service.startServer("irc");
        // 464 means the password is wrong.
        assertNotNull(new Client("alice", "wrong").expect(" 464 "));
        Client a = new Client("alice", "pw");
        a.expect(" 001 alice ");
        Client other = new Client("alice", "pw");
        // 433 means the nick is already taken. The target is "*" because this client has no nick
        // yet.
        assertNotNull(other.expect(" 433 * alice "));
    }
}
