package com.seldetra.serversultimate.threads;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

/** Host side of the native server tests: free ports, folders, shell commands and network namespaces of the tests' own. */
public class NativeTestUtil {

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A world-readable folder holding one file. */
	public static File docroot(String name, String text) throws Exception {
		File dir = Files.createTempDirectory("h5doc").toFile();
		Files.write(new File(dir, name).toPath(), text.getBytes());
		new ProcessBuilder("chmod", "-R", "755", dir.getPath()).start().waitFor();
		return dir;
	}

	/** Runs a shell command line on the host and returns its output. */
	public static String sh(String command) throws Exception {
		Process p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	/**
	 * A network namespace "ns" joined to this host by a veth pair: hostIf carries hostIp, nsIf
	 * (inside ns) nsIp, both /24.
	 */
	public static void netns(String ns, String hostIf, String hostIp, String nsIf, String nsIp) throws Exception {
		sh("ip netns del " + ns + "; ip link del " + hostIf + "; ip netns add " + ns + " && ip link add " + hostIf + " type veth peer name " + nsIf
				+ " && ip link set " + nsIf + " netns " + ns + " && ip addr add " + hostIp + "/24 dev " + hostIf + " && ip link set " + hostIf + " up"
				+ " && ip netns exec " + ns + " sh -c 'ip link set lo up; ip link set " + nsIf + " up; ip addr add " + nsIp + "/24 dev " + nsIf + "'");
	}

	/** Waits (20 s at most, delivering broadcasts as ServerEngineTest.waitFor does) until cond holds, else fails with the service's log. */
	public static void await(com.seldetra.serversultimate.serviceAll service, java.util.function.BooleanSupplier cond) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		Runnable deadline = () -> {
			if (System.currentTimeMillis() > end)
				org.junit.Assert.fail(log(service));
		};
		while (!ServerEngineTest.waitFor(cond, deadline)) ;
	}

	/** The service's log, for failure messages. */
	public static String log(com.seldetra.serversultimate.serviceAll service) {
		StringBuilder b = new StringBuilder();
		for (java.util.HashMap<String, String> e : new java.util.ArrayList<>(service.logEntries))
			b.append(e.get("data_type")).append(": ").append(e.get("data_message")).append("\n");
		return b.toString();
	}

	/** The answer of the DNS server on 127.0.0.1:port to an A query for name, or null. */
	public static byte[] dnsQuery(int port, String name) {
		try (DatagramSocket s = new DatagramSocket()) {
			ByteArrayOutputStream q = new ByteArrayOutputStream();
			q.write(new byte[]{0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
			for (String label : name.split("\\.")) {
				q.write(label.length());
				q.write(label.getBytes());
			}
			q.write(new byte[]{0, 0, 1, 0, 1});
			s.setSoTimeout(500);
			s.send(new DatagramPacket(q.toByteArray(), q.size(), InetAddress.getLoopbackAddress(), port));
			DatagramPacket r = new DatagramPacket(new byte[512], 512);
			s.receive(r);
			return Arrays.copyOf(r.getData(), r.getLength());
		} catch (Exception e) {
			return null;
		}
	}

	public static void dropNetns(String ns, String hostIf) throws Exception {
		sh("ip link del " + hostIf + "; ip netns del " + ns);
	}
}
