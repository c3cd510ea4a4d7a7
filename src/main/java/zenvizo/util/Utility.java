/*
 * Builds a classpath string from directories named by the "zenvizo.home" and "zenvizo.base" system
 * properties, redirects standard output and error to a log file, and prints debug output only when
 * the "debugApp" property is true. buildClassPath reads the properties on every call. For each
 * area it appends a classes directory, then every .jar or .zip archive found in the matching lib
 * directory. SetOutput installs a single PrintStream as both System.out and System.err, so later
 * PrintErr and PrintException output lands in that file. All print overloads delegate to the
 * two-argument forms, which return at once unless debugging is enabled.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Zenvizo utility to build classpath
 */
public class Utility {

   /**
    * Build classpath used by Zenvizo Services.
    * Requires system property "zenvizo.home" to have been set.
    * @return String classpath
    */
   public static String buildClassPath() {
       // Without "zenvizo.home" the result is null rather than an empty string, so callers must
       // test for null.
       if( System.getProperty("zenvizo.home") == null ) return null;
       StringBuffer cp = new StringBuffer();
       // Entry order is: home common classes, home common lib archives, home classes, home lib
       // archives, then the base entries, then the client entries; with normal classpath lookup,
       // earlier entries win.
       cp.append(
           System.getProperty("zenvizo.home")+File.separator+"common"+File.separator+"classes"
       ).append(File.pathSeparatorChar);
       String lib = System.getProperty("zenvizo.home")+File.separator+"common"+File.separator+"lib";
       File dir = new File(lib);
       // File.list returns null for a missing or unreadable directory, so such a lib directory
       // simply adds nothing.
       String names[] = dir.list();
       if( names != null ) {
           for(int i=0; i<names.length; i++) {
               // The suffix match is case-sensitive, so "A.JAR" is skipped, and archives keep
               // whatever order File.list returns.
               if( !(names[i].endsWith(".jar") || names[i].endsWith(".zip")) ) continue;
               // Every entry, including the last, ends with the path separator; e.g. home /z
               // holding common/lib/a.jar yields
               // "/z/common/classes:/z/common/lib/a.jar:/z/classes:" on Unix.
               cp.append( lib ).append(File.separatorChar).append(names[i]).append(File.pathSeparatorChar);
           }
       }
       cp.append(
           System.getProperty("zenvizo.home")+File.separator+"classes"
       ).append(File.pathSeparatorChar);
       lib = System.getProperty("zenvizo.home")+File.separator+"lib";
       dir = new File(lib);
       names = dir.list();
       if( names != null ) {
           for(int i=0; i<names.length; i++) {
               if( !(names[i].endsWith(".jar") || names[i].endsWith(".zip")) ) continue;
               cp.append( lib ).append(File.separatorChar).append(names[i]).append(File.pathSeparatorChar);
           }
       }
       // The base section adds common and shared classes and archives, plus archives only (no
       // classes directory) from websvcs-res.
       if( System.getProperty("zenvizo.base") != null ) {
           cp.append(
               System.getProperty("zenvizo.base")+File.separator+"common"+File.separator+"classes"
           ).append(File.pathSeparatorChar);
           lib = System.getProperty("zenvizo.base")+File.separator+"common"+File.separator+"lib";
           dir = new File(lib);
           names = dir.list();
           if( names != null ) {
               for(int i=0; i<names.length; i++) {
                   if( !(names[i].endsWith(".jar") || names[i].endsWith(".zip")) ) continue;
                   cp.append( lib ).append(File.separatorChar).append(names[i]).append(File.pathSeparatorChar);
               }
           }
           cp.append(
               System.getProperty("zenvizo.base")+File.separator+"shared"+File.separator+"classes"
           ).append(File.pathSeparatorChar);
           lib = System.getProperty("zenvizo.base")+File.separator+"shared"+File.separator+"lib";
           dir = new File(lib);
           names = dir.list();
           if( names != null ) {
               for(int i=0; i<names.length; i++) {
                   if( !(names[i].endsWith(".jar") || names[i].endsWith(".zip")) ) continue;
                   cp.append( lib ).append(File.separatorChar).append(names[i]).append(File.pathSeparatorChar);
               }
           }
           lib = System.getProperty("zenvizo.base")+File.separator+"websvcs-res";
           dir = new File(lib);
           names = dir.list();
           if( names != null ) {
               for(int i=0; i<names.length; i++) {
                   if( !(names[i].endsWith(".jar") || names[i].endsWith(".zip")) ) continue;
                   cp.append( lib ).append(File.separatorChar).append(names[i]).append(File.pathSeparatorChar);
               }
           }
       }
       // Only presence is tested, so any value, even "false", adds the client entries, and those
       // still come from zenvizo.home.
       if( System.getProperty("zenvizo.connector.standalone") != null ) {
           cp.append(
               System.getProperty("zenvizo.home")+File.separator+"client"+File.separator+"classes"
           ).append(File.pathSeparatorChar);
           lib = System.getProperty("zenvizo.home")+File.separator+"client"+File.separator+"lib";
           dir = new File(lib);
           names = dir.list();
           if( names != null ) {
               for(int i=0; i<names.length; i++) {
                   if( !(names[i].endsWith(".jar") || names[i].endsWith(".zip")) ) continue;
                   cp.append( lib ).append(File.separatorChar).append(names[i]).append(File.pathSeparatorChar);
               }
           }
       }
       return cp.toString();
   }


   /**
    * Set the output and error to named file.
    * A relative filename is resolved against "logs" under "zenvizo.base".
    * @param appPath path/name of log file.
    */
   public static void SetOutput(String appPath) {
       // A null or empty argument leaves both streams unchanged.
       if( appPath == null || "".equals(appPath) ) return;
       // Any exception is swallowed; if it occurs before setErr, the original streams stay in
       // place.
       try {
           // Forward slashes become the platform separator, so "svc/run.log" also works on
           // Windows.
           appPath = appPath.replace('/',File.separatorChar);
           File file = new File(appPath);
           // Absolute paths are used as given; a relative path moves under base/logs only when
           // "zenvizo.base" is set and non-empty, otherwise File resolves it against the working
           // directory.
           if( !file.isAbsolute() ) {
               String zenvizoBase = System.getProperty("zenvizo.base");
               if( zenvizoBase != null && !"".equals(zenvizoBase) ) {
                   int idx = appPath.lastIndexOf( File.separatorChar );
                   // idx > 0 means the name has a directory part; e.g. "svc/run.log" with base /b
                   // creates /b/logs/svc before the file is opened.
                   if( idx > 0 ) {
                       String logDir = zenvizoBase + File.separatorChar + "logs"+File.separatorChar+appPath.substring(0,idx);
                       File dir = new File(logDir);
                       dir.mkdirs();
                   }
                   appPath = zenvizoBase + File.separatorChar + "logs"+File.separatorChar+appPath;
                   appPath = appPath.replace('/',File.separatorChar);
                   file = new File(appPath);
               }
           }
           // createNewFile returns false for an existing file, but the FileOutputStream below
           // truncates it anyway, so each call starts an empty log.
           file.createNewFile();
           PrintStream ps = new PrintStream(new FileOutputStream(file));
           // Both streams share one PrintStream, so output and error keep their relative order in
           // the file.
           System.setErr(ps);
           System.setOut(ps);
       } catch(Exception ex) {
       }
   }


   /**
    * Prints generic exception stack trace if debug is true
    */
   public static void PrintException() {
       // With both arguments null, only the stack trace of this call site is printed.
       PrintException( null, null );
   }
  
   /**
    * Prints exception stack trace with "msg" if debug is true
    */
   public static void PrintException(String msg) {
       PrintException( null, msg );
   }
  
   /**
    * Prints the throwable stack trace if debug is true
    */
   public static void PrintException(Throwable ev) {
       PrintException( ev, null );
   }
  
   /**
    * Manages exception stack-trace displays when debug is true
    */
   public static void PrintException(Throwable ev, String msg) {
       // Boolean.valueOf is true only for "true" in any letter case, so an unset property disables
       // printing; without a throwable, a fresh Exception, carrying msg when given, is created
       // just to print the caller's stack.
       if( !java.lang.Boolean.valueOf(System.getProperty("debugApp")).booleanValue() ) return;
       if( ev != null ) ev.printStackTrace();
       else if( msg==null ) new Exception().printStackTrace(); 
       else new Exception(msg).printStackTrace();
   }
  
   /**
     * Manages the displaying of debug messages, writes
     * messages to System err.
     */
   public static void PrintErr(String str, boolean newline) {
       if( !java.lang.Boolean.valueOf(System.getProperty("debugApp")).booleanValue() ) return;
       // Null text prints as empty rather than as "null".
       if( str==null ) str="";
       if( newline ) System.err.println(str);
       else System.err.print(str);
    }
   /**
    * Prints without a newline, under the same debugApp gate.
    */
   public static void PrintErr(String str) {
       PrintErr( str, false );
    }
   /**
    * Manages the displaying of debug messages, with newline.
    * Writes messages to System err with newline.
    */
   public static void PrintErrln(String str) {
       PrintErr( str, true );
    }
   /**
    * Prints newline only
    */
   public static void PrintErrln() {
       // Emits only a line separator, and only while debugging is on.
       PrintErr( "", true );
    }
  
}
