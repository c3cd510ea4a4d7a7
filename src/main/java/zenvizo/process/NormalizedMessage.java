/*
 * Holds one named process value whose content kind is chosen by a scheme-prefixed uri: java:,
 * args:, record:, bam:, mail: or blob:. createContent builds that content from the uri through the
 * process context (class loading, the data engine, or blob storage, optionally fed from a SOAP
 * attachment), setContent converts incoming values into it, and getExportedContent turns it back
 * into bytes, an assembled record, a converted object or a JMS message. A mapped record of
 * properties travels with the content; its fileName entry names attachments and blob files and
 * becomes a JMS property on export. The process context is transient, so fallbacks that need it do
 * nothing after deserialization until setContext is called again. cloneObject supplies the deep
 * copy that clone uses for content.
 */
package zenvizo.process;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.NamingException;

import zenvizo.jms.Delegate;
import zenvizo.jms.FSBytesMessage;
import zenvizo.jms.FSStreamMessage;
import zenvizo.jms.MailMessage;
import zenvizo.jms.StreamMessageBase;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.DomRecordImpl;
import zenvizo.record.XmlUtility;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.transform.BaseTransformer;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.Serialization;

import org.apache.axis.attachments.AttachmentPart;

/**
 *  NormalizedMessage can manage different object types; for example you can use
 *  it as DomRecord container or as BLOB storage (any file).
 *
 *  <pre>
 *  Definition for field : uri
 *
 *  mail:smtp                                     => JavaMail message
 *  blob:/webapps/dinner/img/picture.jpg          => file stored in resource dir
 *  java:java.lang.Float                          => Real Java object
 *  args:...                                      => Array of arguments
 *  record:zenvizo/BMapVars                        => Generic container
 *  bam:dinner.userData                           => Business Activity Monitor user defined
 *  </pre>
 * @see Message
 * @see MessageDetail
**/
@ClassVersion(date="14/03/2008", reason="The mail attachments names are set from fileName if not null.")
public class NormalizedMessage implements Serializable, Cloneable {
  static final long serialVersionUID=5813168934249138641L;
  /** Message type */
  public static final int MESSAGE = 0;
  /** Variable type */
  public static final int VARIABLE = 1;
  /**
   * Either MESSAGE or VARIABLE by the constants above; it is only stored, returned and copied by
   * clone, and no behaviour in this class depends on it.
   */
  int type;

  String name;
  /**
   * After createContent this is a DomRecord for record:, an Object[] for args:, a BlobContainer
   * for blob:, a MailMessage for mail:, or an instance of the named class for java: and bam:;
   * setContent can replace it with any value.
   */
  Object content;
  /**
   * Kept alongside content and copied by reference in clone; nothing in this class converts or
   * reads it beyond the getter.
   */
  Object rawContent;
  /**
   * Scheme-prefixed descriptor that decides how createContent, createContentPart, setContent and
   * isSerializable treat content.
   */
  String uri;

  /**
   * Caller principal name, refreshed by createContent from the EJB context whenever a caller
   * principal is present.
   */
  String principal;
  /**
   * Attribute record; keys prefixed de: are pushed into record metadata on JMS export, and the
   * fileName key names attachments, blob files and the JMS FileName property.
   */
  DomMappedRecord properties;
  /**
   * Not serialized, so it is null after deserialization until setContext is called; setContent's
   * record lookup and blob reload are skipped while it is null.
   */
  transient ProcessContext context;

  /**
   * Starts with an empty attribute record named attributes carrying its own metadata, so
   * setProperty and the export code find a record ready to use.
   */
  public NormalizedMessage() {
    properties = DelegateRec.createMappedRecord();
    properties.setMetaData(new DomMetaDataImpl());
    properties.setRecordName("attributes");
  }

  /**
   * Unlike the no-arg constructor this leaves properties null; setProperty creates the record
   * lazily on first use and getProperty returns null until then.
   */
  public NormalizedMessage(String name) {
    setName(name);
  }

  public void setName(String n) {
    name = n;
  }

  public String getName() {
    return name;
  }

  public void setUri(String val) {
    uri = val;
  }

  public String getUri() {
    return uri;
  }

  public void setPrincipal(String n) {
    principal = n;
  }

  public String getPrincipal() {
    return principal;
  }

  /****
   * Change the elaborated type
   * @param val new type
  ****/
  public void setType(int val) {
    type = val;
  }

  /**
   * @return elaborated type
  ****/
  public int getType() {
    return type;
  }

  public void setContext(ProcessContext ctx) {
    context = ctx;
  }

  /**
   * Create an object whit an URI and an internal part
   * @param uri base URI
   * @param part internal part
   * @param pctx process context
  **/
  public void createContentPart(String uri, String part, ProcessContext pctx) throws Exception {
     // Builds the whole content from uri, then narrows it to one part: for java: the part is an
     // XPath evaluated against the object and its first match replaces content, with the local uri
     // retyped to the match's class; this.uri keeps what createContent stored.
     if(uri.startsWith("java:")) {
      createContent(uri, pctx, false);
      if(content!=null) {
        Object[] cont = XmlUtility.evaluateXPath(part, content, true);
        if(cont!=null) {
          content = cont[0];
          uri = "java:"+content.getClass().getName();
        }
      }
      if(content==null);
     }
     else if(uri.startsWith("args:")) {
       // An existing argument array is indexed directly with part as a zero-based index, e.g. part
       // "1" picks the second argument; otherwise content is created from the parameter type list
       // instead.
       if(content!=null) {
         content = Array.get(content, Integer.parseInt(part));
       }
       else {
	 String pt[] = GenUtility.getParametersType(uri.substring(5));
         if(pt.length==1) {
           String cn = pt[Integer.parseInt(part)];
           createContent("java:"+cn, pctx);
         }
       }
     }
     else if(uri.startsWith("record:")) {
      // The part names a field of the record and its first value becomes the content; content that
      // is not a DomMappedRecord fails the cast.
      createContent(uri, pctx, false);
      DomMappedRecord rec = (DomMappedRecord)content;
      content = rec.getFirstValue(part);
     }
  }

  /**
   * Create an object with an URI
   * @param uri base URI
   * @param pctx process context
  **/
  public void createContent(String uri, ProcessContext pctx) throws Exception {
    // Same as passing clear=false and no raw input.
    createContent(uri, pctx, false);
  }

  public void createContent(String uri, ProcessContext pctx, boolean clear) throws Exception {
    createContent(uri, pctx, clear, null);
  }

  /**
   * Dispatches on the uri scheme; clear empties a type-0 record and drops its metadata, and raw
   * supplies initial data as a String or AttachmentPart for record: or an AttachmentPart for
   * blob:. Any other raw type throws IllegalArgumentException.
   */
  public void createContent(String uri, ProcessContext pctx, boolean clear, Object raw) throws Exception {
    // Runs before the scheme checks, so principal is updated even when the uri matches no scheme.
    if(pctx.getEJBContext().getCallerPrincipal()!=null) principal = pctx.getEJBContext().getCallerPrincipal().getName();
    this.uri = uri;
    if(uri.startsWith("java:")) {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      // Falls back to this class's loader when the thread has no context loader; the same pattern
      // repeats for bam: and args:.
      if (cl == null) { cl = NormalizedMessage.class.getClassLoader(); }
      String cn = uri.substring(5);

      // Primitive names and their wrappers get a default wrapper value instead of a loaded class;
      // e.g. java:int and java:java.lang.Integer both take the default for int.
      if(GenUtility.isPrimitive(cn)) content = GenUtility.getWrapInstance(cn);
      else
      if(GenUtility.isPrimitiveWrap(cn)) content = GenUtility.getWrapInstance(GenUtility.getPrimType(cn)); // it is only a default

      // A class is loaded only while content is still null, that is, neither set by the primitive
      // defaults above nor left from an earlier call.
      if(content==null) {
        boolean array = false;
        Class arrayClass = null;
        // Accepts both source-style names and JVM descriptors: java:com.x.Foo[] and
        // java:[Lcom.x.Foo; both leave cn as com.x.Foo.
        if(cn.endsWith("[]")) {
          array = true;
          cn = cn.substring(0, cn.length()-2);
          arrayClass = cl.loadClass(cn);
        }
        else
        if(cn.charAt(0)=='[') {
          array = true;
          char at = cn.charAt(1);
          // Strips the leading [ plus kind letter and the trailing character; only the L kind
          // loads a class, any other kind leaves arrayClass null.
          cn = cn.substring(2, cn.length()-1);
          switch(at) {
            case 'L': arrayClass = cl.loadClass(cn); break;
          }
        }

        if(array) {
          // Builds a one-element array whose single slot holds a default component, so later code
          // finds an element at index 0.
          content = Array.newInstance(arrayClass, 1);
          Object compo = null;
          if(GenUtility.isPrimitive(cn)) compo = GenUtility.getWrapInstance(cn);
          else
          if(GenUtility.isPrimitiveWrap(cn)) compo = GenUtility.getWrapInstance(GenUtility.getPrimType(cn)); // it is only a default
          else compo = arrayClass.newInstance();
          Array.set(content, 0, compo);
        }
        else content = cl.loadClass(cn).newInstance();
      }
    }

    if(uri.startsWith("bam:")) {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      if (cl == null) { cl = NormalizedMessage.class.getClassLoader(); }
      // bam: names a class directly after the prefix, instantiated through its no-arg constructor.
      content = cl.loadClass(uri.substring(4)).newInstance();
    }
    else
    if(uri.startsWith("args:")) {
      // The text after args: is parsed into parameter type names; when it cannot be parsed the
      // method returns and content is left as it was.
      String pt[] = GenUtility.getParametersType(uri.substring(5));
      if(pt==null) return;
      Object args[] = new Object[pt.length];
      content = args;
      if(pt.length==1) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) { cl = NormalizedMessage.class.getClassLoader(); }
        for(int i=0; i<pt.length; i++) {
          // Types from java. packages stay null; primitives get defaults, other non-array types a
          // fresh instance, and array types stay null.
          if(pt[i].startsWith("java.")) continue;
          if(GenUtility.isPrimitive(pt[i])) args[i] = GenUtility.getWrapInstance(pt[i]);
          else
          if(!pt[i].endsWith("[]")) args[i] = cl.loadClass(pt[i]).newInstance();
        }
      }
    }
    else
    if(uri.startsWith("record:")) {
      DataEngine dataEngine = pctx.getDataEngine();
      // Only the local parameter is stripped; this.uri keeps the full record: form. E.g.
      // record:zenvizo/BMapVars passes BMapVars as the first argument and zenvizo as the second.
      uri = uri.substring(7);
      int slash = uri.indexOf("/");
      content = dataEngine.getMappedRecord(uri.substring(slash+1), uri.substring(0,slash));
      DomMetaData md = ((DomRecord)content).getMetaData();
      // With clear set, a type-0 record loses its values and metadata before any raw data is
      // parsed into it.
      if(clear && md.getType()==0) {
        ((DomRecord)content).clear();
        ((DomRecord)content).setMetaData(null);
      }
      if(raw!=null) {
        if(raw instanceof String) ((DomRecord)content).parse((String)raw);
        else
        if(raw instanceof AttachmentPart) {
          AttachmentPart ap = (AttachmentPart)raw;
          String fn=null;
          // The attachment's name MIME header wins unless blank; otherwise the data handler's name
          // is used, and attachmentFileName reduces either to its last path segment.
          if(ap.getMimeHeader("name")!=null) {
            String mh[] = ap.getMimeHeader("name");
            if(mh.length>0) {
              fn = mh[0];
              if(fn.trim().length()==0) fn = null;
            }
          }
          if(fn==null) fn = ap.getDataHandler().getName();
          fn = attachmentFileName(fn);
          // The message is registered with the dispatcher and the reduced attachment name is
          // stored as the fileName property before the body is parsed.
          pctx.getDispatcher().addExecProperties(this);
          properties.put("fileName", fn);
          ap.getDataHandler().getDataSource();
          // Stream content is read fully and parsed with the platform default charset; String
          // content is parsed directly; anything else throws IllegalArgumentException.
          if(ap.getContent() instanceof InputStream) {
	      InputStream fin = (InputStream)ap.getContent();
              byte btxt[] = FileContent.getContent(fin);
              fin.close();
              ((DomRecord)content).parse(new String(btxt));
          } else if(ap.getContent() instanceof String) {
              ((DomRecord)content).parse((String)ap.getContent());
          }
          else throw new IllegalArgumentException(ap.getContent().toString());
        }
        else throw new IllegalArgumentException(raw.toString());
      }
    }
    else
    if(uri.startsWith("mail:")) {
      content = new MailMessage();
    }
    else
    if(uri.startsWith("blob:")) {
      // The blob container is tagged with process name, process id, message name and caller, and
      // takes its file name from an existing fileName property when there is one.
      BlobContainer bc = new BlobContainer();
      bc.setProcessName(pctx.getName());
      bc.setProcessId(pctx.getProcessId());
      bc.setName(name);
      if(pctx.getEJBContext().getCallerPrincipal()!=null) bc.setUser(pctx.getEJBContext().getCallerPrincipal().getName());
      if(properties!=null && properties.getFirstValue("fileName")!=null) bc.setFile(attachmentFileName((String)properties.getFirstValue("fileName")));
      content = bc;
      // Without raw input the container holds only these details; with an attachment its data goes
      // to dispatcher storage, either streamed or first written as text to the container's
      // absolute file, then fileName is updated and fromStorage refreshes the container.
      if(raw!=null) {
        if(raw instanceof AttachmentPart) {
          AttachmentPart ap = (AttachmentPart)raw;
          String fn=null;
          if(ap.getMimeHeader("name")!=null) {
            String mh[] = ap.getMimeHeader("name");
            if(mh.length>0) {
              fn = mh[0];
              if(fn.trim().length()==0) fn = null;
            }
          }
          if(fn==null) fn = ap.getDataHandler().getName();
          fn = attachmentFileName(fn);
          ap.getDataHandler().getDataSource();
          bc.setFile(fn);
          bc.setRemoteFile(fn);
          bc.setType(ap.getDataHandler().getContentType());
          if(ap.getContent() instanceof InputStream) {
	      InputStream fin = (InputStream)ap.getContent();
              bc.setInputStream(fin);
              bc.toStorage(pctx.getDispatcher().getStorage());
              fin.close();
          } else if(ap.getContent() instanceof String) {
              FileUtility.WriteFile(bc.getAbsoluteFile(), (String)ap.getContent());
              bc.toStorage(pctx.getDispatcher().getStorage());
          }
          else throw new IllegalArgumentException(ap.getContent().toString());
          pctx.getDispatcher().addExecProperties(this, bc.getUser());
          properties.put("fileName", fn);
          bc.fromStorage(pctx);
        }
        else throw new IllegalArgumentException(raw.toString());
      }
    }
  }

  /**
   * Reduces a path to its final segment after either separator and rejects blank, . and ..; e.g.
   * C:\docs\a.txt gives a.txt, uploads/.. gives null and dir/ gives null.
   */
  private static String attachmentFileName(String fn) {
    if(fn==null) return null;
    int sep = Math.max(fn.lastIndexOf('/'), fn.lastIndexOf('\\'));
    if(sep!=-1) fn = fn.substring(sep+1);
    if(fn.trim().length()==0 || fn.equals(".") || fn.equals("..")) return null;
    return fn;
  }

  /**
   * Builds an args array of default values for each listed type, or null when the list cannot be
   * parsed; pctx is not consulted, which is why setContent can pass null.
   */
  public static Object createEmptyArgs(String uri, ProcessContext pctx) throws Exception {
    String pt[] = GenUtility.getParametersType(uri);
    if(pt==null) return null;
    Object args[] = new Object[pt.length];
    for(int i=0; i<pt.length; i++) args[i] = GenUtility.getWrapInstance(pt[i]);
    return args;
  }

  /**
   * @return document
  ****/
  public Object getContent() {
    return content;
  }

  /**
   * @param val document
  ****/
  public void setContent(Object val) {
    // Index -1 means replace the whole content rather than one argument.
    setContent(val, -1);
  }

  /**
   * @param val document
   * @param idx argument index
  ****/
  public void setContent(Object val, int idx) {
    // A null value with no index empties content before the branches below run.
    if(val==null && idx==-1) { content = null; };
    // For record: messages the value is turned into text where possible: String as is, byte[] with
    // the default charset, TextMessage via getText (a JMS error leaves no text), BlobContainer by
    // reading its file with its own charset or the platform default.
    if(uri!=null && uri.startsWith("record:")) {
      String strVal=null;
      if(val instanceof String) strVal = (String)val;
      else
      if(val instanceof byte[]) {
        try {
          strVal = new String((byte[])val);
        } catch(Exception x) { x.printStackTrace(); }
      }
      else
      if(val instanceof TextMessage) {
        try { strVal = ((TextMessage)val).getText();
        } catch(JMSException jx) {}
      }
      else
      if(val instanceof BlobContainer) {
        try {
          BlobContainer bc = (BlobContainer)val;
          byte cnt[] = FileContent.getContent(bc.getAbsoluteFile());
          String cs = bc.getCharset();
          if(cs==null) cs = Charset.defaultCharset().toString();
          strVal = new String(cnt, cs);
        } catch(Exception x) {
          if(context!=null) {
            try {
              BlobContainer bc = (BlobContainer)val;
              bc.fromStorage(context);
              byte cnt[] = FileContent.getContent(bc.getAbsoluteFile());
              String cs = bc.getCharset();
              if(cs==null) cs = Charset.defaultCharset().toString();
              strVal = new String(cnt, cs);
            }
            catch(Exception xx) {}
          }
        }
      }

      boolean didit = false;
      if(strVal!=null) {
        // With no record yet, one is fetched from the data engine by splitting the name at the
        // slash, as createContent does; a naming failure is printed and content stays null.
        if(content==null && context!=null) {
          try {
            DataEngine de = context.getDataEngine();
            String recName = uri.substring(7);
            int slash = recName.indexOf("/");
            content = de.getMappedRecord(recName.substring(slash+1), recName.substring(0, slash));
          }
          catch(NamingException nex) { nex.printStackTrace(); }
        }
        if(content!=null && content instanceof DomRecord) {
          ((DomRecord)content).parse(strVal);
          didit = true;
        }
      }
      // When the text could not be parsed into a record, the value itself replaces content.
      if(!didit) content = val;
    }
    else
    if(((uri!=null && uri.startsWith("args:")) ||
       (content!=null && content instanceof Object[])) &&
       idx!=-1) {
      // Reached for args: uris or existing Object[] content with a real index; missing content is
      // first created from the uri's parameter list, and a creation failure surfaces as
      // IllegalArgumentException with the cause attached.
      try {
        if(content==null) content = createEmptyArgs(uri, null);
      }
      catch(Exception x) {
        IllegalArgumentException iax = new IllegalArgumentException(x.toString());
        iax.initCause(x);
        throw iax;
      }
      // A blob is read into bytes, and decoded into a String only when the current argument at idx
      // is already a String; a failure leaves val as it was at that point.
      if(val instanceof BlobContainer) {
        try {
          BlobContainer bc = (BlobContainer)val;
          val = FileContent.getContent(bc.getAbsoluteFile());
          Object arg = Array.get(content, idx);
          if(arg!=null && arg instanceof String) {
            String cs = bc.getCharset();
            if(cs==null) cs = Charset.defaultCharset().toString();
            val = new String((byte[])val, cs);
          }
        } catch(Exception x) {}
      }
      // An index outside the array makes Array.set throw.
      Array.set(content, idx, val);
    }
    else content = val;
  }

  /**
   * @return raw content
  ****/
  public Object getRawContent() {
    return rawContent;
  }

  /**
   * @param val raw document
  ****/
  public void setRawContent(Object val) {
    rawContent = val;
  }

  /**
   * @param provider JmsMessageContext, target Class or null
   * @param pe Process Engine
   * @return exported content
  ****/
  public Object getExportedContent(Object provider, ProcessEngine pe)  throws Exception {
     // Stays the content itself whenever no conversion below applies, including unknown provider
     // types.
     Object exportedContent = content;
     // With no provider, records are assembled into their text form and blobs are read into bytes.
     if(provider==null) {
       if(content instanceof DomRecord) { exportedContent = ((DomRecord)content).assemble(); }
       else
       if(content instanceof BlobContainer) {
         BlobContainer bc = (BlobContainer)content;
         exportedContent = FileContent.getContent(bc.getAbsoluteFile());
       }
     }
     else
     if(provider instanceof JmsMessageContext) {
      Session sess = ((JmsMessageContext)provider).getSession();
      Message msg=null;
	Object o ;
        // Strings become text messages and byte arrays become bytes messages written in full.
        if(content instanceof String) {
           o = sess.createTextMessage((String)content);
        }
        else
        if(content instanceof byte[]) {
           o = Delegate.createBytesMessage(false);
           ((BytesMessage)o).writeBytes((byte[])content);
        }
        else
        if(content instanceof DomRecord) {
          // Properties named de:x are copied into the record metadata as x before assembly, e.g.
          // de:encoding with value UTF-8 sets metadata property encoding; null values are skipped.
          if(properties!=null) {
            Iterator it = properties.entrySet().iterator();
	    DomElement de;
            DomData dd;
            DomRecord dr = (DomRecord)content;
            while(it.hasNext()) {
              Map.Entry e = (Map.Entry)it.next();
              de = (DomElement)e.getValue();
              if(!(de instanceof DomData)) continue;
              dd = (DomData)de;
              if(dd.getValue()==null) continue;
              String key = dd.getName();
              if(key.startsWith("de:")) {
                 dr.getMetaData().putProperty(key.substring(3), dd.getValue().toString());
              }
            }
          }
          o = sess.createTextMessage((String)((DomRecord)content).assemble());
        }
        else
        if(content instanceof BlobContainer) {
           // The storage's isWebsrv flag chooses the bytes-message kind; only stream-based
           // messages receive the blob file, which is first restored from storage.
           Storage storage = pe.getDispatcher().getStorage();
           o = Delegate.createBytesMessage(storage.isWebsrv());
           if(o instanceof StreamMessageBase) {
             BlobContainer bc = (BlobContainer)content;
             bc.fromStorage(pe);
             Delegate.setContent((StreamMessageBase)o, new File(bc.getAbsoluteFile()));
           }
        }
        else
        if(content instanceof MailMessage) {
          // Attachments come from the invoke MessageDetail whose name equals this message's name
          // and whose sequence equals the engine's current one, excluding process inputs.
          ProcessContext context = pe.getProcessContext();
          o = sess.createObjectMessage();
          MessageDetail[] invokeMD = context.getDispatcher().invokeMessageDetail;
          if(invokeMD!=null) {
            MessageDetail detail=null;
            int seq = pe.getSequence();
            for(int i=0; i<invokeMD.length; i++) {
              if(invokeMD[i].getName().equals(name) &&
                 seq == invokeMD[i].getSequence() && !invokeMD[i].isProcessInput()) {
                 detail = invokeMD[i];
                 break;
              }
            }
            String[] att=null;
            if(detail!=null) att = detail.getAttachment();
            if(att!=null) {
              for(int i=0; i<att.length; i++) {
                String atn = att[i];
                // An attachment entry with a colon uses only the text before the first colon as
                // the message name; e.g. report:pdf looks up report.
                if(att[i].indexOf(":")!=-1) atn = att[i].substring(0,att[i].indexOf(":"));
                NormalizedMessage am = context.getMessage(atn);
                if(am!=null) {
                  Object atcon = am.getContent();
                  if(content!=null) {
                    // Blob attachments are added as files named by the container's file, else the
                    // message name; record and String attachments are added as default-charset
                    // bytes named by their fileName property, else the message name.
                    if(atcon instanceof BlobContainer) {
                       BlobContainer bc = (BlobContainer)atcon;
                       bc.fromStorage(pe);
                       String an = bc.getFile();
                       if(an==null) an = am.getName();
                       ((MailMessage)content).addAttachment(an, new File(bc.getAbsoluteFile()));
                    }
                    else {
                      String strcon=null;
                      if(atcon instanceof DomRecord) strcon = (String)((DomRecord)atcon).assemble();
                      else
                      if(atcon instanceof String) strcon = (String)atcon;
                      if(strcon!=null) {
                        String attFileName = am.getName();
                        try {
                           DomMappedRecord amProp = am.getProperties();
                           attFileName = (String)amProp.getFirstValue("fileName");
                           if(attFileName==null) attFileName = am.getName();
                         } catch(Exception x) {}
                         ((MailMessage)content).addAttachment(attFileName, strcon.getBytes());
                      }
                    }
                  }
                }
              }
            }
          }
          ((MailMessage)content).cloneAttachments();
          ((ObjectMessage)o).setObject((MailMessage)content);
        }
        else
          o = (Message)content;
      // Every JMS export then scans the remaining non-de: properties; only fileName is used,
      // clearing existing message properties and setting FileName, and the loop stops after the
      // first success.
      exportedContent = o;
      if(properties!=null) {
        Iterator it = properties.entrySet().iterator();
	DomElement de;
        DomData dd;
        while(it.hasNext()) {
            Map.Entry e = (Map.Entry)it.next();
            de = (DomElement)e.getValue();
            if(!(de instanceof DomData)) continue;
            dd = (DomData)de;
            if(dd.getValue()==null) continue;
            String key = dd.getName();
            if(key.startsWith("de:")) continue;
            if(key.equals("fileName")) {
               try { ((Message)o).clearProperties();
                     ((Message)o).setStringProperty("FileName", (String)dd.getValue());
                     break;
               }
               catch(JMSException x) { x.printStackTrace(); }
            }
        }
      }
    }
    else if (provider instanceof Class && content instanceof BlobContainer) {
      // A Class provider applies only to blobs: the file bytes are converted to that class by the
      // default transformer; other content is returned unchanged.
      BlobContainer bc = (BlobContainer)content;
      exportedContent = FileContent.getContent(bc.getAbsoluteFile());
      exportedContent = zenvizo.transform.BaseTransformer._convertDefault_(exportedContent, (Class)provider, null);
    }
    return exportedContent;
  }

  /**
   * Define an attribute of this message
   * @param name attribute name
   * @param value attribute value
  ****/
  public void setProperty(String name, Object value) {
    // Creates the attribute record on first use, since the one-argument constructor leaves it
    // null.
    if(properties==null) {
      properties = DelegateRec.createMappedRecord();
      properties.setRecordName("attributes");
      properties.setMetaData(new DomMetaDataImpl());
    }
    properties.put(name, value);
  }

  /**
   * Extract an attribute
   * @param name attribute name
   * @return attribute value or null
  ****/
  public Object getProperty(String name) {
    if(properties==null) return null;
    // Only the first value under the name is read; a type attribute names a class the value is
    // converted to, and any lookup or conversion failure yields null.
    DomData data = (DomData)properties.getFirst(name);
    if(data==null) return null;
    try {
      if(data.getAttribute("type")==null) return data.getValue();
      else return BaseTransformer._convertDefault_(data.getValue(), Class.forName(data.getAttribute("type")), null);
    }
    catch(Exception x) {}
    return null;
  }

  /**
   * Define all properties
   * @param p mapping NMR with all attribute
  ****/
  public void setProperties(DomMappedRecord p) {
    properties = p;
  }

  /**
   * @return all properties
  ****/
  public DomMappedRecord getProperties() {
    return properties;
  }

  /**
   * Perform validation
   * @throws Exception if it is not valid
  ****/
  public void validate() throws Exception {
    // Empty content counts as valid.
    if(content==null) return;
    if(content instanceof DomRecord) {
      DomRecordImpl dr = (DomRecordImpl)content;
      DomMetaData md = dr.getMetaData();
      // Type-0 records with a dtd or schema property are checked by assembling and reparsing them
      // into a fresh record; without either nothing is checked.
      if(md.getType()==0) {
        if(md.getProperty("dtd")!=null || md.getProperty("schema")!=null) {
          String xml = (String)dr.assemble();
          DelegateRec.createMappedRecord().parse(xml); // Force validation
        }
      }
      else {
        // The validate flag and default validator are set only for this call and undone in
        // finally, so metadata is left as found even when validation throws; rm is true only when
        // no validate entry existed before.
        boolean rm = md.put("validate", "true")==null;
        String vator = md.getValidator();
        if(vator==null) md.setValidator("zenvizo.record.RecordValidatorImpl");
        try { dr.validate(); }
        finally {
          if(rm) md.remove("validate");
          if(vator==null) md.setValidator(null);
        }
      }
    }
  }

  /**
   * Reset the content of this NM
  ****/
  public void reset() {
    // Records keep their structure and lose values; arrays keep their length, with java-named
    // element classes becoming null and others a fresh instance; other content is replaced by a
    // new instance, and failed instantiation keeps the old value.
    if(content==null) return;
    if(content instanceof DomRecord) ((DomRecord)content).clearValues();
    else
    if(content instanceof Object[]) {
      Object arr[] = (Object[])content;
      for(int i=0; i<arr.length; i++) {
        if(arr[i]!=null) {
          if(arr[i].getClass().getName().startsWith("java")) arr[i] = null;
          else try { arr[i] = arr[i].getClass().newInstance(); } catch(Exception x) {}
        }
      }
    }
    else
    try { content = content.getClass().newInstance(); } catch(Exception x) {}
  }

  /**
   * Check if this object is persistent
   * @return true if it is serializable
  ****/
  boolean isSerializable() {
    // blob: messages report true without a trial; otherwise content is serialized once as a test
    // and any Throwable means false.
    if(content==null) return true;
    if(uri!=null && uri.startsWith("blob:")) return true;
    try { Serialization.getByteBuffer(content); }
    catch(Throwable x) { return false; }
    return true;
  }

  /**
   * Create a Clone NormalizedMessage
   * @return clone
  **/
  public Object clone() {
    // The new instance starts with an empty attribute record, which stays when this message has
    // none; context is not copied and rawContent is shared by reference.
    NormalizedMessage nm = new NormalizedMessage();
    nm.setName(name);
    nm.principal = principal;
    nm.uri = uri;
    nm.type = type;
    nm.rawContent = rawContent;
    if(properties!=null) nm.properties = (DomMappedRecord)properties.clone();
    if(content!=null) nm.content = cloneObject(content);
    return nm;
  }

  /**
   * Clone a generic object<LI>
   * It is easy if the object implements java.lang.Cloneable,
   * otherwise if with an Introspection it is possible to
   * find JavaBean (getter/ setter) the result obtained will
   * operate in general; if it is used as a Generic container
   * (record:) it is necessary to pay special care with
   * processing that considers the clone object used. </BR>
   * A clone method is simple to realize but it is necessary
   * to realize all data structure.
   * @param o Object to clone
   * @return clone
  ****/
  public static Object cloneObject(Object o) {
    // Tries record clone, JMS stream message copy, java.lang sharing, arrays, collections, a
    // public clone method and finally bean property copying; as these checks are not chained with
    // else, a later matching branch replaces an earlier result.
    Object cloned=null;
    if(o==null) return null;
    if(o instanceof DomRecord) cloned = ((DomRecord)o).clone();
    if(o instanceof StreamMessageBase) {
       try {
         StreamMessageBase src = (StreamMessageBase)o;
         Object o1 = null;
         // Body and every property are copied into a new message of the same kind; any failure
         // prints the trace and returns null rather than the original.
         if(o instanceof FSBytesMessage) o1 = Delegate.createBytesMessage();
         else
         if(o instanceof FSStreamMessage) o1 = Delegate.createStreamMessage();
         Delegate.setContent((Message)o1, Delegate.getContent(src));
         Enumeration en = src.getPropertyNames();
         String pn;
         while(en.hasMoreElements()) {
           pn = (String)en.nextElement();
           ((StreamMessageBase)o1).setObjectProperty(pn, src.getObjectProperty(pn));
         }
         cloned = o1;
        }
        catch(Exception x) {
          x.printStackTrace();
	  return null;
        }
    }
    // java.lang objects such as String and Integer are returned as the same instance.
    if(o.getClass().getName().startsWith("java.lang.")) cloned = o;
    if(o.getClass().isArray()) {
      // Primitive arrays are copied directly and object arrays element by element through
      // cloneObject, keeping the component type; e.g. an int[3] becomes a new int[3] with the same
      // values.
      boolean primitive = o.getClass().getComponentType().isPrimitive();
      int sz = Array.getLength(o);
      Object co = Array.newInstance(o.getClass().getComponentType(), sz);
      if(primitive) {
        System.arraycopy(o, 0, co, 0, sz);
      }
      else {
	for(int i=0; i<sz; i++) Array.set(co, i, cloneObject(Array.get(o, i)));
      }
      cloned = co;
    }
    else
    if(o instanceof Collection) {
       // Any Collection becomes an ArrayList of cloned elements, so a Set comes back as a List.
       List co = new ArrayList();
       Iterator it = ((Collection)o).iterator();
       while(it.hasNext()) {
         co.add(cloneObject(it.next()));
       }
       cloned = co;
    }
    else
    if(Cloneable.class.isAssignableFrom(o.getClass())) {
      try {
        // getMethod finds only a public clone; MetAccessible is applied to it under doPrivileged,
        // and any failure is ignored so the bean fallback runs.
        Method cm = o.getClass().getMethod("clone", (Class[])null);
        AccessController.doPrivileged(new MetAccessible(cm));
        cloned = cm.invoke(o, (Object[])null);
      }
      catch(Exception x) {}
    }
    // Bean fallback: a no-arg instance receives deep clones of each property that has both getter
    // and setter, and is used only if at least one property was copied.
    if(cloned==null) {
      try {
        Object co = o.getClass().newInstance();
        BeanInfo bi = Introspector.getBeanInfo(o.getClass());
        PropertyDescriptor [] pd = bi.getPropertyDescriptors();
        Object args[]=new Object[1];
        Method rmet;
        boolean didit=false;
        for(int i=0; i<pd.length; i++) {
          rmet = pd[i].getReadMethod();
          if(rmet!=null) {
            Method wmet = pd[i].getWriteMethod();
            if(wmet==null) continue;
            args[0] = cloneObject(rmet.invoke(o, (Object[])null));
            wmet.invoke(co, args);
            didit = true;
          }
        }
        if(didit) cloned = co;
      }
      catch(Exception x) {}
    }
    // When nothing else produced a copy the original is returned, so callers may get a shared
    // reference.
    if(cloned==null) cloned = o;
    return cloned;
  }

  /**
   * For debugging purpose
   * @return string representation for this NormalizedMessage
  ****/
  public String toString() {
    // For a record, indent, noxml and xmlns are forced only while printing, then each is restored
    // to its previous value or removed.
    StringBuffer sb = new StringBuffer(super.toString());
    sb.append(" [").append(name).append("] ");
    if(content==null) sb.append("null");
    else
    if(content instanceof DomRecordImpl) {
       DomRecordImpl dr = (DomRecordImpl)content;
       DomMetaData md = dr.getMetaData();
       String indent = (String)md.put("indent", "true");
       String noxml = (String)md.put("noxml", "false");
       String xmlns = (String)md.put("xmlns", "false");
      sb.append("{").append(dr.toXml()).append("}");
      if(indent==null) md.remove("indent"); else md.put("indent", indent);
      if(noxml==null) md.remove("noxml"); else md.put("noxml", noxml);
      if(xmlns==null) md.remove("xmlns"); else md.put("xmlns", xmlns);
    }
    else
    if(content instanceof Object[]) {
      Object ca[] = (Object[])content;
      for(int i=0; i<ca.length; i++) {
         if(i==0) sb.append("{"); else sb.append(",");
         if(ca[i]==null) sb.append("null");
         else
         sb.append(ca[i].getClass().getName()).append('=').append(ca[i].toString());
      }
      sb.append("}");
    }
    else sb.append("{").append(content.toString()).append("}");
    // The attribute record gets metadata if it has none and keeps the three display flags set
    // afterwards, unlike the content record.
    sb.append("\nattributes=");
    if(getProperties()==null) sb.append("null");
    else {
      DomRecordImpl dr = (DomRecordImpl)getProperties();
      DomMetaData md = dr.getMetaData();
      if(md==null) {
        md = new DomMetaDataImpl();
        dr.setMetaData(md);
      }
      md.put("indent", "true");
      md.put("noxml", "false");
      md.put("xmlns", "false");
      sb.append(dr.toXml());
    }
    return sb.toString();
  }

}
