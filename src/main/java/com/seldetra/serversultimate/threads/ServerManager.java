/*
 * Wraps exactly one server handler, picked by a type key read from the saved server record, and
 * passes start, stop, restart and status queries on to it. The constructor stores the context, settings, server record and
 * mini list. It then compares servers.general_servertype against a fixed set of string keys and
 * builds only the matching handler into its own field, leaving every other handler field null.
 * isRunning, restart, start and stop each repeat the same key comparison and return the
 * same-named method of that handler. An unrecognised key builds nothing and makes all four queries
 * return false.
 */
package com.seldetra.serversultimate.threads;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.util.ArrayList;

/**
 * Holds one field per possible server type, and at most one of them is non-null after
 * construction; the six combined keys share the phpStackServer field instead of having one each.
 * All fields are public and writable by callers, and nothing in this class rebuilds a handler if
 * the record or its key is replaced later.
 */
public class ServerManager {
	
	/**
	 * The saved server record whose general_servertype string is the dispatch key. The key is read
	 * again on every status query rather than cached, so the queries only reach the handler that
	 * was built while this string still equals the value it had at construction.
	 */
	public DataSaveServers servers;
	/**
	 * Passed unchanged to every handler constructor; this class never reads it itself.
	 */
	public DataSaveSettings settings;
	/**
	 * Passed to every handler. It must already be assigned before the rtmpproxy1 branch runs,
	 * because that branch reads the fields rather than the constructor parameters.
	 */
	public Context context;
	
	/**
	 * Kept as the same list object the caller passed. It is forwarded only to the caddy1,
	 * lighttpd1, mysql1, nginx1, php1, smbnative1 and combined-stack handlers; no other handler
	 * receives it.
	 */
	public ArrayList<DataSaveServersMini> serversMini;

	/**
	 * Non-null only when the key was "afp1" at construction; built from context, settings and the
	 * server record.
	 */
	public AFPServerThread afpServer;
	/**
	 * Built for "caddy1", and one of the few handlers that also receives the mini list.
	 */
	public CaddyServerThread caddyServer;
	/**
	 * Built for "cvs1" with the three common arguments; null for any other key.
	 */
	public CVSServerThread cvsServer;
	/**
	 * Built for "dchub1"; the field name, the class name and the key are all spelled differently,
	 * so search by key when tracing it.
	 */
	public DcHubThread dcHubServer;
	/**
	 * Built for "dhcpipv41"; kept separate from the "dhcpnativeipv41" handler below, which has its
	 * own field and class.
	 */
	public DhcpV4Thread dhcpIpv4Server;
	/**
	 * Built for "dhcpnativeipv41" as a DhcpNativeThread; this handler and dhcpIpv4Server are never
	 * built together.
	 */
	public DhcpNativeThread dhcpNativeIpv4Server;
	/**
	 * Built for "dhcpproxy1"; null under every other key.
	 */
	public DhcpProxyServer dhcpProxyServer;
	/**
	 * Built for "dhcprelaynative1" with the three common arguments.
	 */
	public DhcpRelayNativeServer dhcpRelayNativeServer;
	/**
	 * Built for "dlna1" as a DlnaServer. Do not confuse it with the next field, whose class is
	 * DlnaServerThread.
	 */
	public DlnaServer dlnaServer;
	/**
	 * Built for "dlnanative1" even though its class is DlnaServerThread. The field-to-key pairing,
	 * not the class name, decides which DLNA handler a query reaches.
	 */
	public DlnaServerThread dlnaNativeServer;
	/**
	 * Built for "dns1"; independent of the native and dnsmasq variants that follow.
	 */
	public DnsServerThread dnsServer;
	/**
	 * Built for "dnsnative1" as a DnsNativeThread.
	 */
	public DnsNativeThread dnsNativeServer;
	/**
	 * Built for "dnsmasq1"; null otherwise.
	 */
	public DnsmasqThread dnsmasqServer;
	/**
	 * Built for "dydns1"; the field keeps that spelling while the class is DynDnsThread.
	 */
	public DynDnsThread dydnsServer;
	/**
	 * Built for "ed2k1" as an EDonkeyThread.
	 */
	public EDonkeyThread ed2kServer;
	/**
	 * Built for "email1" with the three common arguments.
	 */
	public EmailThread emailServer;
	/**
	 * Built for "flashpolicy1"; null under every other key.
	 */
	public FlashPolicyThread flashPolicyServer;
	/**
	 * Built for "ftp1"; the native and proxy FTP handlers below use different keys and are never
	 * built alongside it.
	 */
	public FtpServerThread ftpServer;
	/**
	 * Built for "ftpnative1" as an FtpNativeThread.
	 */
	public FtpNativeThread ftpNativeServer;
	/**
	 * Built for "ftpproxy1" as an FtpProxyThread.
	 */
	public FtpProxyThread ftpProxyServer;
	/**
	 * Built for "git1" with the three common arguments.
	 */
	public GitThread gitServer;
	/**
	 * Built for "gopher1"; null otherwise.
	 */
	public GopherServer gopherServer;
	/**
	 * Built for "httpproxy1" as an HttpProxyServer. Compare it with the next field, whose class
	 * name is similar.
	 */
	public HttpProxyServer httpProxyServer;
	/**
	 * Built for "httpsnoop1" but typed HttpProxyThread, so the class name alone does not show
	 * which key produces it.
	 */
	public HttpProxyThread httpSnoopServer;
	/**
	 * Built for "icap1" with the three common arguments.
	 */
	public ICAPServerThread icapServer;
	/**
	 * Built for "icecast1"; null under every other key.
	 */
	public IceCastServerThread icecastServer;
	/**
	 * Built for "irc1"; the "ircbot1" key builds a different handler into the next field.
	 */
	public IRCServerThread ircServer;
	/**
	 * Built for "ircbot1" as an IRCBotServerThread.
	 */
	public IRCBotServerThread ircBotServer;
	/**
	 * Built for "iscsi1" with the three common arguments.
	 */
	public IscsiServerThread iscsiServer;
	/**
	 * Built for "lighttpd1" and handed the mini list as a fourth argument. The "lighttpdphp1" and
	 * "lighttpdphpmysql1" keys do not use this field.
	 */
	public LighttpdThread lighttpdServer;
	/**
	 * Built for "loadbalancer1" with the three common arguments.
	 */
	public LoadBalancerThread loadBalancerServer;
	/**
	 * Built for "lpd1"; null otherwise.
	 */
	public LPDServerThread lpdServer;
	/**
	 * Built for "memcached1" with the three common arguments.
	 */
	public MemcachedServer memcachedServer;
	/**
	 * Built for "mongodb1". Its branch comes before minecraft1 in every method except restart,
	 * where the two swap places.
	 */
	public MongoDbServer mongoDbServer;
	/**
	 * Built for "minecraft1"; its position relative to mongodb1 in the chains changes no result,
	 * because the keys differ.
	 */
	public MinecraftServer minecraftServer;
	/**
	 * Built for "mqtt1" with the three common arguments.
	 */
	public MqttThread mqttServer;
	/**
	 * Built for "multicastdns1"; kept apart from the plain DNS handlers above.
	 */
	public MulticastDnsServerThread multicastDnsServer;
	/**
	 * Built for "mysql1" and given the mini list. The stacks whose keys end in "phpmysql1" go to
	 * phpStackServer instead.
	 */
	public MySqlServerThread mysqlServer;
	/**
	 * Built for "napster1"; null otherwise.
	 */
	public NapsterThread napsterServer;
	/**
	 * Built for "nfs1" with the three common arguments.
	 */
	public NfsThread nfsServer;
	/**
	 * Built for "nginx1" with the mini list; "nginxphp1" and "nginxphpmysql1" build phpStackServer
	 * instead and leave this field null.
	 */
	public NginxThread nginxServer;
	/**
	 * Built for "nodejs1" with the three common arguments.
	 */
	public NodejsServerThread nodeJsServer;
	/**
	 * Built for "ntp1"; null under every other key.
	 */
	public NtpThread ntpServer;
	/**
	 * Built for "nzbdownloader1" as an NzbDownloaderThread.
	 */
	public NzbDownloaderThread nzbDownloaderServer;
	/**
	 * Built for "ogg1" with the three common arguments.
	 */
	public OggThread oggServer;
	/**
	 * Built for the key "pf1"; its class is PortForwardThread.
	 */
	public PortForwardThread pfServer;
	/**
	 * Built for "php1" together with the mini list; kept separate from the combined stacks that
	 * also include PHP.
	 */
	public PhpThread phpServer;
	/**
	 * Built for "proxy1"; the HTTP, FTP, SOCKS, DHCP, RADIUS and RTMP proxy handlers each have
	 * their own key and field.
	 */
	public ProxyServer proxyServer;
	/**
	 * Built for "pxe1" but typed DhcpPxeServer, so it is found by key rather than by a pxe-named
	 * class.
	 */
	public DhcpPxeServer pxeServer;
	/**
	 * Built for "radius1" with the three common arguments.
	 */
	public RadiusServerThread radiusServer;
	/**
	 * Built for "radiusproxy1" as a RadiusProxyServerThread.
	 */
	public RadiusProxyServerThread radiusProxyServer;
	/**
	 * Built for the key "rcapp1" as an RcServerThread.
	 */
	public RcServerThread rcappServer;
	/**
	 * Built for "rsync1"; null otherwise.
	 */
	public RsyncServerThread rsyncServer;
	/**
	 * Built for "rtmp1"; the proxy variant uses the next field.
	 */
	public RtmpThread rtmpServer;
	/**
	 * Built for "rtmpproxy1" from the context, settings and servers fields instead of the
	 * parameters. This only works because the constructor assigns those fields before the
	 * dispatch.
	 */
	public RTMPProxyServerThread rtmpProxyServer;
	/**
	 * Built for "servermonitor1" with the three common arguments.
	 */
	public ServerMonitorThread serverMonitorServer;
	/**
	 * Built for "sip1"; null under every other key.
	 */
	public SIPServerThread sipServer;
	/**
	 * Built for "smb1" with only the three common arguments; unlike the native variant, it never
	 * receives the mini list.
	 */
	public SmbThread smbServer;
	/**
	 * Built for "smbnative1", the only SMB handler that is also passed the mini list.
	 */
	public SmbNativeThread smbNativeServer;
	/**
	 * Built for "smpp1" with the three common arguments.
	 */
	public SmppThread smppServer;
	/**
	 * Built for "sms1"; null otherwise.
	 */
	public SmsServer smsServer;
	/**
	 * Built for "socks1" with the three common arguments.
	 */
	public SocksServerThread socksServer;
	/**
	 * Built for "ssh1"; null under every other key.
	 */
	public SshServerThread sshServer;
	/**
	 * Built for "stomp1" with the three common arguments.
	 */
	public StompThread stompServer;
	/**
	 * Built for "styx1"; null otherwise.
	 */
	public StyxThread styxServer;
	/**
	 * Built for "syslog1" with the three common arguments.
	 */
	public SyslogThread syslogServer;
	/**
	 * Built for "telnet1"; the native telnet handler has its own key and field.
	 */
	public TelnetThread telnetServer;
	/**
	 * Built for "telnetnative1" as a TelnetNativeThread.
	 */
	public TelnetNativeThread telnetNativeServer;
	/**
	 * Built for "test1" with the three common arguments; it takes part in all four status queries
	 * like any other handler.
	 */
	public TestServer testServer;
	/**
	 * Built for "tftp1"; the native variant uses the next field.
	 */
	public TftpThread tftpServer;
	/**
	 * Built for "tftpnative1" as a TftpNativeServerThread.
	 */
	public TftpNativeServerThread tftpNativeServer;
	/**
	 * Built for "time1"; kept apart from the "ntp1" handler, which has its own field.
	 */
	public TimeServer timeServer;
	/**
	 * Built for "torrentdownloader1" with the three common arguments.
	 */
	public TorrentDownloaderServer torrentDownloaderServer;
	/**
	 * Built for "trigger1"; null otherwise.
	 */
	public TriggerServer triggerServer;
	/**
	 * Built for the key "tt1" as a TtServerThread.
	 */
	public TtServerThread ttServer;
	/**
	 * Built for "unison1" with the three common arguments.
	 */
	public UnisonServerThread unisonServer;
	/**
	 * Built for "upnpportmapper1" as a UPnPPortMapper; null under every other key.
	 */
	public UPnPPortMapper upnpPortMapperServer;
	/**
	 * Built for "usbip1" with the three common arguments.
	 */
	public USBIPServerThread usbipServer;
	/**
	 * Built for "vnc1"; null otherwise.
	 */
	public VNCServerThread vncServer;
	/**
	 * Built for "vpn1" with the three common arguments.
	 */
	public VPNServerThread vpnServer;
	/**
	 * Built for the key "wolc1" as a WOLCServerThread.
	 */
	public WOLCServerThread wolcServer;
	/**
	 * Built for "web1" as a WebThread. The native and WebDAV variants each have their own key.
	 */
	public WebThread webServer;
	/**
	 * Built for "webnative1" as a WebNativeServer.
	 */
	public WebNativeServer webNativeServer;
	/**
	 * Built for "webdav1" with the three common arguments.
	 */
	public WebDavThread webDavServer;
	/**
	 * Built for "websocket1"; null under every other key.
	 */
	public WebSocketServer websocketServer;
	/**
	 * Built for the key "x111" exactly as written. Like every key, it is compared case-sensitively
	 * with String.equals, so any other spelling builds nothing.
	 */
	public X11Server x11Server;
	/**
	 * Built for "xmpp1". It is the last single-type branch, tested just before the combined-stack
	 * keys.
	 */
	public XmppServerThread xmppServer;
	
	// Shared handler for the combined web server / PHP / MySQL stacks
	public CombiServerThread phpStackServer;
	
	/**
	 * Walks an if-else chain that stops at the first key equal to general_servertype and builds
	 * only that handler. Each key therefore has to appear once; a repeated key would make its
	 * later branch unreachable. Matching is exact and case-sensitive, so "FTP1" or "ftp1 " builds
	 * nothing. A null general_servertype throws NullPointerException at the first comparison,
	 * before any handler is created. Example: "nginxphp1" fails every single-type test, reaches
	 * the combined test and builds phpStackServer with the mini list. "nginx1" builds nginxServer
	 * instead and leaves phpStackServer null.
	 */
	public ServerManager(Context _contextTmp, DataSaveSettings _settingsTmp, DataSaveServers _serversTmp, ArrayList<DataSaveServersMini> serversMini) {
		// These assignments must come before the dispatch, because the rtmpproxy1 branch passes
		// context, settings and servers from the fields rather than from the parameters; at that
		// point both hold the same objects.
		context				= _contextTmp;
		servers				= _serversTmp;
		settings			= _settingsTmp;
		// A plain reference assignment, so this field and the caller's variable point to one list
		// and later changes to it are visible through either.
		this.serversMini	= serversMini;
		// With an unknown key the chain falls through every branch, including the combined-stack
		// test, and the constructor returns with all handler fields null.
		if (servers.general_servertype.equals("afp1"))
			afpServer	= new AFPServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("caddy1"))
			caddyServer	= new CaddyServerThread(_contextTmp, _settingsTmp, _serversTmp, serversMini);
		else if (servers.general_servertype.equals("cvs1"))
			cvsServer	= new CVSServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("dchub1"))
			dcHubServer	= new DcHubThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("dhcpipv41"))
			dhcpIpv4Server	= new DhcpV4Thread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("dhcpnativeipv41"))
			dhcpNativeIpv4Server	= new DhcpNativeThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("dhcpproxy1"))
			dhcpProxyServer	= new DhcpProxyServer(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("dhcprelaynative1"))
			dhcpRelayNativeServer	= new DhcpRelayNativeServer(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("dlna1"))
			dlnaServer	= new DlnaServer(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("dlnanative1"))
			dlnaNativeServer	= new DlnaServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("dns1"))
			dnsServer	= new DnsServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("dnsnative1"))
			dnsNativeServer	= new DnsNativeThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("dnsmasq1"))
			dnsmasqServer	= new DnsmasqThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("dydns1"))
			dydnsServer	= new DynDnsThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("ed2k1"))
			ed2kServer	= new EDonkeyThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("email1"))
			emailServer	= new EmailThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("flashpolicy1"))
			flashPolicyServer	= new FlashPolicyThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("ftp1"))
			ftpServer	= new FtpServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("ftpnative1"))
			ftpNativeServer	= new FtpNativeThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("ftpproxy1"))
			ftpProxyServer	= new FtpProxyThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("git1"))
			gitServer	= new GitThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("gopher1"))
			gopherServer	= new GopherServer(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("httpproxy1"))
			httpProxyServer	= new HttpProxyServer(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("httpsnoop1"))
			httpSnoopServer	= new HttpProxyThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("icap1"))
			icapServer	= new ICAPServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("icecast1"))
			icecastServer	= new IceCastServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("irc1"))
			ircServer	= new IRCServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("ircbot1"))
			ircBotServer	= new IRCBotServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("iscsi1"))
			iscsiServer	= new IscsiServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("lighttpd1"))
			lighttpdServer	= new LighttpdThread(_contextTmp, _settingsTmp, _serversTmp, serversMini);
		else if (servers.general_servertype.equals("loadbalancer1"))
			loadBalancerServer	= new LoadBalancerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("lpd1"))
			lpdServer	= new LPDServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("memcached1"))
			memcachedServer	= new MemcachedServer(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("mongodb1"))
			mongoDbServer	= new MongoDbServer(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("minecraft1"))
			minecraftServer	= new MinecraftServer(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("mqtt1"))
			mqttServer	= new MqttThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("multicastdns1"))
			multicastDnsServer	= new MulticastDnsServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("mysql1"))
			mysqlServer	= new MySqlServerThread(_contextTmp, _settingsTmp, _serversTmp, serversMini);
		else if (servers.general_servertype.equals("napster1"))
			napsterServer	= new NapsterThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("nfs1"))
			nfsServer	= new NfsThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("nginx1"))
			nginxServer		= new NginxThread(_contextTmp, _settingsTmp, _serversTmp, serversMini);
		else if (servers.general_servertype.equals("nodejs1"))
			nodeJsServer		= new NodejsServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("ntp1"))
			ntpServer		= new NtpThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("nzbdownloader1"))
			nzbDownloaderServer		= new NzbDownloaderThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("ogg1"))
			oggServer	= new OggThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("pf1"))
			pfServer	= new PortForwardThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("php1"))
			phpServer		= new PhpThread(_contextTmp, _settingsTmp, _serversTmp, serversMini);
		else if (servers.general_servertype.equals("proxy1"))
			proxyServer		= new ProxyServer(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("pxe1"))
			pxeServer		= new DhcpPxeServer(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("radius1"))
			radiusServer		= new RadiusServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("radiusproxy1"))
			radiusProxyServer		= new RadiusProxyServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("rcapp1"))
			rcappServer		= new RcServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("rsync1"))
			rsyncServer		= new RsyncServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("rtmp1"))
			rtmpServer	= new RtmpThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("rtmpproxy1"))
			rtmpProxyServer = new RTMPProxyServerThread(context, settings, servers);
		else if (servers.general_servertype.equals("servermonitor1"))
			serverMonitorServer		= new ServerMonitorThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("sip1"))
			sipServer		= new SIPServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("smb1"))
			smbServer	= new SmbThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("smbnative1"))
			smbNativeServer	= new SmbNativeThread(_contextTmp, _settingsTmp, _serversTmp, serversMini);
		else if (servers.general_servertype.equals("smpp1"))
			smppServer		= new SmppThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("sms1"))
			smsServer		= new SmsServer(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("socks1"))
			socksServer		= new SocksServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("ssh1"))
			sshServer		= new SshServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("stomp1"))
			stompServer		= new StompThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("styx1"))
			styxServer		= new StyxThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("syslog1"))
			syslogServer		= new SyslogThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("telnet1"))
			telnetServer		= new TelnetThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("telnetnative1"))
			telnetNativeServer		= new TelnetNativeThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("test1"))
			testServer		= new TestServer(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("tftp1"))
			tftpServer		= new TftpThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("tftpnative1"))
			tftpNativeServer		= new TftpNativeServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("time1"))
			timeServer		= new TimeServer(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("torrentdownloader1"))
			torrentDownloaderServer		= new TorrentDownloaderServer(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("trigger1"))
			triggerServer		= new TriggerServer(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("tt1"))
			ttServer		= new TtServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("unison1"))
			unisonServer		= new UnisonServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("upnpportmapper1"))
			upnpPortMapperServer		= new UPnPPortMapper(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("usbip1"))
			usbipServer		= new USBIPServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("vnc1"))
			vncServer		= new VNCServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("vpn1"))
			vpnServer		= new VPNServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("wolc1"))
			wolcServer		= new WOLCServerThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("web1"))
			webServer		= new WebThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("webnative1"))
			webNativeServer		= new WebNativeServer(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("webdav1"))
			webDavServer	= new WebDavThread(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("websocket1"))
			websocketServer	= new WebSocketServer(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("x111"))
			x11Server	= new X11Server(_contextTmp, _settingsTmp, _serversTmp);
		else if (servers.general_servertype.equals("xmpp1"))
			xmppServer		= new XmppServerThread(_contextTmp, _settingsTmp, _serversTmp);

		else if (servers.general_servertype.equals("caddyphp1") ||
				servers.general_servertype.equals("caddyphpmysql1") ||
				servers.general_servertype.equals("lighttpdphp1") ||
				servers.general_servertype.equals("lighttpdphpmysql1") ||
				servers.general_servertype.equals("nginxphp1") ||
				servers.general_servertype.equals("nginxphpmysql1"))
			phpStackServer = new CombiServerThread(_contextTmp, _settingsTmp, _serversTmp, serversMini);
		
	}
	
	/**
	 * Tests the current general_servertype again, in the constructor's order, and returns the
	 * matched handler's isRunning result unchanged. Because the key is re-read rather than
	 * remembered, the branch taken only lands on a built handler while the key still equals its
	 * construction value. A different known key would reach a null field and throw
	 * NullPointerException.
	 */
	public boolean isRunning() {
		// In the worst case this makes one String.equals call per known key before reaching a
		// match. All six combined keys share the final branch and ask phpStackServer.
		if (servers.general_servertype.equals("afp1"))
			return afpServer.isRunning();
		else if (servers.general_servertype.equals("caddy1"))
			return caddyServer.isRunning();
		else if (servers.general_servertype.equals("cvs1"))
			return cvsServer.isRunning();
		else if (servers.general_servertype.equals("dchub1"))
			return dcHubServer.isRunning();
		else if (servers.general_servertype.equals("dhcpipv41"))
			return dhcpIpv4Server.isRunning();
		else if (servers.general_servertype.equals("dhcpnativeipv41"))
			return dhcpNativeIpv4Server.isRunning();
		else if (servers.general_servertype.equals("dhcpproxy1"))
			return dhcpProxyServer.isRunning();
		else if (servers.general_servertype.equals("dhcprelaynative1"))
			return dhcpRelayNativeServer.isRunning();
		else if (servers.general_servertype.equals("dlna1"))
			return dlnaServer.isRunning();
		else if (servers.general_servertype.equals("dlnanative1"))
			return dlnaNativeServer.isRunning();
		else if (servers.general_servertype.equals("dns1"))
			return dnsServer.isRunning();
		else if (servers.general_servertype.equals("dnsnative1"))
			return dnsNativeServer.isRunning();
		else if (servers.general_servertype.equals("dnsmasq1"))
			return dnsmasqServer.isRunning();
		else if (servers.general_servertype.equals("dydns1"))
			return dydnsServer.isRunning();
		else if (servers.general_servertype.equals("ed2k1"))
			return ed2kServer.isRunning();
		else if (servers.general_servertype.equals("email1"))
			return emailServer.isRunning();
		else if (servers.general_servertype.equals("flashpolicy1"))
			return flashPolicyServer.isRunning();
		else if (servers.general_servertype.equals("ftp1"))
			return ftpServer.isRunning();
		else if (servers.general_servertype.equals("ftpnative1"))
			return ftpNativeServer.isRunning();
		else if (servers.general_servertype.equals("ftpproxy1"))
			return ftpProxyServer.isRunning();
		else if (servers.general_servertype.equals("git1"))
			return gitServer.isRunning();
		else if (servers.general_servertype.equals("gopher1"))
			return gopherServer.isRunning();
		else if (servers.general_servertype.equals("httpproxy1"))
			return httpProxyServer.isRunning();
		else if (servers.general_servertype.equals("httpsnoop1"))
			return httpSnoopServer.isRunning();
		else if (servers.general_servertype.equals("icap1"))
			return icapServer.isRunning();
		else if (servers.general_servertype.equals("icecast1"))
			return icecastServer.isRunning();
		else if (servers.general_servertype.equals("irc1"))
			return ircServer.isRunning();
		else if (servers.general_servertype.equals("ircbot1"))
			return ircBotServer.isRunning();
		else if (servers.general_servertype.equals("iscsi1"))
			return iscsiServer.isRunning();
		else if (servers.general_servertype.equals("lighttpd1"))
			return lighttpdServer.isRunning();
		else if (servers.general_servertype.equals("loadbalancer1"))
			return loadBalancerServer.isRunning();
		else if (servers.general_servertype.equals("lpd1"))
			return lpdServer.isRunning();
		else if (servers.general_servertype.equals("memcached1"))
			return memcachedServer.isRunning();
		else if (servers.general_servertype.equals("mongodb1"))
			return mongoDbServer.isRunning();
		else if (servers.general_servertype.equals("minecraft1"))
			return minecraftServer.isRunning();
		else if (servers.general_servertype.equals("mqtt1"))
			return mqttServer.isRunning();
		else if (servers.general_servertype.equals("multicastdns1"))
			return multicastDnsServer.isRunning();
		else if (servers.general_servertype.equals("mysql1"))
			return mysqlServer.isRunning();
		else if (servers.general_servertype.equals("napster1"))
			return napsterServer.isRunning();
		else if (servers.general_servertype.equals("nfs1"))
			return nfsServer.isRunning();
		else if (servers.general_servertype.equals("nginx1"))
			return nginxServer.isRunning();
		else if (servers.general_servertype.equals("nodejs1"))
			return nodeJsServer.isRunning();
		else if (servers.general_servertype.equals("ntp1"))
			return ntpServer.isRunning();
		else if (servers.general_servertype.equals("nzbdownloader1"))
			return nzbDownloaderServer.isRunning();
		else if (servers.general_servertype.equals("ogg1"))
			return oggServer.isRunning();
		else if (servers.general_servertype.equals("pf1"))
			return pfServer.isRunning();
		else if (servers.general_servertype.equals("php1"))
			return phpServer.isRunning();
		else if (servers.general_servertype.equals("proxy1"))
			return proxyServer.isRunning();
		else if (servers.general_servertype.equals("pxe1"))
			return pxeServer.isRunning();
		else if (servers.general_servertype.equals("radius1"))
			return radiusServer.isRunning();
		else if (servers.general_servertype.equals("radiusproxy1"))
			return radiusProxyServer.isRunning();
		else if (servers.general_servertype.equals("rcapp1"))
			return rcappServer.isRunning();
		else if (servers.general_servertype.equals("rsync1"))
			return rsyncServer.isRunning();
		else if (servers.general_servertype.equals("rtmp1"))
			return rtmpServer.isRunning();
		else if (servers.general_servertype.equals("rtmpproxy1"))
			return rtmpProxyServer.isRunning();
		else if (servers.general_servertype.equals("servermonitor1"))
			return serverMonitorServer.isRunning();
		else if (servers.general_servertype.equals("sip1"))
			return sipServer.isRunning();
		else if (servers.general_servertype.equals("smb1"))
			return smbServer.isRunning();
		else if (servers.general_servertype.equals("smbnative1"))
			return smbNativeServer.isRunning();
		else if (servers.general_servertype.equals("smpp1"))
			return smppServer.isRunning();
		else if (servers.general_servertype.equals("sms1"))
			return smsServer.isRunning();
		else if (servers.general_servertype.equals("socks1"))
			return socksServer.isRunning();
		else if (servers.general_servertype.equals("ssh1"))
			return sshServer.isRunning();
		else if (servers.general_servertype.equals("stomp1"))
			return stompServer.isRunning();
		else if (servers.general_servertype.equals("styx1"))
			return styxServer.isRunning();
		else if (servers.general_servertype.equals("syslog1"))
			return syslogServer.isRunning();
		else if (servers.general_servertype.equals("telnet1"))
			return telnetServer.isRunning();
		else if (servers.general_servertype.equals("telnetnative1"))
			return telnetNativeServer.isRunning();
		else if (servers.general_servertype.equals("test1"))
			return testServer.isRunning();
		else if (servers.general_servertype.equals("tftp1"))
			return tftpServer.isRunning();
		else if (servers.general_servertype.equals("tftpnative1"))
			return tftpNativeServer.isRunning();
		else if (servers.general_servertype.equals("time1"))
			return timeServer.isRunning();
		else if (servers.general_servertype.equals("torrentdownloader1"))
			return torrentDownloaderServer.isRunning();
		else if (servers.general_servertype.equals("trigger1"))
			return triggerServer.isRunning();
		else if (servers.general_servertype.equals("tt1"))
			return ttServer.isRunning();
		else if (servers.general_servertype.equals("unison1"))
			return unisonServer.isRunning();
		else if (servers.general_servertype.equals("upnpportmapper1"))
			return upnpPortMapperServer.isRunning();
		else if (servers.general_servertype.equals("usbip1"))
			return usbipServer.isRunning();
		else if (servers.general_servertype.equals("vnc1"))
			return vncServer.isRunning();
		else if (servers.general_servertype.equals("vpn1"))
			return vpnServer.isRunning();
		else if (servers.general_servertype.equals("wolc1"))
			return wolcServer.isRunning();
		else if (servers.general_servertype.equals("web1"))
			return webServer.isRunning();
		else if (servers.general_servertype.equals("webnative1"))
			return webNativeServer.isRunning();
		else if (servers.general_servertype.equals("webdav1"))
			return webDavServer.isRunning();
		else if (servers.general_servertype.equals("websocket1"))
			return websocketServer.isRunning();
		else if (servers.general_servertype.equals("x111"))
			return x11Server.isRunning();
		else if (servers.general_servertype.equals("xmpp1"))
			return xmppServer.isRunning();

		else if (servers.general_servertype.equals("caddyphp1") ||
				servers.general_servertype.equals("caddyphpmysql1") ||
				servers.general_servertype.equals("lighttpdphp1") ||
				servers.general_servertype.equals("lighttpdphpmysql1") ||
				servers.general_servertype.equals("nginxphp1") ||
				servers.general_servertype.equals("nginxphpmysql1"))
			return phpStackServer.isRunning();
		
		// Reached only for a key that no branch lists, where no handler was ever built, so such a
		// type reports that it is not running.
		return false;
	}
	
	/**
	 * Uses the same dispatch as isRunning but forwards to the handler's restart, returning its
	 * value unchanged. Here minecraft1 is tested before mongodb1, the reverse of the other
	 * methods. The keys differ, so this order changes only how many comparisons run before a
	 * match, never which handler answers.
	 */
	public boolean restart() {
		// Example: with the key "php1" the chain passes every earlier key and returns
		// phpServer.restart(); with "lighttpdphp1" it reaches the combined test and returns
		// phpStackServer.restart().
		if (servers.general_servertype.equals("afp1"))
			return afpServer.restart();
		else if (servers.general_servertype.equals("caddy1"))
			return caddyServer.restart();
		else if (servers.general_servertype.equals("cvs1"))
			return cvsServer.restart();
		else if (servers.general_servertype.equals("dchub1"))
			return dcHubServer.restart();
		else if (servers.general_servertype.equals("dhcpipv41"))
			return dhcpIpv4Server.restart();
		else if (servers.general_servertype.equals("dhcpnativeipv41"))
			return dhcpNativeIpv4Server.restart();
		else if (servers.general_servertype.equals("dhcpproxy1"))
			return dhcpProxyServer.restart();
		else if (servers.general_servertype.equals("dhcprelaynative1"))
			return dhcpRelayNativeServer.restart();
		else if (servers.general_servertype.equals("dlna1"))
			return dlnaServer.restart();
		else if (servers.general_servertype.equals("dlnanative1"))
			return dlnaNativeServer.restart();
		else if (servers.general_servertype.equals("dns1"))
			return dnsServer.restart();
		else if (servers.general_servertype.equals("dnsnative1"))
			return dnsNativeServer.restart();
		else if (servers.general_servertype.equals("dnsmasq1"))
			return dnsmasqServer.restart();
		else if (servers.general_servertype.equals("dydns1"))
			return dydnsServer.restart();
		else if (servers.general_servertype.equals("ed2k1"))
			return ed2kServer.restart();
		else if (servers.general_servertype.equals("email1"))
			return emailServer.restart();
		else if (servers.general_servertype.equals("flashpolicy1"))
			return flashPolicyServer.restart();
		else if (servers.general_servertype.equals("ftp1"))
			return ftpServer.restart();
		else if (servers.general_servertype.equals("ftpnative1"))
			return ftpNativeServer.restart();
		else if (servers.general_servertype.equals("ftpproxy1"))
			return ftpProxyServer.restart();
		else if (servers.general_servertype.equals("git1"))
			return gitServer.restart();
		else if (servers.general_servertype.equals("gopher1"))
			return gopherServer.restart();
		else if (servers.general_servertype.equals("httpproxy1"))
			return httpProxyServer.restart();
		else if (servers.general_servertype.equals("httpsnoop1"))
			return httpSnoopServer.restart();
		else if (servers.general_servertype.equals("icap1"))
			return icapServer.restart();
		else if (servers.general_servertype.equals("icecast1"))
			return icecastServer.restart();
		else if (servers.general_servertype.equals("irc1"))
			return ircServer.restart();
		else if (servers.general_servertype.equals("ircbot1"))
			return ircBotServer.restart();
		else if (servers.general_servertype.equals("iscsi1"))
			return iscsiServer.restart();
		else if (servers.general_servertype.equals("lighttpd1"))
			return lighttpdServer.restart();
		else if (servers.general_servertype.equals("loadbalancer1"))
			return loadBalancerServer.restart();
		else if (servers.general_servertype.equals("lpd1"))
			return lpdServer.restart();
		else if (servers.general_servertype.equals("memcached1"))
			return memcachedServer.restart();
		else if (servers.general_servertype.equals("minecraft1"))
			return minecraftServer.restart();
		else if (servers.general_servertype.equals("mongodb1"))
			return mongoDbServer.restart();
		else if (servers.general_servertype.equals("mqtt1"))
			return mqttServer.restart();
		else if (servers.general_servertype.equals("multicastdns1"))
			return multicastDnsServer.restart();
		else if (servers.general_servertype.equals("mysql1"))
			return mysqlServer.restart();
		else if (servers.general_servertype.equals("napster1"))
			return napsterServer.restart();
		else if (servers.general_servertype.equals("nfs1"))
			return nfsServer.restart();
		else if (servers.general_servertype.equals("nginx1"))
			return nginxServer.restart();
		else if (servers.general_servertype.equals("nodejs1"))
			return nodeJsServer.restart();
		else if (servers.general_servertype.equals("ntp1"))
			return ntpServer.restart();
		else if (servers.general_servertype.equals("nzbdownloader1"))
			return nzbDownloaderServer.restart();
		else if (servers.general_servertype.equals("ogg1"))
			return oggServer.restart();
		else if (servers.general_servertype.equals("pf1"))
			return pfServer.restart();
		else if (servers.general_servertype.equals("php1"))
			return phpServer.restart();
		else if (servers.general_servertype.equals("proxy1"))
			return proxyServer.restart();
		else if (servers.general_servertype.equals("pxe1"))
			return pxeServer.restart();
		else if (servers.general_servertype.equals("radius1"))
			return radiusServer.restart();
		else if (servers.general_servertype.equals("radiusproxy1"))
			return radiusProxyServer.restart();
		else if (servers.general_servertype.equals("rcapp1"))
			return rcappServer.restart();
		else if (servers.general_servertype.equals("rsync1"))
			return rsyncServer.restart();
		else if (servers.general_servertype.equals("rtmp1"))
			return rtmpServer.restart();
		else if (servers.general_servertype.equals("rtmpproxy1"))
			return rtmpProxyServer.restart();
		else if (servers.general_servertype.equals("servermonitor1"))
			return serverMonitorServer.restart();
		else if (servers.general_servertype.equals("sip1"))
			return sipServer.restart();
		else if (servers.general_servertype.equals("smb1"))
			return smbServer.restart();
		else if (servers.general_servertype.equals("smbnative1"))
			return smbNativeServer.restart();
		else if (servers.general_servertype.equals("smpp1"))
			return smppServer.restart();
		else if (servers.general_servertype.equals("sms1"))
			return smsServer.restart();
		else if (servers.general_servertype.equals("socks1"))
			return socksServer.restart();
		else if (servers.general_servertype.equals("ssh1"))
			return sshServer.restart();
		else if (servers.general_servertype.equals("stomp1"))
			return stompServer.restart();
		else if (servers.general_servertype.equals("styx1"))
			return styxServer.restart();
		else if (servers.general_servertype.equals("syslog1"))
			return syslogServer.restart();
		else if (servers.general_servertype.equals("telnet1"))
			return telnetServer.restart();
		else if (servers.general_servertype.equals("telnetnative1"))
			return telnetNativeServer.restart();
		else if (servers.general_servertype.equals("test1"))
			return testServer.restart();
		else if (servers.general_servertype.equals("tftp1"))
			return tftpServer.restart();
		else if (servers.general_servertype.equals("tftpnative1"))
			return tftpNativeServer.restart();
		else if (servers.general_servertype.equals("time1"))
			return timeServer.restart();
		else if (servers.general_servertype.equals("torrentdownloader1"))
			return torrentDownloaderServer.restart();
		else if (servers.general_servertype.equals("trigger1"))
			return triggerServer.restart();
		else if (servers.general_servertype.equals("tt1"))
			return ttServer.restart();
		else if (servers.general_servertype.equals("unison1"))
			return unisonServer.restart();
		else if (servers.general_servertype.equals("upnpportmapper1"))
			return upnpPortMapperServer.restart();
		else if (servers.general_servertype.equals("usbip1"))
			return usbipServer.restart();
		else if (servers.general_servertype.equals("vnc1"))
			return vncServer.restart();
		else if (servers.general_servertype.equals("vpn1"))
			return vpnServer.restart();
		else if (servers.general_servertype.equals("wolc1"))
			return wolcServer.restart();
		else if (servers.general_servertype.equals("web1"))
			return webServer.restart();
		else if (servers.general_servertype.equals("webnative1"))
			return webNativeServer.restart();
		else if (servers.general_servertype.equals("webdav1"))
			return webDavServer.restart();
		else if (servers.general_servertype.equals("websocket1"))
			return websocketServer.restart();
		else if (servers.general_servertype.equals("x111"))
			return x11Server.restart();
		else if (servers.general_servertype.equals("xmpp1"))
			return xmppServer.restart();

		else if (servers.general_servertype.equals("caddyphp1") ||
				servers.general_servertype.equals("caddyphpmysql1") ||
				servers.general_servertype.equals("lighttpdphp1") ||
				servers.general_servertype.equals("lighttpdphpmysql1") ||
				servers.general_servertype.equals("nginxphp1") ||
				servers.general_servertype.equals("nginxphpmysql1"))
			return phpStackServer.restart();
		
		// No branch matched, so the method answers false, the same value an unknown key gets from
		// the other three queries.
		return false;
	}
	
	/**
	 * Starts the matched handler through the same key chain. For an unknown key
	 * it returns false, since nothing was ever built.
	 */
	public boolean start() {
		// Each branch returns immediately, so at most one handler's start is called per query
		// and the remaining key comparisons are skipped.
		if (servers.general_servertype.equals("afp1"))
			return afpServer.start();
		else if (servers.general_servertype.equals("caddy1"))
			return caddyServer.start();
		else if (servers.general_servertype.equals("cvs1"))
			return cvsServer.start();
		else if (servers.general_servertype.equals("dchub1"))
			return dcHubServer.start();
		else if (servers.general_servertype.equals("dhcpipv41"))
			return dhcpIpv4Server.start();
		else if (servers.general_servertype.equals("dhcpnativeipv41"))
			return dhcpNativeIpv4Server.start();
		else if (servers.general_servertype.equals("dhcpproxy1"))
			return dhcpProxyServer.start();
		else if (servers.general_servertype.equals("dhcprelaynative1"))
			return dhcpRelayNativeServer.start();
		else if (servers.general_servertype.equals("dlna1"))
			return dlnaServer.start();
		else if (servers.general_servertype.equals("dlnanative1"))
			return dlnaNativeServer.start();
		else if (servers.general_servertype.equals("dns1"))
			return dnsServer.start();
		else if (servers.general_servertype.equals("dnsnative1"))
			return dnsNativeServer.start();
		else if (servers.general_servertype.equals("dnsmasq1"))
			return dnsmasqServer.start();
		else if (servers.general_servertype.equals("dydns1"))
			return dydnsServer.start();
		else if (servers.general_servertype.equals("ed2k1"))
			return ed2kServer.start();
		else if (servers.general_servertype.equals("email1"))
			return emailServer.start();
		else if (servers.general_servertype.equals("flashpolicy1"))
			return flashPolicyServer.start();
		else if (servers.general_servertype.equals("ftp1"))
			return ftpServer.start();
		else if (servers.general_servertype.equals("ftpnative1"))
			return ftpNativeServer.start();
		else if (servers.general_servertype.equals("ftpproxy1"))
			return ftpProxyServer.start();
		else if (servers.general_servertype.equals("git1"))
			return gitServer.start();
		else if (servers.general_servertype.equals("gopher1"))
			return gopherServer.start();
		else if (servers.general_servertype.equals("httpproxy1"))
			return httpProxyServer.start();
		else if (servers.general_servertype.equals("httpsnoop1"))
			return httpSnoopServer.start();
		else if (servers.general_servertype.equals("icap1"))
			return icapServer.start();
		else if (servers.general_servertype.equals("icecast1"))
			return icecastServer.start();
		else if (servers.general_servertype.equals("irc1"))
			return ircServer.start();
		else if (servers.general_servertype.equals("ircbot1"))
			return ircBotServer.start();
		else if (servers.general_servertype.equals("iscsi1"))
			return iscsiServer.start();
		else if (servers.general_servertype.equals("lighttpd1"))
			return lighttpdServer.start();
		else if (servers.general_servertype.equals("loadbalancer1"))
			return loadBalancerServer.start();
		else if (servers.general_servertype.equals("lpd1"))
			return lpdServer.start();
		else if (servers.general_servertype.equals("memcached1"))
			return memcachedServer.start();
		else if (servers.general_servertype.equals("mongodb1"))
			return mongoDbServer.start();
		else if (servers.general_servertype.equals("minecraft1"))
			return minecraftServer.start();
		else if (servers.general_servertype.equals("mqtt1"))
			return mqttServer.start();
		else if (servers.general_servertype.equals("multicastdns1"))
			return multicastDnsServer.start();
		else if (servers.general_servertype.equals("mysql1"))
			return mysqlServer.start();
		else if (servers.general_servertype.equals("napster1"))
			return napsterServer.start();
		else if (servers.general_servertype.equals("nfs1"))
			return nfsServer.start();
		else if (servers.general_servertype.equals("nginx1"))
			return nginxServer.start();
		else if (servers.general_servertype.equals("nodejs1"))
			return nodeJsServer.start();
		else if (servers.general_servertype.equals("ntp1"))
			return ntpServer.start();
		else if (servers.general_servertype.equals("nzbdownloader1"))
			return nzbDownloaderServer.start();
		else if (servers.general_servertype.equals("ogg1"))
			return oggServer.start();
		else if (servers.general_servertype.equals("pf1"))
			return pfServer.start();
		else if (servers.general_servertype.equals("php1"))
			return phpServer.start();
		else if (servers.general_servertype.equals("proxy1"))
			return proxyServer.start();
		else if (servers.general_servertype.equals("pxe1"))
			return pxeServer.start();
		else if (servers.general_servertype.equals("radius1"))
			return radiusServer.start();
		else if (servers.general_servertype.equals("radiusproxy1"))
			return radiusProxyServer.start();
		else if (servers.general_servertype.equals("rcapp1"))
			return rcappServer.start();
		else if (servers.general_servertype.equals("rsync1"))
			return rsyncServer.start();
		else if (servers.general_servertype.equals("rtmp1"))
			return rtmpServer.start();
		else if (servers.general_servertype.equals("rtmpproxy1"))
			return rtmpProxyServer.start();
		else if (servers.general_servertype.equals("servermonitor1"))
			return serverMonitorServer.start();
		else if (servers.general_servertype.equals("sip1"))
			return sipServer.start();
		else if (servers.general_servertype.equals("smb1"))
			return smbServer.start();
		else if (servers.general_servertype.equals("smbnative1"))
			return smbNativeServer.start();
		else if (servers.general_servertype.equals("smpp1"))
			return smppServer.start();
		else if (servers.general_servertype.equals("sms1"))
			return smsServer.start();
		else if (servers.general_servertype.equals("socks1"))
			return socksServer.start();
		else if (servers.general_servertype.equals("ssh1"))
			return sshServer.start();
		else if (servers.general_servertype.equals("stomp1"))
			return stompServer.start();
		else if (servers.general_servertype.equals("styx1"))
			return styxServer.start();
		else if (servers.general_servertype.equals("syslog1"))
			return syslogServer.start();
		else if (servers.general_servertype.equals("telnet1"))
			return telnetServer.start();
		else if (servers.general_servertype.equals("telnetnative1"))
			return telnetNativeServer.start();
		else if (servers.general_servertype.equals("test1"))
			return testServer.start();
		else if (servers.general_servertype.equals("tftp1"))
			return tftpServer.start();
		else if (servers.general_servertype.equals("tftpnative1"))
			return tftpNativeServer.start();
		else if (servers.general_servertype.equals("time1"))
			return timeServer.start();
		else if (servers.general_servertype.equals("torrentdownloader1"))
			return torrentDownloaderServer.start();
		else if (servers.general_servertype.equals("trigger1"))
			return triggerServer.start();
		else if (servers.general_servertype.equals("tt1"))
			return ttServer.start();
		else if (servers.general_servertype.equals("unison1"))
			return unisonServer.start();
		else if (servers.general_servertype.equals("upnpportmapper1"))
			return upnpPortMapperServer.start();
		else if (servers.general_servertype.equals("usbip1"))
			return usbipServer.start();
		else if (servers.general_servertype.equals("vnc1"))
			return vncServer.start();
		else if (servers.general_servertype.equals("vpn1"))
			return vpnServer.start();
		else if (servers.general_servertype.equals("wolc1"))
			return wolcServer.start();
		else if (servers.general_servertype.equals("web1"))
			return webServer.start();
		else if (servers.general_servertype.equals("webnative1"))
			return webNativeServer.start();
		else if (servers.general_servertype.equals("webdav1"))
			return webDavServer.start();
		else if (servers.general_servertype.equals("websocket1"))
			return websocketServer.start();
		else if (servers.general_servertype.equals("x111"))
			return x11Server.start();
		else if (servers.general_servertype.equals("xmpp1"))
			return xmppServer.start();

		else if (servers.general_servertype.equals("caddyphp1") ||
				servers.general_servertype.equals("caddyphpmysql1") ||
				servers.general_servertype.equals("lighttpdphp1") ||
				servers.general_servertype.equals("lighttpdphpmysql1") ||
				servers.general_servertype.equals("nginxphp1") ||
				servers.general_servertype.equals("nginxphpmysql1"))
			return phpStackServer.start();
		
		// Fallback for keys outside the list. Here false means that no handler answered, not that
		// a handler reported it was still active.
		return false;
	}
	
	/**
	 * Stops the matched handler and returns its result unchanged, from the one handler built in
	 * the constructor.
	 */
	public boolean stop() {
		// A new server type needs its key here, in the other three queries and in the constructor.
		// A key added only to the constructor would build a handler whose status all four queries
		// report as false, because they would fall through to their final return.
		if (servers.general_servertype.equals("afp1"))
			return afpServer.stop();
		else if (servers.general_servertype.equals("caddy1"))
			return caddyServer.stop();
		else if (servers.general_servertype.equals("cvs1"))
			return cvsServer.stop();
		else if (servers.general_servertype.equals("dchub1"))
			return dcHubServer.stop();
		else if (servers.general_servertype.equals("dhcpipv41"))
			return dhcpIpv4Server.stop();
		else if (servers.general_servertype.equals("dhcpnativeipv41"))
			return dhcpNativeIpv4Server.stop();
		else if (servers.general_servertype.equals("dhcpproxy1"))
			return dhcpProxyServer.stop();
		else if (servers.general_servertype.equals("dhcprelaynative1"))
			return dhcpRelayNativeServer.stop();
		else if (servers.general_servertype.equals("dlna1"))
			return dlnaServer.stop();
		else if (servers.general_servertype.equals("dlnanative1"))
			return dlnaNativeServer.stop();
		else if (servers.general_servertype.equals("dns1"))
			return dnsServer.stop();
		else if (servers.general_servertype.equals("dnsnative1"))
			return dnsNativeServer.stop();
		else if (servers.general_servertype.equals("dnsmasq1"))
			return dnsmasqServer.stop();
		else if (servers.general_servertype.equals("dydns1"))
			return dydnsServer.stop();
		else if (servers.general_servertype.equals("ed2k1"))
			return ed2kServer.stop();
		else if (servers.general_servertype.equals("email1"))
			return emailServer.stop();
		else if (servers.general_servertype.equals("flashpolicy1"))
			return flashPolicyServer.stop();
		else if (servers.general_servertype.equals("ftp1"))
			return ftpServer.stop();
		else if (servers.general_servertype.equals("ftpnative1"))
			return ftpNativeServer.stop();
		else if (servers.general_servertype.equals("ftpproxy1"))
			return ftpProxyServer.stop();
		else if (servers.general_servertype.equals("git1"))
			return gitServer.stop();
		else if (servers.general_servertype.equals("gopher1"))
			return gopherServer.stop();
		else if (servers.general_servertype.equals("httpproxy1"))
			return httpProxyServer.stop();
		else if (servers.general_servertype.equals("httpsnoop1"))
			return httpSnoopServer.stop();
		else if (servers.general_servertype.equals("icap1"))
			return icapServer.stop();
		else if (servers.general_servertype.equals("icecast1"))
			return icecastServer.stop();
		else if (servers.general_servertype.equals("irc1"))
			return ircServer.stop();
		else if (servers.general_servertype.equals("ircbot1"))
			return ircBotServer.stop();
		else if (servers.general_servertype.equals("iscsi1"))
			return iscsiServer.stop();
		else if (servers.general_servertype.equals("lighttpd1"))
			return lighttpdServer.stop();
		else if (servers.general_servertype.equals("loadbalancer1"))
			return loadBalancerServer.stop();
		else if (servers.general_servertype.equals("lpd1"))
			return lpdServer.stop();
		else if (servers.general_servertype.equals("memcached1"))
			return memcachedServer.stop();
		else if (servers.general_servertype.equals("mongodb1"))
			return mongoDbServer.stop();
		else if (servers.general_servertype.equals("minecraft1"))
			return minecraftServer.stop();
		else if (servers.general_servertype.equals("mqtt1"))
			return mqttServer.stop();
		else if (servers.general_servertype.equals("multicastdns1"))
			return multicastDnsServer.stop();
		else if (servers.general_servertype.equals("mysql1"))
			return mysqlServer.stop();
		else if (servers.general_servertype.equals("napster1"))
			return napsterServer.stop();
		else if (servers.general_servertype.equals("nfs1"))
			return nfsServer.stop();
		else if (servers.general_servertype.equals("nginx1"))
			return nginxServer.stop();
		else if (servers.general_servertype.equals("nodejs1"))
			return nodeJsServer.stop();
		else if (servers.general_servertype.equals("ntp1"))
			return ntpServer.stop();
		else if (servers.general_servertype.equals("nzbdownloader1"))
			return nzbDownloaderServer.stop();
		else if (servers.general_servertype.equals("ogg1"))
			return oggServer.stop();
		else if (servers.general_servertype.equals("pf1"))
			return pfServer.stop();
		else if (servers.general_servertype.equals("php1"))
			return phpServer.stop();
		else if (servers.general_servertype.equals("proxy1"))
			return proxyServer.stop();
		else if (servers.general_servertype.equals("pxe1"))
			return pxeServer.stop();
		else if (servers.general_servertype.equals("radius1"))
			return radiusServer.stop();
		else if (servers.general_servertype.equals("radiusproxy1"))
			return radiusProxyServer.stop();
		else if (servers.general_servertype.equals("rcapp1"))
			return rcappServer.stop();
		else if (servers.general_servertype.equals("rsync1"))
			return rsyncServer.stop();
		else if (servers.general_servertype.equals("rtmp1"))
			return rtmpServer.stop();
		else if (servers.general_servertype.equals("rtmpproxy1"))
			return rtmpProxyServer.stop();
		else if (servers.general_servertype.equals("servermonitor1"))
			return serverMonitorServer.stop();
		else if (servers.general_servertype.equals("sip1"))
			return sipServer.stop();
		else if (servers.general_servertype.equals("smb1"))
			return smbServer.stop();
		else if (servers.general_servertype.equals("smbnative1"))
			return smbNativeServer.stop();
		else if (servers.general_servertype.equals("smpp1"))
			return smppServer.stop();
		else if (servers.general_servertype.equals("sms1"))
			return smsServer.stop();
		else if (servers.general_servertype.equals("socks1"))
			return socksServer.stop();
		else if (servers.general_servertype.equals("ssh1"))
			return sshServer.stop();
		else if (servers.general_servertype.equals("stomp1"))
			return stompServer.stop();
		else if (servers.general_servertype.equals("styx1"))
			return styxServer.stop();
		else if (servers.general_servertype.equals("syslog1"))
			return syslogServer.stop();
		else if (servers.general_servertype.equals("telnet1"))
			return telnetServer.stop();
		else if (servers.general_servertype.equals("telnetnative1"))
			return telnetNativeServer.stop();
		else if (servers.general_servertype.equals("test1"))
			return testServer.stop();
		else if (servers.general_servertype.equals("tftp1"))
			return tftpServer.stop();
		else if (servers.general_servertype.equals("tftpnative1"))
			return tftpNativeServer.stop();
		else if (servers.general_servertype.equals("time1"))
			return timeServer.stop();
		else if (servers.general_servertype.equals("torrentdownloader1"))
			return torrentDownloaderServer.stop();
		else if (servers.general_servertype.equals("trigger1"))
			return triggerServer.stop();
		else if (servers.general_servertype.equals("tt1"))
			return ttServer.stop();
		else if (servers.general_servertype.equals("unison1"))
			return unisonServer.stop();
		else if (servers.general_servertype.equals("upnpportmapper1"))
			return upnpPortMapperServer.stop();
		else if (servers.general_servertype.equals("usbip1"))
			return usbipServer.stop();
		else if (servers.general_servertype.equals("vnc1"))
			return vncServer.stop();
		else if (servers.general_servertype.equals("vpn1"))
			return vpnServer.stop();
		else if (servers.general_servertype.equals("wolc1"))
			return wolcServer.stop();
		else if (servers.general_servertype.equals("web1"))
			return webServer.stop();
		else if (servers.general_servertype.equals("webnative1"))
			return webNativeServer.stop();
		else if (servers.general_servertype.equals("webdav1"))
			return webDavServer.stop();
		else if (servers.general_servertype.equals("websocket1"))
			return websocketServer.stop();
		else if (servers.general_servertype.equals("x111"))
			return x11Server.stop();
		else if (servers.general_servertype.equals("xmpp1"))
			return xmppServer.stop();

		else if (servers.general_servertype.equals("caddyphp1") ||
				servers.general_servertype.equals("caddyphpmysql1") ||
				servers.general_servertype.equals("lighttpdphp1") ||
				servers.general_servertype.equals("lighttpdphpmysql1") ||
				servers.general_servertype.equals("nginxphp1") ||
				servers.general_servertype.equals("nginxphpmysql1"))
			return phpStackServer.stop();
		
		// An unknown key yields false, so having no handler at all is reported as error-free
		// rather than as an error.
		return false;
	}
}
