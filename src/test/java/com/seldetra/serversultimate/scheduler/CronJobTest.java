/*
 * Checks the cron4j pattern handling the scheduler relies on, then runs a CronJob end to end by
 * driving its clock with explicit tick calls instead of waiting for real time.
 */
package com.seldetra.serversultimate.scheduler;

import static org.junit.Assert.*;

import org.junit.Test;

import it.sauronsoftware.cron4j.Predictor;
import it.sauronsoftware.cron4j.SchedulingPattern;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

/** The scheduler: next times of a pattern, bad patterns, and a job running on its minute. */
public class CronJobTest {

    @Test
    public void patternPredictsParsesAndRunsOnItsMinute() throws Exception {
        Calendar next = Calendar.getInstance();
        next.setTime(new Predictor("30 12 * * *").nextMatchingDate());
        assertEquals(12, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, next.get(Calendar.MINUTE));
        assertTrue(next.getTimeInMillis() > System.currentTimeMillis());
        // The next 12:30 must lie in the future and at most one day ahead; at 13:00, for example,
        // it is 23.5 hours away.
        assertTrue(next.getTimeInMillis() - System.currentTimeMillis() <= 24 * 3600 * 1000L);
        try {
            new SchedulingPattern("61 * * * *");
            fail("minute 61 must be refused");
        } catch (RuntimeException e) {
        }

        AtomicInteger runs = new AtomicInteger();
        CronJob job = new CronJob();
        job.schedule("30 12 * * *", runs::incrementAndGet);
        job.start();
        // Two ticks are sent, one a minute after the match and one exactly on it, and the test
        // expects exactly one run from them.
        job.tick(next.getTimeInMillis() + 60000);
        job.tick(next.getTimeInMillis());
        // Waits up to 500 × 20 ms = 10 s for the first run, then 100 ms more so that a second run
        // would show up before the count is checked.
        for (int i = 0; i < 500 && runs.get() == 0; i++) Thread.sleep(20);
        Thread.sleep(100);
        assertEquals(1, runs.get());
        job.stop();
    }
}
