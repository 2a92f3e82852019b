/*
 * The settings of one ping run: address, timeout in ms, number of echo requests and payload size.
 * Built through PingConfig.PingRequest and handed to Pinger.ping.
 */
package com.seldetra.serversultimate.ping;

/**
 * These fields are package-private and read directly by Pinger.ping. Nothing checks them here, so
 * a blank address or a zero count reaches the ping command unchanged.
 */
public class PingConfig {
    final String address;
    final long timeout;
    final int count;
    final int packetSize;

    /**
     * The constructor is package-private, so code outside this package can only get a config
     * through PingRequest.build.
     */
    PingConfig(String address, long timeout, int count, int packetSize) {
        this.address = address;
        this.timeout = timeout;
        this.count = count;
        this.packetSize = packetSize;
    }

    public static class PingRequest {
        String address = "";
        /**
         * Defaults are 5000 ms, which Pinger turns into "-W 5", and two echo requests with 32
         * payload bytes each.
         */
        long timeout = 5000;
        int count = 2;
        int packetSize = 32;

        public PingRequest setAddress(String address) {
            this.address = address;
            return this;
        }

        public PingRequest setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public PingRequest setCount(int count) {
            this.count = count;
            return this;
        }

        public PingRequest setPacketSize(int packetSize) {
            this.packetSize = packetSize;
            return this;
        }

        /**
         * The current values are copied into the final fields, so later setter calls on the same
         * builder do not change configs already built.
         */
        public PingConfig build() {
            return new PingConfig(address, timeout, count, packetSize);
        }
    }
}
