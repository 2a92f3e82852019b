/*
 * Copies bytes one way between two sockets on its own thread. When given streams, it first drains
 * input and then secondInput into the peer; otherwise it reads from its own socket. When copying
 * ends, it closes the peer's output stream and its own socket, which also ends the relay running
 * the other way.
 */
package com.seldetra.serversultimate.proxy;

import com.seldetra.serversultimate.threads.ProxyServer;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class RelayThread extends Thread {

	Socket socket = null;
	InputStream input = null;
	InputStream secondInput = null;
	Socket peerSocket = null;
	ProxyServer server = null;
	DataSaveServers settings = null;

	public RelayThread(Socket socket, Socket peerSocket, ProxyServer server, DataSaveServers settings) {
		this.socket = socket;
		this.peerSocket = peerSocket;
		this.server = server;
		this.settings = settings;
	}

	public RelayThread(InputStream input, InputStream secondInput, Socket socket, Socket peerSocket,
			ProxyServer server, DataSaveServers settings) {
		this.input = input;
		this.secondInput = secondInput;
		this.socket = socket;
		this.peerSocket = peerSocket;
		this.server = server;
		this.settings = settings;
	}

	public void run() {
		byte[] buffer = new byte[1024];
		InputStream in = null;
		OutputStream out = null;
		try {
			out = peerSocket.getOutputStream();
			if (input != null || secondInput != null) {
				// The timeout is set in seconds and applied in milliseconds, so 30 becomes 30000,
				// and 0 waits forever. It governs reads from this socket's own stream.
				socket.setSoTimeout(settings._proxy_connectiontimeout * 1000);
				socket.setKeepAlive(settings._proxy_keepconnectionalive);
				if (input != null) {
					try {
						while (true) {
							int read = input.read(buffer);
							// read returns -1 at the end of the stream, and a read failure is
							// swallowed, so either one ends the copy.
							if (read <= 0)
								break;
							out.write(buffer, 0, read);
						}
						// input is fully drained and closed before secondInput is read, so the
						// replayed request head always comes before the live bytes.
						input.close();
					} catch (Exception e2x) {
					}
				}
				if (secondInput != null) {
					try {
						while (true) {
							int read = secondInput.read(buffer);
							if (read <= 0)
								break;
							out.write(buffer, 0, read);
						}
						secondInput.close();
					} catch (Exception e3x) {
					}
				}
			} else {
				in = socket.getInputStream();
				socket.setSoTimeout(settings._proxy_connectiontimeout * 1000);
				socket.setKeepAlive(settings._proxy_keepconnectionalive);
				try {
					while (true) {
						int read = in.read(buffer);
						if (read <= 0)
							break;
						out.write(buffer, 0, read);
					}
				} catch (Exception e1x) {
				}
			}
		} catch (SocketTimeoutException _x) {
			server.logger.logError("Socket timeout: " + _x.getMessage() + "...", "");
		} catch (IOException e0) {
		} finally {
			// Close streams
			try {
				// Closing the peer socket's output stream closes that socket too, which makes the
				// opposite relay's blocking read fail and finish.
				out.close();
			} catch (Exception e4x) {
			}
			try {
				in.close();
			} catch (Exception e5x) {
			}
			try {
				input.close();
			} catch (Exception e6x) {
			}
			try {
				secondInput.close();
			} catch (Exception e7x) {
			}
			// Close socket
			try {
				socket.close();
			} catch (Exception e8x) {
			}
		}
	}
}
