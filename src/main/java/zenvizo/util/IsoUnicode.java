package zenvizo.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;

public class IsoUnicode {

  public static char[] bad = {'\'', '<', '>', '&'};

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      throw new IllegalArgumentException("zenvizo.util.IsoUnicode file-in file-out [ " +
                                         "target iso / unicode]");
    }

    BufferedReader in = new BufferedReader(new FileReader(args[0]));
    BufferedWriter out = new BufferedWriter(new FileWriter(args[1]));

    String line = null;
    while ( (line=in.readLine()) != null) {
      line = isoUnicode(line);
      out.write(line, 0, line.length());
      out.newLine();
    }

    out.close();
    in.close();
  }

  public static String isoUnicode(String line) {
    int sz = line.length();
    StringBuilder sb = new StringBuilder();
    for (int i=0; i<sz; i++) {
      char c = line.charAt(i);
      // Character 127 itself is not below 127, so it falls into the four-digit escaping branch.
      if (c<127) {
        boolean didit = false;
        for (int j=0; j<bad.length; j++) {
          if (c==bad[j]) {
            sb.append("\\u00").append(Integer.toHexString(c));
            didit = true;
            break;
          }
        }
        if (!didit) {
          sb.append(c);
        }
      }
      else {
        // Pad the escape to four hex digits
        String hex = Integer.toHexString(c);
        sb.append("\\u").append("0000".substring(hex.length())).append(hex);
      }
    }
    return sb.toString();
  }
}
