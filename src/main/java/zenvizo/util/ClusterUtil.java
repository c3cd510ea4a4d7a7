/*
 * Finds a running server among those listed in a properties file by requesting each server's
 * /state page over HTTP. Each property value is split on colons into host, port, user and
 * password. The credentials are set as the JVM-wide default Authenticator before the request is
 * made. The response is read line by line as whitespace-separated columns. The host column of the
 * first line whose fifth column is STARTED is returned; servers that cannot be reached are
 * skipped, and null means no line matched.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import zenvizo.tools.HttpAuthenticator;

public class ClusterUtil
{
  /**
   * Find a started Zenvizo, given by a properties file
   * whose values are host:port:user:password
   *
   * @param args String[]
   */
  public static final void main(String[] args) throws Exception
  {
    File file = new File(args[0]);
    String host = getZenvizoServer(file);
    System.out.println(host);
  }

  public static String getZenvizoServer(File file)
  throws Exception
  {
    String label;
    String line;
    String host;
    int port;
    String user;
    String pass;

    Properties prop = new Properties();
    prop.load(new FileInputStream(file));

// Properties keys come back in hash order, not file order, so when several servers are started the
// order in which they are tried is not fixed by the file.
loop:
    for (Iterator it = prop.keySet().iterator(); it.hasNext(); )
    {
      label = (String)it.next();
      line = prop.getProperty(label);
      StringParser sp = new StringParser(line, ":");
      host = sp.nextToken();
      port = Integer.parseInt(sp.nextToken());
      user = sp.nextToken();
      pass = sp.nextToken();
      try
      {
        URL url = new URL("http://" + host + ":" + port + "/state");
        Authenticator.setDefault(new HttpAuthenticator(user, pass));
        URLConnection conn = url.openConnection();
        InputStream is = conn.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringTokenizer st;
        StringBuffer sb = new StringBuffer();
        String name;
        String state;
        String jbstate;
        int i;
        while (true)
        {
          // When the response ends without a match, the search moves on to the next property
          // entry.
          line = br.readLine();
          if (line == null)
            continue loop;
          st = new StringTokenizer(line);
          name = null;
          state = null;
          jbstate = null;
          for (i = 0; st.hasMoreTokens(); i++)
          {
            String s = st.nextToken();
            switch (i)
            {
            case 0:
              name = s;
              break;
            case 1:
              // The host that is returned comes from the state line, not from the property value,
              // and the port column is parsed but not used afterwards.
              host = s;
              break;
            case 2:
              port = Integer.parseInt(s);
              break;
            case 3:
              state = s;
              break;
            case 4:
              jbstate = s;
              break;
            }
          }
          if ("STARTED".equals(jbstate))
            return host;
        }
      }
      catch (IOException ioe)
      {
      } catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    return null;
  }
}
