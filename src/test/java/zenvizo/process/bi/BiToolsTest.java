package zenvizo.process.bi;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;

import org.junit.Test;

import zenvizo.tools.SqlLess;

public class BiToolsTest
{
  static void write(File f, String s) throws Exception
  {
    Files.write(f.toPath(), s.getBytes());
  }

  @Test
  public void theSchemaIsCreatedOnceAndReportedOn() throws Exception
  {
    File dir = Files.createTempDirectory("bi").toFile();
    String url = "jdbc:h2:" + new File(dir, "db").getAbsolutePath();
    write(new File(dir, "schema.sql"), "create table INVOICE (ID int, TOTAL double);\n");
    write(new File(dir, "res.xml"), "<jdbc-resource><driver>org.h2.Driver</driver><jdbc-source><jndi-name>bi</jndi-name>"
      + "<config-property><config-property-name>url</config-property-name><config-property-value>" + url
      + "</config-property-value></config-property></jdbc-source></jdbc-resource>");
    SchemaManager.main(new String[] {dir.getPath(), new File(dir, "res.xml").getPath()});
    try (Connection con = DriverManager.getConnection(url))
    {
      con.createStatement().executeUpdate("insert into INVOICE values (42, 1250.0), (43, 310.5)");
      Files.copy(new File(dir, "schema.sql").toPath(), new File(dir, "schema.sql.bak").toPath());
      SchemaManager same = new SchemaManager(dir.getPath());
      same.setConnection(con);
      assertFalse("an unchanged schema is left as it is", same.updateSchema());
    }

    write(new File(dir, "invoices.jrxml"), "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"invoices\""
      + " pageWidth=\"595\" pageHeight=\"842\" columnWidth=\"555\">"
      + "<queryString><![CDATA[select ID, TOTAL from INVOICE order by ID]]></queryString>"
      + "<field name=\"ID\" class=\"java.lang.Integer\"/><field name=\"TOTAL\" class=\"java.lang.Double\"/>"
      + "<detail><band height=\"20\">"
      + "<textField><reportElement x=\"0\" y=\"0\" width=\"100\" height=\"20\"/><textFieldExpression><![CDATA[$F{ID}]]></textFieldExpression></textField>"
      + "<textField><reportElement x=\"100\" y=\"0\" width=\"100\" height=\"20\"/><textFieldExpression><![CDATA[$F{TOTAL}]]></textFieldExpression></textField>"
      + "</band></detail></jasperReport>");
    SqlLess sql = new SqlLess();
    sql.getOpts(new String[] {"-c", url});
    sql.executeSql("con");
    Report report = new Report();
    report.setConnection(sql.getConnection());
    report.setParameters(new HashMap());
    File csv = new File(dir, "invoices.csv");
    report.exportToFile(report.getJasperPrint(new File(dir, "invoices.jrxml").getPath()), "csv", csv.getPath());
    assertEquals("42,1250.0\n43,310.5\n", new String(Files.readAllBytes(csv.toPath())));
    try
    {
      report.exportToFile(report.getJasperPrint(new File(dir, "invoices.jrxml").getPath()), "doc", csv.getPath());
      fail("exported to an unknown format");
    }
    catch (UnsupportedOperationException x)
    {
    }
    sql.getConnection().close();
  }

  @Test
  public void theSchemaOfTheMappingsIsWrittenInTheDialectOfTheDriver() throws Exception
  {
    File dir = Files.createTempDirectory("hbm").toFile();
    write(new File(dir, "Invoice.hbm.xml"), "<?xml version=\"1.0\"?><!DOCTYPE hibernate-mapping PUBLIC"
      + " \"-//Hibernate/Hibernate Mapping DTD 3.0//EN\" \"http://hibernate.sourceforge.net/hibernate-mapping-3.0.dtd\">"
      + "<hibernate-mapping><class entity-name=\"Invoice\" table=\"INVOICE\">"
      + "<id name=\"number\" column=\"NUMBER\" type=\"int\"><generator class=\"assigned\"/></id>"
      + "<property name=\"total\" column=\"TOTAL\" type=\"double\"/></class></hibernate-mapping>");
    String out = new SchemaGenerator().generate("schema", dir.getPath(), dir.getPath(), "org.h2.Driver", false);
    assertEquals("drop table INVOICE if exists;\ncreate table INVOICE (NUMBER integer not null, TOTAL double, primary key (NUMBER));\n",
      new String(Files.readAllBytes(new File(out).toPath())));
    out = new SchemaGenerator().generate("schema", dir.getPath(), dir.getPath(), "org.postgresql.Driver", false);
    assertEquals("drop table INVOICE cascade;\ncreate table INVOICE (NUMBER int4 not null, TOTAL float8, primary key (NUMBER));\n",
      new String(Files.readAllBytes(new File(out).toPath())));
    try
    {
      SchemaGenerator.getDialect("net.example.Driver");
      fail("a driver of no known database");
    }
    catch (IllegalArgumentException x)
    {
      assertEquals("Unknown dialect for : net.example.driver", x.getMessage());
    }
  }
}
