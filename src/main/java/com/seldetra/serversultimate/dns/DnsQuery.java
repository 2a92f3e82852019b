/*
 * Reads the header and question section of an incoming DNS query, and builds a single-question
 * query for outgoing lookups. The parse reads the fields in wire order: the twelve-byte header
 * sets questionCount, and that count bounds the question loop.
 */
package com.seldetra.serversultimate.dns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DnsQuery{

  short transactionId = 0;
  short questionCount = 0;
  ArrayList<Question> questions = new ArrayList<Question>();

  public DnsQuery(byte[] readBuf, int length)
    throws Exception{
    parse(readBuf, length);
  }

  void parse(byte[] readBuf, int length)
    throws Exception{
    ByteArrayInputStream bais = new ByteArrayInputStream(readBuf, 0, length);
    DataInputStream in = new DataInputStream(bais);
    readHeader(in);
    readQuestions(in);
    in.close();
  }

  void readQuestions(DataInputStream in)
    throws Exception{

    for ( int ii = 0; ii < questionCount; ii++) {
      Question q = new Question(in);
      questions.add(q);
    }
  }

  @Override
  public String toString(){
    return new StringBuffer().append("txnId:").append(transactionId).append(";hosts:").append(questions.toString()).toString();
  }

  public short getTransactionId(){
    return transactionId;
  }

  /**
   * Keeps only the id and question count; the other four counts are read just to advance past the
   * twelve-byte header.
   */
  void readHeader(DataInputStream in)
    throws IOException{
    transactionId = in.readShort();
    in.readShort(); // flags
    questionCount = in.readShort();
    in.readShort(); // answer's #
    in.readShort(); // NS's #
    in.readShort(); // other #
  }

  public ArrayList<Question> getQuestions(){
    return this.questions;
  }

  /**
   * Writes a twelve-byte header with one question, then the name as length-prefixed labels. A host
   * such as "a.bc" gives len 5 + 2 + 3 = 10, so 22 bytes in all.
   */
  public static byte[] buildQuery(int xid, int flags, String query)
    throws Exception{

      String[] items = query.split("\\.");

      int len = 5; /* terminating null byte + 2 bytes of type + 2 bytes of class */
      for ( String item : items){
        len += item.length() +1;
      }
      
      ByteArrayOutputStream baos = new ByteArrayOutputStream(12+len); 
      DataOutputStream out = new DataOutputStream(baos);

      out.writeShort(xid); /* xid */
      // Only the low 16 bits of each int are written by writeShort.
      out.writeShort(flags); /* here it will be 0b0000 0001 0000 0000 */
      out.writeShort(1); /* questions count */
      out.writeShort(0);
      out.writeShort(0);
      out.writeShort(0);
      
      for ( String item : items ){
        out.writeByte(item.length());
        byte[] bb = item.getBytes();
        for ( byte b : bb ){
          out.writeByte(b);
        }
      }
      out.writeByte(0); // ends item name
      // The query type uses the same DnsNameReader constant that the response parser later filters
      // answers by.
      out.writeShort(DnsNameReader.TYPE_A);
      out.writeShort(1); // INET class

      out.close();
      return baos.toByteArray();
    }
}
