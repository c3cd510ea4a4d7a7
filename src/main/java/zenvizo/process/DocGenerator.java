/*
 * Builds an interface document for one deployed process and writes it as PDF, HTML and RTF at the
 * same time. generate sets the language flag; init loads the process definition and its deployment
 * descriptors, binds one Document to the three writers and writes the title block;
 * generateDocumentation adds the sections in a fixed order; close adds the optional process
 * picture and closes the document. The methods share mutable fields: the scratch objects p, ph and
 * list, the parsed descriptors, the EjbDescr cache and initialPort. They are therefore meant to
 * run once, in that order, on a fresh instance. Text comes from a resource bundle whose keys are
 * mostly French phrases.
 */
package zenvizo.process;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.List;
import com.lowagie.text.ListItem;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.html.HtmlWriter;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.rtf.RtfWriter2;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import zenvizo.convert.XMLJava;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.MailEndpointDefinition;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.process.bpel.Activity;
import zenvizo.process.bpel.Alert;
import zenvizo.process.bpel.CaseBranch;
import zenvizo.process.bpel.Flow;
import zenvizo.process.bpel.ForEach;
import zenvizo.process.bpel.Grant;
import zenvizo.process.bpel.If;
import zenvizo.process.bpel.Invoke;
import zenvizo.process.bpel.Message;
import zenvizo.process.bpel.Notification;
import zenvizo.process.bpel.OnAlarm;
import zenvizo.process.bpel.OnMessage;
import zenvizo.process.bpel.Operation;
import zenvizo.process.bpel.Otherwise;
import zenvizo.process.bpel.Pick;
import zenvizo.process.bpel.Port;
import zenvizo.process.bpel.PrincipalPermission;
import zenvizo.process.bpel.Receive;
import zenvizo.process.bpel.RepeatUntil;
import zenvizo.process.bpel.Scope;
import zenvizo.process.bpel.Sequence;
import zenvizo.process.bpel.Switch;
import zenvizo.process.bpel.Timeout;
import zenvizo.process.bpel.Transform;
import zenvizo.process.bpel.Value;
import zenvizo.process.bpel.While;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.Jms;
import zenvizo.server.deploy.runtime.JmsConnectionFactory;
import zenvizo.server.deploy.runtime.JmsDestination;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.sql.EjbDescr;
import zenvizo.ui.util.ResourceLoader;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

/**
 * Generate the interface documentation about the process.
 * The documentation is generated in french or english.
 */
public class DocGenerator
{
    /**
     * Static, so the bundle is resolved once, when the class loads, for the JVM default locale.
     * Changing the default locale later does not change the wording. getString looks up keys under
     * a "DocGenerator." prefix, while getResourceString passes keys through unchanged; both go
     * through this loader.
     */
    private static ResourceLoader DocResLoader = new ResourceLoader(ResourceBundle
            .getBundle("zenvizo.process.docgenerator", Locale.getDefault()), null);

    /**
     * Parsed definition from process.xml. It stays null when that file is missing, and generate
     * uses this to stop before any section is written.
     */
    private zenvizo.process.bpel.Process process;
    /**
     * Server configuration read from conf/server.xml under the base directory. Only its HTTP port
     * is read, and only to build web service URLs for ws and websrv ports.
     */
    ZenvizoServer                jbserver;
    /**
     * Parsed jeefs.xml. It is looked up by name for gateway definitions (read and write endpoints
     * of FTP, CIFS, HTTP and mail gateways) and for queue definitions, whose paths are printed as
     * directories.
     */
    private JmsServer           jeefs;
    /**
     * Parsed resources.xml. It supplies the JMS servers searched by getJmsDestination and the JDBC
     * sources resolved by getDataBase.
     */
    private Resources           resources;
    /**
     * Parsed zenvizo-ea.xml. Only one value is read from it: the service location of the first EJB
     * of the first jar of the first enterprise application, which is appended to the Axis services
     * URL.
     */
    private ZenvizoEa            jeebopea;
    /**
     * The Jms entry named JeeFS in resources.xml. It maps a port URI's destination to its queue
     * definition. getJmsDestination skips this same entry when it looks for other JMS servers.
     */
    private Jms                 jms;
    /**
     * Host name placed in generated web service URLs. It defaults to localhost and main can
     * replace it with the -h option.
     */
    private String              zenvizoHost = "localhost";
    /**
     * Installation root. When it is left null, init reads the zenvizo.base system property.
     * Process files are read from apps/<processName>/META-INF below it, and the server file from
     * conf/server.xml.
     */
    private String              zenvizoBase;
    private String              processName;
    /**
     * Output directory. When null, the files go next to process.xml under the base name
     * documentation. When set, as main does with ".", init creates the directory if needed and
     * names the files after the process.
     */
    private String              outputName;
    /**
     * One converter reused for resources.xml, zenvizo-ea.xml and every generate.xml. jeefs.xml is
     * parsed through FileUtility.FromXml instead.
     */
    private XMLJava             x2j        = new XMLJava();
    /**
     * Cache of parsed generate.xml descriptors, keyed by the port's path string. Both the port
     * list and the activity descriptions fill and read it, so each descriptor file is parsed at
     * most once per run even when several ports or activities point to it.
     */
    private HashMap<String,EjbDescr> ejbdescr   = new HashMap<String,EjbDescr>();
    
    /**
     * Base 10-point Helvetica set for normal text. The green "Comment" set below marks
     * commented-out activities and the red "Error" set marks fault handler content. Each set has
     * the same four styles (normal, bold, italic, bold italic), so getActivityDocumentation can
     * swap a whole set at once.
     */
    Font font = FontFactory.getFont("Helvetica", 10, Font.NORMAL);
    Font bold = FontFactory.getFont("Helvetica", 10, Font.BOLD);
    Font italic = FontFactory.getFont("Helvetica", 10, Font.ITALIC);
    Font bolditalic = FontFactory.getFont("Helvetica", 10, Font.BOLDITALIC);
    Font little = FontFactory.getFont("Helvetica", 8);
    /**
     * 14-point bold is used for section headings; the 18-point font below is used for the process
     * title and for the large bullet symbol of top-level lists.
     */
    Font bigBold = FontFactory.getFont("Helvetica", 14, Font.BOLD);
    Font hudge = FontFactory.getFont("Helvetica", 18, Font.BOLD);
    /**
     * Text color of the comment fonts, used for activities flagged as commented out.
     */
    Color green = new Color(71, 131, 101);
    Font fontComment = FontFactory.getFont("Helvetica", 10, Font.NORMAL, green);
    Font boldComment = FontFactory.getFont("Helvetica", 10, Font.BOLD, green);
    Font italicComment = FontFactory.getFont("Helvetica", 10, Font.ITALIC, green);
    Font bolditalicComment = FontFactory.getFont("Helvetica", 10, Font.BOLDITALIC, green);
    /**
     * Text color of the error fonts, used for fault handler headings and the activities inside
     * them.
     */
    Color red = new Color(255, 0, 0);
    Font fontError = FontFactory.getFont("Helvetica", 10, Font.NORMAL, red);
    Font boldError = FontFactory.getFont("Helvetica", 10, Font.BOLD, red);
    Font italicError = FontFactory.getFont("Helvetica", 10, Font.ITALIC, red);
    Font bolditalicError = FontFactory.getFont("Helvetica", 10, Font.BOLDITALIC, red);

    /**
     * All three writers listen to the same Document, so every add reaches PDF, HTML and RTF. The
     * exception is content added while one writer is paused, as init does for the HTML header and
     * footer and close does for the PDF picture.
     */
    PdfWriter pdf;
    HtmlWriter html;
    RtfWriter2 rtf;
    Document document;
    /**
     * Scratch objects reassigned section after section. ph also serves as an output of
     * getJmsDestination, which appends to it, so ph must hold the current port's phrase when that
     * method is called.
     */
    Paragraph p;
    Phrase ph;
    List list;
    /**
     * Date-only format for the header and title date. longSdf, below, adds the time and is used
     * for absolute deadlines. Both patterns come from the bundle, with ISO-style fallbacks.
     */
    SimpleDateFormat sdf;
    SimpleDateFormat longSdf;
    /**
     * inputDir is the process's META-INF directory, procFile is its process.xml, and outputDir is
     * where the three documents and the copied picture go.
     */
    File inputDir;
    File procFile;
    File outputDir;
    /**
     * Set by generate from the default locale. Only getDescription reads it.
     */
    boolean french;
    /**
     * Set in the port loop of generateDocumentation to the last port flagged as initial. The
     * starting section reads it, and so do the JMS and mdb descriptions in
     * getActivityDocumentation, so all of these depend on that loop having run first. It stays
     * null when no port is initial.
     */
    Port initialPort;
    
    public DocGenerator()
    {
    }
    
    /**
     * Names the directory under apps that init reads. It must be set before generate; a null name
     * would put the text "null" into the path.
     */
    public void setProcessName( String s )
    {
        processName = s;
    }
    
    /**
     * Overrides the zenvizo.base system property that init would otherwise use.
     */
    public void setZenvizoBase( String s )
    {
        zenvizoBase = s;
    }
    
    /**
     * Sets the host used in web service URLs written into the document.
     */
    public void setZenvizoHost( String s )
    {
        zenvizoHost = s;
    }
    
    /**
     * Runs the whole pipeline once. The french flag is set only when the default locale equals
     * Locale.FRANCE or Locale.FRENCH, so a locale such as fr_CA leaves it false. When init finds
     * no process.xml it returns before opening anything and process stays null, so the sections
     * and close are both skipped.
     */
    public void generate() throws Exception
    {
        Locale locale = Locale.getDefault();
        if( Locale.FRANCE.equals( locale ) || Locale.FRENCH.equals( locale ) ) french = true;
        init();
        if( process == null ) return;
        generateDocumentation();
        // close must come last: it adds the picture and then closes the document, which flushes
        // all three writers.
        close();
    }
    
    /**
     * Loads every input and opens the output. The order matters: process.xml must be parsed before
     * process.getName() is used for file names and the title, and all writers must be attached
     * before document.open() so each one receives the opening content. A missing process.xml is
     * the only case handled softly; jeefs.xml, resources.xml, zenvizo-ea.xml and server.xml are
     * read without an existence check.
     */
    private void init() throws Exception
    {
        // A base must come either from setZenvizoBase or from the zenvizo.base property, because
        // the builder below is seeded with it.
        if( zenvizoBase == null ) zenvizoBase = System.getProperty("zenvizo.base");
        // For example, base /opt/zv and process Orders give /opt/zv/apps/Orders/META-INF.
        StringBuilder sb = new StringBuilder(zenvizoBase);
        sb.append(File.separatorChar).append("apps");
        sb.append(File.separatorChar).append(processName);
        sb.append(File.separatorChar).append("META-INF");
        inputDir = new File( sb.toString() );
        procFile = new File( inputDir, "process.xml" );
        if( !procFile.exists() )
        {
            // Only reported on standard error; process stays null, and generate checks that to
            // stop.
            System.err.println("\tnot a process...");
            return;
        }
        String xml = new String( FileContent.getContent( procFile ) );
        process = new zenvizo.process.bpel.Process();
        process.load(xml);
        File f = new File(inputDir,"jeefs.xml");
        xml = new String( FileContent.getContent( f ) );
        // jeefs.xml is bound through FileUtility rather than the x2j converter used for the other
        // descriptors.
        jeefs = (JmsServer) FileUtility.FromXml(xml, new JmsServer());
        f = new File(inputDir,"resources.xml");
        xml = new String( FileContent.getContent( f ) );
        resources = (Resources) x2j.convert(xml, new Resources());
        // Only the JMS server named JeeFS is kept here. Other JMS servers are found later by
        // scanning resources.
        jms = resources.getJms("JeeFS");
        f = new File(inputDir,"zenvizo-ea.xml");
        xml = new String( FileContent.getContent( f ) );
        jeebopea = (ZenvizoEa) x2j.convert(xml, new ZenvizoEa());
        sb = new StringBuilder(zenvizoBase);
        sb.append(File.separatorChar).append("conf");
        sb.append(File.separatorChar).append("server.xml");
        jbserver = new ZenvizoServer();
        // The server configuration is read from conf/server.xml under the base, not from the
        // process directory.
        jbserver.configure(sb.toString());
        
        // When an output name is given the directory is created if absent; otherwise the documents
        // are written next to process.xml.
        if( outputName != null )
        {
            outputDir = new File(outputName);
            if( !outputDir.exists() ) outputDir.mkdirs();
        }
        else outputDir = inputDir;

        // A4 pages with 50-point margins on every side. The same page setup applies to all three
        // writers.
        document = new Document(PageSize.A4, 50, 50, 50, 50);
        String fileName = "documentation";
        // The default base name documentation is used only when writing into META-INF. With an
        // output directory the process name is used instead, so several processes can share one
        // directory.
        if( outputName != null ) fileName = process.getName();
        File pdfout = new File(outputDir, fileName + ".pdf");
        pdf = PdfWriter.getInstance(document, new FileOutputStream(pdfout));

        File htmlout = new File(outputDir, fileName + ".html");
        html = HtmlWriter.getInstance(document, new FileOutputStream(htmlout));
        // The HTML writer prefixes image references with this query string, so the picture added
        // in close is referenced through viewDoc.jsp with the process name and image name.
        html.setImagepath("viewDoc.jsp?NAME=" + process.getName() + "&IMG=" );
        html.setStandardFont(font);
        
        File rtfout = new File(outputDir, fileName + ".rtf");
        rtf = RtfWriter2.getInstance(document,new FileOutputStream(rtfout));
        
        // Opening after the three getInstance calls ensures that every writer sees the whole
        // document.
        document.open();
       
        // When getString finds no key it returns the key itself, not null, so these fallbacks
        // apply only if the loader returns null and the key is also null. In practice a missing
        // pattern key ends up as the pattern text "dateFormat".
        String s = getString("dateFormat");
        if( s == null ) s = "yyyy-MM-dd";
        sdf = new SimpleDateFormat(s);
        s = getString("longDateFormat");
        if( s == null ) s = "yyyy-MM-dd HH:mm:ss";
        longSdf = new SimpleDateFormat(s);

        // The footer is the localized "page" label followed by the page number, because the
        // HeaderFooter is created with numbered set to true. It is centered.
        ph = new Phrase(getString("page") + " ", little);
        HeaderFooter footer = new HeaderFooter(ph, true);
        footer.setAlignment(Element.ALIGN_CENTER);
        // The HTML writer is paused while the footer and header are set, so only the PDF and RTF
        // writers register them.
        html.pause();
        document.setFooter(footer);
        html.resume();
        // The date shown is the last-modified time of process.xml, not the time of the run. The
        // same date appears in the header and in the first title line.
        String d = sdf.format(new Date(procFile.lastModified()));
        s = d + " - " + getString("version") + " " + process.getVersion();
        ph = new Phrase(s, little);
        // The header has no page number (numbered is false) and is aligned right: date, dash,
        // localized "version" and the process version.
        HeaderFooter header = new HeaderFooter(ph, false);
        header.setAlignment(Element.ALIGN_RIGHT);
        html.pause();
        document.setHeader(header);
        html.resume();
        p = new Paragraph(d, font);
        p.setAlignment(Element.ALIGN_RIGHT);
        document.add(p);
        p = new Paragraph(getString("version") + " " + process.getVersion(), font);
        p.setAlignment(Element.ALIGN_RIGHT);
        document.add(p);
        s = process.getName();
        int underscore = s.lastIndexOf('_');
        // This drops a trailing underscore followed by three characters. For example, ORDERS_001
        // has its last '_' at index 6, which equals 10 - 4, so the title becomes ORDERS. A name
        // without '_', or with '_' in another place, is kept whole.
        if( underscore > 0 && underscore == s.length() - 4 ) s = s.substring(0, s.length() - 4);
        p = new Paragraph(s, hudge);
        p.setAlignment(Element.ALIGN_CENTER);
        p.setSpacingAfter(30);
        document.add(p);
        // The description paragraph is written only when the process has one.
        if( process.getDescription() != null )
        {
            s = getDescription( process.getDescription() );
            // Line breaks are turned into spaces so that a description typed over several lines
            // flows as one italic paragraph.
            s = s.replace('\n', ' ');
            p = new Paragraph(s, italic);
            p.setAlignment(Element.ALIGN_LEFT);
            p.setSpacingAfter(20);
            document.add(p);
        }
    }
    
    /**
     * Adds the process picture, if model.png exists beside process.xml, and then closes the
     * document. The PDF writer is paused for the whole block, so the heading and the image reach
     * only the HTML and RTF outputs. Without the picture, only the close happens.
     */
    private void close() throws Exception
    {
        File f = new File(inputDir,"model.png");
        if( f.exists() )
        {
            // The picture is copied into the output directory only when that directory differs
            // from META-INF, so a copy sits beside the generated files.
            if( !f.getParentFile().equals( outputDir ) )
            {
                FileUtility.CopyFile(f, outputDir);
            }
            pdf.pause();
            p = new Paragraph(getString("processView"), bigBold);
            p.setAlignment(Paragraph.ALIGN_CENTER);
            p.setSpacingBefore(20);
            p.setSpacingAfter(20);
            document.add(p);
            Image png = Image.getInstance( f.getAbsolutePath() );
            // The picture is added at its natural size, centered.
            png.scalePercent(100, 100);
            png.setAlignment(Image.MIDDLE);
            document.add(png);
            pdf.resume();
        }
        // Closing the document finishes and flushes the PDF, HTML and RTF streams together.
        document.close();
    }
    
    /**
     * Appends to ph a phrase saying whether messages are received or sent, into which destination
     * and on which JMS server. It does so when the factory part of the URI names a connection
     * factory of any JMS server other than JeeFS. The URI is expected as
     * [jms:]factory#destination; for example, "jms:OrdersCF#IN" gives factory OrdersCF and
     * destination IN. It returns true at the first matching factory. It returns false, leaving ph
     * untouched, when resources is null or no factory matches, so the caller can write its
     * fallback text.
     */
    private boolean getJmsDestination( String uri, boolean receive )
    {
        if (resources == null) return false;
        // The jms: prefix is optional; the part before '#' is the factory name and the part after
        // it is the destination.
        if( uri.startsWith("jms:") ) uri = uri.substring(4);
        int hash = uri.indexOf('#');
        String fact = uri.substring(0, hash);
        String dest = uri.substring(hash + 1);
        Jms[] jms = resources.getJms();
        for (int i = 0; jms != null && i < jms.length; i++)
        {
            // Skipping JeeFS means that a factory defined only there is reported as not found, and
            // the caller then writes its fallback wording.
            if("JeeFS".equals( jms[i].getName() )) continue;
            JmsConnectionFactory[] cf = jms[i].getJmsConnectionFactory();
            if( cf != null )
            {
                for (int j = 0; j < cf.length; j++)
                {
                    if (cf[j].getName().equals(fact))
                    {
                        if( receive ) ph.add( new Chunk( getResourceString("reception") ) );
                        else ph.add( new Chunk( getResourceString("emission") ) );
                        ph.add( new Chunk( " " + getResourceString("dans_la_destination") ) + " " );
                        ph.add( new Chunk( dest, bold) );
                        ph.add( new Chunk( " " + getResourceString("du_jms") ) + " " );
                        ph.add( new Chunk( jms[i].getName(), bold) );
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Writes every section after the title block, in this order: interfaced applications, one
     * bullet per port; how the process starts, based on initialPort; the data flow tree with the
     * top-level fault handlers; alerts, only when there are any; error handling; execution time
     * limits; general characteristics. Each section reuses the fields p, ph and list, so it must
     * add its content before the next section reassigns them. The port loop also sets initialPort,
     * which later sections and getActivityDocumentation rely on.
     */
    private void generateDocumentation() throws Exception
    {
        p = new Paragraph(getString("interfacedApplication"), bigBold);
        p.setAlignment(Paragraph.ALIGN_CENTER);
        p.setSpacingAfter(20);
        document.add(p);

        p = new Paragraph("", font);
        // Unnumbered list with 20 points of symbol indentation; its bullet uses the 18-point font.
        list = new List(false, 20);
        list.setListSymbol(new Chunk("\u2022", hudge));
        
        // One bullet is written per port in definition order.
        Port[] ports = process.getDefinitions().getPort();
        
        for( int i = 0; i < ports.length; i++ )
        {
            // The initial port is recorded before the timer check, so a timer port can still start
            // the process and be documented in the starting section even though it is left out of
            // this list.
            if( ports[i].isInitial() ) initialPort = ports[i];
            // Ports whose URI is exactly "timer:" get no bullet in the interfaced applications
            // list.
            if( "timer:".equals( ports[i].getUri() ) ) continue;
            String s = ports[i].getName();
            // The EIS name is preferred as the bold label when it is non-empty, and the port name
            // is then added in parentheses. For example, EIS Billing on port P1 reads "Billing
            // (P1)".
            if( ports[i].getEis() != null && ports[i].getEis().length() > 0 ) s = ports[i].getEis();
            ListItem listItem = new ListItem();
            ph = new Phrase("", font);
            ph.add(new Chunk(s, bold));
            if( ports[i].getEis() != null && ports[i].getEis().length() > 0 )
            {
                ph.add(new Chunk(" (") );
                ph.add(new Chunk(ports[i].getName(), bold) );
                ph.add(new Chunk(")") );
            }
            if( ports[i].getDescription() != null && ports[i].getDescription().length() > 0 )
            {
                ph.add(new Chunk(" : "));
                ph.add(new Chunk( getDescription( ports[i].getDescription() ), italic));
            }
            // The wording depends on the port type: jms, mdb, websrv, ejb, work or java. Any other
            // type is only reported on standard error.
            if (ports[i].getType().equals("jms"))
            {
                ph.add(new Chunk( getResourceString("_-_le_transfert_des_messages_se_fait_par_") + " " ));
                // Without a gateway, the transport is searched among the JMS servers other than
                // JeeFS, with a fallback text when none matches. With a gateway, the URI prefix
                // picks FTP, CIFS, HTTP or e-mail wording; any other prefix adds nothing before
                // the closing period.
                if( ports[i].getGateway() == null )
                {
                    if( !getJmsDestination( ports[i].getUri(), ports[i].isReceive() ) )
                        ph.add( new Chunk( getResourceString("la_mise_en_commun_des_fichiers_dans_le_repertoire_local") ) );
                }
                else 
                {
                    if( ports[i].getGateway().startsWith("ftp:") )
                        ph.add(new Chunk( getResourceString("protocole_ftp") ));
                    else if( ports[i].getGateway().startsWith("smb:") )
                        ph.add(new Chunk( getResourceString("partage_de_fichiers_cifs") ));
                    else if( ports[i].getGateway().startsWith("http:") )
                        ph.add(new Chunk( getResourceString("protocole_http") ));
                    else if( ports[i].getGateway().startsWith("mail:") )
                        ph.add(new Chunk( getResourceString("e-mail") ));
                }
                ph.add(new Chunk("."));
            }
            else if (ports[i].getType().equals("mdb"))
            {
                ph.add(new Chunk( getResourceString("_-_le_transfert_des_messages_se_fait_par_protocole_tcp_ip") ));
            }
            else if (ports[i].getType().equals("websrv"))
            {
                ph.add(new Chunk( getResourceString("_-_l_interaction_avec_l_application_se_fait_a_travers_") + " " ));
                Operation[] op = ports[i].getOperation();
                // Several operations are joined as "a, b and c": a comma follows every name but
                // the last two, and the localized "and" goes between the last two. For example,
                // find(), update() and delete() give "find, update and delete".
                if( op.length > 1 )
                {
                    ph.add( new Chunk( getResourceString("_les_operations_") + " " ) );
                    for( int j = 0; j < op.length; j++ )
                    {
                        s = op[j].getName();
                        int par = s.indexOf('(');
                        // Signatures are cut at the first '(', so update(Order) is shown as
                        // update.
                        if( par != -1 ) s = s.substring(0, par);
                        ph.add(new Chunk( s, bold));
                        if( j < op.length - 2 ) ph.add(new Chunk(", "));
                        else if( j < op.length - 1 )
                            ph.add(new Chunk( getResourceString("_et_") + " " ));                      
                    }
                }
                else
                {
                    // This branch reads op[0], so a websrv port is expected to have at least one
                    // operation.
                    ph.add( new Chunk( getResourceString("_l_operation_") + " " ) );
                    s = op[0].getName();
                    int par = s.indexOf('(');
                    if( par != -1 ) s = s.substring(0, par);
                    ph.add(new Chunk( s, bold));
                }
                ph.add( new Chunk( getResourceString("_du_service_web_") + " " ) );
                // The service name is reduced step by step. For example, ws:pkg.OrderWebService
                // keeps the text after the last ':' (pkg.OrderWebService), then the text after the
                // last '.' (OrderWebService), and then drops the 10-character WebService suffix,
                // which gives Order.
                s = ports[i].getUri();
                int col = s.lastIndexOf(':');
                s = s.substring(col+1);
                int dot = s.lastIndexOf('.');
                if( dot != -1) s = s.substring(dot+1);
                if( s.endsWith("WebService") ) s = s.substring(0, s.length() - 10 );
                ph.add(new Chunk(s, bold));
                ph.add(new Chunk("."));
            }
            else if (ports[i].getType().equals("ejb"))
            {
                ph.add(new Chunk( getResourceString("_-_l_interaction_avec_l_application_se_fait_") + " " ));
                // A generate.xml under the port's path marks an EJB generated for SQL access. Its
                // presence switches the wording from operations to tables and database.
                File generate = null;
                if( ports[i].getPath() != null )
                {
                    StringBuilder sb = new StringBuilder(ports[i].getPath());
                    sb.append(File.separatorChar).append("META-INF");
                    sb.append(File.separatorChar).append("generate.xml");
                    generate = new File(sb.toString());
                }
                if( generate != null && generate.exists() )
                {
                    ph.add(new Chunk( getResourceString("_par_des_requetes_sql_sur_") + " "));
                    // The cached descriptor is reused if this path was already parsed here or in
                    // an activity description.
                    EjbDescr descr = ejbdescr.get( ports[i].getPath() );
                    if( descr == null)
                    {
                        String xml = new String( FileContent.getContent( generate ) );
                        descr = (EjbDescr) x2j.convert(xml, new EjbDescr());
                        ejbdescr.put( ports[i].getPath(), descr );
                    }
                    // A table string containing a comma is treated as several tables and gets the
                    // plural wording.
                    if( descr.getTable().indexOf(',') != -1 )
                        ph.add(new Chunk( getResourceString("_les_tables_") + " " ));
                    else
                        ph.add(new Chunk( getResourceString("_la_table_") + " " ));
                    ph.add(new Chunk( descr.getTable(), bold));
                    ph.add(new Chunk( getResourceString("_de_la_base_de_donnees_") + " " ));
                    // getDataBase turns the descriptor's JDBC source name into a database name.
                    ph.add(new Chunk( getDataBase( descr.getDataSource() ), bold));
                    ph.add(new Chunk("."));
                }
                else
                {
                    // Same operation wording as for web service ports. A port with exactly one
                    // operation, or none, takes the else branch, which reads op[0].
                    Operation[] op = ports[i].getOperation();
                    if( op.length > 1 )
                    {
                        ph.add( new Chunk( getResourceString("_a_travers_les_operations_") + " " ) );
                        for( int j = 0; j < op.length; j++ )
                        {
                            s = op[j].getName();
                            int par = s.indexOf('(');
                            if( par != -1 ) s = s.substring(0, par);
                            ph.add(new Chunk( s, bold));
                            if( j < op.length - 2 ) ph.add(new Chunk(", "));
                            else if( j < op.length - 1 )
                                ph.add(new Chunk( getResourceString("_et_") + " " ));                      
                        }
                    }
                    else
                    {
                        ph.add( new Chunk( getResourceString("_a_travers_l_operation_") + " " ) );
                        s = op[0].getName();
                        int par = s.indexOf('(');
                        if( par != -1 ) s = s.substring(0, par);
                        ph.add(new Chunk( s, bold));
                    }
                    ph.add( new Chunk( getResourceString("_du_composant_applicatif") ));
                }
            }
            else if (ports[i].getType().equals("work"))
            {
                // A work port is described through the first Receive activity bound to it. A port
                // that no Receive uses gets only the introductory text.
                ph.add(new Chunk( getResourceString("_-_l_interaction_avec_l_application_se_fait_a_travers_le_formulaire_") + " " ));
                Activity[] rcv = process.getReceive();
                for (int ii = 0; rcv != null && ii < rcv.length; ii++)
                {
                    if (((Receive) rcv[ii]).getPortName().equals(ports[i].getName()) )
                    {
                        s = ((Receive) rcv[ii]).getOperationName();
                        // A _FORM_ prefix is removed from the operation name, so _FORM_Request is
                        // shown as Request.
                        if (s.startsWith("_FORM_"))
                            s = s.substring(6);
                        ph.add(new Chunk(s, bold));
                        ph.add(new Chunk( getResourceString("_transmis_par_l_utilisateur") ));
                        break;
                    }
                }
            }
            else if (ports[i].getType().equals("java"))
            {
                // A java port whose URI ends with the TcpIpConnector class name is described as
                // TCP/IP only, without its operations.
                if (ports[i].getUri().endsWith("zenvizo.process.TcpIpConnector"))
                    ph.add(new Chunk( getResourceString("_-_l_interaction_avec_l_application_se_fait_par_protocole_tcp_ip") ));
                else
                {
                    ph.add(new Chunk( getResourceString("_-_l_interaction_avec_l_application_se_fait") ));
                    Operation[] op = ports[i].getOperation();
                    if( op.length > 1 )
                    {
                        ph.add( new Chunk( getResourceString("_a_travers_les_operations_") + " " ) );
                        for( int j = 0; j < op.length; j++ )
                        {
                            s = op[j].getName();
                            int par = s.indexOf('(');
                            if( par != -1 ) s = s.substring(0, par);
                            ph.add(new Chunk( s, bold));
                            if( j < op.length - 2 ) ph.add(new Chunk(", "));
                            else if( j < op.length - 1 )
                                ph.add(new Chunk( getResourceString("_et_") + " " ));                      
                        }
                    }
                    else
                    {
                        ph.add( new Chunk( getResourceString("_a_travers_l_operation_") + " " ) );
                        s = op[0].getName();
                        int par = s.indexOf('(');
                        if( par != -1 ) s = s.substring(0, par);
                        ph.add(new Chunk( s, bold));
                    }
                    // The closing words depend on the port: subtype W4, a java:connector_ URI, or
                    // a plain Java object.
                    if( "W4".equals( ports[i].getSubType() ) )
                        ph.add(new Chunk( getResourceString("_d_un_port_w4") ));
                    else
                    {
                        if( ports[i].getUri().startsWith("java:connector_") )
                            ph.add(new Chunk( getResourceString("_de_la_connexion_mainframe") ));
                        else
                            ph.add(new Chunk( getResourceString("_d_un_objet_java") ));
                    }
                }
            }
            else
                System.err.println( "Type de port oublié : " + ports[i].getType() + " URI : " + ports[i].getUri() );

            // Every non-timer port produces exactly one list item, whatever its type.
            listItem.add(ph);
            list.add(listItem);
        }
        p.add(list);
        p.setSpacingAfter(10);
        document.add(p);
        
        // The starting section is written only when some port is flagged initial. The port's type
        // selects how the trigger is described.
        if( initialPort != null )
        {
            p = new Paragraph(getString("starting"), bigBold);
            p.setAlignment(Paragraph.ALIGN_CENTER);
            p.setSpacingBefore(20);
            p.setSpacingAfter(10);
            document.add(p);
            ph = new Phrase( getResourceString("le_processus_est_declenche"), font );
            if( initialPort.getType().equals("jms") )
            {
                ph.add(new Chunk( getResourceString("_sur_l_arrivee") ) );
                // Every operation of the initial JMS port is listed and joined with the localized
                // "or", each one through the message named by its output.
                Operation[] op = initialPort.getOperation();
                for( int j = 0; j < op.length; j++ )
                {
                    if( j > 0 ) ph.add(new Chunk( getResourceString("_ou") ) );
                    ph.add(new Chunk( getResourceString("_du_message_") + " " ));
                    String m = initialPort.getOperation()[j].getOutput( );
                    Message msg = process.getDefinitions().getMessage(m);
                    // A record URI carries a type and a record name. For example,
                    // record:a.b.ORDER_MSG/Header gives the key a.b.ORDER_MSG, which is reduced to
                    // ORDER_MSG and then to ORDER, and the record Header. Here the record is
                    // printed first, then the localized "of type", then the key.
                    if( msg.getUri().startsWith("record:") )
                    {
                        String s = msg.getUri().substring(7);
                        int slash = s.indexOf('/');
                        String key = s.substring(0, slash);
                        int dot = key.lastIndexOf('.');
                        if( dot != -1 ) key = key.substring(dot+1);
                        if( key.endsWith("_MSG") ) key = key.substring(0, key.length() - 4);
                        String rec = s.substring(slash+1);
                        ph.add( new Chunk( rec, bold) );
                        ph.add( new Chunk( getResourceString("_de_type_") + " " ));
                        ph.add( new Chunk( key, bold) );
                    }
                    else if( msg.getUri().startsWith("blob:") )
                    {
                        // A blob message is shown through its message name, because its URI is not
                        // descriptive.
                        ph.add( new Chunk( getResourceString("_blob_") + " " ));
                        ph.add( new Chunk( msg.getName(), bold) );
                    }
                    else
                    {
                        ph.add( new Chunk( msg.getUri(), bold) );                        
                    }
                }
                if( initialPort.getEis() != null)
                    ph.add( new Chunk( getResourceString("_de_l_application_") + " " ) );
                else
                    ph.add( new Chunk( getResourceString("_dans_le_port_entrant_") + " "));
                // The EIS name is shown when present, otherwise the port name, matching the
                // wording chosen just above.
                String s = (initialPort.getEis() != null)? initialPort.getEis() : initialPort.getName();
                ph.add( new Chunk( s, bold) );
                if( initialPort.getGateway() != null )
                {
                    ph.add( new Chunk( getResourceString("_qui_transfert_les_fichiers_par_") + " " ) );
                    // The gateway reference is split at the first ':'. For example, ftp:GW1 gives
                    // the protocol ftp and the gateway GW1, which is then looked up in jeefs.
                    int col = initialPort.getGateway().indexOf(':');
                    String proto = initialPort.getGateway().substring(0,col);
                    String gwName = initialPort.getGateway().substring(col+1);
                    GatewayDefinition gw = jeefs.getGatewayDefinition(gwName);
                    String url = gw.getReadFrom().getUrl();
                    // A mail endpoint may have no URL. In that case one is built from its
                    // protocol, host and port, so that URLParser can still extract the host.
                    if( url == null && ( (Object) gw.getReadFrom() ) instanceof MailEndpointDefinition )
                    {
                        // A port of -1 means unset and is replaced by the standard port of the
                        // protocol: 110 for pop3, 143 for imap. Other protocols keep -1.
                        int port = ((MailEndpointDefinition) (Object) gw.getReadFrom()).getPort();
                        if( port == -1 && "pop3".equals( ((MailEndpointDefinition)(Object)gw.getReadFrom()).getProto()) )
                            port = 110;
                        else if( port == -1 && "imap".equals( ((MailEndpointDefinition)(Object)gw.getReadFrom()).getProto()) )
                            port = 143;
                        url = ((MailEndpointDefinition)(Object)gw.getReadFrom()).getProto()
                            + "://" + ((MailEndpointDefinition)(Object)gw.getReadFrom()).getHost()+ ":" + port;
                    }
                    // The host and the file part of the read URL give the machine and the
                    // directory in the FTP and CIFS wording. The directory part is omitted when
                    // the file is null.
                    URLParser up = new URLParser(url);
                    String host = up.getHost();
                    String dir = up.getFile();
                    if( "ftp".equals( proto ) )
                    {
                        ph.add( new Chunk( "FTP", bold ));
                        ph.add( new Chunk( getResourceString("_depuis_la_machine_") + " " ));
                        ph.add( new Chunk(host, bold) );
                        if( dir != null )
                        {
                            ph.add( new Chunk( getResourceString("_(repertoire_") + " " ) );
                            ph.add( new Chunk(dir, bold) );
                            ph.add( new Chunk(")") );
                        }
                    }
                    else if( "smb".equals( proto ) )
                    {
                        ph.add( new Chunk( "CIFS", bold ));
                        ph.add( new Chunk( getResourceString("_depuis_la_machine_") + " " ));
                        ph.add( new Chunk(host, bold) );
                        if( dir != null )
                        {
                            ph.add( new Chunk( getResourceString("_(repertoire_") + " " ) );
                            ph.add( new Chunk(dir, bold) );
                            ph.add( new Chunk(")") );
                        }
                    }
                    else if( "http".equals( proto ) )
                    {
                        ph.add( new Chunk( "HTTP", bold ));
                        ph.add( new Chunk( getResourceString("_depuis_l_url") ));
                        // For HTTP the whole read URL is printed, not just the host.
                        ph.add( new Chunk(gw.getReadFrom().getUrl(), bold) );
                    }
                    else if( "mail".equals( proto ) )
                    {
                        ph.add( new Chunk( getResourceString("e-mail"), bold ));
                        ph.add(new Chunk( getResourceString("_depuis_l_adresse_") + " " ));
                        // The mailbox is written as user@host, taken from the read endpoint.
                        s = gw.getReadFrom().getUser() + "@" + ((MailEndpointDefinition)(Object)gw.getReadFrom()).getHost();
                        ph.add(new Chunk( s, bold) );
                    }
                }
                else
                {
                    // Without a gateway, the text after the last '#' of the URI names a
                    // destination in the JeeFS server. Its "name" property leads to a queue
                    // definition, whose path is printed as the directory.
                    s = initialPort.getUri();
                    int dash = s.lastIndexOf('#');
                    s = s.substring(dash+1);
                    JmsDestination dest = jms.getJmsDestination(s);
                    // When the destination is not defined in JeeFS, the sentence simply ends
                    // without a directory.
                    if( dest != null )
                    {
                        ConfigProperty[] cp = dest.getConfigProperty();
                        s = (String) ConfigProperty.getValue("name",cp);
                        QueueDefinition qdef = jeefs.getQueueDefinition(s);
                        ph.add( new Chunk( getResourceString("_dont_le_repertoire_est_") + " " ) );
                        ph.add( new Chunk( qdef.getPath(), bold) );
                    }
                }
            }
            else if( initialPort.getType().equals("timer") )
            {
                ph.add(new Chunk( getResourceString("_periodiquement") ) );
                ConfigProperty[] cp = initialPort.getConfigProperty();
                String s, cron;
                // A cron expression takes precedence; the interval properties are read only when
                // cronExpression is absent.
                if( (cron = (String) ConfigProperty.getValue("cronExpression",cp)) != null )
                {
                    ph.add(new Chunk( getResourceString("_suivant_l_expression_cron__") + " " ));
                    ph.add(new Chunk( cron, bold) );
                    ph.add(new Chunk( "\"" ));
                }
                else
                {
                    s = (String) ConfigProperty.getValue("intervalDuration",cp);
                    ph.add(new Chunk( getResourceString("_toutes_les_") + " " ));
                    try
                    {
                        // Values above 1000 are read as milliseconds and divided down to seconds,
                        // so 60000 is shown as 60 seconds. A value that does not parse is printed
                        // as it is, with a millisecond suffix.
                        long t = Long.parseLong(s);
                        if( t > 1000 ) t = t / 1000;
                        ph.add(new Chunk( "" + t, bold));
                        ph.add(new Chunk( getResourceString("_secondes") ) );
                    }
                    catch (Exception e)
                    {
                        ph.add(new Chunk( s, bold));
                        ph.add(new Chunk( getResourceString("_ms") ) );
                    }
                    // The initial expiration is printed exactly as configured.
                    s = (String) ConfigProperty.getValue("initialExpiration",cp);
                    if( s != null)
                    {
                        ph.add(new Chunk( getResourceString("_a_partir_du_")+ " " ));
                        ph.add(new Chunk( s, bold));
                    }
                    // The initial delay is converted the same way as the interval and is followed
                    // by the "after deployment" wording.
                    s = (String) ConfigProperty.getValue("initialDuration",cp);
                    if( s != null)
                    {
                        try
                        {
                            long t = Long.parseLong(s);
                            if( t > 1000 ) t = t / 1000;
                            ph.add(new Chunk( ", " + t, bold));
                            ph.add(new Chunk( getResourceString("_secondes") ) );
                        }
                        catch (Exception e)
                        {
                            ph.add(new Chunk( ", " + s, bold));
                            ph.add(new Chunk( getResourceString("_ms") ) );
                        }
                        ph.add(new Chunk( getResourceString("_apres_le_deploiement_du_processus") ) );
                    }
                }
            }
            else if( initialPort.getType().equals("mdb") )
            {
                // For mdb ports every operation's output message is listed, joined with "or".
                ph.add(new Chunk( getResourceString("_sur_l_arrivee") ) );
                Operation[] op = initialPort.getOperation();
                for( int j = 0; j < op.length; j++ )
                {
                    if( j > 0 ) ph.add(new Chunk( getResourceString("_ou") ) );
                    ph.add(new Chunk( getResourceString("_du_message_") + " " ));
                    String m = initialPort.getOperation()[j].getOutput( );
                    Message msg = process.getDefinitions().getMessage(m);
                    if( msg.getUri().startsWith("record:") )
                    {
                        String s = msg.getUri().substring(7);
                        int slash = s.indexOf('/');
                        String key = s.substring(0, slash);
                        int dot = key.lastIndexOf('.');
                        if( dot != -1 ) key = key.substring(dot+1);
                        if( key.endsWith("_MSG") ) key = key.substring(0, key.length() - 4);
                        String rec = s.substring(slash+1);
                        // Unlike the JMS case, here the key comes first and then the record, e.g.
                        // ORDER of type Header for record:a.b.ORDER_MSG/Header.
                        ph.add( new Chunk( key, bold) );
                        ph.add( new Chunk( getResourceString("_de_type_") + " " ));
                        ph.add( new Chunk( rec, bold) );
                    }
                    else
                        ph.add( new Chunk( msg.getUri(), bold) );
                }
                ph.add( new Chunk( getResourceString("_sur_le_port_tcp_ip_") + " " ));
                ConfigProperty[] cp = initialPort.getConfigProperty();
                // The TCP/IP port number comes from the portNumber property and is omitted when
                // that property is absent.
                Object o = ConfigProperty.getValue("portNumber",cp);
                if( o != null ) ph.add( new Chunk( o.toString(), bold) );
                ph.add( new Chunk( getResourceString("_du_port_") + " " ));
                ph.add( new Chunk( initialPort.getName(), bold) );
            }
            else if( initialPort.getType().equals("websrv") )
            {
                // Only the first operation of a websrv initial port is named.
                ph.add(new Chunk( getResourceString("_par_un_appel_de_type_web_service_de_l_operation_") + " " ));
                String s = initialPort.getOperation()[0].getName();
                int par = s.indexOf('(');
                if( par != -1 ) s = s.substring(0, par);
                ph.add(new Chunk( s, bold) );
                ph.add( new Chunk( getResourceString("_du_port_") + " " ));
                ph.add( new Chunk( initialPort.getName(), bold) );
                ph.add( new Chunk( getResourceString("_sur_l_url_") + " " ));
                s = jeebopea.getEnterpriseApplication()[0].getRtEjbJar()[0]
                                .getRtEjb()[0].getServiceLocation();
                s = "http://" + zenvizoHost + ":" + jbserver.getTomcatConfig()
                    .getHttpPort() + "/axis/services/" + s;
                ph.add(new Chunk( s , bold ));
            }
            else if( initialPort.getType().equals("work") )
            {
                ph.add(new Chunk( getResourceString("_manuellement_par_les_utilisateurs_") + " " ));
                ArrayList<String> role = new ArrayList<String>();
                ArrayList<String> user = new ArrayList<String>();
                // The grants are matched against the name of the Receive activity bound to the
                // initial port.
                String activity = getActivity(initialPort.getName());
                Grant[] grant = process.getDefinitions().getSecurity().getGrant();
                for( int j = 0; j < grant.length; j++ )
                {
                    if( activity.equals( grant[j].getActivity() ) )
                    {
                        PrincipalPermission[] pp = grant[j].getPrincipalPermission();
                        for( int ii = 0; ii < pp.length; ii++ )
                        {
                            // Only permissions whose string contains 'S' count. Type R puts the
                            // principal among the groups, and any other type among the users.
                            if( pp[ii].getPermission().indexOf('S') != -1 )
                            {
                                if( "R".equals( pp[ii].getType() ) )
                                    role.add(pp[ii].getPrincipal());
                                else
                                    user.add(pp[ii].getPrincipal());
                            }                            
                        }
                    }
                }
                // Users are listed first, separated by commas, then the groups with singular or
                // plural wording.
                for( int ii = 0; ii < user.size(); ii++ )
                {
                    if( ii > 0 ) ph.add(new Chunk(", "));
                    ph.add( new Chunk(user.get(ii), bold) );
                }
                if( role.size() > 0 )
                {
                    if( user.size() > 0 ) ph.add( new Chunk( getResourceString("_ainsi_que_par_les_utilisateurs_") + " ") );
                    if( role.size() > 1 )
                        ph.add( new Chunk( getResourceString("des_groupes_") + " " ));
                    else
                        ph.add( new Chunk( getResourceString("du_groupe_") + " " ));
                    for( int ii = 0; ii < role.size(); ii++ )
                    {
                        if( ii > 0 ) ph.add(new Chunk(", "));
                        if( role.get(ii) != null )
                            ph.add( new Chunk(role.get(ii), bold) );
                    }
                }
                ph.add(new Chunk( getResourceString("_car_il_represente_un_work-flow") )); 
            }
            else if( initialPort.getType().equals("ejb") )
            {
                // The operation name is cut at its first '(', so an ejb operation name is expected
                // to carry a parameter list.
                ph.add(new Chunk( getResourceString("_par_un_appel_de_type_rmi_de_l_operation_") + " " ));
                String s = initialPort.getOperation()[0].getName();
                int par = s.indexOf('(');
                s = s.substring(0, par);
                ph.add(new Chunk( s, bold) );
                ph.add( new Chunk( getResourceString("_du_port_") + " " ));
                ph.add( new Chunk( initialPort.getName(), bold) );
            }
            // The starting paragraph holds the phrase built by whichever branch matched. For an
            // unhandled type it holds only the opening words.
            p = new Paragraph( ph );
            p.setSpacingAfter(10);
            document.add(p);
        }
        
        p = new Paragraph(getString("dataFlow"), bigBold);
        p.setAlignment(Paragraph.ALIGN_CENTER);
        p.setSpacingBefore(20);
        p.setSpacingAfter(20);
        document.add(p);
        // The data flow list is numbered, unlike the bullet lists of the other sections.
        list = new List(true, 20);
        list.setListSymbol(new Chunk("\u2022", bold));

        // Walks the main sequence recursively and adds one item per activity or container to the
        // list.
        getActivity(process.getScope().getSequence(), list, false);
        
        // Fault handlers...
        if( process.getScope().getFaultHandler() != null )
        {
            // Fault handler activities go into a numbered, lettered sublist, and getActivity is
            // called with isfault true so they are printed in red.
            List faultScope = new List(true, true, 20);
            for( int j = 0; j < process.getScope().getFaultHandler().length; j++ )
            {
                // For each handler, the sequence of its scope is preferred; otherwise its plain
                // sequence is used. A handler with neither adds nothing.
                if( process.getScope().getFaultHandler()[j].getScope() != null )
                    getActivity(process.getScope().getFaultHandler()[j].getScope().getSequence(), faultScope, true);
                else if( process.getScope().getFaultHandler()[j].getSequence() != null )
                    getActivity(process.getScope().getFaultHandler()[j].getSequence(), faultScope, true);
            }
            // The red FaultHandler heading item is appended as the last entry of the main data
            // flow list and carries the handler activities.
            Phrase p2 = new Phrase("", fontError);
            p2.add(new Chunk( getString("FaultHandler"), boldError));
            ListItem item2 = new ListItem(p2);
            item2.add( faultScope );
            list.add(item2);
        }
        p = new Paragraph("" ,font);
        p.add(list);
        p.setSpacingAfter(10);
        document.add(p);
        
        // The TreeMap orders activities by sequence number, so the alerts below appear in
        // ascending sequence order. Two activities with the same number keep only the one visited
        // last.
        TreeMap<Integer, Activity> act = new TreeMap<Integer, Activity>();
        getActivity(process.getScope().getSequence(), act);

        // The alerts heading is prepared here but is added to the document only when at least one
        // alert is found.
        Paragraph pa = new Paragraph(getResourceString("alertes"), bigBold);
        pa.setAlignment(Paragraph.ALIGN_CENTER);
        pa.setSpacingBefore(20);
        pa.setSpacingAfter(20);
        p = new Paragraph("" ,font);
        list = new List(false, 20);
        list.setListSymbol(new Chunk("\u2022", bold));
        Iterator<Integer> it = act.keySet().iterator();
        int nb = 0;
        while( it.hasNext() )
        {
            Integer sequence = it.next();
            Activity activity = act.get(sequence);
            // Only Alert activities are listed; every other collected activity is skipped.
            if( !(activity instanceof Alert) ) continue;
            Alert alert = (Alert) activity;
            ph = new Phrase("", font);
            ph.add(new Chunk( activity.getName(), bolditalic ));
            if( activity.getDescription() != null )
            {
                ph.add(new Chunk(" "));
                ph.add(new Chunk(getDescription( activity.getDescription() ), italic));
                ph.add(new Chunk(" "));
            }
            ph.add(new Chunk( getResourceString("_est_declenchee_sur_la_cause_") + " " ));
            // Each alert names the cause that triggers it, in italics.
            ph.add(new Chunk( alert.getCauseName(), italic ));
            ListItem listItem = new ListItem(ph);
            list.add(listItem);
            nb++;
        }
        p.add(list);
        p.setSpacingAfter(10);
        // With no alerts, the section, heading included, is omitted entirely.
        if( nb > 0 )
        {
            document.add(pa);
            document.add(p);            
        }
        
        p = new Paragraph(getResourceString("traitement_des_erreurs"), bigBold);
        p.setAlignment(Paragraph.ALIGN_CENTER);
        p.setSpacingBefore(20);
        p.setSpacingAfter(20);
        document.add(p);
        list = new List(false, 20);
        list.setListSymbol(new Chunk("\u2022", hudge));
        // Two independent sources feed the error handling section: the activities whose failure
        // disables the process, and the e-mail notifications.
        String[] errors = process.getDisableOnError();
        Notification[] notifications = process.getNotification();
        if( errors != null )
        {
            p = new Paragraph(getResourceString("le_processus_est_desactive_en_cas_d_erreur_sur_les_activites_suivantes___")
                + " ", font);
            for( int i = 0; i < errors.length; i++ )
            {
                if( i > 0 ) p.add(new Chunk(", "));
                String s = errors[i];
                s = s.trim();
                if( s.length() == 0 ) continue;
                // Each entry keeps the text after its first '-' and then after its last '.'. For
                // example, "3-pkg.SendOrder" becomes SendOrder. Blank entries add no name.
                int min = s.indexOf('-');
                if( min != -1 ) s = s.substring(min+1);
                int dot = s.lastIndexOf('.');
                if( dot != -1 ) s = s.substring(dot+1);
                p.add(new Chunk( s ));
            }
            p.add(new Chunk("."));
            list.add(new ListItem( p ));
        }
        // Addresses from all notifications are put into a TreeMap, which removes duplicates and
        // sorts them before they are joined with ", ".
        if( notifications != null )
        {
            TreeMap<String, String> email = new TreeMap<String, String>();
            for( int i = 0; i < notifications.length; i++ )
            {
                for( int j = 0; notifications[i].getEmail() != null && j < notifications[i].getEmail().length; j++ )
                    email.put(notifications[i].getEmail()[j], notifications[i].getEmail()[j] );
            }
            p = new Paragraph(getResourceString("les_erreurs_sont_notifiees_par_e-mail_aux_destinataires_suivants___")
                + " ", font);
            StringBuilder sbe = new StringBuilder();
            Iterator<String> it1 = email.keySet().iterator();
            while( it1.hasNext() )
            {
                if( sbe.length() > 0 ) sbe.append(", ");
                sbe.append( it1.next() );
            }
            sbe.append(". ");
            p.add(new Chunk( sbe.toString()));
            list.add(new ListItem( p ));
        }
        // When neither source is defined, a single paragraph says so instead of the list.
        if( errors == null && notifications == null )
        {
            document.add(new Paragraph(getResourceString("aucun_traitement_particulier_des_erreurs_n_est_prevu"), font));
        }
        else
            document.add(list);
        
        p = new Paragraph(getResourceString("delais_limite_d_execution"), bigBold);
        p.setAlignment(Paragraph.ALIGN_CENTER);
        p.setSpacingBefore(20);
        p.setSpacingAfter(20);
        document.add(p);
        // Time limits come first from the process scope, then from the scope handling each
        // receive.
        Timeout[] timeout = process.getScope().getTimeout();
        list = new List(false,20);
        list.setListSymbol(new Chunk("\u2022", hudge));
        p = new Paragraph("",font);
        // Without process-level timeouts, the first item says that no general limit applies.
        if( timeout == null )
        {
            p.add( new Phrase( getResourceString("aucune_limite_de_duree_generale_n_est_imposee_a_l_execution_du_processus")));
        }
        else
        {            
            for( int i = 0; i < timeout.length; i++ )
            {
                // forCondition is a duration in milliseconds, formatted by getDuration.
                // untilCondition below is an absolute time in epoch milliseconds, formatted with
                // longSdf. A value of zero or less means the condition is unset.
                if( timeout[i].getForCondition() > 0 )
                {
                    p.add(new Chunk( getResourceString("le_delai_general_d_execution_est_de_") + " " ));
                    String s = getDuration(timeout[i].getForCondition());
                    p.add(new Chunk( s, bold));
                    p.add(new Chunk( "." ));
                }
                if( timeout[i].getUntilCondition() > 0 )
                {
                    // A space separates the duration sentence from the deadline sentence when both
                    // are present.
                    if( !p.isEmpty() ) p.add(new Chunk( " "));
                    p.add(new Chunk( getResourceString("la_date_limite_d_execution_est_le_") + " " ));
                    String s = longSdf.format(new Date(timeout[i].getUntilCondition()));
                    p.add(new Chunk( s, bold));
                    p.add(new Chunk( "." ));
                }
            }
        }
        // The process-level item is always the first entry of the list.
        list.add(new ListItem(p));

        // Each receive activity's handler scope is checked; receives without a scope or without
        // timeouts are skipped.
        Activity[] rcv = process.getReceive();
        // Counts the per-receive sentences written, so the "no limit on any reception" item is
        // added only when there are none.
        int line = 0;
        for( int ii = 0; ii < rcv.length; ii++ )
        {
            Scope scope = process.getHandlerScope(rcv[ii]);
            if( scope == null ) continue;
            timeout = scope.getTimeout();
            if( timeout == null ) continue;
            for( int i = 0; i < timeout.length; i++ )
            {
                p = new Paragraph();
                if( timeout[i].getForCondition() > 0 )
                {
                    p.add(new Chunk( getResourceString("le_delai_de_reception_de_") + " " ));
                    p.add(new Chunk( rcv[ii].getName(), bold));
                    p.add(new Chunk( getResourceString("_est_de_") + " " ));
                    String s = getDuration(timeout[i].getForCondition());
                    p.add(new Chunk( s, bold));
                    p.add(new Chunk( "." ));
                    line++;
                }
                if( timeout[i].getUntilCondition() > 0 )
                {
                    if( !p.isEmpty() ) p.add(new Chunk( " "));
                    p.add(new Chunk( getResourceString("la_date_limite_de_reception_de_") + " " ));
                    p.add(new Chunk( rcv[ii].getName(), bold));
                    p.add(new Chunk( getResourceString("_est_le_") + " " ));
                    String s = longSdf.format(new Date(timeout[i].getUntilCondition()));
                    p.add(new Chunk( s, bold));
                    p.add(new Chunk( "." ));
                    line++;
                }
                // One item is added per timeout that has a duration or a deadline.
                if( !p.isEmpty() ) list.add(new ListItem(p));
            }
        }
        if( line == 0 )
        {
            p = new Paragraph(getResourceString("aucune_limite_de_duree_n_est_imposee_a_aucune_reception"), font);
            list.add(new ListItem(p));
        }
        document.add(list);
        
        p = new Paragraph(getResourceString("caracteristiques_generales"), bigBold);
        p.setAlignment(Paragraph.ALIGN_CENTER);
        p.setSpacingBefore(20);
        p.setSpacingAfter(20);
        document.add(p);
        list = new List(false,20);
        list.setListSymbol(new Chunk("\u2022", hudge));
        // Exactly one ordering statement is always written, either strict order or parallel
        // executions allowed.
        if( process.getStrictOrder() )
            list.add(new ListItem(getResourceString("l_execution_est_strictement_ordonnee_par_rapport_a_l_application_emettrice"), font));
        else
            list.add(new ListItem(getResourceString("aucun_ordre_d_execution_n_etant_impose__des_executions_paralleles_sont_admises"), font));
        if( process.getTransacted() )
        {
            list.add(new ListItem(getResourceString("le_traitement_du_processus_est_transactionnel__toute_mise_a_jour_dans_des_bases_de_donnees_est_annulee_en_cas_d_erreur"), font));
        }
        // The history retention is stated as a count. For example, with history size 50, a context
        // size of 50 gives "as well as the message history", a context size of 10 names the 10
        // last message histories, and 0 ends the sentence with a period.
        if( process.getHistorySize() > 0 )
        {
            p = new Paragraph( getResourceString("seuls_les_") + " ", font);
            String s = ""+process.getHistorySize();
            p.add(new Chunk( s, bold));
            p.add( getResourceString("_derniers_historiques_d_execution_sont_gardes"));
            if( process.getHistoryContextSize() == process.getHistorySize() )
                p.add(new Chunk( getResourceString("_ansi_que_l_historique_des_messages_traites") ));
            else if( process.getHistoryContextSize() > 0 )
            {
                p.add(new Chunk( getResourceString("_les_") + " " ));
                s = ""+process.getHistoryContextSize();
                p.add(new Chunk( s, bold));
                p.add(new Chunk( getResourceString("_derniers_historiques_des_messages_traites_sont_conserves_egalement") ));
            }
            else p.add(new Chunk( "." ));
            list.add(new ListItem(p));
        }
        // Retention by time uses the same pattern, with getDuration formatting the milliseconds.
        if( process.getHistoryDuration() > 0 )
        {
            p = new Paragraph(getResourceString("l_historique_d_execution_est_garde_") + " ", font);
            String s = getDuration(process.getHistoryDuration());
            p.add(new Chunk( s, bold));
            if( process.getHistoryDuration() == process.getHistoryContextDuration() )
                p.add(new Chunk( getResourceString("_ansi_que_l_historique_des_messages_traites") ));
            else if( process.getHistoryContextDuration() > 0 )
            {
                p.add(new Chunk( getResourceString("_les_historiques_des_messages_traites_sont_conserves_") + " " ));
                s = getDuration(process.getHistoryContextDuration());
                p.add(new Chunk( s, bold));
                p.add(new Chunk( "." ));
            }
            else p.add(new Chunk( "." ));
            list.add(new ListItem(p));
        }
        // When neither the count nor the duration is set, the history is described as never purged
        // automatically.
        if( process.getHistorySize() == 0 && process.getHistoryDuration() == 0 )
            list.add(new ListItem(getResourceString("l_historique_d_execution_n_est_pas_purge_automatiquement"),font));
            
        // The archive sentence adds the maximum number of archives only when that number is
        // positive.
        if( process.getArchive() )
        {
           p = new Paragraph( getResourceString("l_historique_purge_est_archive_dans_le_repertoire_") + " ", font);
           String s = process.getArchivePath();
           p.add(new Chunk( s, bold));
           if( process.getMaxArchiveCount() > 0 )
           {
               p.add(new Chunk( getResourceString("_et_un_maximum_de_") + " " ));
               s = "" + process.getMaxArchiveCount();
               p.add(new Chunk( s, bold));
               p.add(new Chunk( getResourceString("_archives_sont_gardees") ));
           }
           p.add(new Chunk( "." ));
           list.add(new ListItem(p));           
        }
        
        document.add(list);

    }
    
    /**
     * Builds the phrase for one activity: the localized type label taken from the class's simple
     * name, the activity name, its description, then text specific to the activity kind. Receive
     * and Invoke are described through their port, operation and message, branching on the port
     * URI prefix. Pick gets a nested bullet list with one item per onMessage and one for onAlarm.
     * Transform describes its inputs, its output and its transformer. Other kinds get only the
     * label line. The method reads initialPort, jms, jeefs and the ejbdescr cache, so it must run
     * after the port loop of generateDocumentation.
     */
    private Phrase getActivityDocumentation( Activity activity, boolean isfault )
    {
        Font cfont, citalic, cbold, cbolditalic;
        // A commented-out activity is shown in green even inside a fault handler, because this
        // test comes before the fault test.
        if( activity.getCommentOut() )
        {
            cfont = fontComment;
            citalic = italicComment;
            cbold = boldComment;
            cbolditalic = bolditalicComment;
        }
        else if( !isfault )
        {
            cfont = font;
            citalic = italic;
            cbold = bold;
            cbolditalic = bolditalic;
        }
        else
        {
            cfont = fontError;
            citalic = italicError;
            cbold = boldError;
            cbolditalic = bolditalicError;            
        }
        Phrase ph = new Phrase("", cfont);
        // For example, zenvizo.process.bpel.Receive yields Receive, which getString localizes. A
        // missing key shows the simple class name, since getString falls back to the key.
        String s = activity.getClass().getName();
        int dot = s.lastIndexOf('.');
        s = s.substring(dot+1);
        String a = getString(s);
        if( a != null ) s = a;
        ph.add( new Chunk( s, cbold ) );
        ph.add( new Chunk( " - " ) );
        ph.add( new Chunk( activity.getName(), cbolditalic ) );
        if( activity.getDescription() != null )
        {
            ph.add(new Chunk(" "));
            ph.add(new Chunk(getDescription( activity.getDescription() ), citalic));
            ph.add(new Chunk(" "));
        }
        // Receive and Invoke go to the else branch at the end; everything else is handled here.
        if( (!(activity instanceof Receive)) && !(activity instanceof Invoke) )
        {
            if( activity instanceof Pick )
            {
                List list2 = new List(false, 20);
                list2.setListSymbol(new Chunk("\u2022", cbold));
                // Each onMessage becomes an item of list2, described through its own port,
                // operation and output message.
                OnMessage[] onMessage = ((Pick) activity).getOnMessage();
                for (int jj = 0; onMessage != null && jj < onMessage.length; jj++)
                {
                    Phrase ph2 = new Phrase("", cfont);
                    ph2.add(new Chunk(onMessage[jj].getName(), cbolditalic));
                    if( onMessage[jj].getDescription() != null )
                    {
                        ph2.add(new Chunk(" ", cfont));
                        ph2.add(new Chunk( getDescription( onMessage[jj].getDescription() ), citalic ));
                        ph2.add(new Chunk(" ", cfont));
                    }
                    // The port is found by name in the definitions, the operation by name on that
                    // port, and the message by the operation's output name.
                    Port port = process.getDefinitions().getPort( ((Pick)activity).getOnMessage()[jj].getPortName() );
                    Operation oper = port.getOperation( ((Pick)activity).getOnMessage()[jj].getOperationName() );
                    Message msg = process.getDefinitions().getMessage( oper.getOutput() );
                    if( msg == null ) System.err.println("MSG null pour act " + activity.getName() );
                    if( port.getUri().startsWith("jms:") )
                    {
                        ph2.add(new Chunk( getResourceString("___le_message"), cfont ));
                        ph2.add( new Chunk( getResourceString("_entrant_") + " ", cfont) );
                        if( msg.getUri().startsWith("record:") )
                        {
                            // Record URIs are split as in the starting section: the record name
                            // first, then the localized "of type", then the key without its
                            // package and without the _MSG suffix.
                            s = msg.getUri().substring(7);
                            int slash = s.indexOf('/');
                            String key = s.substring(0, slash);
                            dot = key.lastIndexOf('.');
                            if( dot != -1 ) key = key.substring(dot+1);
                            if( key.endsWith("_MSG") ) key = key.substring(0, key.length() - 4);
                            String rec = s.substring(slash+1);
                            ph2.add( new Chunk( rec, cbold) );
                            ph2.add( new Chunk( getResourceString("_de_type_") + " ", cfont) );
                            ph2.add( new Chunk( key, cbold) );
                        }
                        else if( msg.getUri().startsWith("blob:") )
                        {
                            ph.add( new Chunk( getResourceString("_de_type_blob_") + " ", cfont) );
                            ph.add( new Chunk( msg.getName(), cbold) );
                        }
                        else if( msg.getUri().startsWith("java:") )
                        {
                            // A java: message URI is shown by its last dotted segment, e.g.
                            // java:pkg.Order gives Order.
                            s = msg.getUri();
                            dot = s.lastIndexOf('.');
                            if( dot != -1) s = s.substring(dot+1);
                            ph2.add( new Chunk( s, cbold) );
                        }
                        else
                            ph2.add( new Chunk( msg.getUri(), cbold) );
                        ph2.add( new Chunk( getResourceString("_est_recu"), cfont ) );
                        // Without a gateway, the text after the last '#' of the port URI leads,
                        // through JeeFS and the destination's "name" property, to the queue
                        // definition whose path is printed.
                        if( port.getGateway() == null )
                        {
                            s = (port.getEis() != null)? port.getEis() : port.getName();
                            if( port.getEis() != null )
                                ph2.add( new Chunk( getResourceString("_de"), cfont ) );
                            else
                                ph2.add( new Chunk( getResourceString("_du"), cfont ) );
                            if( port.getEis() != null)
                                ph2.add( new Chunk( getResourceString("_l_application_") + " ", cfont) );
                            else
                                ph2.add( new Chunk( getResourceString("_port_") + " ", cfont) );
                            ph2.add( new Chunk( s, cbold) );
                            ph2.add( new Chunk( getResourceString("_dont_le_repertoire_est_") + " ", cfont) );
                            s = port.getUri();
                            int dash = s.lastIndexOf('#');
                            s = s.substring(dash+1);
                            JmsDestination dest = jms.getJmsDestination(s);
                            ConfigProperty[] cp = dest.getConfigProperty();
                            s = (String) ConfigProperty.getValue("name",cp);
                            QueueDefinition qdef = jeefs.getQueueDefinition(s);
                            s = StringUtility.parseSystemProperty( qdef.getPath() );
                            ph2.add( new Chunk( qdef.getPath(), cbold) );
                        }
                        else
                        {
                            // The gateway name follows the prefix: 4 characters are removed for
                            // ftp: and smb:, 5 for http: and mail:. For example, smb:Share1 gives
                            // Share1.
                            if( port.getGateway().startsWith("ftp:") )
                            {
                                GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(4));
                                s = gw.getReadFrom().getUrl();
                                URLParser up = null;
                                try
                                {
                                    // If the URL does not parse, s keeps the raw URL, which is
                                    // then printed as the address.
                                    up = new URLParser(s);
                                    s = up.getHost();
                                }
                                catch(MalformedURLException mue){}
                                ph2.add( new Chunk( getResourceString("_du_serveur_ftp_a_l_adresse_") + " ", cfont) );
                                ph2.add( new Chunk( s, cbold) );
                                if(  (s = up.getFile()) != null)
                                {
                                    ph2.add( new Chunk( getResourceString("_dans_le_repertoire_") + " ", cfont) );
                                    ph2.add( new Chunk( s, cbold) );
                                }
                            }
                            else if( port.getGateway().startsWith("smb:") )
                            {
                                GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(4));
                                s = gw.getReadFrom().getUrl();
                                URLParser up = null;
                                try
                                {
                                    up = new URLParser( s );
                                    s = up.getHost();
                                }
                                catch(MalformedURLException mue){}
                                ph2.add( new Chunk( getResourceString("_du_partage_de_fichiers_cifs_") + " ", cfont) );
                                ph2.add( new Chunk( s, cbold) );
                                if(  (s = up.getFile()) != null)
                                {
                                    ph2.add( new Chunk( getResourceString("_dans_le_repertoire_") + " ", cfont) );
                                    ph2.add( new Chunk(s, cbold) );
                                }
                            }
                            else if( port.getGateway().startsWith("http:") )
                            {
                                GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(5));
                                s = gw.getReadFrom().getUrl();
                                URLParser up = null;
                                try
                                {
                                    up = new URLParser( s );
                                    s = up.getHost();
                                }
                                catch(MalformedURLException mue){}
                                ph2.add( new Chunk( getResourceString("_du_serveur_http_a_l_adresse_") + " ", cfont) );
                                ph2.add( new Chunk( s, cbold) );
                                if(  (s = up.getFile()) != null)
                                {
                                    ph2.add( new Chunk( getResourceString("_dans_le_repertoire_") + " ", cfont) );
                                    ph2.add( new Chunk(s, cbold) );
                                }
                            }
                            else if( port.getGateway().startsWith("mail:") )
                            {
                                GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(5));
                                ph2.add( new Chunk( getResourceString("_par_e-mail"), cfont) );
                                ph2.add(new Chunk( getResourceString("_depuis_l_adresse_") + " ", cfont ));
                                s = gw.getReadFrom().getUser() + "@" + ((MailEndpointDefinition)(Object)gw.getReadFrom()).getHost();
                                ph2.add(new Chunk( s, cbold ));
                            }
                            ph2.add( new Chunk( ".", cfont ) );
                        }
                    }
                    else if( port.getUri().startsWith("ejb:") )
                    {
                        // As for the top-level ports, a generate.xml under the port's path selects
                        // the SQL table wording.
                        File generate = null;
                        if( port.getPath() != null )
                        {
                            StringBuilder sb = new StringBuilder(port.getPath());
                            sb.append(File.separatorChar).append("META-INF");
                            sb.append(File.separatorChar).append("generate.xml");
                            generate = new File(sb.toString());
                        }
                        if( generate != null && generate.exists() )
                        {
                            // Operations whose names start with find are described as queries
                            // returning a collection; any other operation is described as an
                            // update.
                            if( oper.getName().startsWith("find") )
                                ph2.add(new Chunk( getResourceString("___une_collection_de_message_") + " ", cfont ));
                            else
                                ph2.add(new Chunk( getResourceString("___le_message_") + " ", cfont ));
                            if( msg != null )
                            {
                                s = msg.getName();
                                dot = s.lastIndexOf('.');
                                if( dot != -1 )
                                    s = s.substring(dot+1);
                                ph2.add( new Chunk( s, cbold ) );
                                ph2.add( new Chunk( " " ) );
                            }
                            if( oper.getName().startsWith("find") )
                            {
                                ph2.add( new Chunk( getResourceString("est_obtenue_a_travers_la_requete_de_consultation_") + " ", cfont) );
                                s = oper.getName();
                                int par = s.indexOf('(');
                                if( par != -1 ) s = s.substring(0, par);
                                ph2.add(new Chunk( s, cbold));
                                ph2.add( new Chunk( getResourceString("_qui_est_executee_sur_") + " ", cfont) );
                            }
                            else
                                ph2.add( new Chunk( getResourceString("met_a_jour_") + " ", cfont) );
                            // The parsed descriptor is taken from the cache shared with the port
                            // list. A read error leaves descr null, and then the table name is not
                            // printed.
                            EjbDescr descr = ejbdescr.get( port.getPath() );
                            if( descr == null)
                            {
                                try
                                {
                                    String xml = new String( FileContent.getContent( generate ) );
                                    descr = (EjbDescr) x2j.convert(xml, new EjbDescr());
                                    ejbdescr.put( port.getPath(), descr );
                                }
                                catch (IOException ioe){}
                            }
                            if( descr != null && descr.getTable().indexOf(',') != -1 )
                                ph2.add(new Chunk( getResourceString("_les_tables_") + " ", cfont ));
                            else
                                ph2.add(new Chunk( getResourceString("_la_table_") + " ", cfont ));
                            if( descr != null ) ph2.add(new Chunk( descr.getTable(), cbold));
                            ph2.add(new Chunk( getResourceString("_de_la_base_de_donnees_") + " ", cfont ));
                            ph2.add(new Chunk( getDataBase( descr.getDataSource() ), cbold));
                            ph2.add(new Chunk( ".", cfont ));
                        }
                        else
                        {                            
                            // EJBs without generate.xml are described by message, operation and
                            // component name.
                            ph2.add(new Chunk( "\n" + getResourceString("NL_le_message_") + " ", cfont ));
                            if( msg != null )
                            {
                                s = msg.getName();
                                dot = s.lastIndexOf('.');
                                if( dot != -1 )
                                    s = s.substring(dot+1);
                                ph2.add( new Chunk( s, cbold ) );
                            }
                            ph2.add( new Chunk( getResourceString("_est_") + " ", cfont) );
                            if( activity instanceof Receive )
                                ph2.add( new Chunk( getResourceString("recu_de_") + " ", cfont) );
                            else
                                ph2.add( new Chunk( getResourceString("envoye_vers_") + " ", cfont) );
                            ph2.add( new Chunk( getResourceString("l_operation_") + " ", cfont) );
                            s = oper.getName();
                            int par = s.indexOf('(');
                            if( par != -1 ) s = s.substring(0, par);
                            ph2.add(new Chunk( s, cbold));
                            ph2.add( new Chunk( getResourceString("_du_composant_applicatif_") + " ", cfont) );
                            s = (port.getEis() != null)? port.getEis() : port.getName();
                            ph2.add( new Chunk( s, cbold) );                            
                        }
                    }
                    else if( port.getUri().startsWith("mdb:") )
                    {
                        // The singular or plural wording follows the number of operations on the
                        // port, and each operation's output message is listed.
                        Operation[] op = port.getOperation();
                        if( op.length == 1 )
                            ph2.add(new Chunk( getResourceString("___le_message_entrant_") + " ", cfont) );
                        else
                            ph2.add(new Chunk( getResourceString("___les_messages_entrant_") + " ", cfont) );
                        for( int j = 0; j < op.length; j++ )
                        {
                            if( j > 0 ) ph2.add(new Chunk( getResourceString("_ou"), cfont ) );
                            String m = port.getOperation()[j].getOutput( );
                            msg = process.getDefinitions().getMessage(m);
                            if( msg.getUri().startsWith("record:") )
                            {
                                s = msg.getUri().substring(7);
                                int slash = s.indexOf('/');
                                String key = s.substring(0, slash);
                                dot = key.lastIndexOf('.');
                                if( dot != -1 ) key = key.substring(dot+1);
                                if( key.endsWith("_MSG") ) key = key.substring(0, key.length() - 4);
                                String rec = s.substring(slash+1);
                                ph2.add( new Chunk( key, cbold) );
                                ph2.add( new Chunk( getResourceString("_de_type_") + " ", cfont) );
                                ph2.add( new Chunk( rec, cbold) );
                            }
                            else
                                ph2.add( new Chunk( msg.getUri(), cbold) );
                        }
                        if( op.length == 1 )
                            ph2.add( new Chunk( getResourceString("_est_recu_") + " ", cfont ) );
                        else
                            ph2.add( new Chunk( getResourceString("_sont_recus_") + " ", cfont ) );
                        ph2.add( new Chunk( getResourceString("_depuis_l_application_") + " ", cfont) );
                        s = (port.getEis() != null)? port.getEis() : port.getName();
                        ph2.add( new Chunk( s ) );
                        ph2.add( new Chunk( getResourceString("_sur_le_port_tcp_ip_") + " ", cfont) );
                        ConfigProperty[] cp = initialPort.getConfigProperty();
                        Object o = ConfigProperty.getValue("portNumber",cp);
                        if( o != null ) ph2.add( new Chunk( o.toString(), cbold) );                        
                    }
                    else if( port.getUri().startsWith("ws:") )
                    {
                        // The operation name is cut at its first '(', so a ws operation name is
                        // expected to contain one.
                        ph2.add(new Chunk( getResourceString("___l_operation_") + " ", cfont) );
                        s = port.getOperation()[0].getName();
                        int par = s.indexOf('(');
                        s = s.substring(0, par);
                        ph2.add(new Chunk( s, cbold) );
                        ph2.add( new Chunk( getResourceString("_du_service_web_") + " ", cfont) );
                        if( activity instanceof Receive )
                        {
                            ph2.add( new Chunk( getResourceString("_est_appellee_par_l_url_") + " ", cfont) );
                            s = jeebopea.getEnterpriseApplication()[0].getRtEjbJar()[0]
                                            .getRtEjb()[0].getServiceLocation();
                            // The same Axis URL as in the starting section, built from
                            // zenvizoHost, the HTTP port and the first service location.
                            s = "http://" + zenvizoHost + ":" + jbserver.getTomcatConfig()
                                .getHttpPort() + "/axis/services/" + s;
                            ph2.add(new Chunk( s , cbold ));
                        }
                        else
                        {
                            s = port.getUri().substring(3);
                            dot = s.lastIndexOf('.');
                            if( dot != -1) s = s.substring(dot+1);
                            // For an invoked service the name is reduced as in the port list: the
                            // last dotted segment without the WebService suffix.
                            if( s.endsWith("WebService") ) s = s.substring(0, s.length() - 10 );
                            ph2.add(new Chunk( s , cbold ));
                            ph2.add( new Chunk( getResourceString("_est_invoquee"), cfont) );
                        }
                    }
                    else if( port.getUri().startsWith("java:") )
                    {
                        ph2.add(new Chunk( getResourceString("___le_message_") + " ", cfont) );
                        s = msg.getName();
                        dot = s.lastIndexOf('.');
                        if( dot != -1) s = s.substring(dot+1);
                        // For the TCP/IP connector, the typed output of the operation (for a
                        // Receive) or its typed input replaces the message name.
                        if (port.getUri().endsWith("zenvizo.process.TcpIpConnector"))
                        {
                            if( activity instanceof Receive )
                                s = oper.getTypedOutput( );
                            else
                                s = oper.getTypedInput( );
                        }
                        ph2.add( new Chunk( s, cbold ) );
                        ph2.add( new Chunk( getResourceString("_est_") + " ", cfont) );
                        if( activity instanceof Receive )
                            ph2.add( new Chunk( getResourceString("recu_") + " ", cfont) );
                        else
                            ph2.add( new Chunk( getResourceString("envoye_") + " ", cfont) );
                        if( port.getUri().startsWith("java:connector_") )
                        {
                            if( activity instanceof Receive )
                                ph2.add( new Chunk( getResourceString("de_") + " ", cfont) );
                            else
                                ph2.add( new Chunk( getResourceString("vers_") + " ", cfont) );
                            ph2.add( new Chunk( getResourceString("l_operation_") + " ", cfont) );
                            s = oper.getName();
                            int par = s.indexOf('(');
                            if( par != -1 ) s = s.substring(0, par);
                            ph2.add(new Chunk( s, cbold));
                            ph2.add(new Chunk( getResourceString("_de_la_connexion_mainframe_") + " ", cfont) );
                            s = (port.getEis() != null)? port.getEis() : port.getName();
                            ph2.add( new Chunk( s, cbold ));
                        }
                        else if (port.getUri().endsWith("zenvizo.process.TcpIpConnector"))
                        {
                            ph2.add(new Chunk( getResourceString("_par_protocole_tcp_ip_") + " ", cfont) );
                            if( activity instanceof Receive )
                                ph2.add( new Chunk( getResourceString("depuis_") + " ", cfont) );
                            else
                                ph2.add( new Chunk( getResourceString("vers_") + " ", cfont) );
                            ConfigProperty[] cp = port.getConfigProperty();
                            // The connection URL comes from the port's connectionURL property. The
                            // port number and host are printed from it; if it does not parse, the
                            // raw value is printed.
                            s = (String)ConfigProperty.getValue("connectionURL", cp);
                            URLParser up = null;
                            try
                            {
                                up = new URLParser(s);
                                s = up.getHost();
                                ph2.add( new Chunk( getResourceString("le_port_") + " ", cfont) );
                                ph2.add( new Chunk( "" + up.getPort(), cbold ) );
                                ph2.add( new Chunk( getResourceString("_de_la_machine_") + " ", cfont) );
                                s = up.getHost();
                            }
                            catch(MalformedURLException mue){}
                            ph2.add( new Chunk( s, cbold ));
                        }
                    }
                    else if( port.getType().equals("work") )
                    {
                        ph2.add(new Chunk( getResourceString("___le_formulaire_html_doit_etre_rempli_par_") + " " , cfont));
                        ArrayList<String> role = new ArrayList<String>();
                        ArrayList<String> user = new ArrayList<String>();
                        // The grants for this activity's name are scanned. Only permissions
                        // containing 'S' count, and principals of type R are groups while the
                        // others are users. Null principals are dropped.
                        Grant[] grant = process.getDefinitions().getSecurity().getGrant();
                        for( int j = 0; j < grant.length; j++ )
                        {
                            if( activity.getName().equals( grant[j].getActivity() ) )
                            {
                                PrincipalPermission[] pp = grant[j].getPrincipalPermission();
                                for( int ii = 0; ii < pp.length; ii++ )
                                {
                                    if( pp[ii].getPermission().indexOf('S') != -1 )
                                    {
                                        if( "R".equals( pp[ii].getType() ) )
                                        {
                                            if( pp[ii].getPrincipal() != null ) role.add(pp[ii].getPrincipal());
                                        }
                                        else
                                        {
                                            if( pp[ii].getPrincipal() != null ) user.add(pp[ii].getPrincipal());
                                        }
                                    }                            
                                }
                            }
                        }
                        // One user gets the singular wording and several get "one of the users";
                        // with no users this part is left out.
                        if( user.size() == 1 )
                            ph2.add( new Chunk( getResourceString("l_utilisateur_") + " ", cfont ) );
                        else if( user.size() > 1 )
                            ph2.add( new Chunk( getResourceString("l_un_des_utilisateurs_") + " ", cfont ) );
                        for( int ii = 0; ii < user.size(); ii++ )
                        {
                            if( ii > 0 ) ph2.add(new Chunk(", ", cfont));
                            ph2.add( new Chunk(user.get(ii), cbold) );
                        }
                        if( role.size() > 0 )
                        {
                            if( user.size() > 0 ) ph2.add( new Chunk( getResourceString("_ainsi_que_par_") + " ", cfont) );
                            ph2.add( new Chunk( getResourceString("les_utilisateurs_") + " ", cfont) );
                            if( role.size() > 1 )
                                ph2.add( new Chunk( getResourceString("des_groupes_") + " ", cfont ) );
                            else
                                ph2.add( new Chunk( getResourceString("du_groupe_") + " ", cfont ) );
                            for( int ii = 0; ii < role.size(); ii++ )
                            {
                                if( ii > 0 ) ph2.add(new Chunk(", ", cfont));
                                ph2.add( new Chunk(role.get(ii), cbold) );
                            }
                        }                        
                    }
                    else
                    {
                        // Unrecognized ports are flagged inline: a red URI label followed by the
                        // URI and type in blue.
                        ph2.add( new Chunk( "\nURI ", FontFactory.getFont(
                            FontFactory.HELVETICA, 10, Font.ITALIC, new Color(255, 0, 0) ) ) );
                        ph2.add( new Chunk(port.getUri() + " - " + port.getType(), 
                            FontFactory.getFont(FontFactory.HELVETICA, 10, Font.ITALIC, new Color(0, 0, 255) )) );
                    }
                    
                    ListItem listItem = new ListItem(ph2);
                    list2.add(listItem);
                }
                // The alarm item says that an alert is raised when no message arrives within the
                // duration or before the deadline of each of its timeouts.
                OnAlarm onAlarm = ((Pick) activity).getOnAlarm();
                if( onAlarm != null )
                {
                    Timeout[] timeout = onAlarm.getTimeout();
                    Phrase ph2 = new Phrase( getResourceString("une_alerte_") + " ", cfont );
                    s = onAlarm.getName();
                    ph2.add( new Chunk( s, cbold ) );
                    ph2.add( new Chunk( getResourceString("_est_emise_si_aucun_message_n_est_recu_") + " ", cfont ) );
                    if( timeout != null )
                    {
                        for( int ii = 0; ii < timeout.length; ii++ )
                        {
                            if( timeout[ii].getForCondition() > 0 )
                            {
                                ph2.add( new Chunk( getResourceString("_au_bout_de_") + " ", cfont ) );
                                s = getDuration(timeout[ii].getForCondition());
                                ph2.add( new Chunk( s, cbold ) );
                                ph2.add( new Chunk( ".", cfont ) );
                            }
                            if( timeout[ii].getUntilCondition() > 0 )
                            {
                                ph2.add( new Chunk( getResourceString("_avant_le_") + " ", cfont ) );
                                s = longSdf.format(new Date(timeout[ii].getUntilCondition()));
                                ph2.add( new Chunk( s, cbold ) );
                                ph2.add( new Chunk( ".", cfont ) );
                            }
                        }
                    }
                    ListItem listItem = new ListItem(ph2);
                    list2.add(listItem);
                }
                // The nested list becomes part of the Pick's phrase, so it prints under the Pick's
                // own line.
                ph.add(list2);
            }
            else if( activity instanceof Transform )
            {
                // A Transform is described as: the data coming from its inputs fill the content or
                // properties of the output message, using the named transformer.
                ph.add(new Chunk( getResourceString("___les_donnees"), cfont ) );
                Value[] input = ((Transform)activity).getInput();
                if( input != null )
                {
                    ph.add( new Chunk( getResourceString("_venant_") + " ", cfont) );
                    for( int j = 0; j < input.length; j++ )
                    {
                        if( j > 0 ) ph.add(new Chunk(", ", cfont ));
                        // Each input is qualified as message content or message properties;
                        // another type adds no qualifier.
                        if( "content".equals( input[j].getMessageType() ) )
                            ph.add(new Chunk( getResourceString("du_contenu_") + " ", cfont));
                        else if( "properties".equals( input[j].getMessageType() ) )
                            ph.add(new Chunk( getResourceString("des_proprietes_") + " ", cfont));
                        // An input names either a message or, when it has none, a variable. Both
                        // are shown by their last dotted segment without the _FORM_ prefix.
                        s = input[j].getMessage();
                        if( s != null )
                        {
                            ph.add(new Chunk( getResourceString("du_message_") + " ", cfont));
                            dot = s.lastIndexOf('.');
                            if( dot != -1 ) s = s.substring(dot+1);
                            if( s.startsWith("_FORM_") ) s = s.substring(6);
                            ph.add(new Chunk( s, cbold));
                        }
                        else
                        {
                            s = input[j].getVariable();
                            if( s != null )
                            {
                                ph.add(new Chunk( getResourceString("de_la_variable_") + " ", cfont));
                                dot = s.lastIndexOf('.');
                                if( dot != -1 ) s = s.substring(dot+1);
                                if( s.startsWith("_FORM_") ) s = s.substring(6);
                                ph.add(new Chunk( s, cbold));
                            }
                        }
                    }
                }
                ph.add(new Chunk(getResourceString("_renseignent_") + " ", cfont));
                Value output = ((Transform)activity).getOutput();
                if( "content".equals( output.getMessageType() ) )
                    ph.add(new Chunk( getResourceString("le_contenu"), cfont));
                else if( "properties".equals( output.getMessageType() ) )
                    ph.add(new Chunk( getResourceString("les_proprietes" ), cfont ));
                ph.add(new Chunk( getResourceString("_du_message_") + " ", cfont));
                s = output.getMessage();
                if( s != null )
                {
                    dot = s.lastIndexOf('.');
                    if( dot != -1 ) s = s.substring(dot+1);
                    if( s.startsWith("_FORM_") ) s = s.substring(6);
                    ph.add(new Chunk( s, cbold)); 
                }
                ph.add(new Chunk( getResourceString("_par_l_utilisation_du_transformer_") + " ", cfont ));
                // Only the file part of the transformer path is shown, e.g. xsl/order.xsl gives
                // order.xsl.
                s = ((Transform)activity).getTransformer();
                int slash = s.lastIndexOf('/');
                if( slash != -1 ) s = s.substring(slash+1);
                ph.add(new Chunk( s, cbold));
            }
        }
        else
        {
            Port port;
            Operation oper;
            Message msg;
            // A Receive is described by its operation's output message and an Invoke by its
            // operation's input message.
            if( activity instanceof Receive )
            {
                port = process.getDefinitions().getPort( ((Receive)activity).getPortName() );
                oper = port.getOperation( ((Receive)activity).getOperationName() );
                msg = process.getDefinitions().getMessage( oper.getOutput() );
            }
            else
            {
                port = process.getDefinitions().getPort( ((Invoke)activity).getPortName() );
                oper = port.getOperation( ((Invoke)activity).getOperationName() );
                msg = process.getDefinitions().getMessage( oper.getInput() );
            }
            if( msg == null ) System.err.println("MSG null pour act " + activity.getName() );
            // JMS ports are described by message, direction, and either the queue directory or the
            // gateway endpoint.
            if( port.getUri().startsWith("jms:") )
            {
                ph.add( new Chunk( "\n" + getResourceString("NL_le_message"), cfont ) );
                if( activity instanceof Receive )
                    ph.add( new Chunk( getResourceString("_entrant_") + " ", cfont) );
                else
                    ph.add( new Chunk( getResourceString("_sortant_") + " ", cfont) );
                // The message part is skipped when the message or its URI is missing; the null
                // message was already reported on standard error.
                if( msg != null && msg.getUri() != null )
                {
                    if( msg.getUri().startsWith("record:") )
                    {
                        s = msg.getUri().substring(7);
                        int slash = s.indexOf('/');
                        String key = s.substring(0, slash);
                        dot = key.lastIndexOf('.');
                        if( dot != -1 ) key = key.substring(dot+1);
                        if( key.endsWith("_MSG") ) key = key.substring(0, key.length() - 4);
                        String rec = s.substring(slash+1);
                        ph.add( new Chunk( rec, cbold) );
                        ph.add( new Chunk( getResourceString("_de_type_") + " ", cfont) );
                        ph.add( new Chunk( key, cbold) );
                    }
                    else if( msg.getUri().startsWith("blob:") )
                    {
                        ph.add( new Chunk( getResourceString("_de_type_blob_") + " ", cfont) );
                        ph.add( new Chunk( msg.getName(), cbold) );
                    }
                    else if( msg.getUri().startsWith("java:") )
                    {
                        s = msg.getUri();
                        dot = s.lastIndexOf('.');
                        if( dot != -1) s = s.substring(dot+1);
                        ph.add( new Chunk( s, cbold) );
                    }
                    else
                        ph.add( new Chunk( msg.getUri(), cbold) );
                }
                ph.add( new Chunk( getResourceString("_est"), cfont ) );
                if( activity instanceof Receive )
                    ph.add( new Chunk( getResourceString("_recu"), cfont ) );
                else
                    ph.add( new Chunk( getResourceString("_emis"), cfont ) );
                if( port.getGateway() == null )
                {
                    // The EIS name is preferred over the port name. "from" or "to" follows the
                    // direction of the activity.
                    s = (port.getEis() != null)? port.getEis() : port.getName();
                    if( activity instanceof Receive )
                    {
                        if( port.getEis() != null )
                            ph.add( new Chunk( getResourceString("_de"), cfont ) );
                        else
                            ph.add( new Chunk( getResourceString("_du"), cfont ) );
                    }
                    else
                    {
                        if( port.getEis() != null )
                            ph.add( new Chunk( getResourceString("_vers"), cfont ) );
                        else
                            ph.add( new Chunk( getResourceString("_vers_le"), cfont ) );                           
                    }
                    // The application-or-port word is chosen from initialPort's EIS, while the
                    // name printed after it is this port's.
                    if( initialPort.getEis() != null)
                        ph.add( new Chunk( getResourceString("_l_application_") + " ", cfont) );
                    else
                        ph.add( new Chunk( getResourceString("_port_") + " ", cfont) );
                    ph.add( new Chunk( s, cbold) );
                    // The directory is added only when a JeeFS destination exists under the
                    // printed name. Its path is then found from the part of the URI after the last
                    // '#'.
                    if( jms.getJmsDestination(s) != null )
                    {
                        ph.add( new Chunk( getResourceString("_dont_le_repertoire_est_") + " ", cfont) );
                        s = port.getUri();
                        int dash = s.lastIndexOf('#');
                        s = s.substring(dash+1);
                        JmsDestination dest = jms.getJmsDestination(s);
                        ConfigProperty[] cp = dest.getConfigProperty();
                        s = (String) ConfigProperty.getValue("name",cp);
                        QueueDefinition qdef = jeefs.getQueueDefinition(s);
                        ph.add( new Chunk( qdef.getPath(), cbold) );
                    }
                }
                else
                {
                    // Receives use the gateway's read endpoint and invokes use its write endpoint.
                    // The host, and the directory when present, come from that endpoint's URL.
                    if( port.getGateway().startsWith("ftp:") )
                    {
                        GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(4));
                        if( activity instanceof Receive )
                        {
                            ph.add( new Chunk( getResourceString("_du"), cfont ) );
                            s = gw.getReadFrom().getUrl();
                        }
                        else
                        {
                            ph.add( new Chunk( getResourceString("_vers_le"), cfont ) );
                            s = gw.getWriteTo().getUrl();
                        }
                        URLParser up = null;
                        try
                        {
                            up = new URLParser(s);
                            s = up.getHost();
                        }
                        catch(MalformedURLException mue){}
                        ph.add( new Chunk( getResourceString("_serveur_ftp_a_l_adresse_") + " ", cfont) );
                        ph.add( new Chunk( s, cbold) );
                        if( ( s = up.getFile() ) != null )
                        {
                            ph.add( new Chunk( getResourceString("_dans_le_repertoire_") + " ", cfont) );
                            ph.add( new Chunk( s, cbold) );
                        }
                    }
                    else if( port.getGateway().startsWith("smb:") )
                    {
                        GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(4));
                        if( activity instanceof Receive )
                        {
                            ph.add( new Chunk( getResourceString("_du"), cfont ) );
                            s = gw.getReadFrom().getUrl();
                        }
                        else
                        {
                            ph.add( new Chunk( getResourceString("_vers_le"), cfont ) );
                            s = gw.getWriteTo().getUrl();
                        }
                        URLParser up = null;
                        try
                        {
                            up = new URLParser( s );
                            s = up.getHost();
                        }
                        catch(MalformedURLException mue){}
                        ph.add( new Chunk( getResourceString("_partage_de_fichiers_cifs_") + " ", cfont) );
                        ph.add( new Chunk( s, cbold) );
                        if(  (s = up.getFile()) != null)
                        {
                            ph.add( new Chunk( getResourceString("_dans_le_repertoire_") + " ", cfont) );
                            ph.add( new Chunk(s, cbold) );
                        }
                    }
                    else if( port.getGateway().startsWith("http:") )
                    {
                        GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(5));
                        if( activity instanceof Receive )
                        {
                            ph.add( new Chunk( getResourceString("_du"), cfont) );
                            s = gw.getReadFrom().getUrl();
                        }
                        else
                        {
                            ph.add( new Chunk( getResourceString("_vers_le"), cfont ) );
                            s = gw.getWriteTo().getUrl();
                        }
                        URLParser up = null;
                        try
                        {
                            up = new URLParser( s );
                            s = up.getHost();
                        }
                        catch(MalformedURLException mue){}
                        ph.add( new Chunk( getResourceString("_serveur_http_a_l_adresse_") + " ", cfont) );
                        ph.add( new Chunk( s, cbold) );
                        if(  (s = up.getFile()) != null)
                        {
                            ph.add( new Chunk( getResourceString("_dans_le_repertoire_") + " ", cfont) );
                            ph.add( new Chunk(s, cbold) );
                        }
                    }
                    else if( port.getGateway().startsWith("mail:") )
                    {
                        GatewayDefinition gw = jeefs.getGatewayDefinition(port.getGateway().substring(5));
                        ph.add( new Chunk( getResourceString("_par_e-mail"), cfont) );
                        if( activity instanceof Receive )
                        {
                            ph.add(new Chunk( getResourceString("_depuis_l_adresse_") + " ", cfont ));
                            s = gw.getReadFrom().getUser() + "@" + ((MailEndpointDefinition)(Object)gw.getReadFrom()).getHost();
                        }
                        else
                        {
                            ph.add(new Chunk( getResourceString("_vers_l_adresse_") + " ", cfont ));
                            // For outgoing mail the recipient comes from the write endpoint's "to"
                            // value instead of user@host.
                            s = ((MailEndpointDefinition)(Object) gw.getWriteTo()).getTo();
                        }
                        ph.add(new Chunk( s, cbold ));
                    }
                    ph.add( new Chunk( ".", cfont ) );
                }
            }
            else if( port.getUri().startsWith("ejb:") )
            {
                // Same generated-EJB test as in the port list.
                File generate = null;
                if( port.getPath() != null )
                {
                    StringBuilder sb = new StringBuilder(port.getPath());
                    sb.append(File.separatorChar).append("META-INF");
                    sb.append(File.separatorChar).append("generate.xml");
                    generate = new File(sb.toString());
                }
                if( generate != null && generate.exists() )
                {
                    if( oper.getName().startsWith("find") )
                        ph.add(new Chunk( "\n" + getResourceString("NL_une_collection_de_message_") + " ", cfont ));
                    else
                        ph.add(new Chunk( "\n" + getResourceString("NL_le_message_") + " ", cfont ));
                    if( msg != null )
                    {
                        s = msg.getName();
                        dot = s.lastIndexOf('.');
                        if( dot != -1 )
                            s = s.substring(dot+1);
                        ph.add( new Chunk( s, cbold ) );
                        ph.add( new Chunk( " " ) );
                    }
                    if( oper.getName().startsWith("find") )
                    {
                        ph.add( new Chunk( getResourceString("est_obtenue_a_travers_la_requete_de_consultation_") + " ", cfont) );
                        s = oper.getName();
                        int par = s.indexOf('(');
                        if( par != -1 ) s = s.substring(0, par);
                        ph.add(new Chunk( s, cbold));
                        ph.add( new Chunk( getResourceString("_qui_est_executee_sur_") + " ", cfont) );
                    }
                    else
                        ph.add( new Chunk( getResourceString("met_a_jour_") + " ", cfont) );
                    EjbDescr descr = ejbdescr.get( port.getPath() );
                    if( descr == null)
                    {
                        try
                        {
                            String xml = new String( FileContent.getContent( generate ) );
                            descr = (EjbDescr) x2j.convert(xml, new EjbDescr());
                            ejbdescr.put( port.getPath(), descr );
                        }
                        catch (IOException ioe){}
                    }
                    // A comma in the table string selects the plural wording. When no descriptor
                    // could be read, the singular wording is used and no table is printed.
                    if( descr != null && descr.getTable().indexOf(',') != -1 )
                        ph.add(new Chunk( getResourceString("_les_tables_") + " ", cfont ));
                    else
                        ph.add(new Chunk( getResourceString("_la_table_") + " ", cfont ));
                    if( descr != null ) ph.add(new Chunk( descr.getTable(), bold));
                    ph.add(new Chunk( getResourceString("_de_la_base_de_donnees_") + " ", cfont ));
                    ph.add(new Chunk( getDataBase( descr.getDataSource() ), cbold));
                    ph.add(new Chunk( ".", cfont ));
                }
                else
                {
                    ph.add(new Chunk( "\n" + getResourceString("NL_le_message_") + " ", cfont ) );
                    if( msg != null )
                    {
                        s = msg.getName();
                        dot = s.lastIndexOf('.');
                        if( dot != -1 )
                            s = s.substring(dot+1);
                        ph.add( new Chunk( s, cbold ) );
                        ph.add( new Chunk( " " ) );
                    }
                    ph.add( new Chunk( getResourceString("est_") + " " ) );
                    if( activity instanceof Receive )
                        ph.add( new Chunk( getResourceString("recu_de_") + " ", cfont) );
                    else
                        ph.add( new Chunk( getResourceString("envoye_vers_") + " ", cfont) );
                    ph.add( new Chunk( getResourceString("l_operation_") + " ", cfont) );
                    s = oper.getName();
                    int par = s.indexOf('(');
                    if( par != -1 ) s = s.substring(0, par);
                    ph.add(new Chunk( s, cbold));
                    ph.add( new Chunk( getResourceString("_du_composant_applicatif_") + " ", cfont) );
                    s = (port.getEis() != null)? port.getEis() : port.getName();
                    ph.add( new Chunk( s, cbold) );
                }
            }
            else if( port.getUri().startsWith("mdb:") )
            {
                // An mdb port lists the output messages of all its operations, joined with "or",
                // whichever operation the activity uses.
                Operation[] op = port.getOperation();
                if( op.length == 1 )
                    ph.add(new Chunk( "\n" + getResourceString("NL_le_message_entrant_") + " ", cfont) );
                else
                    ph.add(new Chunk( "\n" + getResourceString("NL_les_messages_entrant_") + " ", cfont) );
                for( int j = 0; j < op.length; j++ )
                {
                    if( j > 0 ) ph.add(new Chunk( getResourceString("_ou"), cfont ) );
                    String m = port.getOperation()[j].getOutput( );
                    msg = process.getDefinitions().getMessage(m);
                    if( msg.getUri().startsWith("record:") )
                    {
                        s = msg.getUri().substring(7);
                        int slash = s.indexOf('/');
                        String key = s.substring(0, slash);
                        dot = key.lastIndexOf('.');
                        if( dot != -1 ) key = key.substring(dot+1);
                        if( key.endsWith("_MSG") ) key = key.substring(0, key.length() - 4);
                        String rec = s.substring(slash+1);
                        ph.add( new Chunk( key, cbold) );
                        ph.add( new Chunk( getResourceString("_de_type_") + " ", cfont) );
                        ph.add( new Chunk( rec, cbold) );
                    }
                    else if( msg.getUri().startsWith("blob:") )
                    {
                        ph.add( new Chunk( getResourceString("_de_type_blob_") + " ", cfont) );
                        ph.add( new Chunk( msg.getName(), cbold) );
                    }
                    else
                        ph.add( new Chunk( msg.getUri(), cbold) );
                }
                if( op.length == 1 )
                    ph.add( new Chunk( getResourceString("_est_recu_") + " ", cfont ) );
                else
                    ph.add( new Chunk( getResourceString("_sont_recus_") + " ", cfont ) );
                ph.add( new Chunk( getResourceString("_depuis_l_application_") + " ", cfont) );
                s = (port.getEis() != null)? port.getEis() : port.getName();
                ph.add( new Chunk( s, cfont ) );
                ph.add( new Chunk( getResourceString("_sur_le_port_tcp_ip_") + " ", cfont) );
                // The port number is read from initialPort's portNumber property and is omitted
                // when that property is absent.
                ConfigProperty[] cp = initialPort.getConfigProperty();
                Object o = ConfigProperty.getValue("portNumber",cp);
                if( o != null ) ph.add( new Chunk( o.toString(), cbold) );
            }
            else if( port.getUri().startsWith("ws:") )
            {
                // Only the first operation of the port is named, cut at its first '('.
                ph.add(new Chunk( "\n" + getResourceString("NL_l_operation_") + " ", cfont) );
                s = port.getOperation()[0].getName();
                int par = s.indexOf('(');
                s = s.substring(0, par);
                ph.add(new Chunk( s, cbold) );
                ph.add( new Chunk( getResourceString("_du_service_web_") + " ", cfont) );
                if( activity instanceof Receive )
                {
                    ph.add( new Chunk( getResourceString("_est_appellee_par_l_url_") + " ", cfont) );
                    s = jeebopea.getEnterpriseApplication()[0].getRtEjbJar()[0]
                                    .getRtEjb()[0].getServiceLocation();
                    s = "http://" + zenvizoHost + ":" + jbserver.getTomcatConfig()
                        .getHttpPort() + "/axis/services/" + s;
                    ph.add(new Chunk( s , cbold ));
                }
                else
                {
                    s = port.getUri().substring(3);
                    dot = s.lastIndexOf('.');
                    if( dot != -1) s = s.substring(dot+1);
                    if( s.endsWith("WebService") ) s = s.substring(0, s.length() - 10 );
                    ph.add(new Chunk( s , cbold ));
                    ph.add( new Chunk( getResourceString("_est_invoquee"), cfont) );
                }
            }
            else if( port.getUri().startsWith("java:") )
            {
                // Java ports are described only when the message was found; otherwise the phrase
                // keeps just the label line.
                if( msg != null )
                {
                    ph.add(new Chunk( "\n" + getResourceString("NL_le_message_") + " ", cfont ) );
                    // A non-empty typed input is preferred over the message name; either way only
                    // the last dotted segment is kept.
                    if( oper.getTypedInput( ) != null && oper.getTypedInput( ).length() > 0 )
                        s = oper.getTypedInput( );
                    else
                        s = msg.getName();
                    dot = s.lastIndexOf('.');
                    if( dot != -1) s = s.substring(dot+1);
                    // For the TCP/IP connector, the typed output or the typed input replaces that
                    // choice, depending on the direction, and a missing value prints as an empty
                    // name. The three lines before the choice print diagnostics to standard error.
                    if (port.getUri().endsWith("zenvizo.process.TcpIpConnector"))
                    {
                        System.err.println("activity is " + activity.getClass().getName());
                        System.err.println("oper.getTypedOutput()=" + oper.getTypedOutput( ));
                        System.err.println("oper.getTypedInput()=" + oper.getTypedInput( ));
                        if( activity instanceof Receive )
                            s = oper.getTypedOutput( );
                        else
                            s = oper.getTypedInput( );
                        if( s == null ) s = "";
                    }

                    ph.add( new Chunk( s, cbold ) );
                    ph.add( new Chunk( getResourceString("_est_") + " ", cfont) );
                    if( activity instanceof Receive )
                        ph.add( new Chunk( getResourceString("recu_") + " ", cfont) );
                    else
                        ph.add( new Chunk( getResourceString("envoye_") + " ", cfont) );
                    // The W4 subtype, connector_ URIs and the TCP/IP connector each name the
                    // operation or the endpoint differently. A plain Java port ends after the
                    // direction word.
                    if( "W4".equals( port.getSubType() ) )
                    {
                        if( activity instanceof Receive )
                            ph.add( new Chunk( getResourceString("de_") + " ", cfont) );
                        else
                            ph.add( new Chunk( getResourceString("vers_") + " ", cfont) );
                        ph.add( new Chunk( getResourceString("l_operation_") + " ", cfont) );
                        s = oper.getName();
                        int par = s.indexOf('(');
                        if( par != -1 ) s = s.substring(0, par);
                        ph.add(new Chunk( s, cbold));
                        ph.add(new Chunk( getResourceString("_du_port_w4_") + " ", cfont) );
                        s = (port.getEis() != null)? port.getEis() : port.getName();
                        ph.add( new Chunk( s, cbold ));
                    }
                    else if( port.getUri().startsWith("java:connector_") )
                    {
                        if( activity instanceof Receive )
                            ph.add( new Chunk( getResourceString("de_") + " ", cfont) );
                        else
                            ph.add( new Chunk( getResourceString("vers_") + " ", cfont) );
                        ph.add( new Chunk( getResourceString("l_operation_") + " ", cfont) );
                        s = oper.getName();
                        int par = s.indexOf('(');
                        if( par != -1 ) s = s.substring(0, par);
                        ph.add(new Chunk( s, cbold));
                        ph.add(new Chunk( getResourceString("_de_la_connexion_mainframe_") + " ", cfont) );
                        s = (port.getEis() != null)? port.getEis() : port.getName();
                        ph.add( new Chunk( s, cbold ));
                    }
                    else if (port.getUri().endsWith("zenvizo.process.TcpIpConnector"))
                    {
                        ph.add(new Chunk( getResourceString("_par_protocole_tcp_ip_") + " ", cfont) );
                        if( activity instanceof Receive )
                            ph.add( new Chunk( getResourceString("depuis_") + " ", cfont) );
                        else
                            ph.add( new Chunk( getResourceString("vers_") + " ", cfont) );
                        // The TCP/IP endpoint comes from the connectionURL property. If it does
                        // not parse, the raw value is printed instead of the host.
                        ConfigProperty[] cp = port.getConfigProperty();
                        s = (String)ConfigProperty.getValue("connectionURL", cp);
                        URLParser up = null;
                        try
                        {
                            up = new URLParser(s);
                            ph.add( new Chunk( getResourceString("le_port_") + " ", cfont) );
                            ph.add( new Chunk( "" + up.getPort(), cbold ) );
                            ph.add( new Chunk( getResourceString("_de_la_machine_") + " ", cfont) );
                            s = up.getHost();
                        }
                        catch(MalformedURLException mue){}
                        ph.add( new Chunk( s, cbold ));
                    }
                }
            }
            else if( port.getType().equals("work") )
            {
                // Form activities list the users and groups granted an 'S' permission on this
                // activity, as in the Pick case.
                ph.add(new Chunk( "\n" + getResourceString("NL_le_formulaire_html_doit_etre_rempli_par_") + " ", cfont) );
                ArrayList<String> role = new ArrayList<String>();
                ArrayList<String> user = new ArrayList<String>();
                Grant[] grant = process.getDefinitions().getSecurity().getGrant();
                for( int j = 0; j < grant.length; j++ )
                {
                    if( activity.getName().equals( grant[j].getActivity() ) )
                    {
                        PrincipalPermission[] pp = grant[j].getPrincipalPermission();
                        for( int ii = 0; ii < pp.length; ii++ )
                        {
                            if( pp[ii].getPermission().indexOf('S') != -1 )
                            {
                                if( "R".equals( pp[ii].getType() ) )
                                {
                                    if( pp[ii].getPrincipal() != null ) role.add(pp[ii].getPrincipal());
                                }
                                else
                                {
                                    if( pp[ii].getPrincipal() != null ) user.add(pp[ii].getPrincipal());
                                }
                            }                            
                        }
                    }
                }
                if( user.size() == 1 )
                    ph.add( new Chunk( getResourceString("l_utilisateur_") + " ", cfont ) );
                else if( user.size() > 1 )
                    ph.add( new Chunk( getResourceString("l_un_des_utilisateurs_") + " ", cfont ) );
                for( int ii = 0; ii < user.size(); ii++ )
                {
                    if( ii > 0 ) ph.add(new Chunk(", ", cfont));
                    ph.add( new Chunk(user.get(ii), cbold) );
                }
                if( role.size() > 0 )
                {
                    if( user.size() > 0 ) ph.add( new Chunk( getResourceString("_ainsi_que_par_") + " ", cfont) );
                    ph.add( new Chunk( getResourceString("les_utilisateurs_") + " ", cfont) );
                    if( role.size() > 1 )
                        ph.add( new Chunk( getResourceString("des_groupes_") + " ", cfont ) );
                    else
                        ph.add( new Chunk( getResourceString("du_groupe_") + " ", cfont ) );
                    for( int ii = 0; ii < role.size(); ii++ )
                    {
                        if( ii > 0 ) ph.add(new Chunk(", ", cfont));
                        ph.add( new Chunk(role.get(ii), cbold) );
                    }
                }                        
            }
            else
            {
                // Same inline red and blue flag for ports that match none of the known prefixes or
                // types.
                ph.add( new Chunk( "\nURI ", FontFactory.getFont(
                    FontFactory.HELVETICA, 10, Font.ITALIC, new Color(255, 0, 0) ) ) );
                ph.add( new Chunk(port.getUri() + " - " + port.getType(), 
                    FontFactory.getFont(FontFactory.HELVETICA, 10, Font.ITALIC, new Color(0, 0, 255) )) );
            }
        }
        return ph;
    }
    
    /**
     * Recursively renders a sequence into scopeList. Leaf activities (Receive, Pick, Invoke,
     * Transform, Alert) become items built by getActivityDocumentation. Containers wrapped in a
     * scope become an item labeled with their kind and scope name, carrying a nested numbered
     * list; containers without a scope have their activities added flat to scopeList. Every
     * scope's fault handlers are rendered with isfault true into a lettered sublist under a red
     * FaultHandler item at the end of that scope's list, so the red styling passes down to
     * everything inside.
     */
    private void getActivity(Sequence sequence, List scopeList, boolean isfault)
    {
        // A missing sequence adds nothing, so empty branches are allowed.
        if( sequence == null ) return;
        Activity[] activity = sequence.getActivity();
        for (int i = 0; i < activity.length; i++)
        {
            // These fonts label container items. A comment-out flag wins over fault coloring,
            // which matches getActivityDocumentation.
            Font cfont, cbold;
            if( activity[i].getCommentOut() )
            {
                cfont = fontComment;
                cbold = boldComment;
            }
            else if( isfault )
            {
                cfont = fontError;
                cbold = boldError;
            }
            else
            {
                cfont = font;
                cbold = bold;
            }
            if (activity[i] instanceof Receive)
            {
                ListItem item = new ListItem(getActivityDocumentation(activity[i], isfault));
                scopeList.add(item);
            }
            else if (activity[i] instanceof Pick)
            {
                // The Pick's own item is added first. The scopes of its onMessage branches are
                // then attached to that item, a scope name followed by its nested list, while
                // branches without a scope add their activities as siblings in scopeList.
                ListItem item = new ListItem(getActivityDocumentation(activity[i], isfault));
                scopeList.add(item);
                OnMessage[] onMessage = ((Pick) activity[i]).getOnMessage();
                for (int j = 0; onMessage != null && j < onMessage.length; j++)
                {
                    if( onMessage[j].getScope() != null )
                    {
                        Scope scope = onMessage[j].getScope();
                        List newScope = new List(true, 20);
                        getActivity(scope.getSequence(), newScope, isfault);
                        item.add(scope.getName());
                        item.add(newScope);
                        if( scope.getFaultHandler() != null )
                        {
                            List faultScope = new List(true, true, 20);
                            for( int jj = 0; jj < scope.getFaultHandler().length; jj++ )
                            {
                                if( scope.getFaultHandler()[jj].getScope() != null )
                                    getActivity(scope.getFaultHandler()[jj].getScope().getSequence(), faultScope, true);
                                else if( scope.getFaultHandler()[jj].getSequence() != null )
                                    getActivity(scope.getFaultHandler()[jj].getSequence(), faultScope, true);
                            }
                            Phrase p2 = new Phrase("", fontError);
                            p2.add(new Chunk( getString("FaultHandler"), boldError));
                            ListItem item2 = new ListItem(p2);
                            item2.add( faultScope );
                            newScope.add(item2);
                        }
                    }
                    else
                        getActivity(onMessage[j].getSequence(), scopeList, isfault);
                }
                // The alarm branch follows the same pattern as the message branches.
                OnAlarm onAlarm = ((Pick) activity[i]).getOnAlarm();
                if( onAlarm != null )
                {
                    if( onAlarm.getScope() != null )
                    {
                        Scope scope = onAlarm.getScope();
                        List newScope = new List(true, 20);
                        getActivity(scope.getSequence(), newScope, isfault);
                        item.add(scope.getName());
                        item.add(newScope);
                        scopeList.add(item);
                        if( scope.getFaultHandler() != null )
                        {
                            List faultScope = new List(true, true, 20);
                            for( int j = 0; j < scope.getFaultHandler().length; j++ )
                            {
                                if( scope.getFaultHandler()[j].getScope() != null )
                                    getActivity(scope.getFaultHandler()[j].getScope().getSequence(), faultScope, true);
                                else if( scope.getFaultHandler()[j].getSequence() != null )
                                    getActivity(scope.getFaultHandler()[j].getSequence(), faultScope, true);
                            }
                            Phrase p2 = new Phrase("", fontError);
                            p2.add(new Chunk( getString("FaultHandler"), boldError));
                            ListItem item2 = new ListItem(p2);
                            item2.add( faultScope );
                            newScope.add(item2);
                        }
                    }
                    else
                        getActivity(onAlarm.getSequence(), scopeList, isfault);
                }
            }
            else if (activity[i] instanceof Invoke)
            {
                ListItem item = new ListItem(getActivityDocumentation(activity[i], isfault));
                scopeList.add(item);
            }
            else if (activity[i] instanceof Transform)
            {
                ListItem item = new ListItem(getActivityDocumentation(activity[i], isfault));
                scopeList.add(item);
            }
            else if (activity[i] instanceof Alert)
            {
                ListItem item = new ListItem(getActivityDocumentation(activity[i], isfault));
                scopeList.add(item);
            }
            else if (activity[i] instanceof Switch)
            {
                // Each case branch with a scope gets its own item. The "%s" in the ActivityDomain
                // text is replaced by the localized Switch label, and the scope name follows in
                // bold.
                CaseBranch[] branch = ((Switch) activity[i]).getCaseBranch();
                for (int j = 0; branch != null && j < branch.length; j++)
                {
                    if( branch[j].getScope() != null )
                    {
                        Scope scope = branch[j].getScope();
                        List newScope = new List(true, 20);
                        getActivity(branch[j].getScope().getSequence(), newScope, isfault);
                        String s = getString("ActivityDomain");
                        s = s.replaceAll("%s", getString("Switch"));
                        Phrase p = new Phrase(s + " ", cfont);
                        p.add(new Chunk(branch[j].getScope().getName(), cbold));
                        ListItem item = new ListItem(p);
                        item.add(newScope);
                        scopeList.add(item);
                        if( scope.getFaultHandler() != null )
                        {
                            List faultScope = new List(true, true, 20);
                            for( int jj = 0; jj < scope.getFaultHandler().length; jj++ )
                            {
                                if( scope.getFaultHandler()[jj].getScope() != null )
                                    getActivity(scope.getFaultHandler()[jj].getScope().getSequence(), faultScope, true);
                                else if( scope.getFaultHandler()[jj].getSequence() != null )
                                    getActivity(scope.getFaultHandler()[jj].getSequence(), faultScope, true);
                            }
                            Phrase p2 = new Phrase("", fontError);
                            p2.add(new Chunk( getString("FaultHandler"), boldError));
                            ListItem item2 = new ListItem(p2);
                            item2.add( faultScope );
                            newScope.add(item2);
                        }
                    }
                    else
                        getActivity(branch[j].getSequence(), scopeList, isfault);
                }
                // The otherwise branch is labeled the same way, with the localized Otherwise text.
                Otherwise other = ((Switch) activity[i]).getOtherwise();
                if (other != null)
                {
                    if( other.getScope() != null )
                    {
                        Scope scope = other.getScope();
                        List newScope = new List(true, 20);
                        getActivity(other.getScope().getSequence(), newScope, isfault);
                        String s = getString("ActivityDomain");
                        s = s.replaceAll("%s", getString("Otherwise"));
                        Phrase p = new Phrase(s + " ", cfont);
                        p.add(new Chunk(other.getScope().getName(), cbold));
                        ListItem item = new ListItem(p);
                        item.add(newScope);
                        scopeList.add(item);
                        if( scope.getFaultHandler() != null )
                        {
                            List faultScope = new List(true, true, 20);
                            for( int j = 0; j < scope.getFaultHandler().length; j++ )
                            {
                                if( scope.getFaultHandler()[j].getScope() != null )
                                    getActivity(scope.getFaultHandler()[j].getScope().getSequence(), faultScope, true);
                                else if( scope.getFaultHandler()[j].getSequence() != null )
                                    getActivity(scope.getFaultHandler()[j].getSequence(), faultScope, true);
                            }
                            Phrase p2 = new Phrase("", fontError);
                            p2.add(new Chunk( getString("FaultHandler"), boldError));
                            ListItem item2 = new ListItem(p2);
                            item2.add( faultScope );
                            newScope.add(item2);
                        }
                    }
                    else
                        getActivity(other.getSequence(), scopeList, isfault);
                }
            }
            else if( activity[i] instanceof Flow )
            {
                // A Flow holds either an array of scopes, each rendered as its own labeled item,
                // or an array of sequences, each added flat.
                if( ((Flow) activity[i]).getScope() != null )
                {
                    for( int j = 0; j < ((Flow) activity[i]).getScope().length; j++ )
                    {
                        List newScope = new List(true, 20);
                        getActivity(((Flow) activity[i]).getScope()[j].getSequence(),
                            newScope, isfault);
                        String s = getString("ActivityDomain");
                        s = s.replaceAll("%s", getString("Flow"));
                        Phrase p = new Phrase(s + " ", cfont);
                        p.add(new Chunk(((Flow) activity[i]).getScope()[j].getName(), cbold));
                        ListItem item = new ListItem(p);
                        item.add(newScope);
                        scopeList.add(item);
                        Scope scope = ((Flow) activity[i]).getScope()[j];
                        if( scope.getFaultHandler() != null )
                        {
                            List faultScope = new List(true, true, 20);
                            for( int jj = 0; jj < scope.getFaultHandler().length; jj++ )
                            {
                                if( scope.getFaultHandler()[jj].getScope() != null )
                                    getActivity(scope.getFaultHandler()[jj].getScope().getSequence(), faultScope, true);
                                else if( scope.getFaultHandler()[jj].getSequence() != null )
                                    getActivity(scope.getFaultHandler()[jj].getSequence(), faultScope, true);
                            }
                            Phrase p2 = new Phrase("", fontError);
                            p2.add(new Chunk( getString("FaultHandler"), boldError));
                            ListItem item2 = new ListItem(p2);
                            item2.add( faultScope );
                            newScope.add(item2);
                        }
                    }
                }
                else
                {
                    for( int j = 0; j < ((Flow) activity[i]).getSequence().length; j++ )
                        getActivity(((Flow) activity[i]).getSequence()[j], scopeList, isfault);                    
                }
            }
            else if( activity[i] instanceof While )
            {
                // While, ForEach, RepeatUntil and If share one pattern: a scope becomes a labeled
                // item with a nested list and fault handlers, and a plain sequence is added flat.
                if( ((While) activity[i]).getScope() != null )
                {
                    Scope scope = ((While) activity[i]).getScope();
                    List newScope = new List(true, 20);
                    getActivity(scope.getSequence(), newScope, isfault);
                    String s = getString("ActivityDomain");
                    s = s.replaceAll("%s", getString("While"));
                    Phrase p = new Phrase(s + " ", cfont);
                    p.add(new Chunk(scope.getName(), cbold));
                    ListItem item = new ListItem(p);
                    item.add(newScope);
                    scopeList.add(item);
                    if( scope.getFaultHandler() != null )
                    {
                        List faultScope = new List(true, true, 20);
                        for( int j = 0; j < scope.getFaultHandler().length; j++ )
                        {
                            if( scope.getFaultHandler()[j].getScope() != null )
                                getActivity(scope.getFaultHandler()[j].getScope().getSequence(), faultScope, true);
                            else if( scope.getFaultHandler()[j].getSequence() != null )
                                getActivity(scope.getFaultHandler()[j].getSequence(), faultScope, true);
                        }
                        Phrase p2 = new Phrase("", fontError);
                        p2.add(new Chunk( getString("FaultHandler"), boldError));
                        ListItem item2 = new ListItem(p2);
                        item2.add( faultScope );
                        newScope.add(item2);
                    }
                }
                else
                    getActivity(((While) activity[i]).getSequence(), scopeList, isfault);
            }
            else if( activity[i] instanceof ForEach )
            {
                if( ((ForEach) activity[i]).getScope() != null )
                {
                    Scope scope = ((ForEach) activity[i]).getScope();
                    List newScope = new List(true, 20);
                    getActivity(scope.getSequence(), newScope, isfault);
                    String s = getString("ActivityDomain");
                    s = s.replaceAll("%s", getString("ForEach"));
                    Phrase p = new Phrase(s + " ", cfont);
                    p.add(new Chunk(scope.getName(), cbold));
                    ListItem item = new ListItem(p);
                    item.add(newScope);
                    scopeList.add(item);
                    if( scope.getFaultHandler() != null )
                    {
                        List faultScope = new List(true, true, 20);
                        for( int j = 0; j < scope.getFaultHandler().length; j++ )
                        {
                            if( scope.getFaultHandler()[j].getScope() != null )
                                getActivity(scope.getFaultHandler()[j].getScope().getSequence(), faultScope, true);
                            else if( scope.getFaultHandler()[j].getSequence() != null )
                                getActivity(scope.getFaultHandler()[j].getSequence(), faultScope, true);
                        }
                        Phrase p2 = new Phrase("", fontError);
                        p2.add(new Chunk( getString("FaultHandler"), boldError));
                        ListItem item2 = new ListItem(p2);
                        item2.add( faultScope );
                        newScope.add(item2);
                    }
                }
                else
                    getActivity(((ForEach) activity[i]).getSequence(), scopeList, isfault);
            }
            else if( activity[i] instanceof RepeatUntil )
            {
                if( ((RepeatUntil) activity[i]).getScope() != null )
                {
                    Scope scope = ((RepeatUntil) activity[i]).getScope();
                    List newScope = new List(true, 20);
                    getActivity(scope.getSequence(), newScope, isfault);
                    String s = getString("ActivityDomain");
                    s = s.replaceAll("%s", getString("RepeatUntil"));
                    Phrase p = new Phrase(s + " ", cfont);
                    p.add(new Chunk(scope.getName(), cbold));
                    ListItem item = new ListItem(p);
                    item.add(newScope);
                    scopeList.add(item);
                    if( scope.getFaultHandler() != null )
                    {
                        List faultScope = new List(true, true, 20);
                        for( int j = 0; j < scope.getFaultHandler().length; j++ )
                        {
                            if( scope.getFaultHandler()[j].getScope() != null )
                                getActivity(scope.getFaultHandler()[j].getScope().getSequence(), faultScope, true);
                            else if( scope.getFaultHandler()[j].getSequence() != null )
                                getActivity(scope.getFaultHandler()[j].getSequence(), faultScope, true);
                        }
                        Phrase p2 = new Phrase("", fontError);
                        p2.add(new Chunk( getString("FaultHandler"), boldError));
                        ListItem item2 = new ListItem(p2);
                        item2.add( faultScope );
                        newScope.add(item2);
                    }
                }
                else
                    getActivity(((RepeatUntil) activity[i]).getSequence(), scopeList, isfault);
            }
            else if( activity[i] instanceof If )
            {
                if( ((If) activity[i]).getScope() != null )
                {
                    Scope scope = ((If) activity[i]).getScope();
                    List newScope = new List(true, 20);
                    getActivity(scope.getSequence(), newScope, isfault);
                    String s = getString("ActivityDomain");
                    s = s.replaceAll("%s", getString("If"));
                    Phrase p = new Phrase(s + " ", cfont);
                    p.add(new Chunk(scope.getName(), cbold));
                    ListItem item = new ListItem(p);
                    item.add(newScope);
                    scopeList.add(item);
                    if( scope.getFaultHandler() != null )
                    {
                        List faultScope = new List(true, true, 20);
                        for( int j = 0; j < scope.getFaultHandler().length; j++ )
                        {
                            if( scope.getFaultHandler()[j].getScope() != null )
                                getActivity(scope.getFaultHandler()[j].getScope().getSequence(), faultScope, true);
                            else if( scope.getFaultHandler()[j].getSequence() != null )
                                getActivity(scope.getFaultHandler()[j].getSequence(), faultScope, true);
                        }
                        Phrase p2 = new Phrase("", fontError);
                        p2.add(new Chunk( getString("FaultHandler"), boldError));
                        ListItem item2 = new ListItem(p2);
                        item2.add( faultScope );
                        newScope.add(item2);
                    }
                }
                else
                    getActivity(((If) activity[i]).getSequence(), scopeList, isfault);
            }
            else if( activity[i] instanceof Sequence )
                getActivity((Sequence) activity[i], scopeList, isfault);
            else if( activity[i] instanceof Scope )
            {
                Scope scope = (Scope) activity[i];
                List newScope = new List(true, 20);
                getActivity(scope.getSequence(), newScope, isfault);
                Phrase p = new Phrase("", cfont);
                p.add(new Chunk( getString("Domain") + " - ", cbold));
                p.add(new Chunk(scope.getName(), cbold));
                ListItem item = new ListItem(p);
                item.add(newScope);
                scopeList.add(item);
                if( scope.getFaultHandler() != null )
                {
                    List faultScope = new List(true, true, 20);
                    for( int j = 0; j < scope.getFaultHandler().length; j++ )
                    {
                        if( scope.getFaultHandler()[j].getScope() != null )
                            getActivity(scope.getFaultHandler()[j].getScope().getSequence(), faultScope, true);
                        else if( scope.getFaultHandler()[j].getSequence() != null )
                            getActivity(scope.getFaultHandler()[j].getSequence(), faultScope, true);
                    }
                    Phrase p2 = new Phrase("", fontError);
                    p2.add(new Chunk( getString("FaultHandler"), boldError));
                    ListItem item2 = new ListItem(p2);
                    item2.add( faultScope );
                    newScope.add(item2);
                }
            }
        }
    }
    
    /**
     * Collects every leaf activity (Receive, Pick, Invoke, Transform, Alert) reachable from the
     * sequence into act, keyed by sequence number. It recurses through the same containers as the
     * list renderer but ignores fault handlers. The caller's TreeMap then iterates in ascending
     * sequence order, and a repeated sequence number keeps the activity visited last.
     */
    private void getActivity(Sequence sequence, Map<Integer, Activity> act )
    {
        if( sequence == null ) return;
        Activity[] activity = sequence.getActivity();
        for (int i = 0; i < activity.length; i++)
        {
            if (activity[i] instanceof Receive)
            {
                act.put( activity[i].getSequenceNumber(), activity[i] );
            }
            else if (activity[i] instanceof Pick)
            {
                // A Pick is stored itself and its branches are searched too, so activities nested
                // in its branches are collected as well.
                act.put( activity[i].getSequenceNumber(), activity[i] );
                OnMessage[] onMessage = ((Pick) activity[i]).getOnMessage();
                for (int j = 0; onMessage != null && j < onMessage.length; j++)
                {
                    if( onMessage[j].getScope() != null )
                        getActivity(onMessage[j].getScope().getSequence(), act );
                    else
                        getActivity(onMessage[j].getSequence(), act );
                }
                OnAlarm onAlarm = ((Pick) activity[i]).getOnAlarm();
                if( onAlarm != null )
                {
                    if( onAlarm.getScope() != null )
                        getActivity(onAlarm.getScope().getSequence(), act );
                    else
                        getActivity(onAlarm.getSequence(), act );
                }
            }
            else if (activity[i] instanceof Invoke)
            {
                act.put( activity[i].getSequenceNumber(), activity[i] );
            }
            else if (activity[i] instanceof Transform)
            {
                act.put( activity[i].getSequenceNumber(), activity[i] );
            }
            else if (activity[i] instanceof Alert)
            {
                act.put( activity[i].getSequenceNumber(), activity[i] );
            }
            else if (activity[i] instanceof Switch)
            {
                CaseBranch[] branch = ((Switch) activity[i]).getCaseBranch();
                for (int j = 0; branch != null && j < branch.length; j++)
                {
                    if( branch[j].getScope() != null )
                        getActivity(branch[j].getScope().getSequence(), act );
                    else
                        getActivity(branch[j].getSequence(), act);
                }
                Otherwise other = ((Switch) activity[i]).getOtherwise();
                if (other != null)
                {
                    if( other.getScope() != null )
                        getActivity(other.getScope().getSequence(), act);
                    else
                        getActivity(other.getSequence(), act);
                }
            }
            else if( activity[i] instanceof Flow )
            {
                // Either the scopes or the sequences of a Flow are visited, mirroring the
                // renderer.
                if( ((Flow)activity[i]).getScope() != null )
                {
                    for( int j = 0; j < ((Flow)activity[i]).getScope().length; j++ )
                        getActivity(((Flow)activity[i]).getScope()[j].getSequence(), act );
                }
                else
                {
                    for( int j = 0; j < ((Flow)activity[i]).getSequence().length; j++ )
                        getActivity( ((Flow)activity[i]).getSequence()[j], act );                    
                }
            }
            else if( activity[i] instanceof While )
            {
                if( ((While)activity[i]).getScope() != null )
                    getActivity(((While)activity[i]).getScope().getSequence(), act );
                else
                    getActivity(((While)activity[i]).getSequence(), act );
            }
            else if( activity[i] instanceof ForEach )
            {
                if( ((ForEach)activity[i]).getScope() != null )
                    getActivity(((ForEach)activity[i]).getScope().getSequence(), act );
                else
                    getActivity(((ForEach)activity[i]).getSequence(), act );
            }
            else if( activity[i] instanceof RepeatUntil )
            {
                if( ((RepeatUntil)activity[i]).getScope() != null )
                    getActivity(((RepeatUntil)activity[i]).getScope().getSequence(), act );
                else
                    getActivity(((RepeatUntil)activity[i]).getSequence(), act );
            }
            else if( activity[i] instanceof If )
            {
                if( ((If)activity[i]).getScope() != null )
                    getActivity(((If)activity[i]).getScope().getSequence(), act );
                else
                    getActivity(((If)activity[i]).getSequence(), act );
            }
            else if( activity[i] instanceof Scope )
                getActivity(((Scope)activity[i]).getSequence(), act );
            else if( activity[i] instanceof Sequence )
                getActivity((Sequence) activity[i], act);
        }
    }
    
    /**
     * Returns the name of the first Receive activity bound to the given port name, or null when
     * none is. generateDocumentation uses it to find the grants of a work initial port.
     */
    private String getActivity(String portName)
    {
        Activity[] activity = process.getReceive();
        for (int i = 0; i < activity.length; i++)
        {
            if (activity[i] instanceof Receive)
            {
                Receive rcv = (Receive) activity[i];
                if( rcv.getPortName().equals( portName ) )
                    return activity[i].getName();
            }
        }
        return null;
    }

    /**
     * Turns a JDBC source name into a database name. The databaseName property is tried first;
     * then the text after the last '/' of the url property, e.g. a URL ending in /sales gives
     * sales; if neither is set, the source name itself is returned. The source name must exist in
     * resources.xml.
     */
    private String getDataBase(String jdbc)
    {
        JdbcSource src = resources.getJdbcSource(jdbc);
        ConfigProperty[] cp = src.getConfigProperty();
        String s = (String) ConfigProperty.getValue("databaseName",cp);
        if( s != null ) return s;
        s = (String) ConfigProperty.getValue("url",cp);
        if( s != null )
        {
            int slash = s.lastIndexOf('/');
            if( slash != -1 ) s = s.substring(slash+1);
            return s;
        }
        return jdbc;
    }
    
    /**
     * Formats milliseconds as days, hours, minutes and seconds, leaving out zero units and adding
     * a plural "s" when a count is above 1. For example, 7200000 gives 2 followed by the localized
     * hour label and "s". Each unit's text is appended directly after the previous one. When every
     * unit is zero, the raw milliseconds are shown, so 500 gives "500 ms".
     */
    private String getDuration( long t )
    {
        StringBuilder sb = new StringBuilder("");
        long day = t / (1000 * 60 * 60 * 24 );
        if( day > 0 )
        {
            sb.append(day).append(" ").append(getString("day"));
            if( day > 1 ) sb.append("s"); // pluriel : sinon, c'est pas francais ;-)
            t = t - (day * 1000 * 60 * 60 * 24);
        }
        long hour = t  / (1000 * 60 * 60 );
        if( hour > 0 )
        {
            sb.append(hour).append(" ").append(getString("hour"));
            if( hour > 1 ) sb.append("s");
            t = t - (hour * 1000 * 60 * 60);
        }
        long min = t / (1000 * 60 );
        if( min > 0 )
        {
            sb.append(min).append(" ").append(getString("minute"));
            if( min > 1 ) sb.append("s");
            t = t - (min * 1000 * 60 );
        }
        long sec = t / (1000);
        if( sec > 0 )
        {
            sb.append(sec).append(" ").append(getString("second"));
            if( sec > 1 ) sb.append("s");
            t = t - (sec * 1000);
        }
        // Only a duration below one second, including zero, reaches this fallback.
        if( sb.length() == 0 ) sb.append(t).append(" ms");
        return sb.toString();
    }

    /**
     * Looks up a key under the "DocGenerator." prefix. A missing key is reported on standard error
     * and the bare key is returned, so the caller never receives null and the document shows the
     * key text instead.
     */
    private String getString(String key)
    {
        String ret = DocResLoader.getResourceString("DocGenerator." + key);
        if( ret == null )
        {
            System.err.println("MissingResourceException [DocGenerator." + key + "]");
            ret = key;
        }
        return ret;
    }
    
    /**
     * Like getString, but without a prefix. The keys are the French phrase identifiers used
     * throughout the sections, and a missing one is printed as the identifier itself.
     */
    private String getResourceString(String key)
    {
        String ret = DocResLoader.getResourceString(key);
        if( ret == null )
        {
            System.err.println("MissingResourceException [" + key + "]");
            ret = key;
        }
        return ret;
    }

    /**
     * Returns the description unchanged whether or not french is set.
     */
    private String getDescription(String s)
    {
        if( french ) return s;
        return s;
    }
    
    /**
     * Command-line entry point. The output directory is set to "." before the arguments are read,
     * so the files are written to the working directory and named after the process. -n gives the
     * process name, -d the base directory and -h the host. Each option is applied only when a
     * value follows it; unknown arguments are ignored.
     */
    public static final void main(String[] args) throws Exception
    {
        DocGenerator gen = new DocGenerator();
        gen.outputName = ".";
        for( int i = 0; i < args.length; i++ )
        {
            if( "-n".equals(args[i]) && i < args.length - 1 )
                gen.setProcessName( args[++i] );
            else if( "-d".equals(args[i]) && i < args.length - 1 )
                gen.setZenvizoBase( args[++i] );
            else if( "-h".equals(args[i]) && i < args.length - 1 )
                gen.setZenvizoHost( args[++i] );
        }
        gen.generate();
    }
}
