/*
 * Writes JSF page sources for a workflow activity: an execute form built from a data record, and a
 * help page built from the activity's descriptions. The map-based generateForm resolves the form's
 * record through a JNDI-located DataEngine and hands it to the record-based generateForm. Both
 * page writers derive the same per-activity directory under the zenvizo.base system property and
 * overwrite a fixed file name there. In the execute form, each record element produces a label and
 * one input, output or select control, bound to contextBacker.workData by the element's position
 * in the record.
 */
package zenvizo.process;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import javax.naming.InitialContext;

import zenvizo.record.DelegateRec;
import zenvizo.record.DomIndexedRecordImpl;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.server.system.bpm.backer.ActivityBacker;
import zenvizo.util.FileContent;

public class FormGenerator {
    
    
    /**
     * Looks up the form URI keyed by activity and branch, loads the record it names, and delegates
     * the rendering to the record-based overload.
     */
    public void generateForm(ActivityBacker ab, Map forms) throws Exception {
        StringBuilder sb = new StringBuilder(ab.getActivity());
        sb.append('/');
        if (ab.getBranch() != null) {
            sb.append(ab.getBranch());
        }
        // The key is the activity, a slash, then the branch if present, e.g. activity "review"
        // with a null branch gives "review/". A missing key yields a null uri, which then fails at
        // the indexOf call below.
        String uri = (String) forms.get(sb.toString());
        InitialContext initialContext = new InitialContext();
        DataEngine dataEngine = (DataEngine) initialContext.lookup("java:comp/env/services/dataEngine");
        // drop the fixed-length scheme prefix
        if (uri.indexOf(":") != -1) {
            uri = uri.substring(7);
        }
        // After the prefix is removed, the URI must contain a slash. The text before the first
        // slash becomes the second argument to getIndexedRecord and the rest becomes the first, so
        // "coll/doc" calls getIndexedRecord("doc", "coll").
        int slash = uri.indexOf("/");
        DomIndexedRecord ir = (DomIndexedRecord)
            dataEngine.getIndexedRecord(uri.substring(slash+1), uri.substring(0, slash));
        generateForm(ab, ir);
    }
    
    
    /**
     * Renders one execute form for the record's elements into execute.jsp.gen, replacing any
     * earlier output.
     */
    public void generateForm(ActivityBacker ab, DomIndexedRecord rec) 
    throws Exception {
        
        // The zenvizo.base property must be set, since new StringBuilder(null) throws
        // NullPointerException.
        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
        sb.append(File.separatorChar).append("apps");
        sb.append(File.separatorChar).append(ab.getProcess());
        sb.append(File.separatorChar).append("bpm-work");
        sb.append(File.separatorChar).append(ab.getActivity());
        // A non-empty branch gives its own directory, e.g. activity "review" with branch "b1"
        // writes to ".../bpm-work/review_b1".
        if (ab.getBranch() != null && ab.getBranch().length() > 0) {
            sb.append('_').append(ab.getBranch());
        }
        // The directories are created before the FileWriter opens the file, because FileWriter
        // cannot create missing parent directories.
        new File(sb.toString()).mkdirs();
        sb.append(File.separatorChar).append("execute.jsp.gen");
        System.err.println("FORM " + sb.toString());
        PrintWriter out = new PrintWriter(new FileWriter(sb.toString()));
        
        out.println("<%@ taglib prefix=\"f\" uri=\"http://java.sun.com/jsf/core\" %>");
        out.println("<%@ taglib prefix=\"h\" uri=\"http://java.sun.com/jsf/html\" %>");
        out.println("<%@ taglib prefix=\"t\" uri=\"http://myfaces.apache.org/tomahawk\" %>");
        // Only an h:form fragment is emitted here, with no f:view or bundle load, unlike the help
        // page.
        out.println("<h:form id=\"formExecute\">");
        out.println("<h:panelGrid columns=\"1\" border=\"0\" cellpadding=\"0\" cellspacing=\"3\" headerClass=\"actListHeader\" width=\"100%\" rowClasses=\",centered\" >");
        out.println(" <f:facet name=\"execHeader\">");
        out.println("  <h:outputFormat id=\"execTitle\" value=\"#{messages.executeTitle}\">");
        out.println("   <f:param value=\"" + ab.getActivity() + "\" />");
        out.println("  </h:outputFormat>");
        out.println(" </f:facet>");
        // With two columns, each element fills one row: its label, then its control.
        out.println(" <h:panelGrid columns=\"2\" border=\"0\" styleClass=\"actList\" columnClasses=\"formLabel,formText\" " +
                "cellpadding=\"3\" width=\"100%\" >");
        
        // The position counter ties each generated control to workData[index], so the generated
        // page expects workData to follow the record's iteration order. Every element advances it,
        // whatever branch renders it.
        int index = 0;
        Iterator it = rec.iterator();
        while (it.hasNext()) {
            DomElement de = (DomElement) it.next();
            boolean required = "true".equals(de.getAttribute("required"));
            boolean input = "true".equals(de.getAttribute("input"));
            String name = de.getAttribute("name");
            String type = de.getAttribute("type");
            // The name attribute is used as the label when present, and the element name
            // otherwise.
            if (name == null) {
                name = de.getElementName();
            }
            out.println("  <h:outputText value=\"" + name + "\" />");
            if (de instanceof DomData) {
                DomData dd = (DomData) de;
                // "date" renders a date-only picker and "date-type" renders date plus time (type
                // "both"). Other DomData types become a text input when input is true, or
                // read-only text when it is false.
                if ("date".equals(type) || "date-type".equals(type)) {
                    out.println("  <t:inputDate value=\"#{contextBacker.workData[" + index + "].value}\" " +
                            "styleClass=\"text-input\"");
                    out.print("   popupCalendar=\"true\"");
                    if ("date".equals(type)) {
                        out.print(" type=\"date\"");
                    } else {
                        out.print(" type=\"both\"");
                    }
                    if (!input) {
                        out.print(" readonly=\"true\"");
                    }
                    if (required) {
                        out.println(" required=\"true\" />");
                    } else {
                        out.println(" />");
                    }
                } else if (input) {
                    out.print("  <h:inputText value=\"#{contextBacker.workData[" + index + "].value}");
                    out.print("\"");
                    // The id appends the position to the element name, e.g. "amount" at position 2
                    // gives "amount2", so repeated element names still get distinct ids.
                    out.print(" id=\"" + dd.getElementName() + index + "" + "\"" +
                            " size=\"45\" styleClass=\"text-input\" ");
                    if (required) out.print("required=\"true\" ");
                    out.println("/>");
                    out.println();
                } else {
                    out.println("  <h:outputText value=\"#{contextBacker.workData[" + index + "].value}\"" +
                            " id=\"" + dd.getElementName() + index + "" + "\" />");
                }
            } else {
                // select-one-menu //select-many-checkbox //select-one-radio //select-one-listbox //select-many-listbox //select-many-menu
                boolean list = false;
                String tag = null;
                if ("select-one-menu".equals(type)) tag = "selectOneMenu";
                else if ("select-many-checkbox".equals(type)) tag = "selectManyCheckbox";
                else if ("select-one-radio".equals(type)) tag = "selectOneRadio";
                else if ("select-one-listbox".equals(type)) {
                    tag = "selectOneListbox";
                    list = true;
                }
                else if ("select-many-listbox".equals(type)) {
                    tag = "selectManyListbox";
                    list = true;
                }
                else if ("select-many-menu".equals(type)) tag = "selectManyMenu";
                else throw new IllegalArgumentException(type);
                out.print("  <h:" + tag + " value=\"" + "#{contextBacker.workData[" + index + "].value}");
                out.print("\"");
                out.print(" id=\"" + de.getElementName() + index + "" + "\" " +
                "styleClass=\"text-input\" ");
                if (required) out.print("required=\"true\" ");
                if (!input) out.print("readonly=\"true\" ");
                if (list) {
                    // The list height is capped at five rows in EL: a manySize of 8 gives size 5,
                    // and 3 gives 3.
                    out.print("size=\"#{contextBacker.workData[" + index + "].manySize>5?5:contextBacker.workData[" + index + "].manySize}\" ");
                }
                out.println(">");
                // The options come from the same workData entry's collectionValue, while value
                // holds the selection.
                out.println("    <f:selectItems value=\"#{contextBacker.workData[" + index + "].collectionValue}\"" +
                        " />");
                out.println("  </h:" + tag + ">");
            }
            index++;
        }
        
        out.println(" </h:panelGrid>");
        out.println(" <h:commandButton id=\"doExecute\" value=\"#{messages.executeSubmit}\"" +
                " action=\"#{contextBacker.execute}\" styleClass=\"submit\" />");
        out.println("</h:panelGrid>");
        out.println("</h:form>");
            
        // Closing flushes the PrintWriter's buffered output to the file.
        out.close();
        
    }
    
    /**
     * Writes a standalone help page to help.jsp.gen in the same activity directory that
     * generateForm uses.
     */
    public void generateActHelpForm(ActivityBacker ab) throws Exception {
        
        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
        sb.append(File.separatorChar).append("apps");
        sb.append(File.separatorChar).append(ab.getProcess());
        sb.append(File.separatorChar).append("bpm-work");
        sb.append(File.separatorChar).append(ab.getActivity());
        if (ab.getBranch() != null && ab.getBranch().length() > 0) {
            sb.append('_').append(ab.getBranch());
        }
        new File(sb.toString()).mkdirs();
        sb.append(File.separatorChar).append("help.jsp.gen");
        System.err.println("FORM " + sb.toString());
        PrintWriter out = new PrintWriter(new FileWriter(sb.toString()));
        
        // Unlike the execute form, this is a complete HTML document wrapped in f:view, and it
        // loads the bpmResources bundle as messages itself.
        out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01Transitional//EN\">");
        out.println("<%@ taglib prefix=\"f\" uri=\"http://java.sun.com/jsf/core\" %>");
        out.println("<%@ taglib prefix=\"h\" uri=\"http://java.sun.com/jsf/html\" %>");
        out.println("<f:view>");
        out.println("<f:loadBundle basename=\"bpmResources\" var=\"messages\"/>");
        out.println(" <html>");
        out.println("  <head>");
        out.println("   <title>");
        out.println("    <h:outputFormat value=\"#{messages.helpActivity}\">");
        out.println("     <f:param value=\"" + ab.getActivity() + "\" />");
        out.println("    </h:outputFormat>");
        out.println("   </title>");
        out.println("   <link rel=\"stylesheet\" type=\"text/css\" href=\"css/stylesheet.css\" />");
        out.println("  </head>");
        out.println("  <body>");
        out.println("   <center>");
        out.println("   <h:form id=\"help" + ab.getActivity() + "\">");
        // The six rowClasses entries match the six children in order: the title bar, the process
        // label and text, the activity label and text, and the close button.
        out.println("    <h:panelGrid columns=\"1\" border=\"0\" cellpadding=\"0\" cellspacing=\"10\"" +
        		" columnClasses=\"fill\" width=\"100%\" " +
        		"styleClass=\"border\" rowClasses=\",helpParagraph,helpText,helpParagraph,helpText,centered\" >");
        out.println("     <h:panelGrid columns=\"3\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" width=\"100%\"" +
                 " columnClasses=\"helpClose,helpTitle,helpClose\" >");
        out.println("       <h:graphicImage url=\"/images/zenvizo.gif\" alt=\"Zenvizo\" title=\"Zenvizo\" />");
        out.println("       <h:outputFormat value=\"#{messages.helpActivity}\">");
        out.println("        <f:param value=\"" + ab.getActivity() + "\" />");
        out.println("       </h:outputFormat>");
        out.println("       <h:commandButton image=\"/images/cross.png\" title=\"#{messages.helpClose}\"" +
         " onclick=\"self.close()\"/>");
        out.println("     </h:panelGrid>");
        out.println("     <h:outputFormat value=\"#{messages.helpProcessDescr}\">");
        out.println("      <f:param value=\"" + ab.getProcess() + "\" />");
        out.println("     </h:outputFormat>");
        // The free-text descriptions pass through attribute so their quotes and EL markers do not
        // break the generated attribute. The activity and process names are written as given.
        out.println("     <h:outputText value=\"" + attribute(ab.getProcessDescription()) + "\" />");
        out.println("     <h:outputFormat value=\"#{messages.helpActivityDescr}\">");
        out.println("      <f:param value=\"" + ab.getActivity() + "\" />");
        out.println("     </h:outputFormat>");
        out.println("     <h:outputText value=\"" + attribute(ab.getDescription()) + "\" />");
        out.println("     <h:commandButton value=\"#{messages.helpClose}\" styleClass=\"submit\"" +
         " title=\"#{messages.helpClose}\" onclick=\"self.close()\"/> ");
        out.println("    </h:panelGrid>");
        out.println("   </h:form>");
        out.println("   </center>");
        out.println("  </body>");
        out.println(" </html>");
        out.println("</f:view>");
        
        out.close();
    }
    
    /**
     * The text as the value of a JSP attribute: its backslashes, quotes and
     * expression starts ($, #) are escaped.
     */
    static String attribute(String text) {
        // Each backslash, double quote, dollar sign or hash gets a preceding backslash, e.g.
        // a"b#{x} becomes a\"b\#{x}. A null input stays null, so the attribute is printed as the
        // text "null".
        return (text == null) ? null : text.replaceAll("[\\\\\"$#]", "\\\\$0");
    }

    /**
     * Runs both generators on a sample record parsed from bpm/form-validation.xml. The activity
     * has no branch, so output goes under bpm/apps/work2/bpm-work/reception-validation.
     */
    public static void main(String[] args) throws Exception {
        FormGenerator fg = new FormGenerator();
        ActivityBacker ab = new ActivityBacker();
        ab.setProcess("work2");
        ab.setProcessDescription("Ceci est le process work2");
        ab.setActivity("reception-validation");
        ab.setDescription("Ceci est une activite de reception-validation");
        DomIndexedRecordImpl rec = (DomIndexedRecordImpl) DelegateRec.createIndexedRecord();
        rec.parse(FileContent.getContent("bpm/form-validation.xml"));
        // The base path is set before generateForm runs, because both generators read it when they
        // build the output path.
        System.setProperty("zenvizo.base", "bpm");
        fg.generateForm(ab, rec);
        fg.generateActHelpForm(ab);
    }
    
}
