package zenvizo.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import zenvizo.install.Preth;
import zenvizo.sql.parser.SqlParser;

/**
 * The command-line tools of zenvizo.util, zenvizo.sql and zenvizo.install,
 * each through its main or the method that main calls.
 */
public class ToolsTest
{
  static File dir() throws Exception
  {
    return Files.createTempDirectory("tools").toFile();
  }

  static String read(File f) throws Exception
  {
    return new String(Files.readAllBytes(f.toPath()));
  }

  @Test
  public void toolLauncherRunsAToolInTheClientClassLoader() throws Exception
  {
    String printed = TestPorts.capture(() -> ToolLauncher.main(new String[] {"zenvizo.util.HexaString", "-e", "-v", "ABC", "--nodemon"}));
    assertEquals("414243\n", printed);
  }

  @Test
  public void zipUtilityCreatesAddsAndExtracts() throws Exception
  {
    File d = dir(), src = new File(d, "src"), out = new File(d, "out");
    new File(src, "sub").mkdirs();
    Files.write(new File(src, "sub/a.txt").toPath(), "alpha".getBytes());
    Files.write(new File(d, "b.txt").toPath(), "beta".getBytes());
    String zip = new File(d, "z.zip").getPath();
    ZipUtility.main(new String[] {"-c", "-d", src.getPath(), "-f", zip});
    ZipUtility.main(new String[] {"-a", "-z", new File(d, "b.txt").getPath(), "-n", "b.txt", "-f", zip});
    Files.write(new File(d, "b.txt").toPath(), "gamma".getBytes());
    ZipUtility.main(new String[] {"-a", "-z", new File(d, "b.txt").getPath(), "-n", "b.txt", "-f", zip});
    ZipUtility.main(new String[] {"-x", "-f", zip, "-d", out.getPath()});
    assertEquals("alpha", read(new File(out, "src/sub/a.txt")));
    assertEquals("the entry added again is replaced", "gamma", read(new File(out, "b.txt")));
  }

  @Test
  public void aGzippedStringComesBackWhole() throws Exception
  {
    String zipped = ZipUtility.gzip("alpha beta alpha beta");
    java.util.zip.GZIPInputStream in = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(zipped.getBytes("ISO-8859-1")));
    assertEquals("alpha beta alpha beta", new String(in.readAllBytes()));
  }

  @Test
  public void getoptGivesTheDefaultOfAnOptionLeftOff()
  {
    JBGetopt getopt = new JBGetopt("tool");
    getopt.addToken("o", "output", JBGetopt.OPTIONAL, JBGetopt.ARG_REQUIRED, "out.txt", null);
    getopt.addToken("v", "verbose", JBGetopt.OPTIONAL, JBGetopt.ARG_NONE);
    getopt.parseArgs(new String[] {"-v"});
    assertTrue(getopt.isPresent("v"));
    assertEquals("out.txt", getopt.getValue("o"));
  }

  @Test
  public void clusterUtilFindsTheStartedServer() throws Exception
  {
    HttpServer http = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/state", x -> {
      byte[] b = "one 127.0.0.1 8080 RUNNING STOPPED\ntwo localhost 8081 RUNNING STARTED\n".getBytes();
      x.sendResponseHeaders(200, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    http.start();
    try
    {
      File props = new File(dir(), "cluster.properties");
      Files.write(props.toPath(), ("a=127.0.0.1:" + http.getAddress().getPort() + ":admin:secret\n").getBytes());
      assertEquals("localhost\n", TestPorts.capture(() -> ClusterUtil.main(new String[] {props.getPath()})));
    }
    finally
    {
      http.stop(0);
    }
  }

  @Test
  public void prethDescribesTheServer() throws Exception
  {
    String box = Preth.preth("127.0.0.1");
    assertTrue(box, box.contains("*** Zenvizo Server description ***"));
    assertTrue(box, box.contains("Inet address: 127.0.0.1"));
    assertTrue(box, box.matches("(?s).*Zenvizo Id:.*\\n\\|  [0-9a-f]{20,}.*"));
  }

  @Test
  public void xmlColorRendersTheTagsAndAttributes() throws Exception
  {
    File xml = new File(dir(), "t.xml");
    Files.write(xml.toPath(), "<a x=\"1\">\n  <b>t</b>\n</a>".getBytes());
    String html = TestPorts.capture(() -> XmlColor.main(new String[] {xml.getPath()}));
    assertTrue(html, html.contains("&lt;<font color=green>a</font> <b>x</b>=<font color=blue>\"1\"</font>&gt;"));
    assertTrue(html, html.contains("&lt;<font color=green>b</font>&gt;t&lt;/<font color=green>b</font>&gt;"));
    Files.write(xml.toPath(), "<a><b>t</b></a>".getBytes());
    html = TestPorts.capture(() -> XmlColor.main(new String[] {xml.getPath()}));
    assertTrue("the only child is shown: " + html, html.contains("&lt;<font color=green>b</font>&gt;t&lt;/"));
  }

  @Test
  public void stringParserEndsTheRecordAtItsMarker() throws Exception
  {
    String printed = TestPorts.capture(() -> StringParser.main(new String[] {"a||b;c||d", "||", "-", "-", ";"}));
    assertTrue(printed, printed.contains("2 : <b> len : 2"));
    assertTrue(printed, printed.contains("To parse : c||d"));
  }

  @Test
  public void sqlParserFindsTheColumnOfEachParameter() throws Exception
  {
    assertEquals("[EMP.ID, EMP.DEPT]", SqlParser.GetParameterList("SELECT NAME FROM EMP WHERE ID=? AND DEPT=?").toString());
    assertEquals("[EMP.ID, EMP.NAME]", SqlParser.GetParameterList("INSERT INTO EMP (ID, NAME) VALUES (?, ?)").toString());
    assertEquals("[EMP.NAME, EMP.DEPT, EMP.CITY, EMP.ID]", SqlParser.GetParameterList("UPDATE EMP SET NAME=?, DEPT=?, CITY=? WHERE ID=?").toString());
    assertEquals("[EMP.ID]", SqlParser.GetParameterList("DELETE FROM EMP WHERE ID=?").toString());
    try
    {
      SqlParser.GetParameterList("SELEKT FROM");
      fail("parsed");
    }
    catch (Exception x)
    {
    }
  }

  @Test
  public void convertersTurnTheirInputAround() throws Exception
  {
    assertEquals("ABC\n", TestPorts.capture(() -> HexaString.main(new String[] {"-d", "-v", "414243"})));
    assertEquals("5d41402abc4b2a76b9719d911017c592\n", TestPorts.capture(() -> zenvizo.connector.convert.BytesHash.main(new String[] {"hello"})));
    assertEquals("[aB\n]\n", TestPorts.capture(() -> zenvizo.connector.convert.EscapeBytes.main(new String[] {"a\\102\\n"})));
    assertEquals(new java.util.Date(86400000L) + "\n", TestPorts.capture(() -> Long2Date.main(new String[] {"86400000"})));
    String encoded = MimeCodec.encode("caf\u00e9 cr\u00e8me");
    assertEquals("caf\u00e9 cr\u00e8me", MimeCodec.decode(encoded));
    File d = dir();
    Files.write(new File(d, "in.txt").toPath(), "abc".getBytes());
    URLUtility.SaveContent(new File(d, "in.txt").toURI().toString(), d.getPath(), "copy.txt");
    assertEquals("abc", read(new File(d, "copy.txt")));
    String cls = TestPorts.capture(() -> ClassFileUtility.main(new String[] {"target/classes/zenvizo/connector/cci/RequestReply.class"}));
    assertTrue(cls, cls.contains("zenvizo.connector.cci.RequestReply"));
    try
    {
      IsoUnicode.main(new String[] {"one"});
      fail("ran without output file");
    }
    catch (IllegalArgumentException x)
    {
    }
  }

  @Test
  public void smtpCheckerReadsTheGreetingOfTheServer() throws Exception
  {
    try (ServerSocket smtp = new ServerSocket(0))
    {
      new Thread(() -> {
        try (Socket s = smtp.accept())
        {
          new PrintStream(s.getOutputStream(), true).print("220 loopback ready\r\n");
          s.getInputStream().read();
        }
        catch (Exception x) {}
      }).start();
      String printed = TestPorts.capture(() -> SmtpChecker.main(new String[] {"127.0.0.1", Integer.toString(smtp.getLocalPort())}));
      assertTrue(printed, printed.contains("read [220 loopback ready]"));
    }
  }

  static void jar(File jar, String... classes) throws Exception
  {
    try (JarOutputStream out = new JarOutputStream(new java.io.FileOutputStream(jar)))
    {
      for (String c : classes)
      {
        out.putNextEntry(new JarEntry(c));
        out.write(ToolsTest.class.getClassLoader().getResourceAsStream(c).readAllBytes());
      }
    }
  }

  @Test
  public void versionBrowserWritesTheVersionFileAndFindsTheChangedJars() throws Exception
  {
    File home = dir(), lib = new File(home, "lib"), jar = new File(lib, "tools.jar");
    lib.mkdirs();
    // read once, when the version beans are first loaded; the other tools run without it
    System.setProperty("zenvizo.home", home.getPath());
    try
    {
      jar(jar, "zenvizo/util/HexaString.class", "zenvizo/util/Passwd.class");
      VersionBrowser.main(new String[] {"-f", home.getPath()});
      File version = new File(home, "zenvizo-version.xml");
      String xml = read(version);
      assertTrue(xml, xml.contains("<name>zenvizo.util.Passwd</name>") && xml.contains("<zenvizoVersion>1.0</zenvizoVersion>"));
      String same = TestPorts.capture(() -> VersionBrowser.main(new String[] {"-c", version.getPath()}));
      assertTrue(same, same.contains("Same version"));

      jar(jar, "zenvizo/util/HexaString.class");
      String diff = TestPorts.capture(() -> VersionBrowser.main(new String[] {"-c", version.getPath()}));
      assertTrue(diff, diff.contains("<name>zenvizo.util.Passwd</name>") && !diff.contains("HexaString"));

      Files.write(version.toPath(), xml.replace("<zenvizoVersion>1.0<", "<zenvizoVersion>0.9<").getBytes());
      try
      {
        VersionBrowser.main(new String[] {"-c", version.getPath()});
        fail("compared with another release");
      }
      catch (IllegalArgumentException x)
      {
        assertTrue(x.getMessage(), x.getMessage().startsWith("Not the same release"));
      }
    }
    finally
    {
      System.clearProperty("zenvizo.home");
    }
  }
}
