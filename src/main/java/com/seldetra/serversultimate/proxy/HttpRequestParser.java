/*
 * Reads an HTTP request head from a client stream one byte at a time, takes the method, target
 * host and port from the request line and the Host header, and returns every byte it consumed so
 * the request can be replayed upstream. parse calls parseHeaders, which pulls lines through
 * readLine and readRawLine. readRawLine copies each byte into the shared recorded buffer, and
 * callers read the results from the package-visible fields once parse returns.
 */
package com.seldetra.serversultimate.proxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.http.HttpException;

public class HttpRequestParser {

	String requestLine = "";
	String method = "";
	String path = "";
	String host = "";
	int port = 80;	
	ByteArrayOutputStream recorded = null;
	
	public InputStream parse(InputStream is) {
		String str = "";
		// This buffer must exist before parseHeaders runs, because readRawLine writes every byte
		// it reads into it.
		recorded = new ByteArrayOutputStream();
		
		try {
			Header[] headers = parseHeaders(is);			
			if (headers.length>=1) {
				requestLine = headers[0].getName()+":"+headers[0].getValue();
				StringTokenizer st = new StringTokenizer(requestLine, " ");
				
				try {
					method = st.nextToken().toLowerCase();
				} catch (Exception e) {}
				
				try {
					path = st.nextToken();
				} catch (Exception e) {}
				
				try {
					st.nextToken();
				} catch (Exception e) {}
				
				if (!path.equals("")) {
					String absoluteURL = path;
						if (!absoluteURL.startsWith("http")) {
			            	if (method.contains("CONNECT")) {
			            		absoluteURL = "https://"+absoluteURL;
			            	} else {
			            		absoluteURL = "http://"+absoluteURL;
			            	}
						}
	                
						URL url = null;
						try {
							url = new URL(absoluteURL);
							port = url.getPort();
				            host = url.getHost();
				        } catch (Exception e) {
				        
				        }
				                
				        if (port==-1) {
				        	port = 80;
				        }
				        if (host==null) {
				        	host = "";
				        }
	            }				
			
				str = host+" - "+port;
			}
			
	        // When the request line gave no host, the Host header supplies it, and the last such
	        // header wins.
	        if (host.equals("")) {
		        for (final Header element : headers) {
				    if (element.getName().equalsIgnoreCase("host")) {
				        host = element.getValue();
				    }
				}
	        }
		} catch (Exception e) {
			throw new IllegalArgumentException("Err:"+e.getMessage(), e);
		}	
		
		// A host taken from the Host header may carry a port after a colon, so "a.com:8443"
		// becomes host a.com and port 8443. A non-numeric port leaves 80.
		if (host.contains(":") && port==80) {
			String[] tor = host.split("\\:");			
			host = tor[0];
			port = 80;
			try {
				port = Integer.valueOf(tor[1]);	
			} catch (Exception e) {}		
		}	
		if (host.equals("") && !path.equals("")) {
			if (path.contains(":")) {
				String[] tor = path.split("\\:");
				port = 80;
				host = tor[0];
				try {
					port = Integer.valueOf(tor[1]);	
				} catch (Exception e) {}	
			} else {
				host = path;
			}
		}			
		str = host+" - "+port;
		
		// replay everything read so far
		return new ByteArrayInputStream(recorded.toByteArray());
	}
	
	/**
	 * Reads header lines until an empty line or the end of the stream. A line starting with a
	 * space or tab is folded into the previous value after one space. Any other line without a
	 * colon throws HttpException, which parse rethrows as IllegalArgumentException.
	 */
	public Header[] parseHeaders(final InputStream is) throws IOException, HttpException {
    	final ArrayList headerLines = new ArrayList();
        String name = null;
        StringBuffer value = null;
        for (;;) {
                String line = readLine(is);
                if (line == null || line.length() < 1) {
                        break;
                }
                // check if this line is a folding (spans multiple lines)
                if (line.charAt(0) != ' ' && line.charAt(0) != '\t') {
                        // add the old name=value pair to header lines
                        if (name != null) {
                                // A header is stored only when the next unfolded line or the end
                                // arrives, since folded lines may still extend its value.
                                headerLines.add(new Header(name, value.toString()));
                        }
                        
                        // parse name=value from single header line
                        int idx = line.indexOf(":");
                        if (idx < 0) {
                                throw new HttpException("Unable to parse header: " + line);
                        }
                        name = line.substring(0, idx).trim();
                        value = new StringBuffer(line.substring(++idx).trim());
                } else if (value != null) {
                        // we have a folded value - append it to the original value
                        value.append(' ');
                        value.append(line.trim());
                }
        }
        // add trailing header, if present
        if (name != null) {
        	headerLines.add(new Header(name, value.toString()));
        }
        return (Header[]) headerLines.toArray(new Header[headerLines.size()]);
	}
	
	public String readLine(final InputStream is) throws IOException {
		// reading "\n" to mark the end of a line
		byte b[] = readRawLine(is);
		
        if (b == null) {
            return null;
        }        
        int l = b.length;
        int len = l;
        // This strips one trailing LF and a CR before it, so "Host: a\r\n" becomes "Host: a".
        if (len > 0 && b[len - 1] == '\n') {
            len--;
            if (len > 0 && b[len - 1] == '\r') {
                len--;
            }
        }
        return toAscii(b, 0, len);
	}
	
	public byte[] readRawLine(final InputStream is) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (;;) {
            // Reading single bytes stops exactly at the newline, so any bytes after the header
            // block stay unread in the client stream for the relay to copy.
            int l = is.read();
            if (l < 0) {
                break;
            }
            buffer.write(l);
            recorded.write(l);
            if (l == '\n') {
                break;
            }
        }
        if (buffer.size() == 0) {
            return null;
        }
        return buffer.toByteArray();
	}
	
	public String toAscii(final byte[] b, int offset, int len) {
		if (b == null) {
            throw new IllegalArgumentException("Parameter may not be null");
        }
        try {
            return new String(b, offset, len, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            // Should never happen
            return new String(b, offset, len);
        }
	}
}
