/*
 * Answers one received DNS datagram on its own thread by parsing it into a query and sending one
 * reply per question back to the sender's address and port. Each question is first checked against
 * the configured hostname rules. A matching rule either blocks the name with a loopback answer or
 * redirects it to a configured address. Unmatched names are resolved through the shared DnsServer
 * or get a single zero byte. All question handling holds dnsServer.lock, so concurrent handlers
 * take turns using the resolver and the socket.
 */
package com.seldetra.serversultimate.dns;

import com.seldetra.serversultimate.classes.NetworkUtils;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersRules;
import com.seldetra.serversultimate.threads.DnsServerThread;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Iterator;

class DnsRequestHandler extends Thread {
	public DnsServerThread server = null;
	public DnsServer dnsServer=null;
	public DatagramPacket requestPacket=null;
	//---
	byte[] data = new byte[1024];
	
	public DnsRequestHandler(DatagramPacket requestPacket, byte[] data, DnsServer dnsServer, DnsServerThread server) throws Exception
	{ 
		this.server=server;
		this.dnsServer=dnsServer;
		this.requestPacket=requestPacket;
		this.data=data;
	}
	
	@Override
	public void run() {
		try {
			// An empty datagram carries no query, so the handler logs it and ends without
			// replying.
			if (requestPacket.getLength() == 0) {
				System.out.println("Exiting service thread");
				server.logger.logError("Exiting handle thread, zero length...", requestPacket);
				return;
			}
			DnsQuery query = new DnsQuery(data, requestPacket.getLength());
			short transactionId = query.getTransactionId();
			ArrayList questions = query.getQuestions();
			synchronized (dnsServer.lock) {
				Iterator iter = questions.iterator();
				Question question;
				while (iter.hasNext()) {
					question = (Question)iter.next();
					//first, find out if I got a rule for it...
					String q_hostname=question.getName();
					DataSaveServersRules se_rule = null;
					try {
						// There is no break, so when several rules match, the last one in the list
						// wins. An exception stops the scan and keeps whatever rule had matched so
						// far.
						for (DataSaveServersRules _localrule : server.servers.general_data_rules) {
							// With general_matchonlowercase only the queried name is lowercased
							// before the substring test; the rule text is compared as stored.
							if ((!_localrule.general_matchonlowercase && q_hostname.contains(_localrule.general_hostname)) || (_localrule.general_matchonlowercase && q_hostname.toLowerCase().contains(_localrule.general_hostname)))
								se_rule=_localrule;
						}
					} catch (Exception e) {}
					
					if (se_rule!=null) {
						if (se_rule.general_block) {
							//answer with the loopback address
							server.logger.logError("Blocked request for " + q_hostname + "...", requestPacket);
							
							DnsRecord record = new DnsRecord( "google.com" );
							byte[] myipaddress = new byte[] {(byte)0x7F, (byte)0x00, (byte)0x00, (byte)0x01};
							record.addAddress( new IpAddress( myipaddress ) );
							
							byte[] buff = DnsResponse.buildResponse( record, transactionId );
							DatagramPacket responsePacket = new DatagramPacket(buff, buff.length);
							responsePacket.setAddress(requestPacket.getAddress());
							responsePacket.setPort(requestPacket.getPort());
							dnsServer.socket.send( responsePacket );	
						} else {
							//redirect towards another address.
							
							String redirect=se_rule.general_forward_host;
							try {
								// Placeholders are swapped for a local address. For %ip_ipv4_NAME%
								// and %ip_ipv6_NAME%, substring(9, length-1) drops the
								// nine-character prefix and the closing percent sign, so
								// "%ip_ipv4_wlan0%" gives "wlan0".
								if (redirect.trim().equals("%ip_default%")) {
									redirect=NetworkUtils.getLocalIpAddressString(server.context);
								} else if (redirect.trim().equals("%ip_wifi%")) {
									redirect=NetworkUtils.getLocalIpAddressString(server.context);
								} else if (redirect.trim().startsWith("%ip_ipv4_") && redirect.trim().endsWith("%")) {
									redirect=NetworkUtils.getInterfaceAddressString( redirect.trim().substring(9, redirect.trim().length()-1), true);
								} else if (redirect.trim().startsWith("%ip_ipv6_") && redirect.trim().endsWith("%")) {
									redirect=NetworkUtils.getInterfaceAddressString( redirect.trim().substring(9, redirect.trim().length()-1), false);
								}
							} catch (Exception e) { }
							
							//backup
							try {
								// If the placeholder lookup failed or returned nothing, the raw
								// configured text is used instead.
								if (redirect==null || redirect.equals(""))
									redirect=se_rule.general_forward_host;
							} catch (Exception e) {}
							
							server.logger.logUpdate("Applying rule for " + q_hostname + " -> " + redirect + "...", requestPacket);
							DnsRecord record = new DnsRecord( q_hostname );
							// A dotted address splits into four parts; any other count triggers a
							// retry on colons.
							String[] dd= redirect.split("\\.");
							if (dd.length!=4)
								dd= redirect.split("\\:");
							
							byte[] myipaddress = new byte[4];
							for (int c=0; c<dd.length && c<myipaddress.length; c++) {
								int z=0;
								try {
									z = Integer.parseInt(dd[c]);
								} catch (Exception e) {}
								myipaddress[c]=(byte)z;
							}
							record.addAddress( new IpAddress( myipaddress ) );
							
							byte[] buff = DnsResponse.buildResponse( record, transactionId );
							DatagramPacket responsePacket = new DatagramPacket(buff, buff.length);
							responsePacket.setAddress(requestPacket.getAddress());
							responsePacket.setPort(requestPacket.getPort());
							dnsServer.socket.send( responsePacket );
						}
					} else {
						// The returned addresses are joined with ", " for the log, and the
						// trailing separator is trimmed only when at least one address was added.
						if (server.servers._dns_usedefaultdnsserver) {
							DnsRecord record = dnsServer.resolve(q_hostname);
							String log_ret_ip="";
							Iterator logiter = record.getAddresses().iterator();
							while (logiter.hasNext()) {
								IpAddress elem = (IpAddress)logiter.next();
								log_ret_ip+=elem.toString() + ", ";
							}
							if (log_ret_ip.length()>2)
								log_ret_ip=log_ret_ip.substring(0, log_ret_ip.length()-2);
							
							server.logger.logUpdate("Request for " + q_hostname + " -> " + log_ret_ip + "...", requestPacket);
							byte[] buff = DnsResponse.buildResponse( record, transactionId );
							DatagramPacket responsePacket = new DatagramPacket(buff, buff.length);
							responsePacket.setAddress(requestPacket.getAddress());
							responsePacket.setPort(requestPacket.getPort());
							dnsServer.socket.send( responsePacket );
						} else {
							// Without default resolution the client still gets a reply, but it is
							// one zero byte rather than a DNS message.
							byte[] buff = new byte[]{0};
							DatagramPacket responsePacket = new DatagramPacket(buff, buff.length);
							responsePacket.setAddress(requestPacket.getAddress());
							responsePacket.setPort(requestPacket.getPort());
							dnsServer.socket.send( responsePacket );
						}
						
					}
					
				}
			}
		} catch (Exception e) {
			// Any parse, resolution or send failure ends handling of the whole datagram, so
			// questions after the failing one get no reply.
			server.logger.logError("Error 435: " + e.getMessage() + "...", requestPacket);
		}
	}
}
