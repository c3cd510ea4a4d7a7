/*
 * Builds CCI records by name. An empty name yields a blank message record with fresh metadata,
 * XMLRecord or XmlRecord yields an XML record, and any other name is looked up in the message
 * manager under the factory's key. Each looked-up record is converted once per key and name
 * through Updater.regress, cached in a static map, and handed out as a clone. Mapped records are
 * built by creating the indexed record first and wrapping it according to its concrete type.
 */
package zenvizo.connector;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

import zenvizo.connector.data.MessageManager;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomIndexedRecordImpl;
import zenvizo.record.Updater;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;

public class MessageRecordFactory implements RecordFactory{
  MessageManager messageManager;
  String key;
  /**
   * Shared by all instances and guarded by synchronizing on the map itself; keys are two-element
   * lists of key and record name, which compare by content.
   */
  static Map regressed=new HashMap();
  MessageRecordFactory(){}
  MessageRecordFactory(AbstractManagedConnectionFactory mcf){
    messageManager=((SocketManagedConnectionFactory)mcf).messageManager;
    key=((SocketManagedConnectionFactory)mcf).getKey();
  }

  public IndexedRecord createIndexedRecord(String name)throws ResourceException{
    IndexedRecord r;
    if(name==null||name.length()==0){ r=new MessageIndexedRecord();
    ((MessageIndexedRecord)r).setMetaData(new MessageMetaData());}
    else if(name.equals("XMLRecord")||name.equals("XmlRecord")){
      r=new XMLIndexedRecord();
    }else {
      boolean dom=false;
      if((dom||messageManager!=null)&&
	 (r=messageManager.getRecord(name,key))!=null){
	if(!dom) r=regress(r,key);
	else r=(IndexedRecord)((DomIndexedRecord)r).clone();
      }else throw new ResourceException(name+": No record found in key "+key);
    }
    return r;
  }

  public MappedRecord createMappedRecord(String s)throws ResourceException{
    Object o=null;
    IndexedRecord ir=createIndexedRecord(s);
    if(ir instanceof MessageIndexedRecord){
      o=new MessageMappedRecord((MessageIndexedRecord)ir);
    }else if(ir instanceof XMLIndexedRecord){
      o=new XMLMappedRecord((XMLIndexedRecord)ir);
    }else if(ir instanceof DomIndexedRecordImpl){
      DomIndexedRecordImpl dir=(DomIndexedRecordImpl)ir;
      o=DelegateRec.createMappedRecord(
			     DelegateRec.getRaw(dir));
      ((DomMappedRecord)o).setMetaData(dir.getMetaData());
    }
    return (MappedRecord)o;
  }

  static IndexedRecord regress(IndexedRecord sr,String key)throws ResourceException{
    IndexedRecord r=null;
    String name=sr.getRecordName();
    Object cacheKey=Arrays.asList(new Object[]{key,name});
    try{
      synchronized(regressed){
	r=(IndexedRecord)regressed.get(cacheKey);
	if(r==null){
	  r=Updater.regress((DomIndexedRecordImpl)sr,true);
	  regressed.put(cacheKey,r);
	}
      }
      // The cached instance is cloned so callers can modify their record without altering the
      // cache; records of other types are returned as cached.
      if(r instanceof MessageIndexedRecord){
	r=(IndexedRecord)((MessageIndexedRecord)r).clone();
      }else if(r instanceof XMLIndexedRecord){
	r=(IndexedRecord)((XMLIndexedRecord)r).clone();
      }
    }catch(Exception x){
      ResourceException rx=new ResourceException(name);
      rx.initCause(x);
      throw rx;
    }
    // Takes the name from the source record when the converted record has none.
    if(r.getRecordName()==null) r.setRecordName(name);
    return r;
  }
}
