/*
 * Reads repository/order-copy.xml into a TransformerDefinition through XMLJava and lets
 * TransformerGenerator write and compile its transformer into a temporary directory. It then loads
 * that class, configures it with the same definition and transforms a record parsed from
 * repository/order.xml. The output record must hold product and count and no item.
 */
package zenvizo.transform;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.junit.Test;

import zenvizo.convert.XMLJava;
import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.FileContent;

/**
 * A transformer written by TransformerGenerator from the sample definition,
 * compiled, and run as BaseTransformer runs it.
 */
public class TransformerTest
{
  @Test
  public void aGeneratedTransformerMapsTheFieldsOfARecord() throws Exception
  {
    TransformerDefinition tdef = new TransformerDefinition();
    XMLJava conv = new XMLJava();
    conv.setFormat("package.1=zenvizo.transform");
    conv.setFormat("package.2=zenvizo.server.deploy");
    conv.convert(FileContent.getContent("repository/order-copy.xml"), tdef);

    // The loader handed to generate holds each java.class.path entry but has a null parent, so
    // only those entries and the bootstrap classes are visible through it.
    ArrayList cp = new ArrayList();
    StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
    while (st.hasMoreTokens())
      cp.add(new File(st.nextToken()).toURI().toURL());
    File dir = Files.createTempDirectory("mapper").toFile();
    String[] errors = new TransformerGenerator().generate(tdef, dir.getPath(), new URLClassLoader((URL[])cp.toArray(new URL[0]), null));
    assertNull(errors == null ? null : String.join("\n", errors), errors);

    // The test's own loader is the parent, so the generated class implements the same Transformer
    // class that the cast on the next line uses.
    ClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, getClass().getClassLoader());
    Transformer t = (Transformer)loader.loadClass(tdef.getTransformerClassName()).newInstance();
    t.configure(tdef);
    DomMappedRecord in = DelegateRec.createMappedRecord(), out = DelegateRec.createMappedRecord();
    in.parse(new String(FileContent.getContent("repository/order.xml")));
    t.transform(new Object[] {in}, new Object[] {out});
    assertEquals("pen", out.getFirstValue("product"));
    assertEquals("3", out.getFirstValue("count"));
    assertNull(out.getFirstValue("item"));
  }
}
