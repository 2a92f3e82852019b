/*
 * The JSSE provider MailSender registers for its SMTPS connections: it offers the platform's own
 * SSLContext, KeyManagerFactory and TrustManagerFactory implementations under their usual names.
 */
package com.seldetra.serversultimate.classes;

import java.security.Provider;
import java.security.Security;

public final class MailSecurityProvider extends Provider {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("deprecation")
    public MailSecurityProvider() {
        super("MailSecurityProvider", 1.0, "JSSE provider for the mail sender");
        for (Provider p : Security.getProviders()) {
            for (Provider.Service s : p.getServices()) {
                String type = s.getType();
                if ((type.equals("SSLContext") || type.equals("KeyManagerFactory") || type.equals("TrustManagerFactory"))
                        && !containsKey(type + "." + s.getAlgorithm()))
                    put(type + "." + s.getAlgorithm(), s.getClassName());
            }
        }
    }
}
