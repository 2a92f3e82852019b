/*
 * Tests whether a minute value m passes the filter.
 */
package com.seldetra.serversultimate.scheduler;

interface MinuteFilter {

    public boolean accept(int m);

}
