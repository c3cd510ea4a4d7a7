/*
 * Loads serialized ScreenQualifier objects from a resource repository into four lists, one per
 * life cycle (create, execute, cleanup, destroy), each kept in descending weight order, and later
 * matches the current terminal screen against them. enable() must be called after
 * setConnectionInfo, because it reads connection properties without a null check; it reads
 * dataManager.properties to find which files to deserialize, and operations.properties to group
 * execute qualifiers by operation name. verify() chooses a list from the connection's life cycle
 * or forced cycle and records matches in the connection's usedSQ list. The lookup, add and remove
 * methods work on the same lists, selected by the cycle codes 1, 2, 4 and 8.
 */
package zenvizo.connector.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.resource.ResourceException;
import javax.resource.spi.ResourceAllocationException;

import zenvizo.connector.AbstractManagedConnectionFactory;
import zenvizo.connector.ConnectionInfo;
import zenvizo.connector.DelegateCon;
import zenvizo.connector.TerminalIndexedRecord;
import zenvizo.connector.TerminalManagedConnection;
import zenvizo.util.FileContent;

public class ScreenManager {
	private static int ADD = 0;
	private static int CHANGE = 1;
	private static int REMOVE = 2;

	AbstractManagedConnectionFactory mcf;
	/**
	 * Each list stays null until a qualifier for that cycle is loaded, so every reader checks for
	 * null. addSortedSQ keeps each list in descending weight order.
	 */
	private ArrayList create, execute, cleanup, destroy;
	private ConnectionInfo conInfo;
	PrintWriter debugWriter = null;
	int debugLevel;
	boolean _debug_ = true;
	ClassLoader classLoader;
	/**
	 * enable() overwrites this with the "repository" property, or with "data" when that property
	 * is missing or empty.
	 */
	String repository = "data/";
	boolean alreadyDisplayed = false;

	/**
	 * Maps an operation name to a HashMap from qualifier name to ScreenQualifier. It stays null
	 * when operations.properties is absent or fails to load.
	 */
	HashMap operations;

	/**
	 * Stops at the first file that fails to load and throws ResourceAllocationException.
	 * Qualifiers already added stay in their lists.
	 */
	public void enable() throws ResourceAllocationException {
		byte[] buff;
		InputStream in = null;
		boolean  isAbsolute = false;
		if(conInfo != null) {
			// A class loader passed as the "classLoader" extra property takes precedence over this
			// class's own loader.
			classLoader = (ClassLoader) conInfo.getExtraProperty("classLoader");
		}
		if(classLoader == null)
			classLoader = getClass().getClassLoader();
		boolean keepSnapshot = false;
		try {
			// new Boolean(String) is true only for "true" in any letter case, so a missing or
			// different value leaves snapshots off. Exceptions are ignored and also leave it
			// false.
			keepSnapshot = new Boolean(conInfo.getProperty("keepSnapshot")).booleanValue();
		} catch(Exception ex) {}

		repository = conInfo.getProperty("repository");
		if (repository == null || repository.length() == 0)
			repository = "data";
System.err.println("\trepository=" + repository);			
		Properties oper = null;
		// operations.properties is optional. The operations map is created only when that file
		// loads, and the grouping step below is skipped when it is not.
		buff = FileContent.getResourceContent(repository, "operations.properties", classLoader);
		if(buff != null) {
			in = new ByteArrayInputStream(buff);
			oper = new Properties();
			try {
				oper.load(in);
				operations = new HashMap();
			} catch (IOException ioe) {
			}
		}

		Properties prop = null;
 		// dataManager.properties is required. If it is missing or unreadable, enable fails before
 		// any qualifier is loaded.
 		buff = FileContent.getResourceContent(repository, "dataManager.properties", classLoader);



		if(buff != null) {
			in = new ByteArrayInputStream(buff);
			prop = new Properties();
			try {
				prop.load(in);
System.err.println("\tPROP " + prop);			
			} catch (IOException ioe) {
				ioe.printStackTrace();
				ResourceAllocationException rae =
						new ResourceAllocationException(
									"error while reading dataManager properties file");
				rae.setLinkedException(ioe);
				throw rae;
			}
		} else {
System.err.println("\tPROP null...");			
					ResourceAllocationException rae =
											new ResourceAllocationException(
																		"repository " 
																		+ repository
																		+ "/dataManager.properties error");
					throw rae;
		}
				// Each key starting with create, execute, cleanup or destroy names a file, given
				// as the property value, under repository/<cycle>. For example, a key "execute1"
				// with value "screenA.ser" reads data/execute/screenA.ser. Keys with any other
				// prefix are skipped.
				Enumeration en = prop.keys();
				while(en.hasMoreElements()) {
					String key = (String) en.nextElement();
System.err.println("SQ: key=[" + key + "]");			
					String s;
					ArrayList l;
					ScreenQualifier sq;
					if(key.startsWith("create")) {
						s = repository + "/create";
						if(create == null) {
							create = new ArrayList();
						}
						l = create;
					} else if(key.startsWith("execute")) {
						s = repository + "/execute";
						if(execute == null) {
							execute = new ArrayList();
						}
						l = execute;
					} else if(key.startsWith("cleanup")) {
						s = repository + "/cleanup";
						if(cleanup == null) {
							cleanup = new ArrayList();
						}
						l = cleanup;
					} else if(key.startsWith("destroy")) {
						s = repository + "/destroy";
						if(destroy == null) {
							destroy = new ArrayList();
						}
						l = destroy;
					} else {
						continue;
					}
					try {
						buff = FileContent.getResourceContent(s,
									(String) prop.get(key), classLoader);
						// A deserialized null is skipped. Any other result must be a
						// ScreenQualifier, or the cast fails and aborts enable.
						sq = (ScreenQualifier) new ObjectInputStream(new ByteArrayInputStream(buff)).readObject();
						if(sq == null) {
System.err.println("\tSQ null...");			
							continue;
						}
						if(!keepSnapshot)
							sq.setSnapShot(null);
						addSortedSQ(sq, l);

						// Scans operations.properties for a value that equals the qualifier's name
						// once a trailing ".ser" is removed. The key's text before its first dot
						// becomes the operation name, so "order.2=screenA.ser" puts screenA under
						// "order". Only the first matching key in the enumeration is used.
						if(key.startsWith("execute") && operations != null) {
							String kop = null;
							int pos;
							boolean found = false;

							Enumeration e2 = oper.keys();
							while(e2.hasMoreElements()) {
								kop = (String) e2.nextElement();
								String val = (String) oper.get(kop);
								if(val.endsWith(".ser"))
									val = val.substring(0, val.length() - 4);
								if((pos = kop.indexOf(".")) > 0)
									kop = kop.substring(0, pos);
								if(val.equals(sq.getName())) {
									found = true;
									break;
								}
							}
							if(found) {
								HashMap map;
								if((map = (HashMap) operations.get(kop)) == null) {
									map = new HashMap();
									operations.put(kop, map);
								}
								map.put(sq.getName(), sq);
							}
						}
					} catch (Exception e) {
						// A missing file also ends up here: the null buffer makes the stream
						// constructor throw. The message names the directory that was being read.
						e.printStackTrace();
						ResourceAllocationException rae =
								new ResourceAllocationException(
											"Error while loading " + s + ":");
						rae.setLinkedException(e);
						throw rae;
					}
				}
	}

	public void setAbstractManagedConnectionFactory(AbstractManagedConnectionFactory factory) {
		mcf = factory;
	}

	public void setConnectionInfo(ConnectionInfo info) {
		conInfo = info;
	}

	public void setDebug(boolean debug) {
		_debug_ = debug;
	}

	public void setDebugLevel(int level) {
		debugLevel = level;
	}

	public void setDebugWriter(PrintWriter writer) {
		debugWriter = writer;
	}

	/**
	 * Sets the weight, then inserts the qualifier before the first entry with a strictly lower
	 * weight, so equal weights keep their load order. With weights [9,5,5], a new 7 goes to index
	 * 1 and a new 5 goes to the end.
	 */
	void addSortedSQ(ScreenQualifier newSq, ArrayList l) {
System.err.println("-> addSortedSQ(" + newSq.getName() + ")");			
		newSq.setWeight();
		for(int i = 0 ; i < l.size() ; i++) {
			ScreenQualifier sq =
				(ScreenQualifier) l.get(i);
			if(newSq.getWeight() > sq.getWeight()) {
				l.add(i, newSq);
				return;
			}
		}
		l.add(newSq);
	}

	/**
	 * The cycle codes are 1 create, 2 destroy, 4 cleanup and 8 execute. An unknown code, a null
	 * list or an index out of range returns null through the caught exception.
	 */
	public ScreenQualifier get(int index, int where) {
		ArrayList l = null;
		switch(where) {
			case 1 :
				l = create;
				break;
			case 2 :
				l = destroy;
				break;
			case 4 :
				l = cleanup;
				break;
			case 8 :
				l = execute;
				break;
		}
		try {
			return (ScreenQualifier) l.get(index);
		} catch(Exception e) {
			return null;
		}
	}

	public ScreenQualifier verify(TerminalManagedConnection tmc, ScreenQualifier current) {
		return verify(tmc, current, null);
	}

	/**
	 * Returns null when the cycle code is unknown, the list is empty or nothing matches. A
	 * non-null oper limits every pass to qualifiers grouped under that operation.
	 */
	public ScreenQualifier verify(TerminalManagedConnection tmc, ScreenQualifier current, String
									oper) {
		ArrayList cycle =  null;
		int where;

		if(_debug_ && debugWriter != null)
			displayCycles();

		TerminalIndexedRecord sir = DelegateCon.createTerminalIndexedRecord();

		// The screen is converted into a record under the "ors" name. Every formula below is
		// checked against this one record.
		tmc.coder.tdf.getConverted(sir, "ors");

		where = tmc.lifeCycle;
		// A nonzero forcedCycle overrides the connection's lifeCycle when choosing the list.
		if (tmc.forcedCycle != 0) {
			where = tmc.forcedCycle;
		}

		switch(where) {
			case 1 :
				cycle = create;
				break;
			case 2 :
				cycle = destroy;
				break;
			case 4 :
				cycle = cleanup;
				break;
			case 8 :
				cycle = execute;
				break;
		}

		if(_debug_ && debugWriter != null) {
			debugWriter.print("<data-manager>Search in cycle ");
			switch(where) {
				case 1 :
					debugWriter.print("CREATE");
					break;
				case 2 :
					debugWriter.print("DESTROY");
					break;
				case 4 :
					debugWriter.print("CLEANUP");
					break;
				case 8 :
					debugWriter.print("EXECUTE");
					break;
			}
			// The screen dump is printed only while bit 0x80 of debugLevel is clear.
			if((debugLevel & 0x80) == 0) {
				debugWriter.println(" and screen :");
				String whole = (new String((char[]) sir.get(1))).replace((char) 0, '.');
				printTrace(whole);
			}
			debugWriter.println("</data-manager>");
		}
		ArrayList l;
		ScreenQualifier sq;
		String s;
		// First pass: tries the names in current's next list, in that order, against the
		// qualifiers of the cycle. The first formula for which the recognizer returns zero or more
		// wins and is recorded in usedSQ.
		if((cycle != null) && (current != null) && ((l = current.getNext())!= null)) {
			for(int i = 0 ; i < l.size() ; ++i) {
				s = (String) l.get(i);
						if(oper != null && !isInOperation(oper, s)) {
							continue;
						}
				for(int j = 0 ; j < cycle.size() ; j++) {
					sq = (ScreenQualifier) cycle.get(j);
					if(s.equals(sq.getName())) {
						if(_debug_ && debugWriter != null) {
							debugWriter.println("<data-manager>try in " + sq.getName() + " (Next)</data-manager>");
						}
						int ret = tmc.coder.recognizer.verify(sq.getFormula(), sir);
						if(ret >= 0) {
							if(tmc.usedSQ == null)
									tmc.usedSQ = new ArrayList();
							tmc.usedSQ.add(sq);
							return sq;
						}
					}
				}
			}
		}
		// Second pass: goes through the whole cycle in weight order and skips qualifiers already
		// in usedSQ, compared by hashCode. A match is recorded and, when current is set, logged as
		// a warning because it was not listed as a next screen.
		for(int i = 0 ; (cycle != null) && (i < cycle.size()) ; i++) {
			sq = (ScreenQualifier) cycle.get(i);
					if(oper != null && !isInOperation(oper, sq.getName())) {
						continue;
					}
			int hash = sq.hashCode();

			boolean found = false;
			for(int j = 0 ; (tmc.usedSQ != null) && (j < tmc.usedSQ.size()) ; j++) {
				if (((ScreenQualifier) tmc.usedSQ.get(j)).hashCode() == hash) {
						found = true;
						break;
				}
			}
			if (found)
				continue;
						
			if(_debug_ && debugWriter != null)
				debugWriter.println("<data-manager>try in " + sq.getName() + "</data-manager>");
			
			int ret = tmc.coder.recognizer.verify(sq.getFormula(), sir);
			if(ret >= 0) {
				if(tmc.usedSQ == null)
					tmc.usedSQ = new ArrayList();
				tmc.usedSQ.add(sq);
				if(current != null)
					tmc.log("warning", "connector.tmc", "message",
							"SQ '" + sq.getName()
							+ "' should be set in '" + current.getName() + "' next", null);
				if(_debug_ && debugWriter != null)
					debugWriter.println("<data-manager>Found " 
										+ sq.getName()
										+ " in SQ (mark as used)</data-manager>");
				return sq;
			}
		}
		// Last pass: retries every qualifier, including those already used. A match found here is
		// not added to usedSQ.
		for(int i = 0 ; (cycle != null) && (i < cycle.size()) ; i++) {
			sq = (ScreenQualifier) cycle.get(i);
			if(oper != null && !isInOperation(oper, sq.getName())) {
				continue;
			}
			if(_debug_ && debugWriter != null)
				debugWriter.println("<data-manager>try in " + sq.getName() + " (all SQ)</data-manager>");
			int ret = tmc.coder.recognizer.verify(sq.getFormula(), sir);
			if(ret >= 0) {
				if(_debug_ && debugWriter != null)
					debugWriter.println("<data-manager>Found " + sq.getName() + " in SQ</data-manager>");
				return sq;
			}
		}
		return null;
	}
	
	
	public TerminalIndexedRecord getRecord(String name) {
		return getRecord(name, execute);
	}

	/**
	 * An unknown cycle code falls back to execute, whereas get() returns null for one.
	 */
	public TerminalIndexedRecord getRecord(String name, int where) {
		ArrayList cycle = execute;
		switch(where) {
			case 1 :
				cycle = create;
				break;
			case 2 :
				cycle = destroy;
				break;
			case 4 :
				cycle = cleanup;
				break;
			case 8 :
				cycle = execute;
				break;
		}
		return getRecord(name, cycle);
	}
	/**
	 * Returns a clone of the grid record of the first qualifier with this name that has a grid
	 * record. The stored record is never handed out directly.
	 */
	private TerminalIndexedRecord getRecord(String name, ArrayList cycle) {
		if(name == null)
			return null;

		ScreenQualifier sq;
		for(int i = 0 ; (cycle != null) && (i < cycle.size()) ; i++) {
			sq = (ScreenQualifier) cycle.get(i);
			if(name.equals(sq.getName()) && sq.getGridRecord() != null) {
				return (TerminalIndexedRecord) sq.getGridRecord().clone();
			}
		}
		return null;
	}

	public ScreenQualifier getScreenQualifier(String name) {
		return getScreenQualifier(name, execute);
	}
	
	/**
	 * Only forcedCycle selects the list here, not lifeCycle, so a forcedCycle of 0 searches
	 * execute.
	 */
	public ScreenQualifier getScreenQualifier(TerminalManagedConnection tmc, String name) {
		ArrayList cycle = execute;
		switch(tmc.forcedCycle) {
			case 1 :
				cycle = create;
				break;
			case 2 :
				cycle = destroy;
				break;
			case 4 :
				cycle = cleanup;
				break;
			case 8 :
				cycle = execute;
				break;
		}
		return getScreenQualifier(name, cycle);
	}

	public ScreenQualifier getScreenQualifier(int where, String name) {
		ArrayList cycle = execute;
		switch(where) {
			case 1 :
				cycle = create;
				break;
			case 2 :
				cycle = destroy;
				break;
			case 4 :
				cycle = cleanup;
				break;
			case 8 :
				cycle = execute;
				break;
		}
		return getScreenQualifier(name, cycle);
	}
	private ScreenQualifier getScreenQualifier(String name, ArrayList cycle) {
		if(name == null)
			return null;

		ScreenQualifier sq;
		for(int i = 0 ; (cycle != null) && (i < cycle.size()) ; i++) {
			sq = (ScreenQualifier) cycle.get(i);
			if(name.equals(sq.getName()))
				return sq;
		}
		return null;
	}

	/**
	 * Returns false for an unknown code and for a null or empty list.
	 */
	public boolean hasScreenQualifier(int lifeCycle) {
		ArrayList cycle = null;
		switch(lifeCycle) {
			case 1 :
				cycle = create;
				break;
			case 2 :
				cycle = destroy;
				break;
			case 4 :
				cycle = cleanup;
				break;
			case 8 :
				cycle = execute;
				break;
		}
		if(cycle == null || cycle.size() == 0)
			return false;
		return true;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller alter the cycle. Returns null
	 * for an unknown code.
	 */
	public ArrayList getScreenQualifiers(int cycle) {
		switch(cycle) {
			case 1 :
				return create;
			case 2 :
				return destroy;
			case 4 :
				return cleanup;
			case 8 :
				return execute;
		}
		return null;
	}

	/**
	 * The name is a path relative to the repository, and its leading cycle word picks the list;
	 * for example, "execute/screenA.ser" reads repository/execute/screenA.ser. A qualifier with
	 * the same name is removed first, so loading replaces it. Every failure is rethrown as a
	 * ResourceException that carries only the message.
	 */
	public boolean addScreenQualifier(String name) throws ResourceException {
		boolean found;
		ScreenQualifier sq = null;	
		StringBuffer buf = new StringBuffer(repository);
		if(!repository.endsWith("/"))
			buf.append("/");
		buf.append(name);
	
		String s = buf.toString();
		try {
			InputStream in;
			if(classLoader == null)
				in = getClass().getClassLoader().getResourceAsStream(s);
			else
				in = classLoader.getResourceAsStream(s);

			if(in == null)
				throw new ResourceException(name + ": not found");

			// The file is read and deserialized before its prefix is checked, so an unsupported
			// prefix still reads the resource before failing.
			byte[] buff = FileContent.getContent(in);

			sq = (ScreenQualifier) new ObjectInputStream(new ByteArrayInputStream(buff)).readObject();
			if(sq == null)
				throw new ResourceException(name + ": cannot read");
			sq.setWeight();

				
			ArrayList l = null;
			int i;

			if(name.startsWith("create")) {
				if(create == null) {
					create = new ArrayList();
				}
				l = create;
			} else if(name.startsWith("execute")) {
				if(execute == null) {
					execute = new ArrayList();
				}
				l = execute;
			} else if(name.startsWith("cleanup")) {
				if(cleanup == null) {
					cleanup = new ArrayList();
				}
				l = cleanup;
			} else if(name.startsWith("destroy")) {
				if(destroy == null) {
					destroy = new ArrayList();
				}
				l = destroy;
			} 

			if(l == null) {
				throw new ResourceException(name + ": unsupported name");
			}
			found = false;	
			for(i = 0 ; i < l.size() ; i++) {
				ScreenQualifier tmp = (ScreenQualifier) l.get(i);
				if(tmp.getName().equals(sq.getName())) {
					found = true;
					break;
				}
			}
			if(found) {
				l.remove(i);
			}
			addSortedSQ(sq, l);		
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			throw new ResourceException(e.getMessage());
		}
	}
	
	/**
	 * Strips the "<cycle>/" prefix and anything from the last dot on, so "execute/screenA.ser"
	 * removes screenA. Only the first match is removed. Returns false when the list is null or no
	 * name matches.
	 */
	public boolean removeScreenQualifier(String name) throws ResourceException {
		int pos = 0;
		boolean found;
		ArrayList l = null;
		if(name.startsWith("create/")) {
			l = create;
			name = name.substring(7);
			if((pos = name.lastIndexOf('.')) > 0)
				name = name.substring(0, pos);
		} else if(name.startsWith("execute/")) {
			l = execute;
			name = name.substring(8);
			if((pos = name.lastIndexOf('.')) > 0)
				name = name.substring(0, pos);
		} else if(name.startsWith("cleanup/")) {
			l = cleanup;
			name = name.substring(8);
			if((pos = name.lastIndexOf('.')) > 0)
				name = name.substring(0, pos);
		} else if(name.startsWith("destroy/")) {
			l = destroy;
			name = name.substring(8);
			if((pos = name.lastIndexOf('.')) > 0)
				name = name.substring(0, pos);
		} else {
			throw new ResourceException(name + ": unsupported name");
		}
		found = false;
		int i;
		for(i = 0 ; l != null && i < l.size() ; i++) {
			ScreenQualifier tmp = (ScreenQualifier) l.get(i);
			if(tmp.getName().equals(name)) {
				found = true;
				break;
			}
		}
		if(found) 
			l.remove(i);
		return found;

	}

	// prints the screen in lines of 80 columns, the last partial line from the catch
	private void printTrace(String s) {
		try {
			int i = 0;
			while(s.length() > 0) {
				debugWriter.println(s.substring(i, i + 80));
				s = s.substring(80);
			} 
		} catch (IndexOutOfBoundsException e) {
			// When exactly 80 characters or fewer remain, the loop prints nothing more. A shorter
			// remainder makes the substring call throw, and that remainder is printed here.
			if(s.length() > 0)
				debugWriter.println(s);
		}
	}

	/**
	 * The first qualifier added here starts the execute list directly. Later ones go through
	 * addSortedSQ.
	 */
	public void addScreenQualifier(ScreenQualifier sq) {
		if(execute == null) {
			execute = new ArrayList();
			execute.add(sq);
		} else
			addSortedSQ(sq, execute);
	}

	/**
	 * Prints every cycle in its stored order with each weight, then each operation with its
	 * qualifier names. verify calls it on every call while debugging is on.
	 */
	private void displayCycles() {
		debugWriter.println("<data-manager>List of ordered SQ:");

		debugWriter.println("\tcreate cycle:");
		ScreenQualifier sq;
		for(int i = 0 ; (create != null) && (i < create.size()) ; i++) {
			sq = (ScreenQualifier) create.get(i);
			debugWriter.println("\t\t" + sq.getName() + " (" + sq.getWeight() + ")");
		}
		debugWriter.println("\tcleanup cycle:");
		for(int i = 0 ; (cleanup!= null) && (i < cleanup.size()) ; i++) {
			sq = (ScreenQualifier) cleanup.get(i);
			debugWriter.println("\t\t" + sq.getName() + " (" + sq.getWeight() + ")");
		}
		debugWriter.println("\tdestroy cycle:");
		for(int i = 0 ; (destroy != null) && (i < destroy.size()) ; i++) {
			sq = (ScreenQualifier) destroy.get(i);
			debugWriter.println("\t\t" + sq.getName() + " (" + sq.getWeight() + ")");
		}
		debugWriter.println("\texecute cycle:");
		for(int i = 0 ; (execute != null) && (i < execute.size()) ; i++) {
			sq = (ScreenQualifier) execute.get(i);
			debugWriter.println("\t\t" + sq.getName() + " (" + sq.getWeight() + ")");
		}
		if(operations != null) {
			debugWriter.println("\tdefined operations:");
			Iterator it = operations.keySet().iterator();
			while(it.hasNext()) {
				String op = (String) it.next();
				HashMap map = (HashMap) operations.get(op);
				debugWriter.println("\t\t" + op + " :");

				Iterator sqIt = map.keySet().iterator();
				while(sqIt.hasNext()) {
					debugWriter.println("\t\t\t" + sqIt.next());
				}
			}
		}
		debugWriter.println("</data-manager>");
	}

	public boolean hasOperation(String op) {
		if(operations == null)
			return false;
		return operations.get(op) != null;
	}

	/**
	 * A null operations map or an unknown operation gives false through the caught
	 * NullPointerException. So passing verify an undefined oper filters out every qualifier, and
	 * verify returns null.
	 */
	public boolean isInOperation(String op, String sq) {
		try {
			HashMap map = (HashMap) operations.get(op);
			return map.get(sq) != null;
		} catch (NullPointerException npe) {
			return false;
		}
	}
}
