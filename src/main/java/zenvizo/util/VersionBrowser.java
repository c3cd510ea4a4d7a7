package zenvizo.util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import zenvizo.convert.JavaXML;

/**
 * This class gives access to version information
 * of the Zenvizo service and of JAR files.
 */
public class VersionBrowser {

   /**
    * Gets a bean that fully describes the version information
    * for the Zenvizo service.
    */
   public static ZenvizoVersionBean getZenvizoVersion() {
       return ZenvizoVersionBean.createZenvizoVersionBean();
   }

   /**
    * Obtains runtime version information about a JAR file.
    * @param location is either a Jar or a Dir location.
    */
   public static JarVersionBean getJarVersion(String location) {
       return JarVersionBean.createJarVersionBean( location );
   }

   public static void main(String args[]) throws Exception {
       JavaXML conv = new JavaXML();
       conv.setFormat("class-comments=false");

       if( args.length == 0 ) {
           // only build the version bean
           VersionBrowser.getZenvizoVersion();

       } else if( args[0].equals("-f") ) {
           // create the version file
           StringBuilder sb = new StringBuilder(args[1]);
           sb.append( File.separatorChar ).append( "zenvizo-version.xml" );
           System.err.println( "Generating version file " + sb.toString() );
           ZenvizoVersionBean jvb = VersionBrowser.getZenvizoVersion();
           File fout = new File( sb.toString() );
           PrintWriter out = new PrintWriter(new FileWriter(fout));
           out.print( conv.convert(jvb) );
           out.close();

       } else if( args[0].equals("-c") ) {
           // compare the current version against the content of a file
           System.err.println( "Comparing versions..." );
           ZenvizoVersionBean jvb = VersionBrowser.getZenvizoVersion();
           String wrapVers =
               new String( FileContent.getContent(args[1]) );
           ZenvizoVersionDiff vd = jvb.diff( wrapVers );
           if( vd != null ) System.err.println( conv.convert(vd) );
           else System.err.println( "Same version " + jvb.getVersion() );
       }
   }
}
