/*
 * Parses dotted-decimal text into an array of octet values, each 0 to 255, and supports masking,
 * broadcast computation, comparison and formatting back to text. The string constructor and the
 * static network check both go through octetStringIntoShortArray. applyNetMask changes the
 * instance it is called on, while getBroadcastAddress builds a new one. getOctetArray hands out
 * the internal array, so changes made through it show up in the owning instance.
 */
package zenvizo.util;

public class IpAddress {

  private static final int MAX_IP_OCTETS = 32;
  private short[] aOctets = new short[4];  // Array of 4 octets to store the IP address

/**********************************************************************************************************
  Constructors
*/
  public IpAddress() {
  }

  public IpAddress(String Octets) throws MalformedIPAddressException {
    aOctets = octetStringIntoShortArray(Octets);
  }

  public IpAddress(IpAddress master) {
    // Copies element by element, so a later applyNetMask on either instance leaves the other
    // unchanged.
    short[] aMaster = master.getOctetArray();
    aOctets = new short[aMaster.length];
    for (int i = 0; i < aMaster.length; i++) {
      aOctets[i] = aMaster[i];
    }
  }

  private IpAddress(short[] octets) {
    aOctets = octets;
  }

/**********************************************************************************************************
  Manipulation
*/
  public IpAddress applyNetMask(String Octets) throws MalformedIPAddressException {
    return applyNetMask(new IpAddress(Octets));
  }

  public IpAddress getBroadcastAddress(String Mask) throws MalformedIPAddressException {
    IpAddress IPMask = new IpAddress(Mask);
    short[] aMask = IPMask.getOctetArray();
    short[] aResult = new short[aOctets.length];
    for (int i = 0; i < aMask.length; i++) {
      aResult[i] = aOctets[i];  // Start from the address octet
      aResult[i] &= aMask[i];     // Keep the network bits
      // Inverts the mask octet and keeps its low eight bits as a signed byte, giving the host
      // bits; e.g. mask 255 gives 0 and mask 0 gives -1.
      aMask[i] = (short)(byte)((~aMask[i]) & 0xffff);
      aResult[i] |= aMask[i];     // Set the host bits to 1

			// Correct negative numbers
      if (aResult[i] < 0) {
  			aResult[i] = (short)(256 - (byte)aResult[i] * -1);
  		}

     }
    IpAddress IPResult = new IpAddress(aResult);
    return IPResult;
  }

  public IpAddress applyNetMask(IpAddress mask) {
    short[] aMask = mask.getOctetArray();
    for (int i = 0; i < aOctets.length; i++) {
      aOctets[i] &= aMask[i];
    }
    return this;
  }


  public boolean equals(String Octets) {
    return toString().equals(Octets);
  }

  /**
   * Overloads rather than overrides equals(Object); arrays of different length are unequal, and
   * the loop stops at the first differing octet.
   */
  public boolean equals(IpAddress compare) {
    short[] aCompare = compare.getOctetArray();
    boolean bResult = (aCompare.length == aOctets.length);

    for (int i = 0; bResult && (i < aOctets.length); i++) {
      bResult &= (aOctets[i] == aCompare[i]);
    }

    return bResult;
  }


/**********************************************************************************************************
  Getters
*/
  public short[] getOctetArray() {
    return aOctets;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < aOctets.length; i++) {
      sb.append(aOctets[i]);
      if (i < aOctets.length - 1) {
        sb.append('.');
      }
    }
    return sb.toString();
  }


/**********************************************************************************************************
  Utils
*/
  private short[] octetStringIntoShortArray(String Octets) throws MalformedIPAddressException {
    int iOctetCount = 0;
    short[] aTemp = new short[MAX_IP_OCTETS];

    // The appended dot lets the last octet be closed by the same '.' branch as the others.
    Octets += ".";
    char[] aChars = Octets.toCharArray();
    StringBuffer sbTemp = new StringBuffer();

    for (int i = 0; i < aChars.length; i++) {
      switch(aChars[i]) {
        case '.': { // End of octet
                      int iOctet;
                      try {
                        // Empty text between dots, as in "1..2" or a trailing dot, fails parseInt
                        // and is reported as malformed.
                        iOctet = Integer.parseInt(sbTemp.toString());
                      } catch(NumberFormatException nfe) {
                        throw new MalformedIPAddressException();
                      }

                      if ((iOctet < 0) || (iOctet > 255)) {
                        throw new MalformedIPAddressException();
                      } else {
                        aTemp[iOctetCount] = (short)iOctet;
                        sbTemp.setLength(0);
                        iOctetCount++;
                      }
                      break;
                    }

        default: {    // Within an octet
                      sbTemp.append(aChars[i]);
                      break;
                  }
      }
    }

    if (iOctetCount == 0) {
      throw new MalformedIPAddressException();
    }

    short [] aResults = new short[iOctetCount];
    for (int i = 0; i < iOctetCount; i++) {
      aResults[i] = aTemp[i];
    }
    return aResults;
  }


  public static boolean checkAddressInNetwork(String address, String network, String netmask) {
    boolean bResult = false;

    if ((address != null) && (network != null) && (netmask != null)) {
      try {
        IpAddress ip = new IpAddress(address);
        ip.applyNetMask(netmask);
        bResult = ip.equals(network);
      } catch(MalformedIPAddressException mfe) {}
      return bResult;
    } else {
      return false;
    }
  }
}
