/*
 * Decides who may use the STOMP broker: authorize returns a token for a login or throws to refuse
 * it, and the token is then checked for every SUBSCRIBE and SEND destination.
 */
package com.seldetra.serversultimate.server.impl.stomp;

public interface StompAuthHandler {
    Object authorize(String login, String passcode) throws Exception;

    boolean authorizeSubscribe(Object token, String channel);

    boolean authorizeChannel(Object token, String channel);
}
