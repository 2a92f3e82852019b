/*
 * Runs one task on a cron pattern: start launches a SchedulerThread that ticks at every minute
 * boundary, and each tick whose time matches the pattern runs the task on its own thread. The
 * pattern is cron4j's SchedulingPattern, so schedule throws on a malformed pattern.
 */
package com.seldetra.serversultimate.scheduler;

import it.sauronsoftware.cron4j.SchedulingPattern;

public class CronJob {

    private final String id = ThreadNames.generate();
    private SchedulingPattern pattern;
    private Runnable task;
    private SchedulerThread timer;

    public void schedule(String cron, Runnable task) {
        this.pattern = new SchedulingPattern(cron);
        this.task = task;
    }

    public String getId() {
        return id;
    }

    public synchronized void start() {
        if (timer != null)
            throw new IllegalStateException("Scheduler already started");
        timer = new SchedulerThread(this);
        timer.setDaemon(true);
        timer.start();
    }

    public synchronized void stop() {
        if (timer == null)
            throw new IllegalStateException("Scheduler not started");
        timer.interrupt();
        timer = null;
    }

    /**
     * Called by the timer thread at each minute; runs the task when the pattern matches time.
     */
    public void tick(long time) {
        if (task != null && pattern != null && pattern.match(time))
            new Thread(task, "cron4j::scheduler[" + id + "]::executor").start();
    }
}
