/*
 * Applies an XSLT stylesheet to DOM-backed records. configure receives the stylesheet either as a
 * string or through ConfigProperty entries, and compiles it into a JAXP Transformer. transform
 * rebuilds that Transformer if it is absent, runs it over the source record's document, then
 * either wraps the result in a new record or merges it into the destination. Afterwards it runs an
 * optional post-processor and validation, with failures reported as IllegalArgumentException.
 * transform is synchronized because the single JAXP Transformer instance is not meant for
 * concurrent use.
 */
package zenvizo.record;

import java.io.StringReader;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import zenvizo.record.cci.DataEngine;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.transform.BaseTransformer;
import zenvizo.transform.PostProcessor;
import zenvizo.transform.Transformer;
import zenvizo.transform.TransformerDefinition;

import org.w3c.dom.Document;

public class XsltTransformer implements Transformer
{
  String                 stylesheet;
  TransformerDefinition  definition;
  DataEngine             dataEngine;
  /**
   * transient, so after deserialization it is null and transform rebuilds it from the stylesheet
   * text.
   */
  transient javax.xml.transform.Transformer transformer;
  public void configure(TransformerDefinition def)
  {
    definition = def;
    Object   conf = def.getConfiguration();
    // A string configuration is compiled at once, and a compile failure is reported as "Bad
    // stylesheet!".
    if(conf instanceof String)
    {
      try {
        setStylesheet((String)conf);
      }
      catch (Exception x)
      {
        IllegalArgumentException ilx = new
          IllegalArgumentException("Bad stylesheet!");
        ilx.initCause(x); throw ilx;
      }
    }
    else if(conf instanceof ConfigProperty[])
    {
      try {
        ConfigProperty.configure( this,
                                  (ConfigProperty[])conf,
                                  true); // throws
      }
      catch (Exception x)
      {
      }
    }
  }
  /**
   * Keeps the source text so the compiled Transformer can be rebuilt later.
   */
  void setStylesheet(String sheet)
    throws TransformerConfigurationException
  {
    stylesheet = sheet;
    StreamSource stylesource = new StreamSource(new StringReader(sheet));
    TransformerFactory tFactory = TransformerFactory.newInstance();
    transformer = tFactory.newTransformer(stylesource);
  }
  public void setDataEngine(DataEngine transformService)
  {
    dataEngine = transformService;
  }
  public DataEngine getDataEngine()
  {
    return dataEngine;
  }
  /**
   * Transforms src doc using stylesheet and either
   * merges the result into the dest contents, if dest!=null, or
   * creates a new document and returns it if dest==null.
   * Returns the dest.
   */
  public
  synchronized
  Object transform(Object src, Object dst)
  {
    try {
      // A null stylesheet or a bad one fails here with "Bad stylesheet!".
      if (transformer==null) {
        setStylesheet(stylesheet);
      }
    }
    catch (Exception x)
    {
      IllegalArgumentException ilx = new
        IllegalArgumentException("Bad stylesheet!");
      ilx.initCause(x); throw ilx;
    }
    DomRecordImpl srci = (DomRecordImpl)src;
    DomRecordImpl dsti = (DomRecordImpl)dst;
    DOMSource   domSrc = new DOMSource(srci.document);
    DOMResult   domRes = new DOMResult();
    try {
      transformer.transform(domSrc, domRes);
    }
    catch (Exception x)
    {
      IllegalArgumentException ilx = new
        IllegalArgumentException("Transform error!");
      ilx.initCause(x); throw ilx;
    }
    Document resDoc = (Document)domRes.getNode();
    // A new destination matches the source's kind, indexed or mapped. It is rooted at the first
    // child of the result document and keeps that document.
    if(dst==null)
    {
                if (src instanceof DomIndexedRecordImpl)
                        dsti = new DomIndexedRecordImpl(resDoc.getChildNodes().item(0));
                else
                        dsti = new DomMappedRecordImpl(resDoc.getChildNodes().item(0));
                dsti.document = resDoc;
                dst = dsti;
    } else {
      // An existing destination receives the result merged into its own document, guided by its
      // metadata type.
      DomRecordImpl.merge(dsti.document, dsti.document,
        resDoc, dsti.getMetaData().getType());          // throws
    }
    try {
      // The post-processor is named by class and is instantiated through its no-arg constructor on
      // every call.
      if (definition.getPostProcessor()!=null) {
        PostProcessor proc= (PostProcessor)Class.forName(definition.
          getPostProcessor()).newInstance();                  // throws
        proc.postProcess(srci, dst);                        // throws
      }
      BaseTransformer._validate_(dst);                        // throws
      return dst;
    }
    catch (IllegalArgumentException x) {
      throw x;
    }
    catch (Exception x)
    {
      IllegalArgumentException ilx = new
        IllegalArgumentException(x.toString());
      ilx.initCause(x);
      throw ilx;
    }
  }
}
