/*
 * Checks that XMLJava fills Java beans from XML. Element names reach bean properties in both
 * camelCase and hyphenated spelling, and an attribute sets a property just as a child element
 * does. Repeated elements fill arrays, and a content-type="base64" root puts its decoded text into
 * a byte[] property. The target is either a passed instance or a class found through package.N
 * format directives. Malformed XML and an unresolvable root are both refused with
 * IllegalArgumentException.
 */
package zenvizo.convert;

import static org.junit.Assert.*;

import org.junit.Test;

import zenvizo.connector.JbServices;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ExternalConfig;

public class XMLJavaTest
{
  /**
   * A plain bean with a byte array and a string array. It checks base64 decoding and the
   * collection of repeated elements.
   */
  public static class Blob
  {
    byte[] data;
    String[] names;
    public void setData(byte[] d) { data = d; }
    public byte[] getData() { return data; }
    public void setNames(String[] n) { names = n; }
    public String[] getNames() { return names; }
  }

  @Test
  public void readsNestedBeansArraysAndBase64()
  {
    // Both spellings of configProperty land in the same array, and the attribute on the second
    // external-config sets its implementation. The two external config elements give a two-element
    // array.
    String xml = "<JbServices><!--JavaClass zenvizo.connector.JbServices-->"
      + "<externalConfig><implementation>a.B</implementation><autoEnable>true</autoEnable><pause>20</pause>"
      + "<configProperty><configPropertyName>port</configPropertyName><configPropertyValue>1</configPropertyValue></configProperty>"
      + "<config-property><config-property-name>path</config-property-name><config-property-value> x </config-property-value></config-property>"
      + "</externalConfig><external-config implementation=\"c.D\"/></JbServices>";
    JbServices jbs = (JbServices)new XMLJava().convert(xml, new JbServices());
    ExternalConfig[] ec = jbs.getExternalConfig();
    assertEquals(2, ec.length);
    assertEquals("a.B", ec[0].getImplementation());
    assertTrue(ec[0].getAutoEnable());
    assertEquals(20, ec[0].getPause());
    // The surrounding spaces of the value are kept, not trimmed.
    assertEquals(" x ", ConfigProperty.getValue("path", ec[0].getConfigProperty()));
    assertEquals("c.D", ec[1].getImplementation());
    // The second config sets no autoEnable, so it keeps the false default.
    assertFalse(ec[1].getAutoEnable());

    // The root's text between elements goes to data, decoded from base64 to "hello" as asserted.
    // The two names elements become a two-element array in document order.
    Blob b = (Blob)new XMLJava().convert("<Blob content-type=\"base64\"><data></data>aGVsbG8=<names>x</names><names>y</names></Blob>", new Blob());
    assertEquals("hello", new String(b.getData()));
    assertArrayEquals(new String[] {"x", "y"}, b.getNames());
  }

  @Test
  public void packageDirectivePicksTheClass()
  {
    XMLJava conv = new XMLJava();
    // No target instance is passed, so the class comes from the directives. The cast below
    // requires external-config to resolve to ExternalConfig in the second package.
    conv.setFormat("package.1=zenvizo.nothing");
    conv.setFormat("package.2=zenvizo.server.deploy.runtime");
    Object o = conv.convert("<external-config><pause>3</pause></external-config>".getBytes());
    assertEquals(3, ((ExternalConfig)o).getPause());
    try
    {
      // A root that no listed package can supply is refused, and the message names the element.
      conv.convert("<unknown-bean/>");
      fail();
    }
    catch (IllegalArgumentException x)
    {
      assertTrue(x.getMessage().contains("unknown-bean"));
    }
  }

  @Test(expected = IllegalArgumentException.class)
  public void malformedXmlIsRefused()
  {
    // The external-config element is never closed, so the document is not well-formed.
    new XMLJava().convert("<jb-services><external-config></jb-services>", new JbServices());
  }
}
