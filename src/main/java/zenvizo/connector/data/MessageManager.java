package zenvizo.connector.data;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.resource.cci.IndexedRecord;

import zenvizo.connector.ConnectionInfo;
import zenvizo.connector.MessageIndexedRecord;
import zenvizo.connector.ObjectIndexedRecordImpl;
import zenvizo.connector.PropertyIndexedRecordImpl;
import zenvizo.connector.XMLIndexedRecord;

/**
 * MessageManager is a wrapper around the map in which associates the Message
 * formula, the RecordName (i.e. MessageQualifier) and his IndexedRecord.
 *
 */
public class MessageManager {
    private Map map;
    PrintWriter debugWriter=null;
    protected boolean _debug_=false;
    protected Recognizer recognizer=new Recognizer();
    protected ManagerRepository managerRepository;
    private ConnectionInfo conInfo;                    
    boolean firstCall=true;
/**
 * Sets the ManagerRepository used to get or set iterator or message writer,
 * and takes its debug settings.
 * @param repository a zenvizo.connector.data.ManagerRepository
 */
public void setManagerRepository(ManagerRepository repository) {
	managerRepository=repository;
	setDebug(((AbstractManagerRepository)repository).getDebug());
	setDebugWriter(((AbstractManagerRepository)repository).getDebugWriter());
}
public ManagerRepository getManagerRepository()
	{
	return managerRepository;
	}
/**
 * Set this ConnectionInfo.
 * @param conInfo a zenvizo.connector.ConnectionInfo
 */
public void setConnectionInfo(ConnectionInfo conInfo) {
	this.conInfo=conInfo;
}
public void setMap(Map m) {
	map=m;
}
public Map getMap() {
	return map;
}    
public void setDebug(boolean debug) {
	_debug_=debug;
	recognizer.setDebug(debug);
	}
public void setDebug(int level) {
	_debug_=((level&2)!=0);
	recognizer.setDebugLevel(level);
	}
public void setDebugWriter(PrintWriter writer) {
	debugWriter=writer;
	recognizer.setDebugWriter(writer);
	}
public PrintWriter getDebugWriter() { 
    return debugWriter;
}

/**
 * Method used for put the new MessageQualifier in the arraylist
 * sorted by ascending weight.
 */
static  void addSortedDQ(MessageQualifier newDq,ArrayList list) {
    newDq.setWeight();
    // need to update the compiled formula in case the formula has changed.
    newDq.setCompiledFormula();
	for (int i=0;i<list.size();i++) {
		MessageQualifier mq=(MessageQualifier)list.get(i);
		if (newDq.longWeight < mq.longWeight) {
			list.add(i,newDq);
			return;
		}
	}
	list.add(newDq);
}
/**
 * Process the formula of the messageQualifier's currently stored in the Map
 * for the argument key. 
 * If all formulas are verified by the message the MessageQualifier is returned
 * else is returned null.
 * @param	message	The received message
 * @param	key		The key for the lookup in the Map
 */
public MessageQualifier verify(Object message,String key) {
    return verify( message, key,null) ;
}
/**
 * Process the formula of the messageQualifier's currently stored in the Map
 * for the argument key. 
 * If all formulas are verified by the message the MessageQualifier is returned
 * else is returned null.
 * @param	message		The received message
 * @param	key			The key for the lookup in the Map
 * @param	separators	The array of separators substituted for $SEP= values
 */
public MessageQualifier verify(Object message,String key,String[] separators) {
	if (map==null) {
		if(_debug_&&debugWriter!=null)debugWriter.println("<data-manager>map is null</data-manager>");
		return null;
	}
	if(firstCall) { displayMap();}
	// Lookup for a specific /NAME
	int slash=key.indexOf("/");
	String recordName=null;
	if (slash>0) {
		recordName=key.substring(slash+1);
		key=key.substring(0,slash);
	}
	ArrayList e=(ArrayList)map.get(key);
	if (e==null) {
		if(_debug_&&debugWriter!=null)debugWriter.println("<data-manager>key "+key+" is null</data-manager>");
		return null;
	}
    
    if(_debug_&&debugWriter!=null){
        Object printable=message;
        if(message instanceof byte[]){
            printable=new String((byte[])message);
        }
        debugWriter.println("<data-manager>Search in key '"+key+"' name '"+recordName+"' and message:");
        debugWriter.println("["+printable+"]");
        debugWriter.println("</data-manager>");
    }
    
    for (int i=e.size()-1;i>=0;i--) {
		MessageQualifier dq=(MessageQualifier)e.get(i);
		// ok first key match now compare the messageQualifier Name if any.
		if (recordName!=null) {
			if (!recordName.equals(dq.getName()))
				continue;
		}
		if(_debug_&&debugWriter!=null)debugWriter.println("<data-manager>try in MQ '"+dq.getName()+"'</data-manager>");

		boolean result=(dq.getFormula()!=null? true:false);

		// Use the compiled form of formula when available
		if (dq.getCompiledFormula()!=null) {
			for (int j=0;j<dq.getCompiledFormula().length;j++) {
				int ret=recognizer.verify(dq.getCompiledFormula()[j],message);
				if (ret<0) {
					result=false;
					break;
				}
			}
		} else {
			for (int j=0;(dq.getFormula()!=null)&&(j<(dq.getFormula().length));j++) {
				String processed=processRuntimeValues(dq.getFormula()[j],message,separators);
				int ret=recognizer.verify(processed,message);
				if (ret<0) {
					result=false;
					break;
				}
		}
		}

		if (result)
		{
			if(_debug_&&debugWriter!=null)debugWriter.println("<data-manager>Found MQ '"+dq.getName()+"' </data-manager>");
			return dq;
		}
		// reach this code means the key is found
		// but the high level recordName is not found
		if (recordName!=null)
			return null;

		}
		return null;
	}
	/**
	 * Selects and returns a new IndexedRecord which has the matching recordName and key.
	 *  This IndexedRecord can be populated by user and should be used to create Input/Output 
	 *  Records. 
	 *  
	 * @param recordName	The record Name
	 * @param key			The formula key for the Map lookup
	 * 
	 * @return	IndexedRecord which has the matching RecordName and Key or null if not found.
	 */
	public IndexedRecord getRecord(String recordName, String key){
		if(firstCall) { displayMap();}
		if(_debug_&&debugWriter!=null)debugWriter.println("<data-manager>getRecord("+recordName+","+key+")</data-manager>");
		MessageQualifier dq=getMessageQualifier(recordName, key);
		if(dq!=null && dq.getRecord()!=null){
			if(dq.getRecord() instanceof MessageIndexedRecord) 
				return (IndexedRecord)((MessageIndexedRecord)dq.getRecord()).clone();
			else if(dq.getRecord() instanceof XMLIndexedRecord) 
				return (IndexedRecord)((XMLIndexedRecord)dq.getRecord()).clone();
			else if(dq.getRecord() instanceof PropertyIndexedRecordImpl) 
				return (IndexedRecord)((PropertyIndexedRecordImpl)dq.getRecord()).clone();
			else if(dq.getRecord() instanceof ObjectIndexedRecordImpl) 
				return (IndexedRecord)((ObjectIndexedRecordImpl)dq.getRecord()).clone();
			else 
				return dq.getRecord();
		}
		return null;
	}
	/**
	* @return MessageQualifier which has the matching RecordName and Key
    */
	public MessageQualifier getMessageQualifier(String recordName, String key){
		if(map==null || recordName==null || key==null) return null;
		synchronized(map){
			ArrayList e=(ArrayList)map.get(key);
			for(int i=0;(e!=null&&(i<e.size()));i++){
				MessageQualifier dq=(MessageQualifier)e.get(i);
				if(recordName.equals(dq.getName()))
					 return dq;
			}
		}
		return null;
	}

	public boolean hasMessageQualifier(String recordName) {
		if (map==null) return false;
		synchronized(map){
			ArrayList e=(ArrayList)map.get(recordName);
			if(e==null || e.size()==0) 
				return false;
			else 
				return true;
		}
	}

private String processRuntimeValues(String src,Object message,String[] separators) 
{
if (!(message instanceof String)) return src;

String result=src;
try {
	int pos=0;
	while ((pos=result.indexOf("$VAL=",pos))>=0) {
		int p=pos+5;
		while (p<result.length() && result.charAt(p)!='$') p++;
		String value=result.substring(pos+5,p);
		String newvalue=null;
		int sep;
		if ((sep=value.indexOf('-'))>0) {
			int n1=Integer.parseInt(value.substring(0,sep));
			int n2=Integer.parseInt(value.substring(sep+1));
			newvalue=((String)message).substring(n1-1,n2);
			}
		else {
			int n=Integer.parseInt(value);
			char[] c=new char[1];
			c[0]=((String)message).charAt(n-1);
			newvalue=new String(c);
			}
		result=result.substring(0,pos)+newvalue+result.substring(pos+value.length()+6);
		pos=pos+newvalue.length();
		}

	if (separators!=null) {
		while ((pos=result.indexOf("$SEP=",pos))>=0) {
			int p=pos+5;
			while (p<result.length() && result.charAt(p)!='$') p++;
			String value=result.substring(pos+5,p);
			int n=Integer.parseInt(value);
			String newvalue=separators[n];
			result=result.substring(0,pos)+newvalue+result.substring(pos+value.length()+6);
			pos=pos+newvalue.length();
			}
		}
	}
catch (Exception exc) {
	System.err.println("### Warning: error in formula ["+src+"]");
	exc.printStackTrace();
	return src;
	}
return result;
}

private void displayMap(){
	if(!(_debug_&&debugWriter!=null && map!=null)) return;
	firstCall=false;
	debugWriter.println("<data-manager> List of MessageQualifier");
	Iterator it=map.keySet().iterator();
     while (it.hasNext()) {
	     String key=(String)it.next();
	     debugWriter.println("\tkey "+key);
	     ArrayList list=(ArrayList)map.get(key);
	     for (int i=0;(list!=null&&(i<list.size()));i++){
			debugWriter.println("\t\t"+((MessageQualifier)list.get(i)).getName());
	     }
	 }
	 debugWriter.println("</data-manager>");
	 return; 
 }   
 
public String[] displayBound(){
	if(map==null) return null;
	ArrayList list=new ArrayList();
	Iterator it=map.keySet().iterator();
     while (it.hasNext()) {
	     String key=(String)it.next();
	     ArrayList l=(ArrayList)map.get(key);
	     for (int i=0;(l!=null&&(i<l.size()));i++){
			list.add(key+"/"+((MessageQualifier)l.get(i)).getName());
	     }
	 }
	 return (String[])list.toArray(new String[list.size()]);
 }  

/**
* Returns the Message Iterator related to this report name
*/
 public String getMessageIterator(String repName) {
	 try{
		return managerRepository.getMessageIterator(repName); 
	 } catch (Exception e){
        System.err.println("Error in MessageManager.getMessageIterator("+repName+") :");
        e.printStackTrace();
        return null;
	 }
 }
/**
*  Sets the kind of Message Iterator related to this report name.
*/
 public void setMessageIterator(String repName,String name) {
	 try{
		managerRepository.setMessageIterator(repName,name); 
	 } catch (Exception e){}
 }
/**
*  Returns the kind of Message Writer related to this report name : 
*/
 public String getMessageWriter(String repName) {
	 try{
		return managerRepository.getMessageWriter(repName); 
	 } catch (Exception e){
        System.err.println("Error in MessageManager.getMessageWriter("+repName+") :");
        e.printStackTrace();
        return null;
	 }
 }
/**
*  Sets the kind of Message Writer related to this report name.
*/
 public void setMessageWriter(String repName,String msgW) {
	 try{
		managerRepository.setMessageWriter(repName,msgW); 
	 } catch (Exception e){}
 }
}
