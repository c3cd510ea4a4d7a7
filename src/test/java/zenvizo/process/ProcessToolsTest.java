package zenvizo.process;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import zenvizo.record.DelegateRec;
import zenvizo.record.DomIndexedRecordImpl;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.server.system.bpm.backer.ActivityBacker;
import zenvizo.server.system.bpm.backer.WorkData;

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

  @Test
  public void formGeneratorWritesTheFormsOfAnActivity() throws Exception
  {
    File base = Files.createTempDirectory("bpm").toFile();
    String saved = System.getProperty("zenvizo.base");
    System.setProperty("zenvizo.base", base.getPath());
    try
    {
      ActivityBacker ab = new ActivityBacker();
      ab.setProcess("work2");
      ab.setProcessDescription("the work2 process");
      ab.setActivity("validation");
      ab.setDescription("validates the amount");
      DomIndexedRecordImpl rec = (DomIndexedRecordImpl)DelegateRec.createIndexedRecord();
      rec.parse(FORM.getBytes());
      FormGenerator fg = new FormGenerator();
      fg.generateForm(ab, rec);
      fg.generateActHelpForm(ab);
      File dir = new File(base, "apps/work2/bpm-work/validation");
      String form = new String(Files.readAllBytes(new File(dir, "execute.jsp.gen").toPath()));
      assertTrue(form, form.contains("<h:outputText value=\"Amount\" />\n  <h:inputText value=\"#{contextBacker.workData[0].value} *\" id=\"amount0\""));
      assertTrue(form, form.contains("<t:inputDate value=\"#{contextBacker.workData[1].value}\" styleClass=\"text-input\""));
      assertTrue(form, form.contains("<h:outputText value=\"#{contextBacker.workData[2].value}\" id=\"note2\" />"));
      assertTrue(form, form.contains("<h:selectOneRadio value=\"#{contextBacker.workData[3].value}\""));
      String help = new String(Files.readAllBytes(new File(dir, "help.jsp.gen").toPath()));
      assertTrue(help, help.contains("the work2 process") && help.contains("validates the amount"));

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
}
