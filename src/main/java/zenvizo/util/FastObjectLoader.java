/*
 * Turns XML files into objects through one shared XMLJava converter and caches each result as a
 * serialized ".fld" file. load works on file-system paths and reuses the cache while it is at
 * least as new as the XML. systemLoad reads from the class path and writes a cache only beside
 * resources outside a jar. Objects read back from a cache get their public no-argument
 * crossReference method invoked when they have one. A LoadedObject result is stamped with its load
 * and modification times.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.DeployDescriptor;

public class FastObjectLoader {
    
    public static XMLJava converter = new XMLJava();
    
    static {
        // These settings are applied once, before any load, and govern every conversion through
        // the shared converter.
        converter.setFormat("map.method=ejb-method");      
        converter.setFormat("package.1=zenvizo.server.deploy");
        converter.setFormat("package.2=zenvizo.server.deploy.runtime");
        converter.setFormat("package.3=zenvizo.printer");
        converter.setFormat("package.4=zenvizo.license");
        converter.setFormat("package.5=zenvizo.jms.server");
        converter.setFormat("package.6=zenvizo.jms.server.conf");
        converter.setFormat("package.7=zenvizo.jms.gw");
        converter.setFormat("package.8=zenvizo.scheduler");
        converter.setFormat("ignore-comments=false");
    }
    
    /**
     * Extension of the serialized cache written beside each XML source.
     */
    final static String SER_SUFIX=".fld";
        
    /**
     * An argument may hold several newline-separated paths, and each is loaded, so a run builds
     * their caches ahead of time.
     */
    public static void main(String args[]) throws Exception {
	DeployDescriptor.setXCatalog(null);
	for (int i = 0; i < args.length; i++) {
            StringTokenizer st  = new StringTokenizer(args[i], "\n");
            while (st.hasMoreTokens()) {
                String file=st.nextToken();
                load(file);
            }
        }
    }
    
    /**
     * Deletes the cache so the next load reconverts the XML. The cache name is the directory plus
     * the file name up to its first dot, so conf/app.deploy.xml maps to conf/app.fld.
     */
    public static void reset(String xmlFile) throws Exception { 
        File xml = new File(xmlFile.replace('/', File.separatorChar));

        if (!xml.exists() || !xml.canRead()) {
            throw new FileNotFoundException(xmlFile);
	}

        String dir = xml.getParent();

        String serFile=xml.getName();
        int dot = serFile.indexOf(".");
        if (dot == -1) {
            throw new IllegalArgumentException(xmlFile);
        }
        serFile=serFile.substring(0,dot);

        StringBuffer sb = new StringBuffer(dir);
        sb.append(File.separatorChar).append(serFile).append(SER_SUFIX);
        File ser = new File(sb.toString().replace('/', File.separatorChar));
        ser.delete();
    }
    
    public static Object load(String xmlFile) throws Exception {

        Method crossRefMethod = null;
        File xml = new File(xmlFile.replace('/', File.separatorChar));
        // Captured here and stamped on a LoadedObject at the end.
        long lastModified = xml.lastModified();
        if (!xml.exists() || !xml.canRead()) {
            throw new FileNotFoundException(xmlFile);
	}

        String dir = xml.getParent();
        String serFile=xml.getName();
        int dot = serFile.indexOf(".");
        if (dot == -1) {
            throw new IllegalArgumentException(xmlFile);
        }
        serFile=serFile.substring(0,dot);
        StringBuffer sb = new StringBuffer(dir);
        sb.append(File.separatorChar).append(serFile).append(SER_SUFIX);
        File ser = new File(sb.toString().replace('/', File.separatorChar));
        Object obj = null;
        // Equal timestamps count as fresh.
        if (ser.exists() && ser.canRead() &&
            ser.lastModified() >= xml.lastModified())
        {
            ObjectInputStream in = null;
	    try {
                    in = new ObjectInputStream(new FileInputStream(ser));
                    obj = in.readObject();
                    in.close();
                    if (obj != null) {
                        try {
                            crossRefMethod = obj.getClass().getMethod("crossReference",(Class[])null);
                            crossRefMethod.invoke(obj, (Object[])null);
                        } catch (NoSuchMethodException mx) {
                        }
                    } else {
                            // A null cache is deleted so the next call rebuilds it.
                            ser.delete();
                        }
                    }catch (Throwable x) {
                        // Any failure here, including one thrown by crossReference, deletes the
                        // cache and falls back to converting the XML. in may still be null, which
                        // the inner catch absorbs.
                        ser.delete();
                        obj = null;
		    /** It may fail with an I/O error **/
                    try {
                        in.close();
                    } catch (Throwable xx) { }
		}
            }

        if (obj == null) {
            byte[] xmlBytes = FileContent.getContent(xml);
            // The converter is one static instance shared by all callers, so conversions run one
            // at a time under its lock.
            synchronized(converter) {
                obj = converter.convert(xmlBytes);
            }
            
	    ObjectOutputStream out=null;
		try {
			out=new ObjectOutputStream(new FileOutputStream(ser));
	                out.writeObject(obj);
		}catch(IOException x){
                    // A failed write removes the partial file, and the converted object is still
                    // returned.
                    ser.delete();
                    x.printStackTrace();
		}finally{
			try{
				// out is null if the file could not be opened, and the resulting exception is
				// swallowed.
				out.close();
			}catch(Exception ignore){}
		}
        }
        if (obj instanceof LoadedObject) {
            LoadedObject lo = (LoadedObject) obj;
            lo.setLoadTime(System.currentTimeMillis());
            lo.setLastModified(lastModified);
        }

        return obj;
    }
    
    /**
     * Uses the same cache scheme for class-path resources, but the name is cut at the last dot, so
     * a.b.xml maps to a.b.fld. The system class loader is tried before cl, for both the cache and
     * the XML.
     */
    public static Object systemLoad(String xmlFile, ClassLoader cl) throws Exception {
	
        int dot;

        Method crossRefMethod = null;
        dot = xmlFile.lastIndexOf(".");
        if (dot == -1) {
            throw new IllegalArgumentException(xmlFile);
        }

        String serFile= xmlFile.substring(0, dot);
        serFile+=SER_SUFIX;
        serFile = serFile.replace(File.separatorChar, '/');
        InputStream is = ClassLoader.getSystemResourceAsStream(serFile);
        if (is==null && cl!=null) {
            is=cl.getResourceAsStream(serFile);
        }
        Object obj = null;
        if (is != null) {
            ObjectInputStream in=null;
            try {
                /* try ser first*/ 
                in = new ObjectInputStream(is);
                obj = in.readObject();
                in.close();
                if (obj!=null) {
                    try{
                        crossRefMethod=obj.getClass().getMethod("crossReference",(Class[])null);
                        crossRefMethod.invoke(obj,(Object[])null);
                    }catch(NoSuchMethodException mx){
                    }
                }
            } catch (IOException | ClassNotFoundException x) {
                /** It may fail with an I/O error **/
                try{
                    in.close();
                } catch (Exception xx) { }
            }
        }

        if (obj == null) {
            String url = null;
            // no usable ser: convert the xml resource
            xmlFile=xmlFile.replace(File.separatorChar, '/');
            is = ClassLoader.getSystemResourceAsStream(xmlFile);
            if (is!=null)
		url = ClassLoader.getSystemResource(xmlFile).toString();
            if (is==null && cl!=null) {
                is=cl.getResourceAsStream(xmlFile);
		if (is!=null)
		    url=cl.getResource(xmlFile).toString();
            }
            if (is==null) {
                throw new FileNotFoundException(xmlFile);
            }
            byte[] xmlBytes = FileContent.getContent(is);
            synchronized(converter) {
                obj=converter.convert(xmlBytes);
            }
                
            // try to write ser
            if (url!=null && !url.startsWith("jar:")) {
                try {
                    URLParser parsed = new URLParser(url);
                    serFile = parsed.getFile();
                    dot = serFile.lastIndexOf(".");
                    serFile = serFile.substring(0, dot) + SER_SUFIX;
                    serFile = serFile.replace('/',File.separatorChar);
                    File ser = new File(serFile);
                    ObjectOutputStream out = null;
                    
                    try{
                    out = new ObjectOutputStream(new FileOutputStream(ser));
                    out.writeObject(obj);
                    
                    }catch (IOException x) {
                        ser.delete();
                    }finally{
                        try{
                            out.close();
                        } catch (Exception xx) { }
                    }
                    
                } catch (Exception x) {
                    // swallow all
                }
            }
        }
        if (obj instanceof LoadedObject) {
            LoadedObject lo = (LoadedObject) obj;
            lo.setLoadTime(System.currentTimeMillis());
            // Both timestamps are the current time, since no resource modification time is read.
            lo.setLastModified( System.currentTimeMillis() );
        }
        
        return obj;
    }
}
