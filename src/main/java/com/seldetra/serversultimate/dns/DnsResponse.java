/*
 * Parses a DNS reply into its questions and answer records, and builds the reply that is sent back
 * to a client for a resolved record. Parsing reads header, questions and answers in wire order,
 * and the counts in the header decide how many of each are read. Building writes one question
 * echoing the name, then one answer per address.
 */
package com.seldetra.serversultimate.dns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

public class DnsResponse{

  private short questionCount;
  private short answerCount;
  ArrayList<Question> questions = new ArrayList<Question>();
  ArrayList<ResourceRecord> records = new ArrayList<ResourceRecord>();
  
  public DnsResponse(byte[] readBuf, int length)
    throws Exception{
      ByteArrayInputStream bais = new ByteArrayInputStream(readBuf, 0, length);
      DataInputStream in = new DataInputStream(bais);
      readHeader(in);
      readQuestions(in);
      readRecords(in);
      in.close();
  }

  public void readRecords(DataInputStream in)
    throws Exception{
      for ( int ii = 0 ; ii < answerCount ; ii++ ){
        ResourceRecord r = new ResourceRecord(in);
        records.add(r);
      }
    }

  /**
   * Only the question and answer counts are kept; authority and additional records are never
   * parsed.
   */
  public void readHeader(DataInputStream in)
    throws Exception {
      in.readShort(); // id
      in.readShort(); // flags
      questionCount = in.readShort();
      answerCount = in.readShort();
      in.readShort(); // NS's #
      in.readShort(); // other #    
    }

  public void readQuestions(DataInputStream in)
    throws Exception{
      for ( int ii = 0; ii < questionCount; ii++) {
        Question q = new Question(in);
        questions.add(q);
      }
    }

  @Override
  public String toString(){
    return new StringBuffer()
        .append(questions.toString())
          .append(records.toString())
        .toString();
  }

  public ArrayList<ResourceRecord> getRecords(){
    return this.records;
  }

  /**
   * An empty address list gives a name-error reply with zero answers. The initial buffer size is
   * only a capacity hint: for "a.bc" with one address it is 10 + 12 + 16 = 38 bytes.
   */
  public static byte[] buildResponse(DnsRecord record, int txId)
    throws Exception{
      String recName = record.getName();
      int numPackets = record.getAddresses().size();

      ArrayList<IpAddress> ipv4Adrs = record.getAddresses();

      String[] items = recName.split("\\.");

      int len = 5; /* terminating null byte + 2 bytes of type + 2 bytes of class */
      for ( String item : items){
        len += item.length() +1;
      }
      
      len += 12;

      /* append records length */
      len += numPackets * (2+8+2+4);

      ByteArrayOutputStream baos = new ByteArrayOutputStream(len); 
      DataOutputStream out = new DataOutputStream(baos);

      out.writeShort(txId); /* xid */
      if ( 
        record.getAddresses().size() == 0
      ){
        out.writeShort((short)33155); /* 0x8183: response, recursion desired and available, name error */
      } else {
        out.writeShort((short)33152); /* 0x8180: response, recursion desired and available, no error */
      }
      out.writeShort(1); /* questions count */
      out.writeShort(numPackets); /* answers */
      out.writeShort(0); /* ns num */
      out.writeShort(0); /* other */
      
      for ( String item : items ){
        out.writeByte(item.length());

        char[] cc =  item.toCharArray();
        for ( char ch : cc ){
          // Each char is cut to its low byte.
          out.writeByte((byte) ch);
        }
      }
      out.writeByte(0); // ends item name
      out.writeShort(DnsNameReader.TYPE_A);
      out.writeShort(1); // INET class

      for ( IpAddress iad : ipv4Adrs ){

        // Every answer names its owner by a compression pointer to offset 12, where the question
        // name starts right after the header.
        out.writeByte(0b11000000);
        out.writeByte(12);
        out.writeShort(DnsNameReader.TYPE_A);
        out.writeShort(1); // INET class

        /* number of seconds */
        out.writeInt(6 * 60);
        // length
        out.writeShort(4);
        // ipv4
        out.write(iad.getBytes(),0,4);
      }

      out.close();
      return baos.toByteArray();  
    }  
}
