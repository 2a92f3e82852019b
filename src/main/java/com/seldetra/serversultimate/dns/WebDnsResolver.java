/*
 * Resolves a host name by fetching a configured web page and pulling an IPv4 address out of its
 * text. On every call the URL template is read from the server settings, with %host% replaced by
 * the URL-encoded name and %devicemodel% and %device% by Android build values. The response is
 * read line by line, and the text between two configured markers is parsed as a dotted address.
 */
package com.seldetra.serversultimate.dns;

import android.os.Build;

import com.seldetra.serversultimate.threads.DnsServerThread;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class WebDnsResolver extends AbstractDnsResolver {

    String url = "http://www.ip.cn/getip.php?action=queryip&ip_url=%host%";

    public WebDnsResolver() {
    }
    
    @Override
    public DnsRecord resolve(String hostname, DnsServerThread server) throws Exception {
    	// The field's initial value is always replaced here, so the template from the settings is
    	// what gets requested.
    	url=server.servers._dns_defaultwebdnsserver;
    	url=url.replace("%host%", URLEncoder.encode(hostname, "UTF-8"));
    	url=url.replace("%devicemodel%", Build.MODEL);
    	url=url.replace("%device%", Build.DEVICE);

        URL serverAddress = new URL(url);
        
        HttpURLConnection conn = (HttpURLConnection)serverAddress.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoOutput(false);
        // The setting is in seconds, while the read timeout takes milliseconds.
        conn.setReadTimeout(server.servers._dns_defaultdnsservertimeoutrequest*1000);
        
        try {
        conn.connect();
        
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        
        DnsRecord record = new DnsRecord(hostname);
        
        String line;
         
        byte[] r =new byte[4];
        boolean found = false;
        while((line = in.readLine()) != null) {
           
            // the address is the text between the configured left and right markers
        	String crit_l = server.servers._dns_defaultwebdnsserver_split_left;
        	String crit_r = server.servers._dns_defaultwebdnsserver_split_right;
        	
            int urlStartIndex = line.indexOf(crit_l);
            int urlEndIndex = line.indexOf(crit_r);
           
            // Both markers must sit past the first character of the line; a marker at index 0 is
            // not accepted. When several lines match, later lines overwrite the bytes of earlier
            // ones.
            if((urlStartIndex > 0) && (urlEndIndex > 0)) {
            	
            	String xd=line.substring(urlStartIndex+crit_l.length(), urlEndIndex);
            	
            	String[] dd= xd.split("\\.");
            	for (int c=0; c<dd.length; c++) {
            		r[c]=(byte)Integer.parseInt(dd[c]);
            	}
            	found = true;
            }
        }
               
        if (found) {
            record.addAddress( new IpAddress( r ) );
        }

        in.close();
        return record;
        } finally {
            conn.disconnect();
        }
    }
}
