/*
 * Converts between XML descriptions and Java-serialized objects from the command line. The -f mode
 * turns one XML file into a .ser file, optionally into an instance of a class named with -c. The
 * -d mode reads a directory's content.xml list, serializes every listed screen file under its
 * phase subdirectory and writes a dataManager.properties index. The -r mode reads a .ser file back
 * and prints it as XML. main only picks the mode and the name, then hands off to one of the three
 * static methods.
 */
package zenvizo.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import zenvizo.connector.data.DataList;
import zenvizo.connector.data.ScreenQualifier;
import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;

public class SerializeData {
	
	public static void main(String[] args) {
		boolean opFile = false;
		boolean opClassName = false;
		String name = "";
		String className = "";
		int op = 0;
		
		// Each of -d, -f and -r sets the mode and marks the next plain argument as the name, while
		// -c marks the next one as the class name; that check wins when both are pending. With
		// several mode flags the last one read decides, so "-f -d x" runs the directory mode on x.
		for (int i=0; i<args.length; i++) {
			if (args[i].equals("-d")) {
				opFile = true; op= 1;
			}
			else if (args[i].equals("-f")) {
				opFile = true; op= 2;
			}			
			else if (args[i].equals("-r")) {
				opFile = true; op= 3;
			}			
			else if (args[i].equals("-c")) {
				opClassName = true;
			}
			else if (opClassName) {
				className = args[i]; opClassName = false;
			}
			else if (opFile) {
				name = args[i]; opFile = false;
			}
		}
		
		// A bare name with no mode flag before it is never captured, so it also ends here with the
		// syntax message.
		if (name.equals("")) {
			System.err.println("Syntax: SerializeData { -f | -d | [ -c className] -r } name");
			return;
		}
		
		
		try {
			if (op == 1) {
				serializeDir(name);
			} 
			else if (op == 2) {
				serializeFile(name,className);
			}
			else if (op == 3) {
				xmlize(name);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void xmlize(String file) throws Exception {
		Object o = Serialization.readObject(file);
		JavaXML java2xml = new JavaXML();
		// The read object is converted with no target argument, and the result is cast to String
		// and printed.
		String xml = (String)java2xml.convert(o, (Object)null);
		System.out.println(xml);
	}
	
	public static void serializeFile(String name, String className) {
		String fileName;
		// A trailing ".xml" is swapped for ".ser", and any other name gets ".ser" appended:
		// "screen.xml" gives "screen.ser", and "screen" also gives "screen.ser".
		if (name.endsWith(".xml")) fileName = name.substring(0,name.length() - 4 ) + ".ser";
		else fileName =  name + ".ser";
		
		XMLJava xml2java = new XMLJava();
		xml2java.setFormat("package.1=zenvizo.connector");
		xml2java.setFormat("package.2=zenvizo.connector.data");

		
		
		try {
			byte[] buff = FileContent.getContent(name);
			Object object;
			// With no class name the converter gets a null target; otherwise a fresh instance from
			// the no-argument constructor is passed as the object to fill.
			if (className == null || className.length() == 0) {
				object = xml2java.convert(buff,null);
			} else {
				Class cl = Class.forName(className);
				Object obj = cl.newInstance();
				object = xml2java.convert(buff,obj);
			}
			Serialization.writeObject(object, fileName);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void serializeDir (String base) {
		XMLJava xml2java = new XMLJava();
		Properties prop = new Properties();
		
		if (!base.endsWith("/")) {
			base += "/";
		}
		
		
		
		String file = null;
		String fileName = null;
		
		try {
			byte[] buff = FileContent.getContent(base + "content.xml");
			DataList dl = (DataList) xml2java.convert(buff,new DataList());
			
			// Four parallel arrays hold, for each phase index 0..3, the entry list from
			// content.xml, the subdirectory name and the next property counter, which starts at 1.
			ArrayList[] l = new ArrayList[4];
			String[] dir = new String[4];
			int[] idx = new int[4]; idx[3] = idx[2] = idx[1] = idx[0] = 1;
			dir[0] = "create"; dir[1] = "execute"; dir[2] = "cleanup"; dir[3] = "destroy";
			l[0] = dl.getCreateList(); l[1] = dl.getExecuteList();
			l[2] = dl.getCleanupList(); l[3] = dl.getDestroyList();
			
			for (int i=0; i<4; i++) {
				// A phase whose list is null is skipped.
				if (l[i] != null) {
					ArrayList<String> list = new ArrayList<String>();
					for (int j=0; j<l[i].size(); j++) {
						file = base + dir[i]  + "/" + l[i].get(j);
						buff = FileContent.getContent(file);
						ScreenQualifier sq = (ScreenQualifier)xml2java.convert(buff,new ScreenQualifier());
						String n = (String)l[i].get(j);
						// Drops the last four characters, so "login.xml" becomes "login.ser" in
						// the same subdirectory.
						n = n.substring(0,n.length() - 4 ) + ".ser";
						fileName = base + dir[i] + "/" + n;
						System.out.println("writing " + fileName);
						Serialization.writeObject(sq, fileName);
						// Entries are numbered per phase in list order, so the second execute
						// entry is stored under "execute.2" with its .ser name as the value.
						prop.put(dir[i] + "." + idx[i], n);
						idx[i]++;
					}
				}
			}
			
			
			fileName = base + "dataManager.properties";
			System.out.println("writing " + fileName);
			// The base path is written as the comment header of the properties file.
			prop.store(new FileOutputStream(fileName),base);
			
		} catch (IOException e) {
		} catch (Exception e) {
			// file holds the last screen path tried, so it is null when reading content.xml itself
			// failed.
			System.err.println(file + ": " + e.getMessage());
		}
	}
}
