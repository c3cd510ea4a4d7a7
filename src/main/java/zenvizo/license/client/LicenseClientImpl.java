package zenvizo.license.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import zenvizo.license.LicenseException;
import zenvizo.util.FileContent;

/**
 * The client of a licence server reached over HTTP: GET url/request?category=c&type=t
 * answers 200 and the licence, or 403 and the reason of the refusal;
 * GET url/free?license=l gives it back. Without a URL, the server of the
 * category is the one that the zenvizo.license.server property names.
 */
public class LicenseClientImpl implements LicenseClient
{
  String category;
  String type;
  String url;
  int timeout;
  boolean debug;

  public LicenseClientImpl(String category, String type, int timeout, boolean debug)
  {
    // The server URL comes from the system property; when the property is unset, url stays null
    // and connect throws.
    this(category, type, System.getProperty("zenvizo.license.server"), debug);
    this.timeout = timeout;
  }

  public LicenseClientImpl(String category, String type, String url, boolean debug)
  {
    this.category = category;
    this.type = type;
    this.url = url;
    this.debug = debug;
  }

  public void connect()
    throws LicenseException
  {
    if (url == null || !url.startsWith("http://"))
    {
      throw new LicenseException("no licence server for category '" + category + "' (" + url + ")");
    }
    if (!url.endsWith("/"))
    {
      url += "/";
    }
  }

  public String request(int timeout)
    throws LicenseException, IOException
  {
    HttpURLConnection con = (HttpURLConnection)new URL(url + "request?category=" + URLEncoder.encode(category, "UTF-8")
                                                       + "&type=" + URLEncoder.encode(type, "UTF-8")).openConnection();
    // The same timeout in ms bounds both connecting and reading; by HttpURLConnection's rule, 0
    // waits without limit.
    con.setConnectTimeout(timeout);
    con.setReadTimeout(timeout);
    int status = con.getResponseCode();
    // For statuses of 400 and above the body is on the error stream, which can be null; the answer
    // is then empty.
    InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
    String answer = in == null ? "" : new String(FileContent.getContent(in), "UTF-8").trim();
    if (debug)
    {
      System.err.println("LicenseClient " + type + ": " + status + " " + answer);
    }
    if (status == HttpURLConnection.HTTP_OK)
    {
      return answer;
    }
    if (status == HttpURLConnection.HTTP_FORBIDDEN)
    {
      throw new LicenseException(answer);
    }
    // Any other status, such as 404 or 500, is an IOException, so a caller can tell a failed call
    // from a refusal.
    throw new IOException("licence server answered " + status + " " + answer);
  }

  public void free(String license)
  {
    try
    {
      HttpURLConnection con = (HttpURLConnection)new URL(url + "free?license=" + URLEncoder.encode(license, "UTF-8")).openConnection();
      // getResponseCode is what actually sends the request; the code itself is not used.
      con.getResponseCode();
    }
    catch (Exception x)
    {
      // A failure to give the licence back is only printed in debug mode and never reaches the
      // caller.
      if (debug)
      {
        x.printStackTrace();
      }
    }
  }

  public String getType()
  {
    return type;
  }
}
