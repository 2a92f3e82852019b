/*
 * Generates unique names for scheduler ids and timer threads.
 */
package com.seldetra.serversultimate.scheduler;

import java.util.UUID;

class ThreadNames {

    static String generate() {
        return UUID.randomUUID().toString();
    }
}
