package zenvizo.record;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.ParseException;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvizo.connector.data.DBManagerRepository;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;

/**
 * The record engine on a folder repository and on a database repository of
 * two records: a delimited (HL7-style) ADT and an XML order.
 */
public class DataEngineTest
{
  static final String ADT = "MSH|^~\\&|LAB\rPID|1|DOE^JOHN";
  static final String ORDER = "<order><id>7</id><item>pen</item><quantity>3</quantity></order>";
  static File folder;

  static MessageQualifier mq(String name, String formula, String structure, int type)
  {
    MessageQualifier mq = new MessageQualifier();
    mq.setName(name);
    mq.setEnable(true);
    mq.setFormula(new String[] {formula});
    DomIndexedRecord rec = DelegateRec.createIndexedRecord();
    DomMetaDataImpl md = new DomMetaDataImpl();
    md.setXmlStructure(structure);
    md.setType(type);
    md.setRecordKey("SAMPLE");
    if (type == 0)
      md.put("header", "false");
    else
      md.put("delimiter", new String[] {"\r", "|", "^"});
    rec.setMetaData(md);
    rec.setRecordName(name);
    mq.setRecord(rec);
    return mq;
  }

  /** writes the two records with a repository of the engine */
  static void write(DomFsManagerRepository fs, DomDbManagerRepository db, Connection c) throws Exception
  {
    MessageQualifier[] mqs = {
      mq("ADT", "startsWith(\"MSH\")>0", "<ADT><MSH xmd-type=\"1\" xmd-recordKey=\"SAMPLE\" xmd-delimiter=\"|:^\"><segment/><encoding/><sender/></MSH>"
         + "<PID xmd-type=\"1\" xmd-recordKey=\"SAMPLE\" xmd-delimiter=\"|:^\"><segment/><setId xmd-field-maxlength=\"3\"/>"
         + "<name xmd-type=\"1\" xmd-recordKey=\"SAMPLE\" xmd-delimiter=\"^\"><family/><given/></name></PID></ADT>", 1),
      mq("order", "contains(\"<order\")>0", "<order><id/><item/><quantity/></order>", 0)};
    for (int i = 0; i < mqs.length; i++)
    {
      if (fs != null) fs.writeMQ("SAMPLE", mqs[i].getName(), mqs[i]);
      if (db != null) db.writeMQ(c, "SAMPLE", mqs[i].getName(), mqs[i]);
    }
  }

  @BeforeClass
  public static void repositories() throws Exception
  {
    folder = Files.createTempDirectory("repository").toFile();
    new File(folder, "SAMPLE").mkdir();
    write(new DomFsManagerRepository(folder.getPath()), null, null);
    Files.write(new File(folder, "dataManager.properties").toPath(), "1=key=SAMPLE,name=ADT\n2=key=SAMPLE,name=order\n".getBytes());
    Connection c = DriverManager.getConnection("jdbc:h2:mem:records;DB_CLOSE_DELAY=-1");
    DBManagerRepository.checkTables(c);
    write(null, new DomDbManagerRepository(c), c);
  }

  static void roundTrips(DataEngineImpl de) throws Exception
  {
    assertEquals("SAMPLE/ADT", de.identify(ADT, "SAMPLE"));
    assertEquals("SAMPLE/order", de.identify(ORDER, "SAMPLE"));
    assertNull(de.identify("nothing we know", "SAMPLE"));

    DomMappedRecord adt = (DomMappedRecord)de.getMappedRecord("ADT", "SAMPLE");
    adt.parse(ADT);
    assertEquals("JOHN", adt.getFirstValue("PID/name/given"));
    assertEquals(ADT, adt.assemble());

    DomIndexedRecord order = (DomIndexedRecord)de.getIndexedRecord("order", "SAMPLE");
    order.parse(ORDER);
    assertEquals(ORDER, order.assemble());
  }

  @Test
  public void folderRepository() throws Exception
  {
    roundTrips(new DataEngineImpl(folder.getPath(), false));
  }

  @Test
  public void databaseRepository() throws Exception
  {
    roundTrips(new DataEngineImpl(DriverManager.getConnection("jdbc:h2:mem:records"), false));
  }

  @Test
  public void errors() throws Exception
  {
    DataEngineImpl de = new DataEngineImpl(folder.getPath(), false);
    try
    {
      de.getIndexedRecord("none", "SAMPLE");
      fail();
    }
    catch (java.util.MissingResourceException x) {}

    DomIndexedRecord order = (DomIndexedRecord)de.getIndexedRecord("order", "SAMPLE");
    try
    {
      order.parse("MSH|not xml");
      fail();
    }
    catch (IllegalArgumentException x) {}

    DomMappedRecord adt = (DomMappedRecord)de.getMappedRecord("ADT", "SAMPLE");
    adt.parse("MSH|^~\\&|LAB\rPID|1234|DOE^JOHN");
    adt.getMetaData().put("validate", "true");
    adt.getMetaData().setValidator(RecordValidatorImpl.class.getName());
    try
    {
      ((DomRecordImpl)adt).validate();
      fail("a 4 character setId passed its 3 character maximum");
    }
    catch (ParseException x)
    {
      assertTrue(x.getMessage(), x.getMessage().contains("field overflow [1234]"));
    }
  }

  @Test
  public void aGroupOfDelimitedLinesIsParsedFromBytes() throws Exception
  {
    File dir = Files.createTempDirectory("repository").toFile();
    new File(dir, "SAMPLE").mkdir();
    MessageQualifier mq = mq("BATCH", "startsWith(\"HDR\")>0", "<BATCH xmd-type=\"1\" xmd-parser=\"" + GroupDelimiterParser.class.getName() + "\">"
      + "<HDR xmd-type=\"2\" xmd-recordKey=\"SAMPLE\"><tag xmd-position=\"0\" xmd-length=\"3\"/><count xmd-position=\"3\" xmd-length=\"2\"/></HDR>"
      + "<LINE xmd-type=\"1\" xmd-recordKey=\"SAMPLE\" xmd-delimiter=\"|\"><item/><quantity/></LINE></BATCH>", 1);
    ((DomIndexedRecord)mq.getRecord()).getMetaData().put("delimiter", new String[] {"\r"});
    new DomFsManagerRepository(dir.getPath()).writeMQ("SAMPLE", "BATCH", mq);
    Files.write(new File(dir, "dataManager.properties").toPath(), "1=key=SAMPLE,name=BATCH\n".getBytes());
    DataEngineImpl de = new DataEngineImpl(dir.getPath(), false);
    DomMappedRecord batch = (DomMappedRecord)de.getMappedRecord("BATCH", "SAMPLE");
    batch.parse("HDR02\rpen|3".getBytes());
    assertEquals("02", batch.getFirstValue("HDR/count"));
    assertEquals("3", batch.getFirstValue("LINE/quantity"));
  }
}
