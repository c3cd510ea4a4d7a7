package zenvizo.process;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import zenvizo.convert.XMLJava;
import zenvizo.process.bpel.trace.ExecEmpty;
import zenvizo.process.bpel.trace.ExecStart;
import zenvizo.process.bpel.trace.ExecStateChange;
import zenvizo.process.bpel.trace.TraceReader;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomIndexedRecordImpl;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.server.system.bpm.backer.ActivityBacker;
import zenvizo.server.system.bpm.backer.WorkData;
import zenvizo.util.TestPorts;
import zenvizo.util.ToolLauncher;

/**
 * The process tools, each through the methods its main calls, and the work
 * forms of the human activities.
 */
public class ProcessToolsTest
{
  static final String FORM = "<validation>"
    + "<amount name=\"Amount\" input=\"true\" required=\"true\">120</amount>"
    + "<due type=\"date\" input=\"true\">2026:12:24 09:15:00:000</due>"
    + "<note>checked</note>"
    + "<decision type=\"select-one-radio\" input=\"true\"><choice>accept</choice><choice>refuse</choice></decision>"
    + "</validation>";

  /** runs the code with zenvizo.base set to that folder, then sets it back */
  static void withBase(File base, TestPorts.Main code) throws Exception
  {
    String saved = System.getProperty("zenvizo.base");
    System.setProperty("zenvizo.base", base.getPath());
    try
    {
      code.run();
    }
    finally
    {
      if (saved == null)
        System.clearProperty("zenvizo.base");
      else
        System.setProperty("zenvizo.base", saved);
    }
  }

  @Test
  public void formGeneratorWritesTheFormsOfAnActivity() throws Exception
  {
    File base = Files.createTempDirectory("bpm").toFile();
    withBase(base, () -> {
      ActivityBacker ab = new ActivityBacker();
      ab.setProcess("work2");
      ab.setProcessDescription("the work2 process");
      ab.setActivity("validation");
      ab.setDescription("validates the \"amount\" in #{currency}");
      DomIndexedRecordImpl rec = (DomIndexedRecordImpl)DelegateRec.createIndexedRecord();
      rec.parse(FORM.getBytes());
      FormGenerator fg = new FormGenerator();
      fg.generateForm(ab, rec);
      fg.generateActHelpForm(ab);
      File dir = new File(base, "apps/work2/bpm-work/validation");
      String form = new String(Files.readAllBytes(new File(dir, "execute.jsp.gen").toPath()));
      assertTrue(form, form.contains("<h:outputText value=\"Amount\" />\n  <h:inputText value=\"#{contextBacker.workData[0].value}\" id=\"amount0\""));
      assertTrue(form, form.contains("<t:inputDate value=\"#{contextBacker.workData[1].value}\" styleClass=\"text-input\""));
      assertTrue(form, form.contains("<h:outputText value=\"#{contextBacker.workData[2].value}\" id=\"note2\" />"));
      assertTrue(form, form.contains("<h:selectOneRadio value=\"#{contextBacker.workData[3].value}\""));
      String help = new String(Files.readAllBytes(new File(dir, "help.jsp.gen").toPath()));
      assertTrue(help, help.contains("the work2 process") && help.contains("<h:outputText value=\"validates the \\\"amount\\\" in \\#{currency}\" />"));

      rec = (DomIndexedRecordImpl)DelegateRec.createIndexedRecord();
      rec.parse("<validation><choice type=\"pie-chart\"><a>1</a></choice></validation>".getBytes());
      try
      {
        fg.generateForm(ab, rec);
        fail("a list of an unknown type");
      }
      catch (IllegalArgumentException x)
      {
        assertEquals("pie-chart", x.getMessage());
      }
    });
  }

  @Test
  public void aWorkFormIsReadAndWrittenBackFieldByField() throws Exception
  {
    DomMappedRecord rec = DelegateRec.createMappedRecord();
    ((DomMappedRecordImpl)rec).parse(FORM.getBytes());
    NormalizedMessage nm = new NormalizedMessage("validation");
    nm.setContent(rec);
    List form = GenUtility.getWorkForm(nm);
    assertEquals(4, form.size());
    WorkData amount = (WorkData)form.get(0), due = (WorkData)form.get(1), note = (WorkData)form.get(2), decision = (WorkData)form.get(3);
    assertEquals("120", amount.getValue());
    assertEquals(7, due.getType());
    assertEquals("2026:12:24 09:15:00:000", due.getStringValue());
    assertArrayEquals(new String[] {"accept", "refuse"}, (Object[])decision.getValue());

    amount.setValue("250");
    due.setStringValue("2027:01:05 10:30:00:000");
    note.setValue((String)null);
    decision.setValue(new String[] {"refuse", ""});
    GenUtility.setWorkForm(form, nm);
    assertEquals("a field left without value is not written back", 3, form.size());
    assertEquals("250", rec.getFirstValue("amount"));
    assertEquals("2027:01:05 10:30:00:000", rec.getFirstValue("due"));
    assertEquals("checked", rec.getFirstValue("note"));
    DomMappedRecord choices = (DomMappedRecord)rec.getFirst("decision");
    assertEquals(1, choices.size());
    assertEquals("refuse", choices.getFirstValue("decision"));
  }

  static final String PROCESS = "<process name=\"order\">"
    + "<definitions>"
    + "<message name=\"order-in\" uri=\"args:submit(java.lang.String)\"/>"
    + "<message name=\"order-out\" uri=\"java:java.lang.String\"/>"
    + "<message name=\"approval\" uri=\"args:approve(java.lang.String)\"/>"
    + "<port name=\"client\" type=\"ejb\" uri=\"ejb:order\">"
    + "<operation name=\"submit\" input=\"order-in\" output=\"order-out\" signature=\"submit(java.lang.String)\"/>"
    + "<operation name=\"approve\" input=\"approval\" signature=\"approve(java.lang.String)\"/>"
    + "</port></definitions>"
    + "<scope name=\"main\" sequence-number=\"0\"><sequence name=\"steps\" sequence-number=\"1\">"
    + "<receive name=\"take\" sequence-number=\"2\" port-name=\"client\" operation-name=\"submit\" create-instance=\"true\"/>"
    + "<if name=\"big\" sequence-number=\"3\" condition=\"isMessageNotNull(&quot;order-in&quot;)\">"
    + "<sequence name=\"check\" sequence-number=\"4\"><empty name=\"checked\" sequence-number=\"5\"/></sequence></if>"
    + "<pick name=\"decide\" sequence-number=\"6\">"
    + "<on-message name=\"yes\" port-name=\"client\" operation-name=\"approve\">"
    + "<sequence name=\"approved\" sequence-number=\"7\"><empty name=\"ok\" sequence-number=\"8\"/></sequence></on-message>"
    + "<on-alarm name=\"late\"><timeout for-condition=\"86400000\"/>"
    + "<sequence name=\"late\" sequence-number=\"9\"><empty name=\"expired\" sequence-number=\"10\"/></sequence></on-alarm></pick>"
    + "<reply name=\"answer\" sequence-number=\"11\" port-name=\"client\" operation-name=\"submit\"/>"
    + "</sequence></scope></process>";

  static String read(File f) throws Exception
  {
    return new String(Files.readAllBytes(f.toPath()));
  }

  @Test
  public void processGeneratorCompilesAProcessIntoItsEjb() throws Exception
  {
    File dir = Files.createTempDirectory("process").toFile(), xml = new File(dir, "order.xml");
    Files.write(xml.toPath(), PROCESS.replace("</port></definitions>", "</port><port name=\"out\" type=\"jms\" uri=\"jms:jms/qcf#orders\">"
      + "<config-property><config-property-name>user</config-property-name><config-property-value>bob</config-property-value></config-property>"
      + "<config-property><config-property-name>password</config-property-name><config-property-value>s3cret</config-property-value></config-property>"
      + "</port></definitions>").getBytes());
    withBase(dir, () -> {
      ToolLauncher.main(new String[] {"zenvizo.process.ProcessGenerator", xml.getPath(), dir.getPath(), "--nodemon"});
    });
    File ejb = new File(dir, "order/orderBpEjb");
    String runtime = read(new File(ejb, "META-INF/zenvizo-ejb-jar.xml"));
    assertTrue(runtime, runtime.contains("<encrypted-password>" + zenvizo.util.Cipher.crypt("WL", "s3cret") + "</encrypted-password>"));
    for (String c : new String[] {"Order", "OrderEngine", "OrderEjb", "OrderHome", "Deployer"})
      assertTrue(c, new File(ejb, "order/" + c + ".class").exists());
    String engine = read(new File(ejb, "order/OrderEngine.java"));
    assertTrue(engine, engine.contains("\tvoid execIf3() throws Exception {") && engine.contains("\t\t\texecSequence4();"));
    assertTrue(engine, engine.contains("\t\t\t\t\taddTimer(6,false);\n\t\t\t\t\tthrow new ExitException(\"async\");"));
    assertTrue(engine, engine.contains("\t\tif(branch==1) {\n\t\t\tif(stackElement.getReplay()==false)\n\t\t\t\tforceSequence(9);"));
    String ejbJar = read(new File(ejb, "META-INF/ejb-jar.xml"));
    assertTrue(ejbJar, ejbJar.contains("<ejb-name>ejb/order</ejb-name>\n   <home>order.OrderHome</home>\n   <remote>order.OrderEjb</remote>\n   <ejb-class>order.Order</ejb-class>"));
    String app = read(new File(dir, "order/META-INF/application.xml"));
    assertTrue(app, app.contains("<ejb>orderBpEjb.jar</ejb>") && app.indexOf("<ejb>") == app.lastIndexOf("<ejb>"));

    XMLJava conv = new XMLJava();
    conv.setFormat("package.1=zenvizo.process.bpel");
    conv.setFormat("map-all.receive=activity");
    zenvizo.process.bpel.Process proc = new zenvizo.process.bpel.Process();
    conv.convert(PROCESS.replace("args:submit", "record:SAMPLE/order").getBytes(), proc);
    proc.sort();
    proc.setParent(null);
    try
    {
      new ProcessGenerator(proc, new File(dir, "bad").getPath(), "rmi://localhost:1099/").generate();
      fail("a session input that is not a method");
    }
    catch (IllegalArgumentException x)
    {
      assertTrue(x.getMessage(), x.getMessage().startsWith("Session method for client submit order-in"));
    }
  }

  @Test
  public void aFaultThrownByAnInvokedMethodKeepsItsName() throws Exception
  {
    try
    {
      new ProcessEngine("order").processInvokeError(
        new java.lang.reflect.InvocationTargetException(new FaultException("late", 6, "too late")), "check", 3);
      fail("no fault");
    }
    catch (FaultException x)
    {
      assertEquals("late", x.getName());
    }
  }

  @Test
  public void traceReaderReadsTheRecordsOfATrace() throws Exception
  {
    File base = Files.createTempDirectory("trace").toFile(), logs = new File(base, "logs");
    logs.mkdir();
    Files.write(new File(logs, "order_0001.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\" ?>\n"
      + "<exec-process name=\"order\">\n"
      + "<exec-start>\n <process>order</process>\n <session-id>0001</session-id>\n <date>2026:12:10 10:00:00:000</date>\n</exec-start>\n"
      + "<passivated>2026:12:10 10:00:01:000</passivated>\n"
      + "<exec-empty name=\"checked\">\n <id>3</id>\n <name>checked</name>\n <sequence>5</sequence>\n</exec-empty>\n"
      + "</exec-process>\n").getBytes());
    withBase(base, () -> {
      assertEquals("order_0001.xml", TraceReader.getTrace("order", "0001"));
      assertNull(TraceReader.getTrace("order", "0002"));
      TraceReader tr = new TraceReader("order_0001.xml");
      assertEquals("0001", ((ExecStart)tr.readRecord()).getSessionId());
      assertEquals("passivated", ((ExecStateChange)tr.readRecord()).getStatus());
      ExecEmpty empty = (ExecEmpty)tr.readRecord();
      assertEquals("checked", empty.getName());
      assertEquals(5, empty.getSequence());
      assertNull(tr.readRecord());
      tr.close();
    });
  }

  @Test
  public void docGeneratorDescribesADeployedProcess() throws Exception
  {
    File base = Files.createTempDirectory("doc").toFile(), meta = new File(base, "apps/order/META-INF");
    meta.mkdirs();
    new File(base, "conf").mkdir();
    Files.write(new File(meta, "process.xml").toPath(), PROCESS.getBytes());
    Files.write(new File(meta, "jeefs.xml").toPath(), "<jms-server/>".getBytes());
    Files.write(new File(meta, "resources.xml").toPath(), "<resources/>".getBytes());
    Files.write(new File(meta, "zenvizo-ea.xml").toPath(), "<zenvizo-ea/>".getBytes());
    Files.write(new File(base, "conf/server.xml").toPath(), "<zenvizo-server/>".getBytes());
    DocGenerator gen = new DocGenerator();
    gen.setProcessName("order");
    gen.setZenvizoBase(base.getPath());
    gen.generate();
    assertTrue(new File(meta, "documentation.pdf").length() > 0);
    assertTrue(new File(meta, "documentation.rtf").length() > 0);
    String html = read(new File(meta, "documentation.html")).replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ");
    assertTrue(html, html.contains("Receive - take the message order-out is received from the operation submit of the application component client"));
    assertTrue(html, html.contains("Pick - decide yes the message is sent to the operation approve"));
    assertTrue(html, html.contains("an alert late is raised when no message is received after 1 day(s)"));
  }

  @Test
  public void theSampleProcessRunsUnderTheHostExampleAndResumesInTheBranchOfWhatCame() throws Exception
  {
    File base = Files.createTempDirectory("bpm").toFile();
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    withBase(base, () -> {
      ToolLauncher.main(new String[] {"zenvizo.transform.TransformerGenerator", "repository/order-id.xml", "--nodemon"});
      ToolLauncher.main(new String[] {"zenvizo.process.ProcessGenerator", "bpm/order.xml", base.getPath(), "--nodemon"});
      ProcessHost host = new ProcessHost(base);
      assertEquals("the reply assigned from the order", "A-100", host.call("submit", "A-100"));
      String approved = host.session();
      host.call("approve", "A-100");
      assertEquals("the approval correlated to the order's session", approved, host.session());
      host.call("submit", "C-300");
      String late = host.session();
      String log = TestPorts.capture(host::fireAlarm);
      assertTrue(log, log.contains("tooLate: order not decided in time id=" + late + " application=order sub-module=alert")
        && log.contains("ue-order=late"));
      String trace = read(new File(base, "logs/order-" + approved + ".xml"));
      assertTrue(trace, trace.contains("<exec-enter-sequence name=\"approved\">") && trace.contains("<exec-end>"));
      trace = read(new File(base, "logs/order-" + late + ".xml"));
      assertTrue(trace, trace.contains("<exec-enter-sequence name=\"late\">") && !trace.contains("name=\"approved\""));
    });
    Thread.currentThread().setContextClassLoader(loader);
  }
}
