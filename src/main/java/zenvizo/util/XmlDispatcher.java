/*
 * Detaches the values of XML elements chosen by an xpath expression into separate ".dat" files.
 * Each chosen element's value is replaced by the bare file name. The file-based entry point reads
 * the input, runs the stream-based pass and writes the reassembled XML next to the input. The
 * stream pass parses into a mapped record and walks the selected elements, writing one file per
 * element. It then assembles the record back into a string.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

import zenvizo.record.DelegateRec;
import zenvizo.record.DomDataImpl;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.DomRecordImpl;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;

/**
 * Moves the values of the selected elements into separate files
 * and replaces them with the file name references.
 */
public class XmlDispatcher {
    /**
     * Defaults to true, so progress goes to standard error unless setVerbose(false) is called.
     */
    boolean verbose = true; 

    public static void main(String argv[]) throws Exception {
        XmlDispatcher dispatcher = new XmlDispatcher();
        // argv[0] is the XML file, argv[1] the output directory and argv[2] the xpath.
        dispatcher.extract( argv[0], argv[1], argv[2] );
    }

    public void setVerbose( boolean b ) {
        this.verbose = b;
    }

    /**
     * Gets image elements and writes --> file system.
     */
    public void extract(String xmlFileName, String directory, String xpath) throws Exception {
        FileInputStream fis = new FileInputStream( xmlFileName );
        String xml = extract( fis, directory, xpath );
        fis.close();
        try {
            File in = new File(xmlFileName);
            // The output is "noimg_" plus the input name, in the input's directory. Failures here
            // are printed and not rethrown.
            FileOutputStream fos = new FileOutputStream(new File(in.getParentFile(), "noimg_"+in.getName()));
            fos.write( xml.getBytes() );
            fos.flush();
            fos.close();
        } catch(Throwable tt) {
            tt.printStackTrace();
        }
    }
    /**
     * Gets image elements and writes --> file system.
     */
    public String extract(InputStream is, String directory, String xpath) {
        if( verbose ) System.err.println( "--> XmlDispatcher.extract(" + directory + "," + xpath + ")" );
        // The directory string is first resolved through StringUtility.parseSystemProperty. A
        // missing directory is created, and the mkdirs result is only logged.
        File dir = new File(StringUtility.parseSystemProperty(directory));
        if( verbose ) System.err.println( "--> XmlDispatcher: dir=" + dir.getAbsolutePath() );
        if( !dir.exists() ) {
            boolean b = dir.mkdirs();
            if( verbose ) System.err.println( "--> XmlDispatcher: mkdirs returns " + b );
        }
        DomMappedRecord rec = DelegateRec.createMappedRecord();
        rec.setMetaData( new DomMetaDataImpl() );
        ((DomRecordImpl)rec).parseXml( is );
        rec.getMetaData().putProperty("cdata-encoding","true");

        // Every element the xpath selects is processed. A null result skips the loop and returns
        // the XML unchanged.
        DomElement images[] = (DomElement[])rec.get(xpath);
        for(int i=0; images!=null && i<images.length; i++) {
            DomDataImpl image = (DomDataImpl)images[i];
            if( image != null ) {
                try {
                    // The name is the 1-based index padded to four digits, plus the current
                    // millisecond count. For example, the third element at 12345 ms gives
                    // "0003_12345.dat".
                    String num = "" + (i+1);
                    while( num.length() < 4 ) num = "0" + num;
                    File file = new File(dir,num+"_"+System.currentTimeMillis()+".dat");
                    if( verbose ) System.err.println( "--> XmlDispatcher: file=" + file.getAbsolutePath() );
                    String binary = (String)image.getValue();
                    if( verbose ) {
                        System.err.println( "--> XmlDispatcher: binary=" + binary.length() + " bytes");
                    }
                    // The element takes the file name before the write. If the write then fails,
                    // the XML still refers to that file.
                    image.setValue( file.getName() );
                    FileOutputStream fos = new FileOutputStream(file);
                    if( verbose ) System.err.println( "--> XmlDispatcher: fos=" + fos );
                    // getBytes encodes with the platform default charset.
                    fos.write( binary.getBytes() );
                    fos.flush();
                    fos.close();
                    binary = null;
                } catch(Throwable tt) {
                    tt.printStackTrace();
                } finally {
                    AccessController.doPrivileged(new PrivilegedAction() {
                      public Object run() {
                          System.gc();
                          return null;
                      }});
                }
            }
        }
        // Assembly runs after every selected value has been swapped, so the returned XML holds
        // file names in their place.
        String xml = (String)rec.assemble();
        if( verbose ) System.err.println( "--> XmlDispatcher: xml=" + xml.length() + " bytes");
        rec.clear();
        rec = null;
        AccessController.doPrivileged(new PrivilegedAction() {
          public Object run() {
              System.gc();
              return null;
          }});
        return xml;
    }
}
