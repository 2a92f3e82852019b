/*
 * Runs a timer thread that wakes at each wall-clock minute boundary and calls tick on its owning
 * CronJob with the current time. The constructor names the thread after the owner's id and a
 * generated timer name. run then loops: it works out the next boundary from the last observed
 * minute, sleeps until then with sleepAtLeast, and ticks. An interrupt during the sleep drops the
 * owner reference and ends the thread.
 */
package com.seldetra.serversultimate.scheduler;

/**
 * The thread in which cron4j executes tasks at scheduled times.
 */
class SchedulerThread extends Thread {

    /** The name of this thread. */
    private String timerName;

    /** The scheduler. */
    private CronJob scheduler;

    /**
     * Builds a scheduler thread.
     *
     * @param c
     *            The scheduler that owns this new thread.
     */
    public SchedulerThread(CronJob c) {
        timerName = ThreadNames.generate();
        scheduler = c;
        setName("cron4j::scheduler[" + scheduler.getId() + "]::timer[" + timerName + "]");
    }

    /**
     * Sleeps for a minimum time.
     *
     * @param time
     *            The minimum time to sleep in ms.
     */
    private void sleepAtLeast(long time) throws InterruptedException {
        long slept = 0;
        long t0, tdiff;
        do {
            t0 = System.currentTimeMillis();
            // Sleeps only for the part still remaining, because Thread.sleep can wake early. The
            // loop repeats until the measured total reaches time, so time - slept is always
            // positive inside the loop.
            Thread.sleep(time - slept);
            tdiff = System.currentTimeMillis() - t0;
            slept += tdiff;
        } while (slept < time);
    }

    /**
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        // The current minute.
        long t = System.currentTimeMillis();
        // Whole minutes since the epoch. For example, t = 125,000 gives minute 2, a next boundary
        // of 180,000 and a first sleep of 55,000 ms.
        long minute = t / 60000;
        // The time of the next minute.
        long nextMinute;
        // The sleep time.
        long sleep;
        // Endless loop. It is terminated only if the sleep method is interrupted.
        while (true) {
            // Calculates the time of the next minute ...
            nextMinute = (minute + 1) * 60000;
            // ... and the sleep time.
            t = System.currentTimeMillis();
            // This is zero or negative when tick ran past the boundary; the sleep is then skipped
            // and tick runs at once.
            sleep = nextMinute - t;
            // Luckily, we haven't missed the next minute, and it's time to sleep!
            if (sleep > 0) {
                try {
                    sleepAtLeast(sleep);
                } catch (InterruptedException e) {
                    scheduler = null;
                    return;
                }
            }
            // Finally, runs the scheduling after having calculated the current minute number.
            t = System.currentTimeMillis();
            // The minute is recomputed from the clock rather than incremented, so minutes that
            // pass during a long tick are not ticked one by one.
            minute = t / 60000;
            scheduler.tick(t);
        }

    }

}
