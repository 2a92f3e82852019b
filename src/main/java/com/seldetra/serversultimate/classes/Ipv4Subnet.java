/*
 * Holds one IPv4 address and its netmask as two packed 32-bit ints, and works out subnet facts
 * from them. Each constructor parses its input into address and netmask. Every other method reads
 * only those two fields: it finds the prefix length by shifting the mask left until it is zero,
 * then formats the result as dotted decimal or binary text. The methods assume netmask is a run of
 * set bits at the top. The CIDR constructor builds it that way, and the two-string constructor
 * checks it.
 */
package com.seldetra.serversultimate.classes;

/**
 * A subnet calculator datatype.
 */
public class Ipv4Subnet {

     public int address = 0;
     /**
      * Set bits sit at the top, so /24 is 0xFFFFFF00, which is a negative Java int.
      */
     public int netmask = 0;

     /**
     * Constructor that takes a CIDR-notation string, e.g. "192.168.0.1/16"
     * @param cidrNotation   A CIDR-notation string, e.g. "192.168.0.1/16"
     * @throws Exception if the parameters are invalid, e.g. "0.0.0.0/40" 
     */
     public Ipv4Subnet(String cidrNotation) throws Exception {
    	 
         // Splitting on the slash must give exactly two parts, so text with no slash or with two
         // slashes is rejected.
         String[] addressAndMask = cidrNotation.split("\\/");
         if (addressAndMask.length != 2)
        	 throw new NumberFormatException("Invalid CIDR format '" + cidrNotation + "', should be: xx.xx.xx.xx/xx");
         
         String address = addressAndMask[0];
         // Integer.valueOf throws NumberFormatException when the prefix is not a number.
         Integer mask = Integer.valueOf( addressAndMask[1] );
         
         if (mask>32) {
        	 throw new NumberFormatException("CIDR can not be greater than 32");
         }
         
         String[] values = address.split("\\.");
         if (values.length != 4)
        	 throw new NumberFormatException("Invalid IP address: " + address);
         
         // Starts at 24 so the first octet lands in bits 31 to 24; each later octet goes 8 bits
         // lower.
         int shiftval = 8 * (values.length - 1);
         this.address = 0;
         
         for (int i = 0; i < values.length; i++) {
	          int token = Integer.parseInt(values[i]);
	          // Masking with 0xff keeps only the low byte, so any token outside 0..255, negative
	          // ones included, differs from its masked value and is rejected.
	          if (token != (token & 0xff)) // Check if at most 255 (1 byte/octet)
	        	  throw new NumberFormatException("Invalid IP address: " + address);
	          this.address += (token << shiftval);
	          shiftval -= 8;
         }
         
         // -1 has all 32 bits set, and shifting left by 32 minus the prefix clears the host bits;
         // /16 gives 0xFFFF0000.
         this.netmask = -1;
         // a shift by 32 would leave the mask unchanged, so /0 is set directly
         if (mask == 0)
        	 this.netmask = 0;
         else
        	 this.netmask <<= (32 - mask);

     }
     
     /**
     * Constructor that takes IP address from which netmask and broadcast calculated
     * @param address IP address
     * @param mask    Netmask for address
     * @throws Exception if the IP address is invalid
     */
     public Ipv4Subnet(String address, String mask) throws Exception {
    	 
         // Same octet packing as the CIDR constructor.
         String[] values = address.split("\\.");
         if (values.length != 4)
        	 throw new NumberFormatException("Invalid IP address: " + address);
         
         int shiftval = 8 * (values.length - 1);
         this.address = 0;
         
         for (int i = 0; i < values.length; i++) {
	          int token = Integer.parseInt(values[i]);
	          if (token != (token & 0xff)) // Check if at most 255 (1 byte/octet)
	        	  throw new NumberFormatException("Invalid IP address: " + address);
	          this.address += (token << shiftval);
	          shiftval -= 8;
         }
         
         // The mask is packed byte by byte exactly like the address.
         String[] values0 = mask.split("\\.");
         if (values0.length != 4)
        	 throw new NumberFormatException("Invalid netmask address: " + mask);
         
         shiftval = 8 * (values0.length - 1);
         this.netmask = 0;
         
         for (int i = 0; i < values0.length; i++) {
	          int token = Integer.parseInt(values0[i]);
	          if (token != (token & 0xff)) // Check if at most 255 (1 byte/octet)
	        	  throw new NumberFormatException("Invalid netmask address: " + mask);
	          this.netmask += (token << shiftval);
	          shiftval -= 8;
         }
         
         // The set bits of the netmask must be contiguous from the top
         boolean bitFound = false;
         // A single-bit probe that walks from bit 0 up to bit 31.
         int tokenId = 1;
         
         for (int i=0; i<32; i++){
	         if ( (this.netmask & tokenId) != 0) 
	        	  bitFound = true;
	          else
	        	 if (bitFound==true)
	            	 throw new NumberFormatException("Invalid netmask: " + mask + " (bit " + (i+1) + ")");
	         tokenId <<= 1;
         }
     }
     
     /**
     * Helper function to convert a 32-bit integer to a IPv4 address (dotted decimal)
     * @param val integer value
     * @return A String containing the dotted decimal representation.
     */
     private String formatAddress(Integer val) {
             StringBuffer ret = new StringBuffer(15);
             // Writes the bytes from the top (shifts 24, 16 and 8), each followed by a dot, then
             // the lowest byte without one.
             int tokenId = (4 - 1) * 8;
             while (tokenId > 0) {
                     // The unsigned shift plus the 0xff mask keeps ints with the top bit set
                     // printing as 0..255.
                     ret.append(Integer.toString((val >>> tokenId) & 0xff));
                     ret.append('.');
                     tokenId -= 8;
             }
             ret.append(Integer.toString(val & 0xff));
             return ret.toString();
     }
     
     /**
     * @return The CIDR notation of this subnet
     */
     public String toCidrString() {
           // Counts leading ones: the first shift that gives zero equals the prefix, so 0xFFFFFF00
           // stops at 24. The cap of 32 ends the loop for an all-ones mask, because Java treats a
           // shift by 32 as a shift by 0.
           int cidrPart = 0;
		   while ((cidrPart < 32) && ((netmask << cidrPart) != 0)) {
		         cidrPart++;
		   }
		   return formatAddress(address & netmask) + "/" + cidrPart;
     }
     
     /**
     * @return Returns the host address range in the form "first - last"
     */
     public String getHostAddressRange() {
    	 	int cidrPart = 0;
    	 	while ((cidrPart < 32) && ((netmask << cidrPart) != 0)) cidrPart++;
    	 	// Builds the host-bit mask by shifting in one 1 per host bit; /24 gives 0xFF.
    	 	Integer ret3 = 0;
    	 	for (int token = 0; token < (32 - cidrPart); token++) {
    	 		ret3 = ret3 << 1;
    	 		ret3 = ret3 | 1;
    	 	}
    	 	Integer network = address & netmask;
    	 	return formatAddress(network + 1) + " - " + formatAddress(network + ret3 - 1);
     }
     
     /**
     * @return Returns the IP (ignores the mask)
     */
     public String getAddressString() {
            // Prints the stored address as given, host bits included.
            return formatAddress(address);
     }
     
     /**
     * @return Returns the IP (ignores the mask) in binary (1 and 0).
     */
     public String getAddressBinary() {
            return toBinaryString(address);
     }
     
     /**
     * @return Returns the netmask in the form "255.255.255.0"
     */
     public String getNetmaskString() {
           // Same byte-by-byte formatting as formatAddress, applied to the mask.
           StringBuffer retVal = new StringBuffer(15);
           int tokenId = (4 - 1) * 8;
           while (tokenId > 0) {
                   retVal.append(Integer.toString((netmask >>> tokenId) & 0xff));
                   retVal.append('.');
                   tokenId -= 8;
           }
           retVal.append(Integer.toString(netmask & 0xff));
           return retVal.toString();
     }
     
     /**
     * @return Returns the netmask in binary (1 and 0)
     */
     public String getNetmaskBinary() {
            return toBinaryString(netmask);
     }
     
     /**
     * @return Returns the number of hosts in this netmask
     */
     public Long getHostCount() {
    	 	int cidrPart = 0;
		    while ((cidrPart < 32)
		    && ((netmask << cidrPart) != 0)) {
		            cidrPart++;
		    }

		    Double ret0;
		    // Two to the power of the host-bit count, which includes network and broadcast
		    // addresses; /24 gives 256 and /0 gives 4294967296, which needs a long.
		    ret0 = java.lang.Math.pow(2.0D, ((double) (32 - cidrPart)));
		    if (ret0 == (-1)) {
		    	ret0 = 1.0;
		    }
		    return ret0.longValue();
     }
     
     
     /**
     * @return Returns the wildcard mask of the netmask
     */
     public String getWildcardMask(){
		    Integer ret3 = ~netmask;
		    String wildMask;
		    StringBuffer retVal = new StringBuffer(15);
		    int token = (4 - 1) * 8;
		    while (token > 0) {
		            retVal.append(Integer.toString((ret3 >>> token) & 0xff));
		            retVal.append('.');
		            token -= 8;
		    }
		    retVal.append(Integer.toString(ret3 & 0xff));
		    wildMask = retVal.toString();
		    return wildMask;
     }

     /**
     * @param value a 32-bit integer
     * @return the binary (1 and 0) String representation of the given integer
     */
     private String toBinaryString(Integer value) {
             // Probes bit 0 upwards and prepends each digit, so the text reads from the most
             // significant bit.
             Integer tokenId = 1;
             String ret = "";
             for (int i = 1; i <= 32; i++) {
                     if ((value & tokenId) != 0) ret = "1" + ret;
                     else ret = "0" + ret;
                     // A dot goes in after every 8th bit except the 32nd, giving four dotted
                     // groups of eight digits.
                     if ((i%8) == 0 && i != 0 && i != 32) ret = "." + ret;
                     tokenId = tokenId << 1;
             }
             return ret;
     }
     
     /**
     * @return Returns the broadcast address for this IP
     */
     public String getBroadcastAddress() {
    	 	if (this.netmask==-1){
    	 		return "0.0.0.0";
    	 	}else{
    	 		int cidrPart = 0;
    	 		while ((cidrPart < 32) && ((netmask << cidrPart) != 0)) cidrPart++;
    	 		// Host-bit mask built the same way as in getHostAddressRange.
    	 		Integer ret3 = 0;
    	 		for (int token = 0; token < (32 - cidrPart); token++) {
    	 			ret3 = ret3 << 1;
    	 			ret3 = ret3 | 1;
    	 		}
    	 		Integer retval0 = address & netmask;
    	 		retval0 = retval0 + ret3;
    	 		return formatAddress(retval0);
    	 	}
     }
}
