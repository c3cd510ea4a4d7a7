/*
 * Static helpers for file-system work: writing and reading serialized objects and raw bytes,
 * copying, moving, listing and deleting files and directory trees, and converting beans to and
 * from XML. Most overloads only fill in defaults (overwrite allowed, garbage collection before
 * deletes) and delegate to a fuller variant that does the work. Copy and delete walk directory
 * trees recursively through these same methods. No state is kept between calls.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class FileUtility{



  public static File WriteSerialized( File fd, String ext, Object obj ) throws IOException, FileExistsException{
    return WriteSerialized( fd, ext, obj, true );
  }

  /**
   * The extension is appended only when fd does not exist yet and its name lacks ext, compared
   * case-insensitively. For example "data" with ".ser" becomes "data.ser", while "DATA.SER" is
   * kept. An existing file keeps its name even without the extension. Any exception while renaming
   * is printed and the original fd is used.
   */
  public static File WriteSerialized( File fd, String ext, Object obj, boolean replace ) throws IOException, FileExistsException{
    if ( !fd.exists(  ) ){
      try{
        String fileName = fd.getName(  );

        if ( !fileName.toUpperCase(  ).endsWith( ext.toUpperCase(  ) ) ){
          File nfd = new File( fd.getParent(  ), fileName + ext );
          fd = nfd;
        }
      } catch ( Exception ex ){
        ex.printStackTrace(  );
      }
    }

    return FileUtility.WriteSerialized( fd, obj, replace );
  }

  public static File WriteSerialized( File fd, Object obj ) throws IOException, FileExistsException{
    return FileUtility.WriteSerialized( fd, obj, true );
  }

  /**
   * A null fd gives null. With replace false, an existing file throws FileExistsException before
   * Serialization writes anything.
   */
  public static File WriteSerialized( File fd, Object obj, boolean replace ) throws IOException, FileExistsException{
    if ( fd != null ){
      if ( fd.exists(  ) && !replace ){
        throw new FileExistsException( fd + " already exists", fd );
      }

      Serialization.writeObject( obj, fd );
      return fd;
    }

    return null;
  }

  /**
   * Decoding errors are swallowed and yield null, so a null result does not tell a failed decode
   * from a stored null. IOException from reading the file still propagates.
   */
  public static Object ReadSerialized( File fd ) throws IOException{
    Object obj = null;
    byte[] buff = FileUtility.ReadFile( fd );

    try{
      obj = Serialization.getBufferedObject( buff );
    } catch ( Exception ex ){
    }

    return obj;
  }

  /**
   * A null or nonexistent file gives null rather than an exception.
   */
  public static byte[] ReadFile( File fd ) throws IOException{
    if ( fd == null ){
      return null;
    }

    byte[] buffer = null;

    if ( !fd.exists(  ) ){
      return null;
    }

    int size = (int) fd.length(  );

    // The buffer is sized once from the file length taken before the stream opens.
    buffer = new byte[size];

    FileInputStream in = new FileInputStream( fd );
    int off = 0;
    // Each read asks for what available() reports. The loop ends once size bytes are counted or
    // read signals end of stream.
    int len = in.available(  );
    int ret = 0;
    int max = 0;

    while ( ( max < size ) && ( ret != -1 ) ){
      ret = in.read( buffer, off, len );
      max += ret;
      off += ret;
      len = in.available(  );
    }

    in.close(  );

    return buffer;
  }

  /**
   * With replace true the exists check never throws, so the caught FileExistsException is ignored.
   */
  public static void WriteFile( String fileName, String wr ) throws IOException{
    try{
      FileUtility.WriteFile( new File( fileName ), wr, true );
    } catch ( FileExistsException e ){

    }
  }

  public static void WriteFile( File fd, String wr ) throws IOException, FileExistsException{
    FileUtility.WriteFile( fd, wr, true );
  }

  public static void WriteFile( File fd, String wr, boolean replace ) throws IOException, FileExistsException{
    // getBytes() encodes with the platform default charset.
    FileUtility.WriteFile( fd, wr.getBytes(  ), replace );
  }

  public static void WriteFile( File fd, byte[] bytes ) throws IOException, FileExistsException{
    FileUtility.WriteFile( fd, bytes, true );
  }

  /**
   * A null fd is a silent no-op. FileOutputStream truncates an existing file before writing.
   */
  public static void WriteFile( File fd, byte[] bytes, boolean replace ) throws IOException, FileExistsException{
    if ( fd != null ){
      if ( fd.exists(  ) && !replace ){
        throw new FileExistsException( fd + " already exists", fd );
      }

      FileOutputStream out = new FileOutputStream( fd );
      out.write( bytes );
      out.close(  );
    }
  }

  public static void CreatePath( String path ) throws Exception{
    // mkdirs also creates missing parents. Its boolean result is dropped, so a failure goes
    // unreported.
    new File( path ).mkdirs(  );
  }

  /**
   * Null or empty paths give null. Overwriting is allowed, so a FileExistsException cannot occur
   * and its catch returns null only defensively.
   */
  public static File CopyFile( String source, String destination ) throws IOException, SecurityException{
    if ( ( source == null ) || source.equals( "" ) ){
      return null;
    }

    if ( ( destination == null ) || destination.equals( "" ) ){
      return null;
    }

    try{
      return FileUtility.CopyFile( new File( source ), new File( destination ), true );
    } catch ( FileExistsException e ){

      return null;
    }
  }

  public static File CopyFile( File srcFile, File destPath ) throws IOException, SecurityException{
    try{
      return FileUtility.CopyFile( srcFile, destPath, true );
    } catch ( FileExistsException e ){

      return null;
    }
  }

  /**
   * Returns null when the source is missing, is not a regular file, or either argument is null. If
   * destPath is an existing directory, the copy goes inside it under the source's name: a.txt
   * copied to existing dir out gives out/a.txt. Otherwise destPath is the target file itself, so
   * out/b.txt gives out/b.txt.
   */
  public static File CopyFile( File srcFile, File destPath, boolean replaceWithoutConfirm ) throws IOException, SecurityException, FileExistsException{
    if ( ( srcFile == null ) || ( destPath == null ) || !srcFile.exists(  ) || !srcFile.isFile(  ) ){
      return null;
    }

    File destFile;

    if ( destPath.exists(  ) && destPath.isDirectory(  ) ){
      destFile = new File( destPath, srcFile.getName(  ) );
    }
    else{
      destFile = destPath;
    }

    // Copying onto itself returns early. Opening the output stream on the source would truncate it
    // first. File.equals compares pathnames, so two different spellings of one path do not match
    // here.
    if ( srcFile.equals( destFile ) ){
      return srcFile;
    }

    if ( destFile.exists(  ) && !replaceWithoutConfirm ){
      throw new FileExistsException( destFile + " already exists", destFile );
    }

    long size = srcFile.length(  );
    // Chunks are capped at 1 MiB and sized by available(), with a fresh buffer for each. Math.max
    // keeps the write length from going negative when read returns -1.
    int bufSize = 1024 * 1024;

    FileInputStream in = new FileInputStream( srcFile );
    FileOutputStream out = new FileOutputStream( destFile );

    try{
      int len = 0;
      byte[] buf;
      int i = 0;
      int ret = 0;
      long max = 0;

      while ( ( max < size ) && ( ret != -1 ) ){
        len = Math.min( bufSize, in.available(  ) );
        buf = new byte[len];
        ret = in.read( buf );
        out.write( buf, 0, Math.max( ret, 0 ) );
        max += ret;
        i++;
      }
    } catch ( IOException ex ){
      Utility.PrintException( ex );
      throw ex;
    } finally{
      try{
        in.close(  );
        out.close(  );
      } catch ( Exception ignored ){
      }
    }

    return destFile;
  }

  /**
   * Resolves the destination the same way CopyFile does: an existing directory gets a child named
   * after srcDir. The target is created with mkdirs. Regular files are copied with CopyFile, and
   * every other entry goes through CopyDir into destDir, recursing down the tree.
   */
  public static File CopyDir( File srcDir, File destPath, boolean replaceWithoutConfirm, boolean recursive ) throws IOException, SecurityException, FileExistsException{
    if ( ( srcDir == null ) || ( destPath == null ) || !srcDir.exists(  ) || !srcDir.isDirectory(  ) ){
      return null;
    }

    File destDir;

    if ( destPath.exists(  ) && destPath.isDirectory(  ) ){
      destDir = new File( destPath, srcDir.getName(  ) );
    }
    else{
      destDir = destPath;
    }

    if ( srcDir.equals( destDir ) ){
      return srcDir;
    }

    // With replacement allowed, an existing target is merged into. Same-named files are
    // overwritten and other files already there are left alone.
    if ( destDir.exists(  ) && !replaceWithoutConfirm ){
      throw new FileExistsException( destDir + " already exists", destDir );
    }

    destDir.mkdirs(  );

    File[] files = srcDir.listFiles(  );

    if ( files != null ){
      for ( int j = 0; j < files.length; j++ ){
        if ( files[j].isFile(  ) ){
          FileUtility.CopyFile( files[j], destDir, replaceWithoutConfirm );
        }
        else{
          FileUtility.CopyDir( files[j], destDir, replaceWithoutConfirm, recursive );
        }
      }
    }

    return destDir;
  }

  /**
   * Places srcDir's entries directly in destPath instead of in a child of it. A missing destPath
   * is created, and null is returned if that fails. The equality check runs after that creation.
   */
  public static File CopyDirContent( File srcDir, File destPath, boolean replaceWithoutConfirm, boolean recursive ) throws IOException, SecurityException, FileExistsException{
    if ( ( srcDir == null ) || ( destPath == null ) || !srcDir.exists(  ) || !srcDir.isDirectory(  ) ){
      return null;
    }

    if ( !destPath.exists(  ) ){
      if ( !destPath.mkdirs(  ) ){
        return null;
      }
    }

    if ( srcDir.equals( destPath ) ){
      return srcDir;
    }

    File[] files = srcDir.listFiles(  );

    if ( files != null ){
      for ( int j = 0; j < files.length; j++ ){
        if ( files[j].isFile(  ) ){
          FileUtility.CopyFile( files[j], destPath, replaceWithoutConfirm );
        }
        else{
          FileUtility.CopyDir( files[j], destPath, replaceWithoutConfirm, recursive );
        }
      }
    }

    return destPath;
  }

  /**
   * Builds a depth-first list: each entry is followed by its descendants, because the recursive
   * calls pass includeRoot true. A null or missing dir gives an empty list. A plain file gives
   * only itself when includeRoot is set.
   */
  public static ArrayList GetFileListFromDir( File dir, boolean includeRoot ){
    ArrayList lst = new ArrayList(  );

    if ( ( dir == null ) || !dir.exists(  ) ){
      return lst;
    }

    if ( includeRoot ){
      lst.add( dir );
    }

    if ( !dir.isDirectory(  ) ){
      return lst;
    }

    File[] files = dir.listFiles(  );

    if ( files != null ){
      for ( int i = 0; i < files.length; i++ ){
        lst.addAll( FileUtility.GetFileListFromDir( files[i], true ) );
      }
    }

    return lst;
  }

  /**
   * Copies the whole tree with overwriting as requested. The source is deleted only when the copy
   * returned non-null, and the delete result is not checked.
   */
  public static File MoveDir( File srcDir, File destPath, boolean replaceWithoutConfirm ) throws IOException, SecurityException, FileExistsException{
    File dest = null;

    dest = CopyDir( srcDir, destPath, replaceWithoutConfirm, true );

    if ( dest != null ){
      DeleteDirectory( srcDir, false );
    }

    return dest;
  }

  public static boolean DeleteFile( String f ){
    return DeleteFile( new File( f ) );
  }

  public static boolean DeleteFile( File f ){
    return DeleteFile( f, false );
  }

  public static boolean DeleteFile( File f, boolean confirm ){
    return DeleteFile( f, confirm, true );
  }

  /**
   * Returns false for null, missing or directory paths. When doGC is set, System.gc runs before
   * deleting. A failed delete is retried once and then reported on stderr. RemoveDirectory passes
   * doGC false for each child, so the collection runs once per tree rather than once per file.
   */
  private static boolean DeleteFile( File f, boolean confirm, boolean doGC ){
    if ( f == null ){
      return false;
    }

    if ( !f.exists(  ) ){
      return false;
    }

    if ( f.isDirectory(  ) ){
      return false;
    }

    if ( doGC ){
      System.gc(  );
    }

    boolean bb = f.delete(  );

    if ( !bb ){
      bb = f.delete(  );

      if ( !bb ){
        System.err.println( "Can't delete file :<" + f + ">" );
      }
    }

    return bb;
  }

  public static boolean DeleteDirectory( String f ){
    return DeleteDirectory( new File( f ) );
  }

  public static boolean DeleteDirectory( File f ){
    return DeleteDirectory( f, false );
  }

  public static boolean DeleteDirectory( File f, boolean confirm ){
    return RemoveDirectory( f, confirm, true );
  }

  public static boolean RemoveDirectory( String dir ){
    return RemoveDirectory( new File( dir ) );
  }

  public static boolean RemoveDirectory( String dir, boolean removeRoot ){
    return RemoveDirectory( new File( dir ), true, removeRoot );
  }

  public static boolean RemoveDirectory( File dir ){
    return RemoveDirectory( dir, false );
  }

  public static boolean RemoveDirectory( File dir, boolean confirm ){
    return RemoveDirectory( dir, confirm, true );
  }

  /**
   * Empties dir but keeps it. The result is true for any existing directory, even if some children
   * could not be deleted.
   */
  public static boolean ClearDirectory( File dir ){
    return RemoveDirectory( dir, false, false );
  }

  public static boolean RemoveDirectory( File dir, boolean confirm, boolean removeRoot ){
    return RemoveDirectory( dir, confirm, removeRoot, true );
  }

  /**
   * Deletes children depth-first, and nested directories are always removed with their contents.
   * Only the top directory depends on removeRoot. The result reflects only the root's own delete,
   * or true when the root is kept; failures on children are only logged. A path that is not a
   * directory returns false.
   */
  private static boolean RemoveDirectory( File dir, boolean confirm, boolean removeRoot, boolean doGC ){
    if ( ( dir == null ) || !dir.exists(  ) ){
      return false;
    }

    if ( doGC ){
      System.gc(  );
    }

    if ( dir.isDirectory(  ) ){
      File[] list = dir.listFiles(  );

      if ( list != null ){
        for ( int i = 0; i < list.length; i++ ){
          if ( list[i].isDirectory(  ) ){
            RemoveDirectory( list[i], false, true, false );
          }
          else{
            FileUtility.DeleteFile( list[i], false, false );
          }
        }
      }

      if ( removeRoot ){
        boolean b = dir.delete(  );

        if ( !b ){
          System.err.println( "Can't delete directory :<" + dir + ">" );
        }

        return b;
      }
    }
    else{
      return false;
    }

    return true;
  }

  /**
   * fd must not be null. Directories come first, then files, each group ordered by name in natural
   * String order, which is case-sensitive. Names within one directory are distinct, so no map
   * entry is lost and the array is filled completely.
   */
  public static File[] SortedListFiles( File fd ){
    if ( !fd.isDirectory(  ) ){
      return null;
    }

    File[] f = fd.listFiles(  );

    if ( f != null ){
      TreeMap dirMap = new TreeMap(  );
      TreeMap fileMap = new TreeMap(  );

      for ( int i = 0; i < f.length; i++ ){
        if ( f[i].isDirectory(  ) ){
          dirMap.put( f[i].getName(  ), f[i] );
        }
        else{
          fileMap.put( f[i].getName(  ), f[i] );
        }
      }

      File[] file = new File[f.length];
      int i = 0;

      Iterator iter = dirMap.entrySet(  ).iterator(  );

      while ( iter.hasNext(  ) ){
        Map.Entry entry = (Map.Entry) iter.next(  );
        file[i++] = (File) entry.getValue(  );
      }

      Iterator iter1 = fileMap.entrySet(  ).iterator(  );

      while ( iter1.hasNext(  ) ){
        Map.Entry entry = (Map.Entry) iter1.next(  );
        file[i++] = (File) entry.getValue(  );
      }

      return file;
    }

    return null;
  }

  /**
   * Lists regular files only, descending into subdirectories without listing the directories
   * themselves. With returnFiles false the entries are path strings; with true they are File
   * objects. Returns null when dirName is not a directory.
   */
  public static ArrayList listFiles( String dirName ){
    return FileUtility.listFiles( dirName, false );
  }

  public static ArrayList listFiles( String dirName, boolean returnFiles ){
    File dir = new File( dirName );

    if ( !dir.isDirectory(  ) ){
      return null;
    }

    ArrayList l = new ArrayList(  );

    String[] content = dir.list(  );

    // The separator is added only when missing, so both "out" and "out/" yield child paths like
    // "out/a.txt".
    if ( !dirName.endsWith( File.separator ) ){
      dirName += File.separator;
    }

    for ( int i = 0; ( content != null ) && ( i < content.length ); i++ ){
      File f = new File( dirName + content[i] );

      if ( f.isFile(  ) ){
        if ( returnFiles ){
          l.add( new File( dir, content[i] ) );
        }
        else{
          l.add( dirName + content[i] );
        }
      }
      else if ( f.isDirectory(  ) ){
        ArrayList c = FileUtility.listFiles( dirName + content[i], returnFiles );

        if ( c != null ){
          for ( int j = 0; j < c.size(  ); j++ ){
            l.add( c.get( j ) );
          }
        }
      }
    }

    return l;
  }

  /**
   * Collects subdirectory paths in pre-order: each is followed by its own descendants. The
   * separator is always inserted, so the strings keep dirName exactly as given, e.g. "out/" gives
   * "out//sub".
   */
  public static ArrayList listDirs( String dirName ){
    File dir = new File( dirName );

    if ( !dir.isDirectory(  ) ){
      return null;
    }

    ArrayList l = new ArrayList(  );

    String[] content = dir.list(  );

    for ( int i = 0; ( content != null ) && ( i < content.length ); i++ ){
      File f = new File( dirName + File.separator + content[i] );

      if ( f.isDirectory(  ) ){
        l.add( dirName + File.separator + content[i] );

        ArrayList c = FileUtility.listDirs( dirName + File.separator + content[i] );

        for ( int j = 0; ( c != null ) && ( j < c.size(  ) ); j++ ){
          l.add( c.get( j ) );
        }
      }
    }

    return l;
  }

  public static void removeFiles( ArrayList l ){
    FileUtility.removeFiles( l, false );
  }

  /**
   * Elements must be File or String; any other type throws ClassCastException. File.delete removes
   * a directory only when it is empty. With verbose, each outcome is printed to stderr.
   */
  public static void removeFiles( ArrayList l, boolean verbose ){
    for ( int i = 0; ( l != null ) && ( i < l.size(  ) ); i++ ){
      File f;

      if ( l.get( i ) instanceof File ){
        f = (File) l.get( i );
      }
      else{
        f = new File( (String) l.get( i ) );
      }

      boolean res = f.delete(  );

      if ( verbose ){
        System.err.println( "FileUtility.removeFiles(" + f.getAbsolutePath(  ) + ") =" + res );
      }
    }
  }

  /**
   * fills the bean with the content of the XML, as XMLJava reads it
   */
  public static Object FromXml( String xml, Object bean ){
    return new zenvizo.convert.XMLJava().convert( xml, bean );
  }

  /**
   * fills the bean with the content of the XML file
   */
  public static Object ReadFromXml( File file, Object bean ) throws IOException{
    // The bytes are decoded with the platform default charset. A missing file makes ReadFile
    // return null, and new String then throws NullPointerException.
    return FromXml( new String( ReadFile( file ) ), bean );
  }

  /**
   * @return the standard XML of a descriptor bean: its elements named as the
   * descriptors name them (WebApp as web-app, ...), without class comments
   */
  public static String ToStdXml( Object bean ){
    zenvizo.convert.JavaXML conv = new zenvizo.convert.JavaXML();
    conv.setFormat( "class-comments=false" );
    conv.setFormat( "allow-java-encodings=false" );
    return (String) conv.convert( bean );
  }
}
