/*
 * SOCKS 5 user/password authentication (RFC 1929) checked by a UserPassCheck. SOCKS 4 clients,
 * which cannot send a password, are refused.
 */
package com.seldetra.serversultimate.servers.engines.socks.auth;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class UserPassAuthenticator extends SocksAuthenticator {

    UserPassCheck check;

    public UserPassAuthenticator(UserPassCheck check) {
        this.check = check;
    }

    @Override
    protected boolean negotiate(byte[] methods, DataInputStream in, OutputStream out, Socket socket, SocksRequest req) throws IOException {
        // Only method 2 is accepted. A client that does not offer it gets 0xFF and is refused.
        boolean offered = contains(methods, 2);
        out.write(new byte[]{5, (byte) (offered ? 2 : 0xFF)});
        out.flush();
        // The RFC 1929 sub-negotiation must start with version 1. It is followed by a length byte
        // and the user name, then a length byte and the password, each at most 255 bytes.
        if (!offered || in.readUnsignedByte() != 1)
            return false;
        byte[] user = new byte[in.readUnsignedByte()];
        in.readFully(user);
        byte[] pass = new byte[in.readUnsignedByte()];
        in.readFully(pass);
        // Stored before the check, so the request carries the name whether or not the check
        // passes.
        req.username = new String(user, "UTF-8");
        boolean ok = check.check(req.username, new String(pass, "UTF-8"), socket);
        // Status 0 accepts and 1 rejects; the client gets this answer before negotiate returns.
        out.write(new byte[]{1, (byte) (ok ? 0 : 1)});
        out.flush();
        return ok;
    }

    @Override
    protected boolean acceptsSocks4() {
        return false;
    }
}
