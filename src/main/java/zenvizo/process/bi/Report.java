/*
 * Compiles a JasperReports JRXML design, fills it from the stored JDBC connection and parameter
 * map, and writes the result to a file or returns it in memory in a chosen format. Both fill
 * methods read the connection and parameters fields, so callers set them first; compiling and
 * filling are separate steps, so one compiled JasperReport can be filled many times. The main
 * method wires this to a connection built by SqlLess from the command line.
 */
package zenvizo.process.bi;

import java.sql.Connection;
import java.util.Map;

import zenvizo.tools.SqlLess;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;

/** 
 * A wrapper for jasper report API.
 */

public class Report
{
  Connection connection;
  Map parameters;
  
  public Report()
  {
  }
  
  public void setConnection(Connection con)
  {
    connection = con;
  }
  
  public Connection getConnection()
  {
    return connection;
  }
  
  public void setParameters(Map map)
  {
    parameters = map;
  }
  
  public Map getParameters()
  {
    return parameters;
  }
  
  /**
   * Compiles the JRXML at fileName on every call, so repeated reports should keep the returned
   * JasperReport and use the other getJasperPrint overload.
   */
  public JasperReport getJasperReport(String fileName) throws JRException
  {
    JasperReport report = JasperCompileManager.compileReport(fileName);
    return report;
  }

  /** 
   * Fill the given JasperReport with parameters and produce JasperPrint.
   */
  public JasperPrint getJasperPrint(JasperReport report) throws JRException
  {
    return JasperFillManager.fillReport(report, parameters, connection);
  }

  /** Compile JRXML, fill it with parameters and produce JasperPrint.
   *
   */
  public JasperPrint getJasperPrint(String fileName) throws JRException
  {
    JasperReport report = getJasperReport(fileName);
    return JasperFillManager.fillReport(report, parameters, connection);
  }

  /**
   * Format names are matched exactly and are case-sensitive, so "PDF" falls through to the
   * UnsupportedOperationException.
   */
  public void exportToFile(JasperPrint print, String format, String outFile) throws JRException
  {
    if ("html".equals(format))
    {
      JasperExportManager.exportReportToHtmlFile(print, outFile);
    }
    else if ("pdf".equals(format))
    {
      JasperExportManager.exportReportToPdfFile(print, outFile);
    }
    else if ("xml".equals(format))
    {
      // The boolean passed to exportReportToXmlFile chooses whether images are embedded in the
      // XML, which is the only difference between "xml" here and "xmlEmbeded" below.
      JasperExportManager.exportReportToXmlFile(print, outFile, false);
    }
    else if ("xmlEmbeded".equals(format))
    {
      JasperExportManager.exportReportToXmlFile(print, outFile, true);
    }
    else if ("xls".equals(format))
    {
      JRXlsExporter exporter = new JRXlsExporter();
      exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
      exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, outFile);
      // With one page per sheet turned off, every page of the report is written onto a single
      // worksheet.
      exporter.setParameter(JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE);
      exporter.exportReport();
    }
    else if ("csv".equals(format))
    {
      JRCsvExporter exporter = new JRCsvExporter();
      exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
      exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, outFile);
      exporter.exportReport();
    }
    else
    {
      throw new UnsupportedOperationException(format + ": unsupported");
    }
  }

  /**
   * Returns the export in memory rather than writing a file: a byte array for "pdf" and a String
   * for "xml", so callers must cast by format.
   */
  public Object export(JasperPrint print, String format) throws JRException
  {
    if ("pdf".equals(format))
    {
      return JasperExportManager.exportReportToPdf(print);
    }
    else if ("xml".equals(format))
    {
      return JasperExportManager.exportReportToXml(print);
    }
    else
    {
      throw new UnsupportedOperationException(format + ": unsupported");
    }
  }

  public static void main(String[] args) throws Exception
  {
    String fileName = args[0];
    String format = args[1];
    // Output name is built from the text before the first dot, so "sales.jrxml" with "pdf" gives
    // "Report_sales.pdf" in the working directory; a name with no dot makes indexOf return -1 and
    // substring throw.
    String outFile = "Report_" + fileName.substring(0, fileName.indexOf('.')) + "." + format;    

    Report report = new Report();
    // All arguments after the JRXML name and the format are handed to SqlLess for its connection
    // options.
    String[] sqlArgs = new String[args.length - 2];
    for (int i = 0; i < sqlArgs.length; i ++)
      sqlArgs[i] = args[i + 2];
    SqlLess sql = new SqlLess();
    sql.getOpts(sqlArgs);
    sql.executeSql("con");

    report.setConnection(sql.getConnection());
    JasperPrint print = report.getJasperPrint(fileName);
    System.err.println("JRXML " + fileName + " compiled...");

    report.exportToFile(print, format, outFile);
    System.err.println("Export to " + format + " done...");

    // The connection is closed only when compile, fill and export all succeed.
    report.getConnection().close();
  }  
}
