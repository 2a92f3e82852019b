/*
 * A parsed cron pattern (cron4j's SchedulingPattern); the constructor throws on a malformed one.
 */
package com.seldetra.serversultimate.scheduler;

import it.sauronsoftware.cron4j.SchedulingPattern;

public class CronParser extends SchedulingPattern {

    public CronParser(String pattern) {
        super(pattern);
    }
}
