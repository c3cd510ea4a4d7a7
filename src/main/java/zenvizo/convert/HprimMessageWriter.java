package zenvizo.convert;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import zenvizo.server.system.data.MessageWriter;

/**
 * This is a utility class that simplifies the construction of Hprim messages.
 * It supports up tp 255 characters per segment. When you write upto 255 byte
 * segments it will terminate each segment by the specified delimiter. If your
 * already the segment is longer than 255 characters writer will break the segment
 * and insert each 255 characters per line using a delimiter followed by "A|".
 * for example:
 * 
 * <pre>
 * OBX||TS|COLESTEROL TOTAL||CT 209 mg/dl||||||||||||^^||||
 * </pre>
 * Would print the following message:
 * <PRE>
 * OBX||TS|COLESTEROL TOTAL||CT 209 mg/dl||||||||||||^^||||
 * </PRE>
 * 
 */
public class HprimMessageWriter implements MessageWriter, Serializable
   {
   transient ByteArrayOutputStream baos;
   byte[] delimiter;
   byte[] append = "A|".getBytes();

   /**
    * Constructor for HprimMessageWriter.
    */
   public HprimMessageWriter()
      {
      super();
      setDelimiter("\r\n");
      }

   public void write(Object msg)
      {
      if (baos == null)
         baos = new ByteArrayOutputStream();
      byte[] buff = null;
      if (msg instanceof byte[])
         buff = (byte[]) msg;
      else if (msg instanceof String)
         buff = ((String) msg).getBytes();
      if (buff != null)
         {
         if (buff.length < 255)
            {
            baos.write(buff, 0, buff.length);
            }
         else
            {
            int i = 0;
            int l = 255;
            while (l == 255)
               {
               baos.write(buff, i, l);
               baos.write(delimiter, 0, delimiter.length);
               baos.write(append, 0, append.length);
               i += l;
               if ((buff.length - i) < 255)
                  l = buff.length - i;
               }
            if (l != 0)
               baos.write(buff, i, l);
            }
         }
      baos.write(delimiter, 0, delimiter.length);
      }

   /**
    * Sets the delimiter.
    * 
    * @param d
    *           The delimiter to set
    */
   public void setDelimiter(String d)
      {
      setDelimiter(d.getBytes());
      }

   /**
    * Sets the delimiter.
    * 
    * @param b
    *           The delimiter to set
    */
   public void setDelimiter(byte[] b)
      {
      delimiter = new byte[b.length];
      System.arraycopy(b, 0, delimiter, 0, b.length);
      }

   @Override
   public String toString()
      {
      if (baos == null)
         baos = new ByteArrayOutputStream();
      return baos.toString();
      }

   public byte[] toByteArray()
      {
      if (baos == null)
         baos = new ByteArrayOutputStream();
      return baos.toByteArray();
      }

   public int size()
      {
      if (baos == null)
         baos = new ByteArrayOutputStream();
      return baos.size();
      }

   public void reset()
      {
      if (baos == null)
         baos = new ByteArrayOutputStream();
      baos.reset();
      }

   }
