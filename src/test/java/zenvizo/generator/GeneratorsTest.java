package zenvizo.generator;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.ZipUtility;

/**
 * AppGenerator and PortGenerator on the sample Terminal connector
 * (connectors/terminal: the operations signon and accounts).
 */
public class GeneratorsTest
{
  static File rar(File dir) throws Exception
  {
    File rar = new File(dir, "terminal.rar");
    JarUtility.CreateJar(rar.getPath(), FileUtility.listFiles("connectors/terminal"), "connectors/terminal");
    return rar;
  }

  static File unzip(File archive, File dir) throws Exception
  {
    ZipUtility.Unzip(archive, dir);
    return dir;
  }

  static String read(File f) throws Exception
  {
    return new String(Files.readAllBytes(f.toPath()));
  }

  /** runs AppGenerator on the sample for the connection factory Terminal, and unpacks the ear */
  static File application(File dir, int type) throws Exception
  {
    AppGenerator ag = new AppGenerator(rar(dir), new File(dir, "AppTerminal.ear"));
    ag.setConnectionFactoryName("Terminal");
    ag.setGenerate(type);
    assertTrue(ag.process());
    return unzip(new File(dir, "AppTerminal.ear"), new File(dir, "ear"));
  }

  @Test
  public void anApplicationPacksTheBeanOfTheOperationsWithItsPagesAndTheConnector() throws Exception
  {
    File dir = Files.createTempDirectory("app").toFile();
    File ear = application(dir, CodeGenerator.GENERATE_APP);
    assertTrue(new File(ear, "terminal.rar").isFile());
    String app = read(new File(ear, "META-INF/application.xml"));
    assertTrue(app, app.contains("<connector>terminal.rar</connector>") && app.contains("<ejb>TerminalEjb.jar</ejb>")
      && app.contains("<web-uri>TerminalJsp.war</web-uri>"));
    File jar = unzip(new File(ear, "TerminalEjb.jar"), new File(dir, "jar"));
    ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
    Class remote = loader.loadClass("terminal.TerminalBean");
    assertEquals("terminal.SignonRecord", remote.getMethod("signon").getReturnType().getName());
    assertEquals("terminal.AccountsRecord", remote.getMethod("accounts").getReturnType().getName());
    loader.loadClass("terminal.TerminalBeanHome");
    Class ejb = loader.loadClass("terminal.TerminalBeanEJB");
    assertNotNull(ejb.getMethod("signon"));
    assertNotNull(ejb.getMethod("accounts"));
    File war = unzip(new File(ear, "TerminalJsp.war"), new File(dir, "war"));
    for (String page : new String[] {"index.jsp", "signon.jsp", "accounts.jsp"})
      assertTrue(page, new File(war, page).isFile());
    assertTrue(read(new File(war, "accounts.jsp")).contains("bean.accounts()"));
  }

  @Test
  public void theWebToHostApplicationPacksTheTerminalGatewayBean() throws Exception
  {
    File ear = application(Files.createTempDirectory("w2h").toFile(), CodeGenerator.GENERATE_W2H);
    List bean = JarUtility.ListJar(new File(ear, "w2hbean.jar"));
    assertTrue(bean.toString(), bean.contains("zenvizo/web2host/TerminalGWEJB.class"));
    assertTrue(new File(ear, "web.war").isFile());
    String ejb = new String(JarUtility.getContent(new File(ear, "w2hbean.jar"), "META-INF/ejb-jar.xml"));
    assertTrue(ejb, ejb.contains("<ejb-class>zenvizo.web2host.TerminalGWEJB</ejb-class>"));
  }

  @Test
  public void aPortIsCompiledIntoTheConnectorUnderTheNameGiven() throws Exception
  {
    File dir = Files.createTempDirectory("port").toFile();
    PortGenerator pg = new PortGenerator(rar(dir), null);
    pg.setConnectionFactoryName("screens");
    pg.setOutputDirectory(dir.getPath());
    assertTrue(pg.process());
    File rar = new File(dir, "Screens.rar");
    List entries = JarUtility.ListJar(rar);
    assertTrue(entries.toString(), entries.contains("screens/ScreensPort.class") && !entries.contains("screens/ScreensPort.java"));
    String ra = new String(JarUtility.getContent(rar, "META-INF/ra.xml"));
    assertTrue(ra, ra.contains("<display-name>Screens</display-name>"));
  }

  @Test
  public void anOperationThatTheRepositoryDoesNotHoldIsRefused() throws Exception
  {
    File dir = Files.createTempDirectory("oper").toFile();
    AppGenerator ag = new AppGenerator(rar(dir), new File(dir, "App.ear"));
    ag.setOperation("signon,transfer");
    try
    {
      ag.process();
      fail("generated an operation that the repository does not hold");
    }
    catch (IllegalArgumentException x)
    {
      assertEquals("transfer: no such operation in terminal.rar", x.getMessage());
    }
  }
}
