/*
 * Holds the settings of one transformation and turns a flat list of Mapping objects into a tree of
 * root mappings. setMapping and setConfiguration keep a clone of the flat list in configuration
 * and pass the originals to createTree. createTree sorts them by source path, links each under an
 * earlier non-data mapping whose key is its prefix, and keeps only the roots. initialize derives a
 * class name if none is set, instantiates that class and calls configure(this), so the definition
 * must be filled in first. clone copies the whole object by serializing it to a temporary file and
 * reading it back.
 */
package zenvizo.transform;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;

public class TransformerDefinition implements Serializable {
	
	static final long serialVersionUID = 1623119345641395278L;

	String key;

	String name;

	boolean verbose;

	boolean noReflection;

	/**
	 * Holds a clone of the flat Mapping array when set through setMapping, otherwise whatever
	 * object was passed to setConfiguration.
	 */
	public Object configuration;

	/**
	 * Root mappings returned by createTree, not the array passed to setMapping.
	 */
	Mapping[] mapping;

	String transformerClassName;

	/**
	 * Filled lazily from the classpath by getTransformerClassContent when not set.
	 */
	byte[] transformerClassContent;

	byte[] postProcessorClassContent;

	public String[] source;

	public String[] sourceType;

	public String[] destination;

	public String[] destinationType;

	public String postProcessor;

	/**
	 * Transient, so copies made by clone or deserialization have a null transformer until
	 * initialize runs on them.
	 */
	public transient Transformer transformer;

	Object mapContext;
	
	public String[] usersMapplets;

	String endPoint;

	String comments;

	public String[] bpelInput;

	public String bpelOutput;
	
	private boolean debug;

	/*
	 * Relative fields are:
	 * Field	| Example
	 * key	| person
	 * name	| person2person
	 * transformerClassName	| usermap.PersonPerson2person
	 * endPoint	| /Person2person
	 * comments	|"map name"
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("TransformerDefinition:");
		sb.append(" key=").append(key);
		sb.append(" name=").append(name);

		if (comments != null) {
			sb.append(" comments=").append(comments);
		}

		if (configuration != null) {
			sb.append(" configuration=").append(configuration.getClass().getName());
			if (configuration.getClass().isArray()) {
			}
		}

		if (transformerClassName != null) {
			sb.append(" transformerClassName=").append(transformerClassName);
		}

		if (postProcessor != null) {
			sb.append(" postProcessor=").append(postProcessor);
		}
		// No hashCode override appears in this class, so this prints Object's identity hash.
		sb.append(" hashCode=").append(hashCode());

		return sb.toString();
	}

	public void setDebug(boolean val) {
		debug = val;
	}

	public boolean getDebug() {
		return debug;
	}

	public void setNoReflection(boolean val) {
		noReflection = val;
	}

	public boolean getNoReflection() {
		return noReflection;
	}

	public void setKey(String val) {
		// A null argument leaves the earlier key in place rather than clearing it.
		if (val != null) {
			key = new String(val);
		}
	}

	public String getKey() {
		return key;
	}

	public void setComments(String val) {
		if (val != null) {
			comments = new String(val);
		}
	}

	public String getComments() {
		return comments;
	}

	public void setVerbose(boolean val) {
		verbose = val;
	}

	public boolean getVerbose() {
		return verbose;
	}

	public void setEndPoint(String val) {
		endPoint = val;
	}

	public String getEndPoint() {
		return endPoint;
	}

	public void setTransformerClassName(String val) {
		transformerClassName = val;
	}

	public String getTransformerClassName() {
		return transformerClassName;
	}

	public void setTransformerClassContent(byte[] val) {
		transformerClassContent = val;
	}

	public byte[] getTransformerClassContent() {
		// Loads the class bytes once from the resource matching the class name, for example
		// usermap.PersonPerson2person becomes /usermap/PersonPerson2person.class. Any failure,
		// including a null class name or missing resource, is swallowed, so the result stays null
		// and loading is retried on the next call.
		if (transformerClassContent == null) {
			try {
				String cn = getTransformerClassName();
				cn = "/" + cn.replace('.', '/') + ".class";

				InputStream in = getClass().getResourceAsStream(cn);
				transformerClassContent = FileContent.getContent(in);
				try {
					in.close();
				} catch (Exception x) {
					;
				}
			} catch (Exception tx) {
				;
			}
		}
		return transformerClassContent;
	}

	public String[] getBpelInput() {
		return bpelInput;
	}

	public void setBpelInput(String[] bpelInput) {
		this.bpelInput = bpelInput;
	}

	public String getBpelOutput() {
		return bpelOutput;
	}

	public void setBpelOutput(String bpelOutput) {
		this.bpelOutput = bpelOutput;
	}

	public void setName(String val) {
		name = val;
	}

	public String getName() {
		return name;
	}

	public void setSource(String[] val) {
		source = val;
	}

	public String[] getSource() {
		return source;
	}

	public void setSourceType(String[] val) {
		sourceType = val;
	}

	public String[] getSourceType() {
		return sourceType;
	}

	public void setDestination(String[] val) {
		destination = val;
	}

	public String[] getDestination() {
		return destination;
	}

	public void setDestinationType(String[] val) {
		destinationType = val;
	}

	public String[] getDestinationType() {
		return destinationType;
	}
	
	public void setUsersMapplets(String[] val) {
		usersMapplets = val;
	}

	public String[] getUsersMapplets() {
		return usersMapplets;
	}

	public void setMapContext(Object mc) {
		mapContext = mc;
	}

	public Object getMapContext() {
		return mapContext;
	}

	public void setPostProcessor(String val) {
		postProcessor = val;
	}

	public String getPostProcessor() {
		return postProcessor;
	}

	public void setPostProcessorClassContent(byte[] val) {
		postProcessorClassContent = val;
	}

	public byte[] getPostProcessorClassContent() {
		return postProcessorClassContent;
	}

	public void setMapping(Mapping[] val) {
		// The clones are taken before createTree, because createTree sets names, indexes, leaf
		// flags, behaviours and links on the originals.
		Mapping[] save = new Mapping[val.length];
		
		for (int i=0; i<val.length; i++) {
			save[i] = (Mapping) val[i].clone();
		}
		configuration = save;

		mapping = createTree(val);
	}

	public Mapping[] getMapping() {
		return mapping;
	}

	public void setConfiguration(Object val) {
		// Mapping arrays go through setMapping so that the tree in mapping is rebuilt along with
		// configuration.
		if (val instanceof Mapping[]) {
			setMapping((Mapping[])val);
		} else {
			configuration = val;
		}
	}

	public Object getConfiguration() {
		return configuration;
	}

	//loadTransformer
	public void initialize() throws Exception {
		if (getTransformerClassName() == null) { //Transformer map class name is built from key and name
			StringBuffer sb = new StringBuffer("usermap.");
			sb.append(TransformerGenerator.toJavaClass(getKey()));
			sb.append(TransformerGenerator.toJavaClass(getName()));
			setTransformerClassName(sb.toString());
		}
		// The class needs a public no-argument constructor and must implement Transformer,
		// otherwise an exception propagates to the caller.
		transformer =
		    (Transformer) Class.forName(getTransformerClassName()).newInstance();
		transformer.configure(this);
	}

	public Transformer getTransformer() {
		return transformer;
	}


	//prepare2transform
	Mapping[] createTree(Mapping[] map) {
		int i = 0;
		
		// Each entry is "srcName:xpath<TAB>index", so the original position survives sorting.
		ArrayList mapl = new ArrayList();
		for (i=0; i < map.length; i++) {
			String[] name = map[i].getSrcName();
			String[] src = map[i].getSrcXpath();
	
			// Unnamed mappings are named after their position, and every index is reset to its
			// position.
			if (map[i].getName() == null) { // For example, "0"
				map[i].setName(Integer.toString(i));
			}
			map[i].setIndex(Integer.toString(i));
			
			if (map[i].getDataMapping()) {
				if (src == null) {
					// A data mapping without source paths still gets a placeholder entry so it is
					// not dropped from the tree.
					mapl.add("primitive@dummy:"+i+"\t"+i);
				} else {
					for (int j=0; j < src.length; j++) {
						mapl.add(name[j]+":"+src[j]+"\t"+i);				
					}
					// Leaf flags default to all true for data mappings, sized from the source and
					// destination name arrays; they are only set when the source flags are
					// missing.
					if (map[i].getSrcLeaf() == null) {
						int len = src.length;
						boolean[] leaf = new boolean[len];
						for (int j=0; j<len; j++) {
							leaf[j] = true;
						}
						map[i].setSrcLeaf(leaf);
						len = map[i].getDstName().length;
						leaf = new boolean[len];
						for (int j=0; j<len; j++) {
							leaf[j] = true;
						}
						map[i].setDstLeaf(leaf);
					}					
				}
			} else {
				// Structural mappings default their leaf flags to all false.
				if (map[i].getSrcLeaf() == null) {
					int len = src.length;
					boolean[] leaf = new boolean[len];
					for (int j=0; j<len; j++) {
						leaf[j] = false;
					}
					map[i].setSrcLeaf(leaf);
					len = map[i].getDstName().length;
					leaf = new boolean[len];
					for (int j=0; j<len; j++) {
						leaf[j] = false;
					}
					map[i].setDstLeaf(leaf);
				}
				// Only source paths flagged in last produce an entry, so last needs at least as
				// many elements as src.
				boolean[] last = map[i].getLast();
				boolean setBehaviour = false;
				String[] behaviour = map[i].getSrcBehaviour();
				if (behaviour == null) {
					setBehaviour = true;
					behaviour = new String[src.length];
					map[i].setSrcBehaviour(behaviour);
				}
				for (int j=0; j < src.length; j++) {
					// Missing behaviours are created per source path, "stopNoMore" when
					// getStopNoMore is set and empty otherwise.
					if (setBehaviour) {
						if (map[i].getStopNoMore()) {
							behaviour[j] = "stopNoMore";
						} else {
							behaviour[j] = "";
						}
					}
					
					if (last[j] == true) {
						mapl.add(name[j]+":"+src[j]+"\t"+i);				
					}
				}
			}
		}
		
		Object[] mapnam = mapl.toArray(new Object[0]);
		// The backward parent search below relies on candidate parents sorting before their
		// children.
		Arrays.sort(mapnam, new MappingComparator());
		Mapping[] newMap = new Mapping[mapnam.length];
		String[] allKeys = new String[mapnam.length];
		for (i=0; i<mapnam.length; i++) {
			String sn = (String)mapnam[i];
			int tab = sn.indexOf("\t");			
			allKeys[i] = sn.substring(0, tab);
			// A mapping with several entries occupies several slots of newMap as the same object.
			newMap[i] = map[Integer.parseInt(sn.substring(tab+1))];
		}
		map = newMap;
		
		for (i=0; i<allKeys.length; i++) {
			String key = MappingComparator.normalize(allKeys[i]);
			if ((i>0) && (map[i] != null)) {
				for (int j=i-1; j>=0; j--) {
					if (map[j] != null && (map[j].getDataMapping() != true)) {
							// A parent matches when its key is a prefix and the next character is
							// '/', '#' or '@', or the parent key ends with ':'. For example "a:/x"
							// parents "a:/x/y" but not "a:/xy".
							if (key.startsWith(allKeys[j]) && 
								((key.charAt(allKeys[j].length()) == '/') ||
								 (key.charAt(allKeys[j].length()) == '#') || 
								 (allKeys[j].charAt(allKeys[j].length()-1) == ':') ||
								 (key.charAt(allKeys[j].length()) == '@'))) {							

							// A data mapping is attached once to the nearest parent; its later
							// duplicate slots are cleared so it is not attached again.
							if (map[i].getDataMapping()) {
								if (i < map.length-1) {
									for (int k = i+1; k<map.length; k++) {
										if (map[k] == map[i])
											map[k] = null;
									}
								}
								
								map[j].setNext(map[i], allKeys[j]);
								map[i] = null;	
								break;
							} else {
								// A structural child is linked only if no mapping at or before the
								// parent already has it as next, which avoids double links from
								// its several source keys.
								boolean setNext = true;							
								for (int k=j; k>=0; k--) {
									if (map[k] != null && map[k].hasNext(map[i])) {
										setNext = false; 
										break;
									}
								}
								if (setNext) {
									map[j].setNext(map[i], allKeys[j]);
								}
								break;
							}
						}
					}
				}
			}
		}
			
		ArrayList lst = new ArrayList();
		for (i=0; i<map.length; i++) {
			if (map[i] != null) {
				// Candidate roots are mappings that have children, carry data, have a transformer
				// or are not loops; duplicates and mappings already linked under a kept entry are
				// skipped.
				if (map[i].hasNext() || 
					map[i].getDataMapping() || 
					map[i].getTransformer() != null || 
					!map[i].getLoop()) {

					boolean add = true;
					int sz = lst.size();
					for (int j=0; j<sz; j++) {
						Mapping m = (Mapping)lst.get(j);
						if (map[i] == m || m.hasNext(map[i])) {
							add = false;
							break;
						}
					}
					
					if (add) {
						lst.add(map[i]);
					}
				}
			}
		}

		//Delete extra elements in lst
		Iterator it = lst.iterator();
		while (it.hasNext()) {
			Mapping m1 = (Mapping)it.next();
			boolean remove = false; 
			int sz = lst.size();
			for (int j=0; j<sz; j++) {
				Mapping m2 = (Mapping)lst.get(j);
				if (m2.hasNext(m1) == true) {
					remove = true;
					break;
				}
			}
			if (remove) {
				it.remove();
			}
		}
		
		int size = lst.size();
		for (i=0; i<size; i++) {
			Mapping m = (Mapping)lst.get(i);
			// Each root computes its relations starting from no parent at depth 0.
			m.computeRel(null, 0);
		}
			
		return (Mapping[])lst.toArray(new Mapping[0]);
	}

	/**
	 * Searches only the root mappings for a source name equal to source[idx] whose xpath ends with
	 * "}". Any exception, such as a bad index or null arrays, is printed and gives false.
	 */
	public boolean isConstant(int idx) {
		try {
			String nm = source[idx];
			for (int i=0; i<getMapping().length; i++) {
				for (int j=0; j<getMapping()[i].getSrcName().length; j++) {
					if (nm.equals(getMapping()[i].getSrcName()[j])
					    && (getMapping()[i].getSrcXpath()[j].endsWith("}"))) {
						return true;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}


		return false;
	}

	/**
	 * For data mappings, cuts each source xpath up to and including its first '#', for example
	 * "loop#/a/b" becomes "/a/b"; structural mappings recurse into every non-null child.
	 */
	void replaceLoopXpath(Mapping map) {
		if (map.getDataMapping()) {
			String[] xpath = map.getSrcXpath();
			if (xpath != null) {
				for (int i=0; i<xpath.length; i++) {
					int sharp = xpath[i].indexOf("#");
					if (sharp != -1) {
						xpath[i] = xpath[i].substring(sharp + 1);
					}
				}
			}
		} else {
			Mapping[][] next = map.getNext();
			for (int i=0; i<next.length; i++) {
				if (next[i] != null) {
					for (int j=0; j<next[i].length; j++) {
						if (next[i][j] != null) {
							replaceLoopXpath(next[i][j]);
						}
					}
				}
			}
		}
	}

	@Override
	public Object clone() {
		try {

			// The temporary file is only deleted when the JVM exits; any failure makes clone
			// return null.
			File tmp = File.createTempFile("transdef", null);
			tmp.deleteOnExit();
			FileUtility.WriteSerialized(tmp, this);

			TransformerDefinition td = (TransformerDefinition)FileUtility.ReadSerialized(tmp);
			return td;
		} catch (Exception ex) {
		}

		return null;
	}
}
