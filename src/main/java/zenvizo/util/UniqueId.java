package zenvizo.util;

import java.net.InetAddress;
import java.rmi.server.UID;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.StringTokenizer;

/**
 * This class creates unique IDs.
 */
public class UniqueId {
   static short count;
   static Object lock = new Object();
   static byte[] commonId = createCommonId();
   
   /**
    * Creates a sequential ID that is unique for each java machine.
    * It uses the current time to a granularity of ms, the host address, 
    * and a static counter. The counter maxes out at 32767. This 
    * format supports systems where the coordinates jump in chunks
    * of milliseconds.
    * @return a unique byte[18] based upon the four methods of uniqueness.
    */
   public static byte[] createId() {
       byte uid[] = new byte[18]; // byte size=18
       short myCount = 0;
       synchronized(lock) {
           if( count == Short.MAX_VALUE ) count = 0;
           myCount = count++;
       }
       int offset = 0;
       uid[offset++] = (byte)(myCount & 0xFF);
       uid[offset++] = (byte)(myCount >>> 8);
       long time = System.currentTimeMillis();
       for(int i=0; i<8; i++) {
           uid[offset++] = (byte)(time >>> (i*8));
       }
       System.arraycopy( commonId, 0, uid, offset, commonId.length );
       return uid;
   }

   /**
    * This creates sequential ids that are unique on machine. It marries
    * a static count with a time based on current time in ms. Then rotates
    * through Short.MAX_VALUE variations within any one ms.
    * @return a unique byte[10] based upon uniqueness of time and count.
    */
   public static byte[] createShortId() {
       byte uid[] = new byte[10]; // byte size=10
       short myCount = 0;
       synchronized(lock) {
           if( count == Short.MAX_VALUE ) count = 0;
           myCount = count++;
       }
       int offset = 0;
       uid[offset++] = (byte)(myCount & 0xFF);
       uid[offset++] = (byte)(myCount >>> 8);
       long time = System.currentTimeMillis();
       for(int i=0; i<8; i++) {
           uid[offset++] = (byte)(time >>> (i*8));
       }
       return uid;
   }

   private static byte[] createCommonId() {
       byte uid[] = new byte[8]; // byte size=8
       InetAddress addr = null;
       try {
           addr = (InetAddress)
            AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        return InetAddress.getLocalHost();
                    }
                }
            );
       } catch(Exception ex) {
       }
       if( addr != null ) System.arraycopy( addr.getAddress(), 0, uid, 0, 4 );
       int offset = 4;
       StringTokenizer st = new StringTokenizer( new UID().toString(), ":" );
       int unique = Integer.parseInt( st.nextToken(), 16 );
       uid[offset++] = (byte)(unique >>> (3*8));
       uid[offset++] = (byte)(unique >>> (2*8));
       uid[offset++] = (byte)(unique >>> 8);
       uid[offset++] = (byte)(unique & 0xF);
       return uid;
   }

   /**
    * Returns a string representation of a byte array. For example,
    * 12 bytes will be converted to a hex string with 24 chars.
    * @param uid the byte array to convert to string.
    */
   public static String toHexString(byte[] uid) {
       StringBuffer sb = new StringBuffer();
       for(int i=0; i<uid.length; i++) {
           String hex = Integer.toHexString(uid[i]&0xFF);
           if( hex.length() == 1 ) sb.append('0');
           sb.append(hex);
       }
       return sb.toString();
   }

   public static void main(String argv[]) {
       System.out.println( toHexString(createId()) + " date " + System.currentTimeMillis() );
       System.out.println( toHexString(createShortId()) + " date " + System.currentTimeMillis() );
       System.out.println( toHexString(createShortId()) + " date " + System.currentTimeMillis() );
   }
}
