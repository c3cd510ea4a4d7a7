package zenvizo.record;

import java.util.ArrayList;
import java.util.List;

import javax.resource.cci.IndexedRecord;

import zenvizo.connector.DelegateCon;
import zenvizo.connector.MessageIndexedRecord;
import zenvizo.connector.MessageMetaData;
import zenvizo.connector.XMLIndexedRecord;
import zenvizo.connector.cci.MsgField;
import zenvizo.connector.cci.MsgMetaData;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.convert.XMLExtractor;
import zenvizo.convert.XMLFormatter;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts the records of the old model (MessageIndexedRecord,
 * XMLIndexedRecord) into DOM records (update) and back (regress). A message
 * record with separators becomes a delimited DOM record whose fields are the
 * elements of its structure; an XML record an XML DOM record.
 */
public class Updater
{
  /**
   * @return the qualifier with its record turned into a DOM record
   */
  public static MessageQualifier update(MessageQualifier mq, String key)
    throws Exception
  {
    IndexedRecord rec = mq.getRecord();
    DomIndexedRecordImpl dom;
    if (rec instanceof MessageIndexedRecord)
      dom = update((MessageIndexedRecord)rec, key);
    else if (rec instanceof XMLIndexedRecord)
    {
      XMLIndexedRecord xir = (XMLIndexedRecord)rec;
      dom = new DomIndexedRecordImpl();
      DomMetaDataImpl md = new DomMetaDataImpl();
      md.setXmlStructure(String.valueOf(new XMLFormatter().format(xir, null, null)));
      md.setKey(xir.getMetaData().getKey());
      md.setRecordKey(key);
      md.setValidator(xir.getMetaData().getValidator());
      dom.setMetaData(md);
      dom.setRecordName(xir.getRecordName());
    }
    else
      throw new IllegalArgumentException(mq.getName() + ": cannot update a " + (rec == null ? null : rec.getClass().getName()));
    MessageQualifier updated = (MessageQualifier)mq.clone();
    updated.setRecord(dom);
    return updated;
  }

  static DomIndexedRecordImpl update(MessageIndexedRecord mir, String key)
  {
    Document doc = DomRecordImpl.newDocument();
    Element root = doc.createElement(mir.getRecordName());
    doc.appendChild(root);
    DomMetaDataImpl md = metaData(mir.getMetaData(), key);
    structure(mir, root, md);
    DomIndexedRecordImpl dom = new DomIndexedRecordImpl(root);
    dom.setMetaData(md);
    dom.recordStructure();
    return dom;
  }

  static DomMetaDataImpl metaData(MsgMetaData mmd, String key)
  {
    DomMetaDataImpl md = new DomMetaDataImpl();
    md.setRecordKey(key);
    if (mmd == null)
      return md;
    md.setKey(mmd.getKey());
    md.setValidator(mmd.getValidator());
    if (mmd.getSeparator() != null && mmd.getSeparator().length > 0)
    {
      md.setType(DomMetaData.DELIMITER);
      md.put("delimiter", mmd.getSeparator());
      if (mmd.getQuote() != null) md.put("quote", mmd.getQuote());
      if (mmd.getEscape() != null) md.put("escape", mmd.getEscape());
      if (mmd.getRepetitor() != null) md.put("repetitor", mmd.getRepetitor());
    }
    return md;
  }

  /**
   * writes the fields of the record (sub records as elements holding theirs)
   * under the element, with the metadata of the sub records as xmd- attributes
   */
  static void structure(MessageIndexedRecord mir, Element parent, DomMetaDataImpl md)
  {
    MsgMetaData mmd = mir.getMetaData();
    Document doc = parent.getOwnerDocument();
    for (int i = 0; i < mmd.size(); i++)
    {
      Element e = doc.createElement(mmd.getName(i));
      parent.appendChild(e);
      Object v = i < mir.size() ? mir.get(i) : null;
      if (v instanceof MessageIndexedRecord)
      {
        DomMetaDataImpl sub = metaData(((MessageIndexedRecord)v).getMetaData(), md.getRecordKey());
        sub.addAttributes(e);
        structure((MessageIndexedRecord)v, e, sub);
      }
      else if (v != null)
        e.appendChild(doc.createTextNode(v.toString()));
    }
  }

  /**
   * @return the qualifier with its DOM record turned into a record of the old model
   */
  public static MessageQualifier regress(MessageQualifier mq)
    throws Exception
  {
    MessageQualifier regressed = (MessageQualifier)mq.clone();
    regressed.setRecord(regress((DomIndexedRecordImpl)mq.getRecord(), true));
    return regressed;
  }

  /**
   * @param resolve replace the included records by their definition first
   * @return a MessageIndexedRecord for a delimited record, an XMLIndexedRecord otherwise
   */
  public static IndexedRecord regress(DomIndexedRecordImpl dom, boolean resolve)
    throws Exception
  {
    dom.createEmptyDocument(resolve);
    DomMetaData md = dom.getMetaData();
    if (md != null && md.getType() == DomMetaData.DELIMITER)
      return regress(dom, md);
    XMLIndexedRecord xir = DelegateCon.createXMLIndexedRecord();
    new XMLExtractor().extract(dom.toXml(), xir, null);
    if (md != null)
    {
      xir.getMetaData().setValidator(md.getValidator());
      ((zenvizo.connector.XMLMetaData)xir.getMetaData()).setKey(md.getKey());
      ((zenvizo.connector.XMLMetaData)xir.getMetaData()).setRecordKey(md.getRecordKey());
    }
    return xir;
  }

  static MessageIndexedRecord regress(DomIndexedRecordImpl dom, DomMetaData md)
  {
    MessageIndexedRecord mir = DelegateCon.createMessageIndexedRecord();
    mir.setRecordName(dom.getRecordName());
    MessageMetaData mmd = new MessageMetaData();
    if (md != null)
    {
      mmd.setKey(md.getKey());
      mmd.setRecordKey(md.getRecordKey());
      mmd.setValidator(md.getValidator());
      if (md.get("delimiter") instanceof String[])
        mmd.setSeparator((String[])md.get("delimiter"));
    }
    mir.setMetaData(mmd);
    List values = new ArrayList();
    for (int i = 0; i < dom.size(); i++)
    {
      DomElement el = dom.getXml(i);
      MsgField f = mmd.addField();
      f.setName(el.getElementName());
      f.setJavaType("java.lang.String");
      if (el instanceof DomIndexedRecordImpl)
      {
        DomIndexedRecordImpl sub = (DomIndexedRecordImpl)el;
        if (sub.getMetaData() == null || sub.getMetaData().get("delimiter") == null)
          sub.setMetaData(md);
        values.add(regress(sub, sub.getMetaData()));
      }
      else
        values.add(((DomData)el).getValue());
    }
    mir.addAll(values);
    return mir;
  }

  /**
   * gives the record its empty DOM from its structure
   */
  public static void createEmptyDocument(IndexedRecord rec, boolean resolve)
  {
    DomRecordImpl dom = (DomRecordImpl)rec;
    dom.setRaw(null);
    dom.createEmptyDocument(resolve);
  }
}
