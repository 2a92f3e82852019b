/*
 * Reads one question entry: its name, passed the already-read first byte, then skips its type and
 * class.
 */
package com.seldetra.serversultimate.dns;

import java.io.DataInputStream;

public class Question{

  String name;

  public Question(DataInputStream in)
    throws Exception{
    name = DnsNameReader.readName(in, in.readByte());
    in.readShort(); // type
    in.readShort(); // class
  }

  public String getName(){
    return name;
  }

  @Override
  public String toString(){ return name; }
}
