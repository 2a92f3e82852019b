/*
 * Runs an IRC server (RFC 1459/2812 core) in Java: a background thread accepts connections on the
 * server's port (TLS when its SSL settings say so) from the allowed addresses and gives each an
 * IrcClient. Clients register with NICK and USER (and PASS, checked against the server's users
 * when it has any), JOIN and PART channels, talk with PRIVMSG and NOTICE to channels and nicks,
 * and use TOPIC, NAMES, WHO, MODE queries, PING/PONG and QUIT. The nick and channel tables are
 * guarded by this object's monitor. stop closes the listening socket and every client.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class IRCServerThread extends ServerLauncher {

    /**
     * Keyed by lower-cased nick, so "Bob" and "bob" collide; a client enters it on its first
     * accepted NICK, before registration completes.
     */
    final Map<String, IrcClient> nicks = new HashMap<String, IrcClient>();
    /**
     * Keyed by lower-cased name while the IrcChannel keeps the casing of the first JOIN; a channel
     * exists only while it has members.
     */
    final Map<String, IrcChannel> channels = new HashMap<String, IrcChannel>();
    final Set<IrcClient> clients = new LinkedHashSet<IrcClient>();
    String serverName = "irc.local";

    public IRCServerThread(Context context, DataSaveSettings settings, DataSaveServers servers) {
        super(context, settings, servers);
    }

    @Override
    public String getThreadClassName() {
        return "ClassThreadIRC";
    }

    @Override
    public boolean startServer() {
        return startAccepting(new ClientHandler() {
            public void serve(Socket socket) {
                logger.logUpdate("New connection.", socket);
                new IrcClient(socket).start();
            }
        });
    }

    @Override
    public boolean stop() {
        logger.sendStatus("Stopping server", "stopping");
        // Cleared before the clients are closed, so close takes its immediate path (close the
        // socket, interrupt the writer) instead of queuing the end marker.
        running = false;
        try {
            listenSocket.close();
        } catch (Exception e) {
        }
        // Reader threads woken by the closed sockets call quit under this same lock; by the time
        // they get it the set is empty, so quit returns at once and sends no QUIT lines.
        synchronized (this) {
            for (IrcClient c : new ArrayList<IrcClient>(clients))
                c.close();
            clients.clear();
            nicks.clear();
            channels.clear();
        }
        logger.sendStatus("Server stopped", "stopped");
        return true;
    }

    class IrcChannel {
        String name;
        String topic = "";
        Set<IrcClient> members = new LinkedHashSet<IrcClient>();

        /**
         * A null except reaches every member, including the sender of a JOIN, PART or TOPIC;
         * message passes the sender so it is left out.
         */
        void send(String line, IrcClient except) {
            for (IrcClient c : members)
                if (c != except)
                    c.send(line);
        }
    }

    class IrcClient extends Thread {
        Socket socket;
        Writer out;
        String nick, user, realname = "", pass = "";
        boolean registered;
        Set<IrcChannel> joined = new LinkedHashSet<IrcChannel>();
        /**
         * Unbounded queue drained by the writer thread; offer never blocks, so a slow client does
         * not stall whoever holds the server lock.
         */
        final LinkedBlockingQueue<String> outbox = new LinkedBlockingQueue<String>();
        volatile Thread writer;
        /**
         * A distinct String object compared by identity in the writer loop, so no queued line,
         * whatever its text, can be taken for the end marker.
         */
        final String END = new String();

        IrcClient(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
                writer = new Thread() {
                    public void run() {
                        try {
                            String line;
                            // Stops at END or on a write failure, and either way closes the
                            // socket, which also makes the reader's blocked readLine fail.
                            while ((line = outbox.take()) != END) {
                                out.write(line + "\r\n");
                                out.flush();
                            }
                        } catch (Exception e) {
                        }
                        try {
                            socket.close();
                        } catch (Exception e) {
                        }
                    }
                };
                writer.start();
                synchronized (IRCServerThread.this) {
                    clients.add(this);
                }
                String line;
                while ((line = in.readLine()) != null) {
                    // Each line is handled under the server monitor, so handlers read and change
                    // the shared tables and other clients' state without further locking.
                    synchronized (IRCServerThread.this) {
                        handle(line);
                    }
                }
            } catch (Exception e) {
            }
            synchronized (IRCServerThread.this) {
                // Runs on end of stream or any read error, and also after a QUIT or stop, where it
                // finds the client already removed and does nothing.
                quit("Connection closed");
            }
        }

        void send(String line) {
            outbox.offer(line);
        }

        void reply(String code, String text) {
            // Before a nick is accepted the target is "*": a JOIN sent before any NICK gets
            // ":irc.local 451 * :You have not registered".
            send(":" + serverName + " " + code + " " + (nick == null ? "*" : nick) + " " + text);
        }

        String prefix() {
            return nick + "!" + user + "@" + socket.getInetAddress().getHostAddress();
        }

        void handle(String line) {
            // [":" prefix " "] command {" " param} [" :" trailing]
            if (line.startsWith(":"))
                line = line.indexOf(' ') == -1 ? "" : line.substring(line.indexOf(' ') + 1);
            // Worked example: ":x PRIVMSG #a :hi there" loses its prefix, the first " :" splits
            // off the trailing part, and the command plus p come out as PRIVMSG, [#a, hi there];
            // runs of spaces give no empty params.
            List<String> p = new ArrayList<String>();
            int trailing = line.indexOf(" :");
            for (String s : (trailing == -1 ? line : line.substring(0, trailing)).split(" "))
                if (!s.equals(""))
                    p.add(s);
            if (trailing != -1)
                p.add(line.substring(trailing + 2));
            // An empty line, or a prefix with nothing after it, is ignored.
            if (p.isEmpty())
                return;
            String cmd = p.remove(0).toUpperCase();
            // PASS, NICK, USER, PING, PONG, CAP and QUIT work before registration; every other
            // command gets 451 until then.
            if (cmd.equals("PASS") && p.size() > 0) {
                // Only stored; it is checked once both NICK and USER have arrived.
                pass = p.get(0);
            } else if (cmd.equals("NICK") && p.size() > 0) {
                changeNick(p.get(0));
            } else if (cmd.equals("USER") && p.size() > 3) {
                user = p.get(0);
                realname = p.get(3);
                register();
            } else if (cmd.equals("PING")) {
                send(":" + serverName + " PONG " + serverName + " :" + (p.isEmpty() ? "" : p.get(0)));
            } else if (cmd.equals("PONG") || cmd.equals("CAP")) {
                // nothing to do
            } else if (cmd.equals("QUIT")) {
                quit(p.isEmpty() ? "Quit" : p.get(0));
            } else if (!registered) {
                reply("451", ":You have not registered");
            } else if (cmd.equals("JOIN") && p.size() > 0) {
                for (String name : p.get(0).split(","))
                    join(name);
            } else if (cmd.equals("PART") && p.size() > 0) {
                for (String name : p.get(0).split(","))
                    part(name, p.size() > 1 ? p.get(1) : nick);
            } else if ((cmd.equals("PRIVMSG") || cmd.equals("NOTICE")) && p.size() > 1) {
                message(cmd, p.get(0), p.get(1));
            } else if (cmd.equals("TOPIC") && p.size() > 0) {
                topic(p.get(0), p.size() > 1 ? p.get(1) : null);
            } else if (cmd.equals("NAMES")) {
                for (IrcChannel c : p.isEmpty() ? joined : channelsNamed(p.get(0)))
                    names(c);
            } else if (cmd.equals("WHO")) {
                who(p.isEmpty() ? "*" : p.get(0));
            } else if (cmd.equals("MODE") && p.size() > 0) {
                if (p.get(0).startsWith("#") || p.get(0).startsWith("&"))
                    reply("324", p.get(0) + " +");
                else
                    reply("221", "+");
            } else {
                // Known commands with too few params also fall through to here, so a bare "JOIN"
                // gets 421.
                reply("421", cmd + " :Unknown command");
            }
        }

        void changeNick(String newNick) {
            // One leading letter or special character, then up to 29 more that may include digits
            // and '-': 1 to 30 characters in all.
            if (!newNick.matches("[A-Za-z\\[\\]\\\\`_^{|}][A-Za-z0-9\\[\\]\\\\`_^{|}-]{0,29}")) {
                reply("432", newNick + " :Erroneous nickname");
                return;
            }
            // The lookup is case-insensitive; a client may re-case its own nick, since other is
            // then this.
            IrcClient other = nicks.get(newNick.toLowerCase());
            if (other != null && other != this) {
                reply("433", newNick + " :Nickname is already in use");
                return;
            }
            if (nick != null)
                nicks.remove(nick.toLowerCase());
            nicks.put(newNick.toLowerCase(), this);
            if (registered) {
                // Built before nick is updated, so the prefix carries the old nick; peers() makes
                // each user sharing any channel get it once.
                String line = ":" + prefix() + " NICK :" + newNick;
                send(line);
                for (IrcClient c : peers())
                    c.send(line);
            }
            nick = newNick;
            register();
        }

        void register() {
            if (registered || nick == null || user == null)
                return;
            // With no users configured any PASS is accepted; otherwise PASS must match either the
            // nick or the user name.
            if (servers.general_data_users.size() > 0 && socketHelper.findUserByCredentials(nick, pass) == null
                    && socketHelper.findUserByCredentials(user, pass) == null) {
                logger.logError("Wrong password for '" + nick + "'", socket);
                reply("464", ":Password incorrect");
                send("ERROR :Closing link (bad password)");
                // While the server runs, quit closes through the writer, so the 464 and ERROR
                // lines are sent before the socket closes.
                quit("Bad password");
                return;
            }
            registered = true;
            reply("001", ":Welcome to the Internet Relay Network " + prefix());
            reply("002", ":Your host is " + serverName);
            reply("003", ":This server was created for " + servers.general_name);
            reply("004", serverName + " 1.0 o o");
            reply("422", ":MOTD File is missing");
            logger.logUpdate("Registered '" + nick + "'", socket);
        }

        List<IrcChannel> channelsNamed(String list) {
            List<IrcChannel> found = new ArrayList<IrcChannel>();
            for (String name : list.split(","))
                if (channels.get(name.toLowerCase()) != null)
                    found.add(channels.get(name.toLowerCase()));
            return found;
        }

        Set<IrcClient> peers() {
            // Union of the members of every joined channel, minus this client, so a user sharing
            // several channels gets one NICK or QUIT line, not one per channel.
            Set<IrcClient> peers = new LinkedHashSet<IrcClient>();
            for (IrcChannel c : joined)
                peers.addAll(c.members);
            peers.remove(this);
            return peers;
        }

        void join(String name) {
            // A '#' or '&' followed by 1 to 49 characters other than space, comma and BEL: 2 to 50
            // characters in all.
            if (!name.matches("[#&][^ ,\\x07]{1,49}")) {
                reply("403", name + " :No such channel");
                return;
            }
            IrcChannel c = channels.get(name.toLowerCase());
            if (c == null) {
                c = new IrcChannel();
                c.name = name;
                channels.put(name.toLowerCase(), c);
            }
            // Joining a channel already joined does nothing: no JOIN echo, topic or names.
            if (!c.members.add(this))
                return;
            joined.add(c);
            // Sent after adding the joiner and with no exception, so the joiner sees its own JOIN
            // first, then the topic (331 or 332) and the names.
            c.send(":" + prefix() + " JOIN " + c.name, null);
            if (c.topic.equals(""))
                reply("331", c.name + " :No topic is set");
            else
                reply("332", c.name + " :" + c.topic);
            names(c);
        }

        void part(String name, String reason) {
            IrcChannel c = channels.get(name.toLowerCase());
            if (c == null || !c.members.contains(this)) {
                reply("442", name + " :You're not on that channel");
                return;
            }
            // Sent before leave, so the parting client also gets its own PART.
            c.send(":" + prefix() + " PART " + c.name + " :" + reason, null);
            leave(c);
        }

        void leave(IrcChannel c) {
            c.members.remove(this);
            joined.remove(c);
            // An emptied channel is dropped together with its topic; a later JOIN creates it
            // afresh.
            if (c.members.isEmpty())
                channels.remove(c.name.toLowerCase());
        }

        void message(String cmd, String target, String text) {
            String line = ":" + prefix() + " " + cmd + " " + target + " :" + text;
            if (target.startsWith("#") || target.startsWith("&")) {
                IrcChannel c = channels.get(target.toLowerCase());
                // Sending to a channel needs membership and leaves out the sender; NOTICE failures
                // get no error reply, only PRIVMSG ones (404 or 401).
                if (c != null && c.members.contains(this))
                    c.send(line, this);
                else if (cmd.equals("PRIVMSG"))
                    reply("404", target + " :Cannot send to channel");
            } else {
                IrcClient to = nicks.get(target.toLowerCase());
                if (to != null && to.registered)
                    to.send(line);
                else if (cmd.equals("PRIVMSG"))
                    reply("401", target + " :No such nick/channel");
            }
        }

        void topic(String name, String text) {
            IrcChannel c = channels.get(name.toLowerCase());
            if (c == null || !c.members.contains(this)) {
                reply("442", name + " :You're not on that channel");
            } else if (text == null) {
                if (c.topic.equals(""))
                    reply("331", c.name + " :No topic is set");
                else
                    reply("332", c.name + " :" + c.topic);
            } else {
                // Any member may set the topic; an empty trailing ("TOPIC #a :") clears it, after
                // which queries answer 331.
                c.topic = text;
                c.send(":" + prefix() + " TOPIC " + c.name + " :" + text, null);
            }
        }

        void names(IrcChannel c) {
            StringBuilder sb = new StringBuilder();
            // Nicks in join order, space-separated; "=" marks a public channel in the 353 reply.
            for (IrcClient m : c.members)
                sb.append(sb.length() == 0 ? "" : " ").append(m.nick);
            reply("353", "= " + c.name + " :" + sb);
            reply("366", c.name + " :End of NAMES list");
        }

        void who(String mask) {
            // The mask must be an exact channel name or nick, compared case-insensitively; there
            // are no wildcards, so the default "*" matches nothing and only the 315 end line is
            // sent.
            IrcChannel c = channels.get(mask.toLowerCase());
            Set<IrcClient> list = new LinkedHashSet<IrcClient>();
            if (c != null)
                list.addAll(c.members);
            else if (nicks.get(mask.toLowerCase()) != null)
                list.add(nicks.get(mask.toLowerCase()));
            for (IrcClient m : list)
                if (m.registered)
                    reply("352", (c != null ? c.name : "*") + " " + m.user + " " + m.socket.getInetAddress().getHostAddress() + " " + serverName + " " + m.nick + " H :0 " + m.realname);
            reply("315", mask + " :End of WHO list");
        }

        void quit(String reason) {
            // Acts at most once per client: a second call, such as the reader's after QUIT or
            // after stop, finds the client gone and returns.
            if (!clients.remove(this))
                return;
            if (registered)
                for (IrcClient c : peers())
                    c.send(":" + prefix() + " QUIT :" + reason);
            for (IrcChannel c : new ArrayList<IrcChannel>(joined))
                leave(c);
            if (nick != null && nicks.get(nick.toLowerCase()) == this)
                nicks.remove(nick.toLowerCase());
            close();
        }

        void close() {
            // While the server runs and the writer exists, close only queues END so pending lines
            // are flushed first; otherwise it closes the socket now and interrupts the writer to
            // free it from take.
            if (writer != null && running) {
                // the writer sends what is queued (e.g. an error reply), then closes the socket
                outbox.offer(END);
                return;
            }
            try {
                socket.close();
            } catch (Exception e) {
            }
            Thread w = writer;
            if (w != null)
                w.interrupt();
        }
    }
}
