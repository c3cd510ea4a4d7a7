package zenvizo.connector.data;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;

import org.junit.Test;

import zenvizo.server.system.data.DataManagerServer;
import zenvizo.util.SerializeData;

public class ScreenToolsTest
{
  static final String SIGN_ON = "ZENVIZO HOST - SIGN ON\nUSER:\n";

  @Test
  public void theRecognizerMatchesAScreenToItsFormulaAndRejectsAnother()
  {
    Recognizer r = new Recognizer();
    assertTrue(r.verify("contains(\"SIGN ON\")>0", SIGN_ON) >= 0);
    assertEquals(-1, r.verify("contains(\"MENU\")>0", SIGN_ON));
  }

  @Test
  public void aScreenQualifierSerializedFromXmlKeepsItsFormula() throws Exception
  {
    File dir = Files.createTempDirectory("sq").toFile();
    File xml = new File(dir, "signon.xml");
    Files.write(xml.toPath(), "<screen-qualifier><name>SIGNON</name><formula>contains(\"SIGN ON\")&gt;0</formula></screen-qualifier>".getBytes());
    SerializeData.main(new String[] {"-f", xml.getPath()});
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, "signon.ser"))))
    {
      ScreenQualifier sq = (ScreenQualifier)in.readObject();
      assertEquals("SIGNON", sq.getName());
      assertTrue(new Recognizer().verify(sq.getFormula(), SIGN_ON) >= 0);
    }
    String back = zenvizo.util.TestPorts.capture(() -> SerializeData.main(new String[] {"-r", new File(dir, "signon.ser").getPath()}));
    assertTrue("and back to XML: " + back, back.contains("SIGNON"));
  }

  @Test
  public void theOclParserSplitsAFormulaAndRefusesAStrayWord() throws Exception
  {
    String out = zenvizo.util.TestPorts.capture(() -> OclParser.main(new String[] {"startsWith(\"MSH\")>0"}));
    assertTrue(out, out.contains("name 0 : startsWith\nname 1 : 0"));
    assertTrue(out, out.contains("OE : startsWith(\"MSH\")>0"));
    out = zenvizo.util.TestPorts.capture(() -> OclParser.main(new String[] {"size = \"abc\""}));
    assertTrue(out, out.contains("java.text.ParseException: abc"));
  }

  @Test
  public void extractDataWritesTheRecordsOfTheServersRepositoryAsAFolder() throws Exception
  {
    DataManagerServer.main(new String[] {"4001", "conf/repository.xml"});
    File dir = Files.createTempDirectory("extract").toFile();
    ExtractData.main(new String[] {dir.getPath()});
    for (String ser : new String[] {"HL7_MSG/ADT-A00.ser", "HPRIM_MSG/ORN.ser", "SAMPLE/order.ser"})
    {
      try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, ser))))
      {
        assertTrue(ser, in.readObject() instanceof MessageQualifier);
      }
    }
    String props = new String(Files.readAllBytes(new File(dir, "dataManager.properties").toPath()));
    assertTrue(props, props.contains("SAMPLE.1=order.ser") && props.contains("HL7_MSG.1=ADT-A00.ser"));
  }
}
