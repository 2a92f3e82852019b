/*
 * Reads a public key file: OpenSSH ("ssh-rsa AAAA... comment" / "ssh-dss ..."), its RFC 4716 form
 * ("---- BEGIN SSH2 PUBLIC KEY ----") or PEM X.509 ("-----BEGIN PUBLIC KEY-----"), as RSA or DSA.
 */
package com.seldetra.serversultimate.ssh.auth.keys;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class PublicKeyLoader {

    /**
     * For the OpenSSH and RFC 4716 forms, algorithm must be "RSA" or "DSA" and match the key's
     * type. PEM input goes straight to the factory.
     */
    public PublicKey loadPublicKey(String file, String algorithm) throws Exception {
        String text = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8).trim();
        KeyFactory factory = KeyFactory.getInstance(algorithm);
        if (text.startsWith("-----BEGIN PUBLIC KEY-----")) {
            // Drops the armor lines and all whitespace, leaving only the Base64 body.
            String body = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return factory.generatePublic(new X509EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)));
        }
        String blob;
        if (text.startsWith("---- BEGIN SSH2 PUBLIC KEY ----")) {
            StringBuilder sb = new StringBuilder();
            // Skips the BEGIN and END lines and header lines such as "Comment: ...", which contain
            // a colon, and joins the rest into one Base64 string.
            for (String line : text.split("\r?\n"))
                if (!line.startsWith("----") && !line.contains(":"))
                    sb.append(line.trim());
            blob = sb.toString();
        } else {
            // In the OpenSSH form the first field is the type and the second is the Base64 blob; a
            // trailing comment is ignored.
            String[] parts = text.split("\\s+");
            if (parts.length < 2)
                throw new IllegalArgumentException("unknown key format");
            blob = parts[1];
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.decode(blob, Base64.DEFAULT)));
        // The blob starts with its own type name, which decides how the remaining fields are read.
        String type = new String(readField(in), StandardCharsets.US_ASCII);
        KeySpec spec;
        if (type.equals("ssh-rsa") && algorithm.equals("RSA")) {
            // The ssh-rsa blob stores the exponent before the modulus, while the spec takes the
            // modulus first.
            BigInteger e = new BigInteger(readField(in));
            spec = new RSAPublicKeySpec(new BigInteger(readField(in)), e);
        } else if (type.equals("ssh-dss") && algorithm.equals("DSA")) {
            // The ssh-dss blob stores p, q, g, then the public value y, which the spec takes
            // first.
            BigInteger p = new BigInteger(readField(in)), q = new BigInteger(readField(in)), g = new BigInteger(readField(in));
            spec = new DSAPublicKeySpec(new BigInteger(readField(in)), p, q, g);
        } else {
            throw new IllegalArgumentException("the key is of type " + type);
        }
        return factory.generatePublic(spec);
    }

    /** One length-prefixed field of the SSH wire format. */
    private static byte[] readField(DataInputStream in) throws Exception {
        // Each field is a 4-byte big-endian length followed by that many bytes. Because BigInteger
        // reads these bytes as two's complement, the leading zero byte of an SSH mpint keeps
        // values positive.
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }
}
