/*
 * Pings a host by running the system ping program (iputils or busybox) and parsing the reply lines
 * it prints. PingFormat names the output format to parse.
 */
package com.seldetra.serversultimate.ping;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Pinger {

    public enum PingFormat {
        /** "… bytes from …: icmp_seq=N ttl=N time=N ms" (iputils) or "seq=N" (busybox) */
        UNIX
    }

    static final Pattern UNIX_REPLY = Pattern.compile("seq=(\\d+) ttl=(\\d+) time=([0-9.]+)");

    public static PingResult ping(PingConfig config, PingFormat format) throws IOException, InterruptedException {
        // -W takes whole seconds, so the timeout is rounded up.
        long waitSeconds = Math.max(1, (config.timeout + 999) / 1000);
        Process process = new ProcessBuilder("ping", "-n", "-c", "" + config.count, "-s", "" + config.packetSize,
                "-W", "" + waitSeconds, config.address).redirectErrorStream(true).start();
        PingResult result = new PingResult();
        StringBuilder other = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = UNIX_REPLY.matcher(line);
                if (!m.find()) {
                    other.append(line).append('\n');
                    continue;
                }
                PingReply reply = new PingReply(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Double.parseDouble(m.group(3)));
                result.replies.add(reply);
                result.ttl = reply.ttl;
                if (result.rttMin < 0 || reply.time < result.rttMin)
                    result.rttMin = reply.time;
            }
        } finally {
            reader.close();
        }
        // Exit code 2 is an error such as an unknown host (1 only means no reply came back). ping
        // closes its output before it exits: it is waited for, not killed, or its code would be 143.
        if (process.waitFor() > 1) {
            throw new IOException(other.toString().trim());
        }
        return result;
    }
}
