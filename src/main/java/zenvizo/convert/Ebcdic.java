/*
 * Converts between EBCDIC bytes and Java strings one byte per character, through a CharacterSet
 * table chosen by name at construction; any unlisted name raises IllegalArgumentException.
 */
package zenvizo.convert;

import java.io.UnsupportedEncodingException;

import zenvizo.connector.convert.CharacterSet;
import zenvizo.connector.convert.EbcdicAscii;
import zenvizo.connector.convert.EbcdicIsoFR;
import zenvizo.connector.convert.EbcdicIsoGB;
import zenvizo.connector.convert.EbcdicIsoUS;

public class Ebcdic {
    CharacterSet charSet;

    public Ebcdic(String map) {
        if (map.equals("EbcdicAscii"))
            charSet = new EbcdicAscii();
        else if (map.equals("EbcdicIsoFR"))
            charSet = new EbcdicIsoFR();
        else if (map.equals("EbcdicIsoUS"))
            charSet = new EbcdicIsoUS();
        else if (map.equals("EbcdicIsoGB"))
            charSet = new EbcdicIsoGB();
        else
            throw new IllegalArgumentException(map + ": not supported"); 
            
    }

    public String Ebcdic2Ascii(byte[] ebcdic) throws UnsupportedEncodingException {
        char[] buff = new char [ebcdic.length];
        for (int i = 0; i < buff.length; i += 1)
            buff[i] = charSet.fromExternal(ebcdic[i]);
        return new String(buff);
    }

    public byte[] Ascii2Ebcdic(String ascii) throws UnsupportedEncodingException {
        // ISO-8859-1 gives one byte per character, so each char maps to exactly one EBCDIC byte;
        // characters outside that set become the charset's replacement byte before mapping.
        byte[] e = ascii.getBytes("ISO-8859-1");
        byte[] buff = new byte [e.length];
        for (int i = 0; i < buff.length; i += 1)
            buff[i] = charSet.toExternal(e[i]);
        return buff;
    }
}
