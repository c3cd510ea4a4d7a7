package zenvizo.connector;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.resource.cci.MappedRecord;

/**
 * This class implements the javax.resource.cci.MappedRecord
 * interface for Acp EIS adapters.
 * It wraps an AcpIndexedRecord and maps field names to its values;
 * without an indexed record, values are kept in a local HashMap.
 * It also provides different services to Acp EIS
 * adapters (such as accessing an AcpCommRequest...)
 */
public class AcpMappedRecord implements AcpProtocol, Cloneable, MappedRecord, Serializable {
	AcpIndexedRecord indexed;  //	 this is the indexed record that contains the values
	AcpMetaData amd;           // this is an MD based on indexed. For optim,
			// it serves as a cache. When accessing by key, this avoids
			// searching for name at each time.
	
    AcpMetaData emptyMetaData; // useful for fields with no MD.
    
    Object lastValue = null; // this is the last value replaced by put...
    String keyValue;        // this is the "." key


    // these are used only if this mapped record wraps no indexed
    HashMap localValues; 
    String localRecordName;
    String localRecordShortDescription;
    int localType = -1;
    int localControl = -1;
    PrintWriter localTraceWriter;
    int localTraceLevel;

    /**
     * Creates a mapped record to wrap a connector Indexed Record.
     */
    AcpMappedRecord(AcpIndexedRecord air){
	indexed = air;
	try {
	    amd = air.getMetaData();
	} catch (NullPointerException npx) {
	    /* ignore if not alreay set */
	}
	emptyMetaData = new AcpMetaData();
	localValues = new HashMap();
    }
    
    void setAcpIndexedRecord(AcpIndexedRecord air){
	clear();

	indexed = air;
	try {
	    amd = air.getMetaData();
	} catch (NullPointerException npx) {
	    /* This is ok because the caller deals with exception*/
	}
	emptyMetaData = new AcpMetaData();
	localValues = new HashMap();
    }
    
    @SuppressWarnings("unchecked")
	public void putAll(Map map){
	if(indexed != null) {
	    for (Iterator it = map.entrySet().iterator() ; it.hasNext() ; ){
		Map.Entry entry = (Map.Entry) it.next();
		put(entry.getKey(), entry.getValue());
	    }
	} else {
	    localValues.putAll(map);
	}
	// now, if map is a mapped record (of connector, set some properties
	try {
	    AcpMappedRecord amr = (AcpMappedRecord)map;
	    setRecordName(amr.getRecordName());
	    setRecordShortDescription(amr.getRecordShortDescription());
	    if (amr.localControl != -1) 
		setControl(amr.localControl);
	    if (amr.localType != -1) 
		setType(amr.localType);
	    setTraceWriter(localTraceWriter);
	    setTraceLevel(localTraceLevel);
	}catch (ClassCastException ccx){
	}
    }
    
    void setType(int t){
	if (indexed != null)
	    indexed.setType(t);
		else
	    localType = t;
    }

    int getType(){
	if(indexed != null)
	    return indexed.getType();

	return localType;
    }

    void setControl(int t){
	try{
	    indexed.setControl(t);
		}catch(NullPointerException npx){
	    localControl = t;
	}
    }
    
    //------------------------- clone -------------------------------
	public Object clone() {
		AcpMappedRecord ar = new AcpMappedRecord(indexed == null ? null : (AcpIndexedRecord) indexed.clone());
		// now, copy local values 
		ar.localValues = (HashMap) localValues.clone();
	    ar.localRecordName = localRecordName;
		ar.localRecordShortDescription = localRecordShortDescription;
		ar.localType = localType;
		ar.localControl = localControl;
		ar.localTraceWriter = localTraceWriter;
		ar.localTraceLevel = localTraceLevel;
	
		ar.amd = amd;
	
		return ar;
	}
    
	//-------------------- bunch of AcpIndexedRecord Methods
	
	//	The following are methods related to the acpCommRequest
	// AcpExtendedConnection deals with AcpCommRequests, rather than
	// with simple Acp records. Therefore, we should enable access
	// to the AcpIndexedRecord methods concerning the request.
	
	/**
	 * These are method that deal with the acp comm request (they should be in the 
	 * indexed record ... but this record will be filled automatically by the acp client.
	 * Therefore, the mapped record will get the following.
	 * Again, if local and everything is null, we should do something.
	 */
	public int getNextAction(){
		try {
			return indexed.getNextAction();
		}catch(NullPointerException npx){
			// No action found
			return -1;
		}
	}
	public void requestConfirmation(){
		try {
			indexed.requestConfirmation();
		}catch(NullPointerException npx){
			localControl = 2;
		}
	}
	/**
	 * getSessionId
	 * returns the session id ...
	 *
	 * @return a unique key that never changes as long as this session
	 * is valid.
	 */
	public String getSessionId(){
		try {
			return indexed.getSessionId();
		}catch(NullPointerException npx){
			return null;
		}
	}
	// get/setRecordName is useful for local or cached records ...
	/**
	 * getRecordName
	 * returns the name of the indexed record, or the local name if there is none.
	 */
	public String getRecordName(){
	    try {
			return indexed.getRecordName();
		}catch(NullPointerException npx){
			return localRecordName;
		}
	}
	public String getRecordShortDescription(){
		try {
			return indexed.getRecordShortDescription();
		}catch(NullPointerException npx){
			return localRecordShortDescription;
		}
	}
    
	public void setRecordName(String s){
		try {
			indexed.setRecordName(s);
		}catch(NullPointerException npx){
			localRecordName = s;
		}
	}
	public void setRecordShortDescription(String s){
		try {
			indexed.setRecordShortDescription(s);
		}catch(NullPointerException npx){
			localRecordShortDescription = s;
		}
	}
	
    /**
     * Simulates the MappedRecord.getMetaData method.
     */
    public synchronized AcpMetaData getMetaData(){
		if (indexed != null) {
			AcpMetaData imd;
			imd = indexed.getMetaData();
		    return imd;
		}
		return amd;
    }
    
    /**
     * A bunch of calls that treat here the fact that the embedded
     * indexed record may be null
     */
    public String getRecordType(){
    	try{
    		return indexed.getRecordType();
    	}catch(NullPointerException x){
    		if (localType != -1)
		    return frameNames[localType];
    		else
		    return null;
    	}
	}
    
    public String getRecordControl(){
    	try{
    		return indexed.getRecordControl();
    	}catch(NullPointerException x){
    		if (localControl != -1)
    			return AcpIndexedRecord.getRecordControl(localControl);
    		else
    			return null;
    	}
	}

    /**
     * Simulates the map methods ...
     * this deals with the indexed record, if it is not null!
     */
    public int size(){
    	try{
    		return indexed.size();
    	}catch(NullPointerException x){
    		return localValues.size();
    	}
    }

    public boolean isEmpty(){
    	try{
    		return indexed.size() == 0;
    	}catch(NullPointerException x){
    		return localValues.isEmpty();
    	}
    }

    // for containsKey, we should walk again in the values.
    public boolean containsKey(Object key){
    	try{
    		String sk = (String)key;
    		
    		// try with md
    		Iterator it = amd.iterator();
    		while (it.hasNext()) {
    		    if (sk.equals((String) it.next()))
		    	return true;
    		}
    		return false;
    	}catch(NullPointerException x){
    		return localValues.containsKey(key);
    	}
    }
    
    public boolean containsValue(Object value){
    	try{
    		Iterator it = amd.iterator();
    		while (it.hasNext()) {
    		    if (value != null ? value.equals(get(it.next())) : get(it.next()) == null)
		    	return true;
    		}
    		return false;
    	}catch(Exception x){
    		return localValues.containsValue(value);
    	}
    }
    
    // get walks the accessors of the indexed embedded record,
    // following the key split on ".".
    
    public Object get(Object key){
    	// this is a local structure. What the heck ...
    	if (indexed == null)
    	    return localValues.get(key);
    	keyValue = (String) key;
    	// keys are "."-separated paths, so nested fields and array
    	// elements can be read.
    	StringTokenizer st = new StringTokenizer(keyValue, ".");
    	
    	AcpDataDescription ad;
    	// first the case of an instance field
    	if (!AbstractAcpRecord.class.getName().equals(amd.getDataClass()) &&
    			!AcpIndexedRecord.class.getName().equals(amd.getDataClass())) {
    	    ad = amd.get(0);
    	    try {
    			String type = (String)ad.getType();
    			// this is probably not needed after all.
    			if (!st.hasMoreElements()) // simple case!
		    		return indexed.get(0);
    	    }catch (ClassCastException x){ 
    	    }
    	    return get(st, indexed.get(0), amd);
    	}
    	// else here
    	return get(st, indexed, amd);
    }
    
    private Object get(StringTokenizer st, Object where, Object md){
    	if (!st.hasMoreElements()) return null;
    	String name = st.nextToken();
    	if (where == null) return null;
    	// Find here the name in the data description
    	int idx = 0;
    	AcpMetaData amd = null;
    	int sz = 0;
    	try {
    	    amd = (AcpMetaData) md;
    	    sz = amd.size();
    	}catch(ClassCastException x){
    	}
    	Object val = null;
    	AcpDataDescription dd = null;
    	for ( ; idx < sz ; idx++){
    	    if (name.equals(amd.get(idx).getName())){
    		dd = amd.get(idx);
    		break;
    	    }	
    	}
    	// is it a list?
    	try{
    	    List list = (List)where;
    	    try {
    		if (dd != null)
    		    val = list.get(idx);
    		else
    		    val = list.get(Integer.parseInt(name));
    	    }catch (Exception xxx){ // bad index ...
    		return null;
    	    }  
    	    if (st.hasMoreElements() && dd != null)
    		return get(st, val, dd.getType());
    	    else
    		return val;
    	}catch (ClassCastException x){
    	}
    	try{
    	    Map map = (Map)where;
    	    val = map.get(name);
    	    if (st.hasMoreElements() && dd != null)
    		return get(st, val, dd.getType());
    	    else
    		return val;
    	}catch (ClassCastException xx){
    	}
    	// is this an array? walk the field names here.
    	Class cl = where.getClass();
    	if (cl.isArray()){
    	    try {
    		val = Array.get(where, Integer.parseInt(name));
    	    }catch (Exception xxx){ // bad index ...
    		return null;
    	    }
    	    if (st.hasMoreElements() && dd != null)
    		return get(st, val, dd.getType());
    	    else
    		return val;
    	}
    	// here this is the end of the process ... walk ...
    	try{
    	    val = dd.readMethod.invoke(where, (Object[]) null);
    	    if (!st.hasMoreElements())
    		return val;
    	    else
    		return get(st, val, dd.getType());
    	}catch(Exception x1){
    	}
    	// this is a bad path in the accessors
    	return null;
    }

    public Object put(Object key, Object value){
    	// this is a local structure. What the heck ...
    	if (indexed == null)
    	    return localValues.put(key, value);
    	keyValue = (String) key;
    	// keys are "."-separated paths, so nested fields and array
    	// elements can be written.
    	StringTokenizer st = new StringTokenizer(keyValue, ".");
    	AcpDataDescription ad;
    	lastValue = null;
    	// first the case of an instance field
    	if (!AbstractAcpRecord.class.getName().equals(amd.getDataClass()) &&
    			!AcpIndexedRecord.class.getName().equals(amd.getDataClass())) {
    	    ad = amd.get(0);
    	    
    	    try { // this is a test for optim...
    	    	lastValue = indexed.get(0);
    	    }catch (Exception x){
    	    }
    	    // this 2 liner is a test for the optim...
		    Object newValue = lastValue;
    	    try {
    	    	String type = (String)ad.getType();
    	    	checkType(value, type);
    	    	// here check whether this is an array ...
	    	if (type.startsWith("[")){
		    // if there is no array, build a new one here!
		    if (lastValue == null)
			newValue = createArray(type);
		    newValue = put(st, newValue, value, emptyMetaData);
		    // finally put the array in indexed
		    set((List) indexed, 0, newValue);
	    	} else { // simple case
	    		set(indexed, 0, createValue(newValue,st,value,type));
	    	} 
    	    	return newValue;
    	    }catch (ClassCastException x){ // this is not a field (instance with no field)
		    // Check whether is it a collection or an array
		    String cn = amd.getDataClass();
		    if (newValue == null)
			if (cn.startsWith("["))
			    newValue = createArray(cn);
			else{
			    try {
			    	newValue = Class.forName(amd.getDataClass()).newInstance();
			    }catch (Exception x1){
			    	throw new IllegalArgumentException(x1.toString());
				}
			}
		    if (st.hasMoreElements())
			newValue = put(st, newValue, value, amd);
		    else
			checkType(value, cn);
		    // newValue is an array then replace
		    // check that this type is ok
		    // with value ...
		    set((List) indexed, 0, newValue);
    	    }
    	    return lastValue;
    	}
    	// else here
    	put(st, indexed, value, amd);
    	return lastValue;
    }

    /**
     * set (and remember) in a list.
     */
    @SuppressWarnings("unchecked")
	private void set(List lst, int idx, Object val){
	try {
        lastValue = lst.set(idx, val);
        return;
	}catch (Exception x){ // if not index exception then crash at next line ...
	    // the only problem is the one where lst[idx] = null
	}
	int sz = lst.size();
	for (int i = sz ; i < idx ; i++){
	    lst.add(null);
	}
	lst.add(val);
    }
    
    /**
     * create an array according to the type found
     */
    
    private Object createArray(String cl){
	ArrayList l = new ArrayList();
	l.add(null); // a el on index 0
	if (cl.length() == 2 && "ZBCSIJFD".indexOf(cl.charAt(1)) != -1) // primitive
	    return AbstractAcpRecord.getPrimArray(l, cl.charAt(1));
	return AbstractAcpRecord.getTypedArray(l, cl);
    }

    /**
     * resize array. first copy
     * array copy, then resize.
     */
    @SuppressWarnings("unchecked")
	private Object resizeArray(Object ar, int sz){ // fill with null
	ArrayList l = new ArrayList();
	for (int i = 0 ; i < sz ; i++) {
	    l.add(null); // a el on index 0
	}
	String cl = ar.getClass().getName();
	Object nar = null;
	if (cl.length() == 2 && "ZBCSIJFD".indexOf(cl.charAt(1)) != -1) // primitive
	    nar = AbstractAcpRecord.getPrimArray(l, cl.charAt(1));
	else
	    nar = AbstractAcpRecord.getTypedArray(l, cl);
	System.arraycopy(ar, 0, nar, 0, Array.getLength(ar));
	return nar;
    }

    // last value in arrays and last name are used to deal with simple
    // arrays ... and fields, avoiding the recreation of what exists already.

    private Object createValue(Object last, Object label, Object value, String type){
	try {
	    String name = null;
	    try {
		StringTokenizer st = (StringTokenizer) label;
		if (st.hasMoreElements())
		    name = st.nextToken();	
	    }catch (ClassCastException cx){
		name = (String) label;
	    }
	    Class cl = last == null ? Object.class : last.getClass();
	    if (cl.isArray()){
		if (name == null)
		    return null;
		int idx = 0;
		try {
		    // this could be a ccx too ... make sure it is an int, 
		    idx = Integer.parseInt(name);
		}catch (Exception x){
		    throw new IllegalArgumentException(keyValue+":"+name);
		}
		// if beyond size, then resize, then create type
		if (idx >= Array.getLength(lastValue)) {
		    last = resizeArray(last, idx+1);
		    lastValue = null; // we know the index is new but we might or not have to create the element
		}else 
		    lastValue = Array.get(last, idx);
		
		Class comp = cl.getComponentType();
		if (comp.isPrimitive()) {
		    // use primitive methods
		    String sval = null;
		    if (comp.equals(Integer.TYPE)){
			try {
			    Array.setInt(last, idx, Integer.parseInt((String) value));
			}catch (ClassCastException ccx){
			    Array.setInt(last, idx, ((Integer) value).intValue());
			}
		    }else if (comp.equals(Long.TYPE)){
			try {
			    Array.setLong(last, idx, Long.parseLong((String) value));
			}catch (ClassCastException ccx){
			    Array.setLong(last, idx, ((Long) value).longValue());
		    	}
		    }else if (comp.equals(Short.TYPE)){
			try {
			    Array.setShort(last, idx, Short.parseShort((String) value));
			}catch (ClassCastException ccx){
			    Array.setShort(last, idx, ((Short) value).shortValue());
		    	}
		    }else if (comp.equals(Byte.TYPE)){
			try {
			    Array.setByte(last, idx, Byte.parseByte((String) value));
			}catch (ClassCastException ccx){
			    Array.setByte(last, idx, ((Byte) value).byteValue());
			}
		    }else if (comp.equals(Character.TYPE)){
			try {
			    Array.setChar(last, idx, ((String)value).charAt(0));
			}catch (ClassCastException ccx){
			    Array.setChar(last, idx, ((Character) value).charValue());
		    	}
		    }else if (comp.equals(Boolean.TYPE)){
			try {
			    Array.setBoolean(last, idx, Boolean.valueOf((String) value).booleanValue());
			}catch (ClassCastException ccx){
			    Array.setBoolean(last, idx, ((Boolean) value).booleanValue());
			}
		    }else if (comp.equals(Float.TYPE)){
			try {
			    Array.setFloat(last, idx, Float.parseFloat((String) value));
			}catch (ClassCastException ccx){
			    Array.setFloat(last, idx, ((Float) value).floatValue());
			}
		    }else if (comp.equals(Double.TYPE)){
			try {
			    Array.setDouble(last, idx, Double.parseDouble((String) value));
			}catch (ClassCastException ccx){
			    Array.setDouble(last, idx, ((Double) value).doubleValue());
			}
		    }
		} else {
		    try {
			Array.set(last, idx, indexed.javaLangVal((String) value, type.substring(2, type.length()-1)));	
		    }catch (ClassCastException ccx){
			Array.set(last, idx, value);
		    }
		}
		return last;
	    }
	    // simple case now
	    try {
		return indexed.javaLangVal((String) value, type);
	    }catch(ClassCastException ccx){
	    }
	    // this looks ending ...
	    return value;
	}catch (Exception xxx){
	    xxx.printStackTrace();
	    throw new IllegalArgumentException(xxx.toString());
	}
    }
    
    private Object put(StringTokenizer st, Object where, Object value, AcpMetaData md){
    	String name = st.nextToken();
    	// this is getting wild, I do not know if there is an MD here
    	// or just a class. hummmm
    	int idx = 0;
    	int sz = md.size();
    	AcpDataDescription dd = null;
    	for ( ; idx < sz ; idx++){
    	    if (name.equals(md.get(idx).getName())){
    		dd = md.get(idx);
    		break;
    	    }	
    	}
    	if (dd == null && st.hasMoreElements())
    	    throw new IllegalArgumentException(keyValue+":"+st.nextToken());
    	// kludge, accept the fact here that index is a name ...
    	try {
    	    if (dd == null) {
    	    	idx = -1;
    	    	idx = Integer.parseInt(name);
    	    }
    	}catch (Exception x){
    	}
    	try{
    	    List list = (List)where;
    	    if (idx == -1)
    		throw new IllegalArgumentException(keyValue+":"+name);
    	    // This is a test for optim ... begin ...
    	    try {
    	    	lastValue = list.get(idx);
    	    }catch (Exception xx){
    	    }
    	    // ... end
    	    // just a simple set to do, or call createvalue on 
    	    if (!st.hasMoreElements() || dd == null) {// simple case
    	    	// be sure that the value in md is of type string
    	    	if (dd != null)
    	    	    checkType(value, dd.getType());
    	    	set(list, idx, value);
    	    	return list;
    	    }
    	    // a super field ...
    	    // take the value ...
    	    // first check if this is an array
    	    // TBD, this is not right, this is not symetric with the get
    	    try {
    	    	String type = (String)dd.getType();
    	    	checkType(value, type);
    	    	if (type.startsWith("[")){
		    // if there is no array, build a new one here!
		    Object newValue = lastValue;
		    if (lastValue == null) 
			newValue = createArray(type);
		    newValue = put(st, newValue, value, emptyMetaData);
		    // finally put the array in indexed
		    set(list, idx, newValue);
    	    	} else { // simple case
    	    		set(list, idx, createValue(lastValue,st,value,type));
    	    	} 
    	    }catch (ClassCastException cx){ // this is not a field (instance with no field)
		// is it a collection or an array
		AcpMetaData md1 = (AcpMetaData)dd.getType();
		String cl = md1.getDataClass();
		Object newValue;
		if (!st.hasMoreElements()) { // simple case
		    checkType(value, cl);
		    newValue = value;
		}else {
		    newValue = lastValue;
		    if (lastValue == null) 
			if (cl.startsWith("["))
			    newValue = createArray(cl);
			else{
			    try {
			    	newValue = Class.forName(cl).newInstance();
			    }catch (Exception x){
			    	throw new IllegalArgumentException(x.toString());
				}
			}
		    newValue = put(st, newValue, value, md1);
		}
		// newValue is an array then replace
		// check that this type is ok
		// with value ...
		set(list, idx, newValue);
    	    }
    	    return list;
    	}catch (ClassCastException x){
    	}
    	try{
    	    // try a map now
    	    Map map = (Map)where;
    	    lastValue = map.get(name);
    	    if (!st.hasMoreElements() || dd == null){// simple case
    	    	// be sure that the value in md is of type string
    	    	if (dd != null)
    	    	    checkType(value, dd.getType());
    	    	map.put(name, value);
    	    	return map;
    	    }
    	    try {
    	    	String type = (String)dd.getType();
    	    	checkType(value, type);
				if (type.startsWith("[")){
					// if array found, then try list methods here
					Object newValue = lastValue;
					if (lastValue == null) 
						newValue = createArray(type);
					newValue = put(st, newValue, value, emptyMetaData);
					// finally put the array in indexed
					map.put(name, newValue);
				} else { // simple case
					map.put(name, createValue(lastValue,st,value,type));
				} 
    	    }catch (ClassCastException cx){ // I guess this is an object ...
			// this is not a field (instance with no field)
			// is it a collection or an array
			AcpMetaData md1 = (AcpMetaData)dd.getType();
			String cl = md1.getDataClass();
			Object newValue;
			if (!st.hasMoreElements()){ // simple case
	    	    checkType(value, cl);
				newValue = value;
			}else {
				newValue = lastValue;
				if (lastValue == null) 
					if (cl.startsWith("["))
					    newValue = createArray(cl);
					else{
						try {
						    newValue = Class.forName(cl).newInstance();
						}catch (Exception xx){
						    throw new IllegalArgumentException(xx.toString());
						}
					}
				newValue = put(st, newValue, value, md1);
			}
			// newValue is an array then replace
			// check that this type is ok
			// with value ...
			map.put(name, newValue);
    	    }
    	    return map;
    	}catch (ClassCastException xx){
    	}
	
    	// analyze array case
    	Class cls = where.getClass();
    	if (cls.isArray()){
    	    if (idx == -1)
    		throw new IllegalArgumentException(keyValue+":"+name);	

    	    if (idx >= Array.getLength(where)) {
    		where = resizeArray(where, idx+1); 
    	    }
    	    lastValue = Array.get(where, idx);
	    
    	    if (st.hasMoreElements() && dd != null) {// more elements ...	
    		try {
    		    String type = (String)dd.getType();
    		    checkType(value, type);
				if (type.startsWith("[")){
					// if array found, then try list methods here
					Object newValue = lastValue;
					if (lastValue == null) 
						newValue = createArray(type);
					newValue = put(st, newValue, value, emptyMetaData);
					// finally put the array in indexed
					Array.set(where, idx, newValue);
				} else { // simple case
					Array.set(where, idx, createValue(lastValue,st,value,type));
				} 	    		
    		}catch (ClassCastException cx){ // this is not a field (instance with no field)
    		    // is it a collection or an array
    		    AcpMetaData md1 = (AcpMetaData)dd.getType();
    		    String cl = md1.getDataClass();
    		    Object newValue = null;
    		    if (!st.hasMoreElements()) { // simple case
    		    	checkType(value, cl);
    		    	newValue = value;
    		    }else {
    				newValue = lastValue;
					if (lastValue == null) 
						if (cl.startsWith("["))
						    newValue = createArray(cl);
						else{
							try {
							    newValue = Class.forName(cl).newInstance();
							}catch (Exception x1){
							    throw new IllegalArgumentException(x1.toString());
							}
						}
    				newValue = put(st, newValue, value, md1);
    		    }
    		    // newValue is an array then replace
    		    // check that this type is ok
    		    // with value ...
    		   Array.set(where, idx, newValue);
    	    }
    	    return where;
    	    }
    	    // simple element: convert to the component type of the array
    	    if (dd != null)
    	    	checkType(value, dd.getType());
    	    String type = cls.getComponentType().getName();
    	    Array.set(where, idx, createValue(lastValue, st, value, type));
    	    return where;
    	}
	if (dd == null)
    	    throw new IllegalArgumentException(keyValue+":"+name);
	
	    try{
			// no need for check, get will do ...
			try { // this is a test for optim ...
				lastValue = dd.readMethod.invoke(where, (Object[]) null);
			}catch (Exception xxx){
			}
			
			if(dd.writeMethod == null){
			    throw new IllegalArgumentException("No setter for "+name);
			}
			// here, we need it ... simply apply the right setter ... if simple value
			Class arg = dd.writeMethod.getParameterTypes()[0];
			if (!st.hasMoreElements()){ // simple case
				// be sure that the value in md is of type string
				checkType(value, dd.getType());
				String type = arg.getName();
				// we can do that, class cast here means that the value was
				// rather an object ...
				try {
				    indexed.setValue(where, dd.writeMethod, (String) value, arg.getName());
				}catch (ClassCastException ccx){
				    indexed.setObject(where, dd.writeMethod, value);
				}
				return where;
			}
			// However, this might not be just a value, this
			// could be a "super field or container"
			// take the value ...
			// first check if this is an array
			// TBD, this is not right, this is not symetric with the get
			try {
				String type = (String)dd.getType();
				checkType(value, type);
				Object newValue = lastValue;
				if (type.startsWith("[")){
					// if there is no array, build a new one here!
					if (lastValue == null) 
						newValue = createArray(type);
					newValue = put(st, newValue, value, emptyMetaData);
					// finally put the array in indexed
					indexed.setObject(where, dd.writeMethod, newValue);
				} else { // simple case
					indexed.setObject(where, dd.writeMethod, createValue(lastValue,st,value,type));
				} 
			}catch (ClassCastException cx){ // this is not a field (instance with no field)
				// is it a collection or an array
				AcpMetaData md1 = (AcpMetaData)dd.getType();
				String cl = md1.getDataClass();
				Object newValue = null;
				if (!st.hasMoreElements()) { // simple case
				    checkType(value, cl);
			    	newValue = value;
				}else {
			    	newValue = lastValue;
					if (lastValue == null) 
						if (cl.startsWith("["))
						    newValue = createArray(cl);
						else {
							try {
								newValue = Class.forName(cl).newInstance();
							}catch (Exception x1){
								throw new IllegalArgumentException(x1.toString());
							}
						}
					newValue = put(st, newValue, value, md1);
				}
				// newValue is an array then replace
				// check that this type is ok
				// with value ...
				indexed.setObject(where, dd.writeMethod, newValue);
			}
			return where;
		
	    }catch(Exception x1){
		x1.printStackTrace();
		// do not eat exception
		if (x1 instanceof IllegalArgumentException)
		    throw (IllegalArgumentException) x1;
		throw new IllegalArgumentException(keyValue+":"+name);
	    }
    }
    
    /**
     * this checks if the type of the value corresponds to the type in the
     * argument. this can be a string in type (if the user uses the same
     * value but as a string, and if this method has a "string to there
     * function. this is only needed for EIS, since users can put strings
     * rather native types in map records. In case of RecordFactory, i would 
     * beleive that types strings abandonned this way, can trigger an attempt
     * of SDK java lang transformations. now, if the user redefines the 
     * javaLangVal of a factory this will work as well.
     * don't forget that AcpIndexedRecords are also AcpTypeBinders, so
     * they provide the same services.
     *
     * so, either value is of the wright type, either it is a string and
     * the factory accepts a string of that type, in the class.
     *
     * Also this here accepts primitive types ...
     */
    private void checkType(Object value, Object t){
    	if (value == null) return ; // won't check ?
    	String type = null;
    	try {
    	    type = (String) t;
    	}catch (ClassCastException x){
    	    type = ((AcpMetaData) t).getDataClass();
    	}
    	String cl = value.getClass().getName();
    	// if the value has the wrong type
    	if (cl.equals(type)) // quick exit.
    	    return;
    	// this is crappy but then, when this is a primitive, check on value from string ...
    	if (value instanceof String && AbstractAcpRecord.isValue(type))
	    return;
    	if (type.startsWith("[")){
	    char at = type.charAt(1);
	    if (at == 'L'){
		type = type.substring(2, type.length()-1);
		if (cl.equals(type)) return;
		if (value instanceof String && AbstractAcpRecord.isValue(type))
		    return;
	    }else if (at == '['){ // this won't be array of array
		throw new IllegalArgumentException("bad type:"+value.getClass().getName());
	    }else if (value instanceof String) // this is a fix for primitive type arrays
		return;
    	}
    	throw new IllegalArgumentException("bad type:"+value.getClass().getName());
    }
    
    public Object remove(Object key){
    	// this is a local structure. What the heck ...
    	if (indexed == null)
    	    return localValues.remove(key);
    	return put(key, null);
    }
    
    /**
     * I guess this is a flush ...
     * clears local values!
     */
    public void clear(){
    	if (indexed != null)
    	    indexed.clearValues(); // wipe values from indexed if any
    	localValues.clear();   // then this is clean.
    }
    
    public Set keySet(){
    	if (indexed != null){
    	    HashSet set = new HashSet();
    	    Iterator it = amd.iterator();
    	    while(it.hasNext()) {
	    	set.add(it.next());
    	    }
    	    return set;
    	}
    	return localValues.keySet();
    }

    public Collection values(){
    	if (indexed != null){
    	    LinkedList lst = new LinkedList();
    	    Iterator it = amd.iterator();
    	    while (it.hasNext()) {
    	    	lst.add(get(it.next()));
    	    }
    	    return lst;
    	}
    	return localValues.values();
    }
    
    public Set entrySet(){
    	if (indexed != null){
    	    HashMap map = new HashMap();
    	    Iterator it = amd.iterator();
    	    while (it.hasNext()) {
			Object key = it.next();
    	    	map.put(key, get(key));
    	    }
    	    return map.entrySet();
    	}
    	return localValues.entrySet();
    	
    }
    
    public boolean equals(Object o){
    	if (o == null) return false; // loop back ?
    	try {
    	    return indexed.equals(((AcpMappedRecord)o).indexed);
    	}catch (NullPointerException x){
    		return localValues.equals(((AcpMappedRecord)o).localValues);
    	}catch (ClassCastException cx){
    	    return false;
    	}
    }
    
    public int hashCode(){
    	try {
    	    return indexed.hashCode();
    	}catch (NullPointerException x){
    		return super.hashCode();
    	}
    }
    
    public String toString(){
    	try {
    	    return indexed.toString();
    	}catch (NullPointerException x){
    		return super.toString();
    	}
    }
    
    // miscellaneous 
	void setTraceWriter(PrintWriter pw){
		try {
			indexed.setTraceWriter(pw);
		}catch(NullPointerException x){
			localTraceWriter = pw;
		}
	}
	void setTraceLevel(int l){
		try {
			indexed.setTraceLevel(l);
		}catch(NullPointerException x){
			localTraceLevel = l;
		}
	}
}
