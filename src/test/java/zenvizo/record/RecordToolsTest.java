/*
 * Runs the command-line mains of the record engine on the sample files under conf and repository,
 * relative to the working directory. TestPorts.capture collects their standard output for the
 * asserts. XmlDispatcher is driven through extract: the values an XPath selects move into files of
 * their own, and the returned XML refers to those files instead of the values.
 */
package zenvizo.record;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import zenvizo.util.TestPorts;
import zenvizo.util.XmlDispatcher;

/**
 * The mains of the record engine on the sample repository.
 */
public class RecordToolsTest
{
  @Test
  public void dataEngineStandaloneRecognizesTheMessageAndAssemblesItBack() throws Exception
  {
    // The HPRIM sample is recognised as an ORN segment and printed back assembled, with its \r
    // separators.
    String out = TestPorts.capture(() -> DataEngineStandalone.main(new String[] {"conf/repository.xml", "repository/orn.hprim"}));
    assertTrue(out, out.contains("SEG ORN"));
    assertTrue(out, out.contains("H|^~\\&|MSG001|LAB\rOBR|1|ORD-42|GLU^Glucose"));
  }

  @Test
  public void xmlAssemblerIndentsTheRecord() throws Exception
  {
    String out = TestPorts.capture(() -> XmlAssembler.main(new String[] {"repository/order.xml"}));
    // Each child is indented by one space under its parent.
    assertTrue(out, out.contains("<order>\n <id>7</id>\n <item>pen</item>\n <quantity>3</quantity>"));
  }

  @Test
  public void xmlUtilityTellsTheRootOfAnXmlFile() throws Exception
  {
    // isXml prints the name of the root element followed by a newline.
    assertEquals("order\n", TestPorts.capture(() -> XmlUtility.main(new String[] {"isXml", "repository/order.xml"})));
  }

  @Test
  public void xmlDispatcherMovesTheSelectedValuesIntoFiles() throws Exception
  {
    File dir = Files.createTempDirectory("dispatch").toFile();
    XmlDispatcher d = new XmlDispatcher();
    d.setVerbose(false);
    String xml = d.extract(new ByteArrayInputStream(Files.readAllBytes(new File("repository/order.xml").toPath())), dir.getPath(), "//item");
    File[] files = dir.listFiles();
    assertEquals(1, files.length);
    assertEquals("pen", new String(Files.readAllBytes(files[0].toPath())));
    // The returned XML names the extracted file in place of the value "pen", which is no longer
    // present.
    assertTrue(xml, xml.contains(files[0].getName()) && !xml.contains("pen"));
  }

  @Test
  public void theDeveloperMainsRunOnTheSample() throws Exception
  {
    // XPt leaves dom.ser in the working directory. The finally block deletes it even when an
    // assertion fails.
    File ser = new File("dom.ser");
    try
    {
      String out = TestPorts.capture(() -> XPt.main(new String[] {"repository/order.xml"}));
      assertTrue(out, out.contains("LEN 0"));
      assertTrue("the DOM saved", ser.length() > 0);
    }
    finally
    {
      ser.delete();
    }
    // DomChecker.main is wrapped so that any Throwable it throws is rethrown as an Exception the
    // lambda can pass on. Run with no arguments, it is expected to print nothing.
    assertEquals("", TestPorts.capture(() -> {
      try
      {
        DomChecker.main(new String[0]);
      }
      catch (Throwable t)
      {
        throw new Exception(t);
      }
    }));
  }
}
