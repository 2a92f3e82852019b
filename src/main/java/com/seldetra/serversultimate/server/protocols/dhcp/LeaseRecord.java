/*
 * One lease as handed to a client: the address, the subnet mask, the gateway and the DNS server,
 * with the lease time in seconds.
 */
package com.seldetra.serversultimate.server.protocols.dhcp;

public class LeaseRecord {
    private String dns;
    private String gateway;
    private String address;
    private String netmask;
    private int leaseSeconds;

    public LeaseRecord() {
    }

    public String getDns() { return dns; }
    public void setDns(String dns) { this.dns = dns; }
    public String getGateway() { return gateway; }
    public void setGateway(String gateway) { this.gateway = gateway; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getNetmask() { return netmask; }
    public void setNetmask(String netmask) { this.netmask = netmask; }
    public int getLeaseSeconds() { return leaseSeconds; }
    public void setLeaseSeconds(int leaseSeconds) { this.leaseSeconds = leaseSeconds; }
}
