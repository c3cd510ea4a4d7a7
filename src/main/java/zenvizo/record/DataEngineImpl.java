/*
 * Adapts a DataEngineStandalone to the DataEngine and OldStyleDataEngine interfaces; each instance
 * method forwards to it. RemoteException from the delegate is absorbed: lookups then return null,
 * duplicate checks return false, and resetDuplicate does nothing. Record lookups normalize the
 * name and key, build blank DOM records when nothing can be looked up, and bind fetched DOM
 * records and transformers back to this wrapper through setDataEngine. The OS-suffixed methods
 * return cloned connector records. main is a console harness that opens a JDBC connection from an
 * XML config file, parses a file into a record, prints it in several forms and can apply an XSLT
 * stylesheet.
 */
package zenvizo.record;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Driver;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;
import javax.sql.DataSource;

import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.ObjectIndexedRecord;
import zenvizo.connector.cci.ObjectMappedRecord;
import zenvizo.connector.cci.PropertyIndexedRecord;
import zenvizo.connector.cci.PropertyMappedRecord;
import zenvizo.connector.cci.XmlIndexedRecord;
import zenvizo.connector.cci.XmlMappedRecord;
import zenvizo.connector.data.MessageManager;
import zenvizo.convert.XMLJava;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.OldStyleDataEngine;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.system.data.MessageIterator;
import zenvizo.server.system.data.MessageWriter;
import zenvizo.sql.StandaloneContext;
import zenvizo.transform.Transformer;
import zenvizo.util.FileContent;

public class DataEngineImpl implements DataEngine,OldStyleDataEngine {
	
	/**
	 * The delegate that receives every call; each constructor builds it from a different source.
	 */
	DataEngineStandalone des;
	public DataEngineImpl() {
		des = new DataEngineStandalone();
	}
	
	/**
	 * Repository read from a live JDBC connection; dbg is passed through unchanged.
	 */
	public DataEngineImpl(Connection con, boolean dbg) {
		des = new DataEngineStandalone(con, dbg);
	}
	
	/**
	 * Same, but connections come from a DataSource.
	 */
	public DataEngineImpl(DataSource ds, boolean dbg) {
		des = new DataEngineStandalone(ds, dbg);
	}
	
	/**
	 * Repository read from a filesystem directory.
	 */
	public DataEngineImpl(String dir, boolean dbg) {
		des = new DataEngineStandalone(dir, dbg);
	}
	
	public MappedRecord getMappedRecord(String name, String key) throws MissingResourceException {
		// A null or empty name yields a blank DOM record with fresh metadata and no lookup.
		if (name == null || name.length() == 0) {
			DomMappedRecordImpl r = new DomMappedRecordImpl();
			r.setMetaData(new DomMetaDataImpl());
			return r;
		}
        // check name
        if ((key == null || key.length() == 0) && name.indexOf("/") == -1) {
            // With no key and no slash in the name, the record only carries the name; the
            // repository is not consulted.
            DomMappedRecordImpl dr = new DomMappedRecordImpl();
            dr.setMetaData(new DomMetaDataImpl());
            dr.setRecordName(name);
            return dr;
        }
        int slash = name.indexOf("/");
        // Here the slash separates name then key: "MSH/HL7_SEG" gives name "MSH" and key
        // "HL7_SEG". A slash at index 0 is ignored and the passed key is kept.
        if (slash > 0) {
            key = name.substring(slash+1);
            name = name.substring(0, slash);
        }
		// The cast assumes a DOM record comes back. setDataEngine links the record to this wrapper
		// rather than to the delegate.
		DomRecordImpl rec = (DomRecordImpl) des.getDomMappedRecord(name, key);
		rec.setDataEngine(this);
		return (MappedRecord) rec;
	}

	public IndexedRecord getIndexedRecord(String name, String key) throws MissingResourceException {
		if (name == null || name.length() == 0) {
			DomIndexedRecordImpl r = new DomIndexedRecordImpl();
			r.setMetaData(new DomMetaDataImpl());
			return r;
		}
        // check name
        if ((key == null || key.length() == 0) && name.indexOf("/") == -1) {
            DomIndexedRecordImpl dr = new DomIndexedRecordImpl();
            dr.setMetaData(new DomMetaDataImpl());
            dr.setRecordName(name);
            return dr;
        }
        int slash = name.indexOf("/");
        if (slash > 0) {
            key = name.substring(slash+1);
            name = name.substring(0, slash);
        }
		// Same steps as getMappedRecord, but through the indexed lookup.
		DomRecordImpl rec = (DomRecordImpl) des.getDomIndexedRecord(name, key);
		rec.setDataEngine(this);
		return (IndexedRecord) rec;
	}
	
	public String identify(Object message, String key) throws MissingResourceException {
		try {
			// A null result means either no match or a remote failure; callers cannot tell which.
			return des.recognize(message, key);
		}
		catch (RemoteException rx) {return null;}
	}
	
	public String identify(Object message, String[] names) throws MissingResourceException {
		try {
			return des.recognize(message, names);
		}
		catch (RemoteException rx) {return null;}
	}
	
	public boolean isDuplicate(Object message, String key, long timeout) {
		// update defaults to false.
		return isDuplicate(message, key, timeout, false);
	}
		
	public boolean isDuplicate(Object message, String key, long timeout, boolean update) {
		try {
			// A RemoteException counts as not duplicate.
			return des.isDuplicate(message, key, timeout, update);
		}
		catch (RemoteException rx) {return false;}
	}
		
	public boolean isDuplicate(Object message, String key, long timeout, String destination, 
								String fileName, String directory, boolean update) {
		try {
			return des.isDuplicate(message, key, timeout, destination, fileName, directory, update);
		}
		catch (RemoteException rx) {return false;}
	}
	
	public void resetDuplicate(Object message, String key) {
		try {
			// Remote failures are ignored.
			des.resetDuplicate(message, key);
		}
		catch (RemoteException rx) {}
	}
	
	public MessageIterator getOSMessageIterator(Object message, String key) throws MissingResourceException {
		try {
			return des.getMessageIterator(message, key);
		}
		catch (RemoteException rx) {return null;}
	}
	
	public MessageWriter getOSMessageWriter(String key) throws MissingResourceException {
		try {
			return des.getMessageWriter(key);
		}
		catch (RemoteException rx) {return null;}
	}
	
	public String recognizeOS(Object message, String key) throws MissingResourceException {
		try {
			return des.recognize(message, key);
		}
		catch (RemoteException rx) {return null;}
	}
			
	public IndexedRecord getOSIndexedRecord(String name, String key) throws MissingResourceException {
		try {
			// Records of these four types are replaced by what their clone() returns; any other
			// record type is returned as it came.
			IndexedRecord ir = des.getIndexedRecord(name, key);
			if (ir instanceof MsgIndexedRecord) 
				ir = (IndexedRecord) ((MsgIndexedRecord)ir).clone();
			else if (ir instanceof XmlIndexedRecord) 
				ir = (IndexedRecord) ((XmlIndexedRecord)ir).clone();
			else if (ir instanceof PropertyIndexedRecord) 
				ir = (IndexedRecord) ((PropertyIndexedRecord)ir).clone();
			else if (ir instanceof ObjectIndexedRecord) 
				ir = (IndexedRecord) ((ObjectIndexedRecord)ir).clone();
			return ir;
		}
		catch (RemoteException rx) {return null;}
	}
	
	public MappedRecord getOSMappedRecord(String name, String key) throws MissingResourceException {
		try {
			// Same clone rule as getOSIndexedRecord, for the mapped forms.
			MappedRecord ir = des.getMappedRecord(name, key);
			if (ir instanceof MsgMappedRecord) 
				ir = (MappedRecord) ((MsgMappedRecord)ir).clone();
			else if (ir instanceof XmlMappedRecord) 
				ir = (MappedRecord) ((XmlMappedRecord)ir).clone();
			else if (ir instanceof PropertyMappedRecord) 
				ir = (MappedRecord) ((PropertyMappedRecord)ir).clone();
			else if (ir instanceof ObjectMappedRecord) 
				ir = (MappedRecord) ((ObjectMappedRecord)ir).clone();
			return ir;
		}
		catch (RemoteException rx) {return null;}
	}
	
	public Record extractOS(Object message, Record record) throws MissingResourceException, ParseException, UnsupportedEncodingException {
		try {
			// This form passes null properties to the delegate.
			return des.extract(message, record, null);
		}
		catch (RemoteException rx) {return null;}
	}
	
	public Record extractOS(Object message, Record record, Properties prop) 
		throws MissingResourceException, ParseException, UnsupportedEncodingException {
		try {
			return des.extract(message, record, prop);
		}
		catch (RemoteException rx) {return null;}
	}
	
	public Record recognizeAndExtractOS(Object message, String key) throws MissingResourceException, ParseException, UnsupportedEncodingException {
		try {
			return des.recognizeAndExtract(message, key);
		}
		catch (RemoteException rx) {return null;}
	}
	
	public String formatStringOS(Record record) 
								 throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException {
		try {
			// Without a Properties argument the delegate gets null.
			return des.formatString(record, null);
		}
		catch (RemoteException rx) {return null;}
	}
	
	public String formatStringOS(Record record, Properties prop) 
								 throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException {
		try {
			return des.formatString(record, prop);
		}
		catch (RemoteException rx) {return null;}
	}
	
	public byte[] formatBytesOS(Record record) throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException {
		try {
			return des.formatBytes(record, null);
		}
		catch (RemoteException rx) {return null;}
	}
	
	public byte[] formatBytesOS(Record record, Properties prop) 
								throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException {
		try {
			return des.formatBytes(record, prop);
		}
		catch (RemoteException rx) {return null;}
	}
		
    public Transformer getTransformer(String path) throws MissingResourceException {
        try {
            Transformer t = des.getTransformer(path);
            // The transformer is bound to this wrapper so it can resolve records through it.
            t.setDataEngine(this);
            return t;
        }
        catch (RemoteException rx) {return null;}
    }
      
	public Transformer getTransformer(String key, String name) throws MissingResourceException {
        try {
            Transformer t = des.getTransformer(key, name);
            t.setDataEngine(this);
            return t;
        }
        catch (RemoteException rx) {return null;}
    }
	
	public ClassLoader getClassLoader() {
		// Uses the calling thread's context loader, not a database class loader.
		return Thread.currentThread().getContextClassLoader();
	}
	
	public void resetRegressed() {
		// Drops the delegate's cache of regressed records so the next lookups regress again.
		des.resetRegressed();
	}

	MessageManager getMessageManager() { return des.getMessageManager(); }
			
	/**
	 * Arguments: args[0] is the JDBC config file. Two args make args[1] the data file and use
	 * HL7_MSG/ADT-A00. Three or more make args[1] "key/name" and args[2] the data file. A fourth
	 * gives a stylesheet, and a fifth gives the output record as "key/name".
	 */
	public static void main(String[] args) throws Exception {
		System.err.println("START-TIME " + new java.util.Date());
		Connection con = createConnection(args[0]);
		System.err.println("CON " + con);
		DataEngineImpl mgr = new DataEngineImpl(con, false);
		System.err.println("LOADED-TIME " + new java.util.Date());

		String key = "HL7_MSG";
		String name = "ADT-A00";
		String file = null;
		// With exactly two arguments the default key and name stay in force.
		if (args.length == 2) {
			file = args[1];
		}
		if (args.length > 2) {
			file = args[2];
			// Here the slash order is key first, so args[1] "HL7_MSG/ADT-A00" gives key "HL7_MSG"
			// and name "ADT-A00".
			int slash = args[1].indexOf("/");
			key = args[1].substring(0, slash);
			name = args[1].substring(slash+1);
		}
		else if (args.length == 1) {
			// With a single argument the same segment record is fetched twice and the program
			// exits.
			DomMappedRecord recm = (DomMappedRecord) mgr.getMappedRecord("MSH", "HL7_SEG");
			recm = (DomMappedRecord) mgr.getMappedRecord("MSH", "HL7_SEG");
			return;
		}
		System.err.println("RECORD " + key + "/" + name);
		DomIndexedRecordImpl rec = (DomIndexedRecordImpl) mgr.getIndexedRecord(name, key);
		// Validation off, parse and assemble tracing on, trimming on before the first assemble and
		// parse.
		rec.getMetaData().put("validator", "null");
		rec.getMetaData().put("parse-trace", "true");
		rec.getMetaData().put("assemble-trace", "true");
		rec.getMetaData().put("trim", "true");
		// Assembles the record once before any data is parsed into it.
		System.err.println("RECORD MD " + rec.getMetaData() + " ASS [" + rec.assemble() + "]");
		String content = new String(FileContent.getContent(file));
		System.err.println("CONTENT " + content);
		rec.parse(content);
		rec.getMetaData().put("trim", "true");
		rec.getMetaData().put("assemble-trace", "true");
		System.err.println("ASSEMBLE " + rec.getMetaData().getAssembler() + " " + rec.assemble());
		
		DomMetaData md = rec.getMetaData();
		// Type 0 with no assembler, plus indent and the three flags below, shape the XML printed
		// by toXml.
		rec.getMetaData().setType(0);
		rec.getMetaData().setAssembler(null);
		rec.getMetaData().put("indent", "true");
		md.put("noxml", "false");
		md.put("xmlns", "false");
		md.put("header", "false");
		System.err.println("XML: " + rec.toXml());
		System.err.println("TOTAL SIZE " + rec.size());
	
		// Builds a mapped view over the parsed DOM node for path lookups. The el[0] and mm[0]
		// accesses throw if PID or MothersMaidenName is absent.
		DomMappedRecord mr = new DomMappedRecordImpl((org.w3c.dom.Node) rec.getRaw());
		String xpath = "PID";	
		DomElement[] el = (DomElement[]) mr.get(xpath);
		System.err.println("PID " + el);
		DomElement[] mm = (DomElement[]) ((DomMappedRecord)el[0]).get("MothersMaidenName");
		Object fm[] = (Object[])((DomMappedRecord)mm[0]).getValue("FamilyName");
		System.err.println("FamilyName length " + fm.length);
		System.err.println(xpath + " size " + el.length);
		for (int i = 0; i < fm.length; i ++) {
			System.err.println("FamilyName " + fm[i]);
		}
		for (int i = 0; i < el.length; i ++) {
			if (el[i] == null) {
				System.err.println(xpath + " " + i + " = null");
			}
			else {
				String ps = el[i].toString();
				// Long entries are cut to their first 70 characters.
				if (ps.length() > 70) ps = ps.substring(0, 70);
				System.err.println(xpath + " " + i + " = " + ps);
			}
		}
		System.err.println("continue : ");
		// Blocks until a line is entered on standard input.
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		stdin.readLine();
		if (args.length > 3) {
			String stylesheet = new String(FileContent.getContent(args[3]));
			DomRecordImpl out = null;
			// Without args[4], out stays null and is passed to transform that way.
			if (args.length > 4) {
				int slash = args[4].indexOf("/");
				key = args[4].substring(0, slash);
				name = args[4].substring(slash+1);
				out = (DomRecordImpl) mgr.getIndexedRecord(name, key);
			}
			XsltTransformer transfo = new XsltTransformer();
			transfo.setStylesheet(stylesheet);
			DomRecord res = (DomRecord) transfo.transform(rec, out);
			System.err.println("APRES TRANSFO \n" + res);
		}
		else {
			rec.getMetaData().put("assemble-trace", "true");
			// The cast expects assemble to return a String here.
			content = (String) rec.assemble();
			System.err.println("ASSEMBLED " + content);
			System.err.println("exit : ");
			stdin.readLine();
			System.err.println("FINISH-TIME " + new java.util.Date());
		}
	}
	
	public static Connection createConnection(String conf) throws Exception {
		// The config file is XML converted to a JdbcResource using the
		// zenvizo.server.deploy.runtime package mapping.
		byte[] xml = FileContent.getContent(conf);
		XMLJava conv = new XMLJava();
		conv.setFormat("package.1=zenvizo.server.deploy.runtime");
		JdbcResource res = (JdbcResource)conv.convert(xml);
		Properties prop = new Properties();
		new StandaloneContext();
		// prepareEnv returns either a DataSource or a Driver. For a Driver, prop holds connection
		// settings, and "driver-url" is removed so it serves as the URL rather than being sent as
		// a property.
		Object drv = StandaloneContext.prepareEnv(res, (String) null, prop);
		if (drv instanceof DataSource) {
			return ((DataSource)drv).getConnection();
		}
		else {
			Driver driver = (Driver) drv;
			String driverUrl = (String) prop.remove("driver-url");
			return driver.connect(driverUrl, prop);
		}
	}
		
}
