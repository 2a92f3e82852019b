/*
 * Predicts the times a cron pattern matches from now on (cron4j's Predictor); each nextDate call
 * returns the next one.
 */
package com.seldetra.serversultimate.scheduler;

import it.sauronsoftware.cron4j.Predictor;

import java.util.Date;

public class CronPredictor extends Predictor {

    public CronPredictor(String pattern) {
        super(pattern);
    }

    public Date nextDate() {
        return nextMatchingDate();
    }
}
