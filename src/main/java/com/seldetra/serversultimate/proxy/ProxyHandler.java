/*
 * Handles one accepted client connection on its own thread by choosing an upstream socket and
 * starting two RelayThread instances, one for each direction. With proxy forwarding on and a
 * forward host set, every request goes to that host unparsed. Otherwise HttpRequestParser reads
 * the request head and its host is tested against the rules. A matching rule either blocks the
 * request or redirects it, while no match connects to the requested host and port. A CONNECT
 * request with HTTPS allowed gets a 200 reply, and its recorded request is not sent on.
 */
package com.seldetra.serversultimate.proxy;

import com.seldetra.serversultimate.threads.ProxyServer;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersRules;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.Socket;

public class ProxyHandler extends Thread {

	Socket clientSocket = null;
	Socket remoteSocket = null;
	ProxyServer server = null;
	HttpRequestParser parser = null;
	DataSaveServers settings = null;
	InputStream clientInput = null;
	InputStream remoteInput = null;

	public ProxyHandler(ProxyServer server, DataSaveServers settings, Socket clientSocket) {
		this.clientSocket = clientSocket;
		this.server = server;
		this.settings = settings;
		parser = new HttpRequestParser();
	}

	public void run() {
		try {
			DataSaveServersRules matchrule = null;

			if (settings._proxy_forward && !settings._proxy_forward_host.equals("")) {
				server.logger.logUpdate("New request, forwarding...", clientSocket);
				clientInput = clientSocket.getInputStream();
				remoteSocket = new Socket(settings._proxy_forward_host, settings._proxy_forward_port);
				// remoteInput has not been set on this path yet, so the client-side relay copies
				// only the live client stream.
				Thread clientThread = new RelayThread(remoteInput, clientInput, clientSocket, remoteSocket, server,
						settings);
				Thread remoteThread = new RelayThread(remoteSocket, clientSocket, server, settings);
				clientThread.start();
				remoteThread.start();
				return;
			}

			clientInput = clientSocket.getInputStream();
			// The returned stream replays the bytes the parser consumed. The relay sends it first,
			// so the request head reaches the upstream before the rest of the client stream.
			remoteInput = parser.parse(clientInput);

			// match incoming request to any rules
			for (DataSaveServersRules rule : settings.general_data_rules) {

				// wildcard support: the parts between '*' must occur in the host in order
				if (rule.general_hostname.contains("*")) {
					String[] parts = rule.general_hostname.split("\\*");
					int i = 0;
					boolean mismatch = false;
					for (String part : parts) {
						if (part.equals(""))
							continue;
						int found = parser.host.indexOf(part, i);
						// indexOf returns -1 when the part is absent at or after i, and otherwise
						// a value no smaller than i, so this condition tests for a missing part.
						if (found < i) {
							mismatch = true;
							break;
						}
						i = found + part.length();
					}
					if (!mismatch)
						matchrule = rule;

				} else {
					if (!rule.general_matchonlowercase && parser.host.contains(rule.general_hostname)) {
						matchrule = rule;
					} else if (rule.general_matchonlowercase
							&& parser.host.toLowerCase().contains(rule.general_hostname.toLowerCase())) {
						matchrule = rule;
					}
				}
				// Rules are tried in list order, and the first match wins.
				if (matchrule != null)
					break;
			}

			if (matchrule == null) {
				server.logger.logUpdate("New request: " + parser.method + " " + parser.host + ":" + parser.port + "...",
						clientSocket);
				remoteSocket = new Socket(parser.host, parser.port);
				// acknowledge the tunnel before relaying
				if (parser.method.equals("connect") && settings._proxy_allowhttps) {
					try {
						DataOutputStream out = new DataOutputStream(clientSocket.getOutputStream());
						String line = "HTTP/1.0 200 Connection established\nProxy-agent: ProxyServer/2.9\n\r\n";
						out.write(line.getBytes());
						out.flush();
					} catch (Exception e) {
						server.logger.logError("Error 43: " + e.getMessage(), clientSocket);
					}

					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}

					// The tunnel request was answered here, so dropping the replay keeps it from
					// reaching the target. Only bytes sent after the reply are relayed.
					remoteInput = null;
				}
				Thread clientThread = new RelayThread(remoteInput, clientInput, clientSocket, remoteSocket, server,
						settings);
				Thread remoteThread = new RelayThread(remoteSocket, clientSocket, server, settings);
				clientThread.start();
				remoteThread.start();
				return;
			} else {
				if (!matchrule.general_block) {
					server.logger.logUpdate("New request, forwarding: " + parser.method + " " + parser.host + ":" + parser.port
							+ " -> " + matchrule.general_forward_host + ":" + matchrule.general_forward_port
							+ "...", clientSocket);

					// A forwarding rule connects to the rule's host and port whatever the request
					// named. A CONNECT request still gets the tunnel reply.
					remoteSocket = new Socket(matchrule.general_forward_host, matchrule.general_forward_port);
					// acknowledge the tunnel before relaying
					if (parser.method.equals("connect") && settings._proxy_allowhttps) {
						try {
							DataOutputStream out = new DataOutputStream(clientSocket.getOutputStream());
							String line = "HTTP/1.0 200 Connection established\nProxy-agent: ProxyServer/1.0\n\r\n";
							out.write(line.getBytes());
							out.flush();
						} catch (Exception e) {
							server.logger.logError("Error 43: " + e.getMessage(), clientSocket);
						}

						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}

						remoteInput = null;
					}
					Thread clientThread = new RelayThread(remoteInput, clientInput, clientSocket, remoteSocket,
							server, settings);
					Thread remoteThread = new RelayThread(remoteSocket, clientSocket, server, settings);
					clientThread.start();
					remoteThread.start();
					return;
				} else {
					server.logger.logUpdate("New request, blocked: " + parser.method + " " + parser.host + ":" + parser.port
							+ "...", clientSocket);
				}
			}
		} catch (Exception e) {
			// Connection failures land here and then fall through to the cleanup below, which is
			// the same path a blocked request takes.
			server.logger.logError("Error 65: " + e.getMessage(), clientSocket);
		}

		// Each close has its own try because any of these may still be null, such as remoteSocket
		// when the request was blocked.
		try {
			remoteInput.close();
		} catch (Exception e1x) {
		}
		try {
			clientInput.close();
		} catch (Exception e1y) {
		}
		try {
			clientSocket.close();
		} catch (Exception e1z) {
		}
		try {
			remoteSocket.close();
		} catch (Exception e2x) {
		}
	}
}
