/*
 * Parses one answer record from a DNS reply stream, keeping either its name or a compression
 * pointer, plus its type and raw data. The class and TTL are read and dropped, so the stream stays
 * positioned at the next record.
 */
package com.seldetra.serversultimate.dns;

import java.io.DataInputStream;

public class ResourceRecord{

  int pointer = 0;
  int type = DnsNameReader.TYPE_A;
  short dataLength = 0;
  byte[] data = null;
  String name;

  public ResourceRecord(DataInputStream in)
    throws Exception{
    byte poin = in.readByte();

    int mask = 192; /* 1100 0000 */
    // A set top bit pair marks a compression pointer. The low six bits of this byte and the next
    // byte form the offset, so bytes 0xC0 0x0C give pointer 12.
    if ( (poin & mask) != 0){
      // TODO: pointer impl.
      int p2 = in.readUnsignedByte();
      pointer = (poin & 63) /*00111111*/;
      pointer = p2 | (pointer << 8);
    } else {
      name = DnsNameReader.readName(in, poin);
    }

    type = in.readShort();
    in.readShort(); // class
    in.readInt(); // ttl
    // Zero length leaves data null, which getDataStream and toString then receive.
    dataLength = in.readShort();

    if ( dataLength > 0) {
      data = new byte[ dataLength ];
      in.read(data, 0, data.length);
    }
  }

  public String getName(){
    return name;
  }

  public IpAddress getDataStream()
    throws Exception{
    return new IpAddress(this.data);
  }

  public int getPointer(){
    return pointer;
  }

  public int getType(){
    return type;
  }

  /**
   * Name is only set in the non-pointer branch, so a null name means the record used a pointer.
   */
  public boolean isPointer(){
    return this.name == null;
  }

  /**
   * Prints the first four data bytes as an unsigned dotted quad.
   */
  @Override
  public String toString(){
    StringBuffer res = new StringBuffer();
    if (isPointer()) {
      res.append("Ptr ");
      res.append(getPointer());
    } else {
      res.append(getName());
    }
    res.append(':');
    res.append(data[0] & 0xff);
    res.append('.');
    res.append(data[1] & 0xff);
    res.append('.');
    res.append(data[2] & 0xff);
    res.append('.');
    res.append(data[3] & 0xff);
    return res.toString();
  }
}
