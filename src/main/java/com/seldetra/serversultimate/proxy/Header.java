package com.seldetra.serversultimate.proxy;

public class Header extends NameValuePair { 
    
    public Header() { this(null, null); }
    public Header(final String name, final String value) { super(name, value); }
     
	// formats the header as a "name: value" line terminated by CRLF
	public String format() { 
		return (getName()==null ? "" : getName()) + ": " +
			(getValue() != null ? getValue() : "") + "\r\n";
	} 
	public String toString() { return format(); }
	
}
