package zenvizo.generator;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

import org.junit.Test;

/**
 * AAA writes the test pages of a Zenvizo session bean (a remote interface
 * over a SqlQueryMap) and the web.xml that refers to it.
 */
public class AAATest
{
  public static class Order implements java.io.Serializable
  {
    int id;
    public int getId() { return id; }
    public void setId(int i) { id = i; }
  }

  public interface OrderSqlQueryMap
  {
  }

  public interface OrderSess extends EJBObject, OrderSqlQueryMap
  {
    Order findByPrimaryKey(Integer id) throws RemoteException;
  }

  public interface OrderSessHome extends javax.ejb.EJBHome
  {
  }

  public interface Plain extends EJBObject
  {
    String hello(String name) throws RemoteException;
  }

  public interface PlainHome extends javax.ejb.EJBHome
  {
  }

  static String read(File f) throws Exception
  {
    return new String(Files.readAllBytes(f.toPath()));
  }

  /** runs AAA on the ejb-jar.xml of a session bean, gives the folder of its pages */
  static File pages(String ejbName, Class home, Class remote) throws Exception
  {
    File dir = Files.createTempDirectory("aaa").toFile(), ejbJar = new File(dir, "ejb-jar.xml");
    Files.write(ejbJar.toPath(), ("<ejb-jar><enterprise-beans><session><ejb-name>" + ejbName + "</ejb-name>"
      + "<home>" + home.getName() + "</home><remote>" + remote.getName() + "</remote>"
      + "</session></enterprise-beans></ejb-jar>").getBytes());
    File out = new File(dir, "web");
    AAA.main(new String[] {ejbJar.getPath(), ejbName, "-", ejbName, out.getPath()});
    return out;
  }

  @Test
  public void writesAPagePerMethodAndTheWebXml() throws Exception
  {
    File out = pages("Orders", OrderSessHome.class, OrderSess.class);
    String index = read(new File(out, "AAATest$OrderSess.jsp"));
    assertTrue(index, index.contains("<a href=findByPrimaryKey.jsp>findByPrimaryKey</a>"));
    String page = read(new File(out, "findByPrimaryKey.jsp"));
    assertTrue(page, page.contains("ctx.lookup(\"java:comp/env/ejb/Orders\")"));
    assertTrue(page, page.contains("<input name=\"_Param_1\">"));
    String web = read(new File(out, "WEB-INF/web.xml"));
    assertTrue(web, web.contains("<web-app>\n <display-name>Orders Zenvizo Application</display-name>"));
    assertTrue(web, web.contains("<ejb-ref-name>ejb/Orders</ejb-ref-name>"));
    assertTrue(web, web.contains("<ejb-link>Orders</ejb-link>"));
  }

  @Test
  public void aBeanWithoutQueryMapGetsItsPagesToo() throws Exception
  {
    String page = read(new File(pages("Plain", PlainHome.class, Plain.class), "hello.jsp"));
    assertTrue(page, page.contains("\t\tjava.lang.String _p1=null;"));
    // the page compiles: its lookup's and its home's exceptions are caught
    assertTrue(page, page.contains("\t} catch (javax.naming.NamingException e) {"));
    assertTrue(page, page.contains("\t} catch (javax.ejb.CreateException e) {"));
    // a second call's result is read at the place of the first
    assertTrue(page, page.contains("\t\tbean.subList(2,bean.size()).clear();"));
  }
}
