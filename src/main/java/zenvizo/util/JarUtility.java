/*
 * Lists, extracts and builds jar and zip archives through static helpers built on the
 * java.util.jar and java.util.zip streams, with no shared state. Listing walks entries with
 * JarInputStream and keeps file names. Extraction walks a ZipInputStream and writes each entry
 * under a target directory, refusing entries that resolve outside it. Building pulls any
 * META-INF/MANIFEST.MF out of the file list to use as the manifest, then writes the remaining
 * files as entries named relative to a root directory.
 */
package zenvizo.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Utility to handle jar files
 */
public class JarUtility {

	public static ArrayList ListJar(String jarPath)
		throws IOException
	{
		return ListJar(new File(jarPath));
	}
	
	/**
	 * Returns null when the file does not exist; otherwise returns the names of non-directory
	 * entries in stream order.
	 */
	public static ArrayList ListJar(File fd)
		throws IOException
	{
		if(!fd.exists())
			return null;
		ArrayList list = new ArrayList();
		FileInputStream in = new FileInputStream(fd);
		JarInputStream jin = new JarInputStream(in);
		JarEntry jentry = null;
		// The loop runs once more after the last entry with a null jentry, so isDirectory throws
		// NullPointerException, which is swallowed before the while test ends the loop.
		do
		{
			jentry = jin.getNextJarEntry();
			try
			{
				if(!jentry.isDirectory())
					list.add(jentry.getName());
			}
			catch(NullPointerException ex)
			{
				// ignore : null entry at the end of the stream
			}
		}
		while(jentry != null);
		in.close();
		jin.close();
		return list;
	}

	/**
	 *  Each jar file entry are unzip to a new directory based on the name of the jar.
	 *      ie : /path/to/name.jar => /path/to/name/ 
	 */
	public static ArrayList ExplodeJar(String jarPath)
		throws IOException
	{
		String targetPath = null;
		try
		{
			// Strips from the last dot onward, so "/path/to/name.jar" becomes "/path/to/name"; a
			// path with no dot gives index -1, substring throws, and the failure is reported as
			// IllegalArgumentException.
			targetPath = jarPath.substring(0, jarPath.lastIndexOf('.'));
		}
		catch(Exception x)
		{
			throw new IllegalArgumentException("Can't load from "+jarPath);
		}
		// Passing true means an existing directory that is not older than the archive is left
		// untouched.
		return ExplodeJar(jarPath,targetPath,true, null);
	}
	
	/**
	 *  Each jar file entry are unzip to the directory identify by targetPath
	 */
	public static ArrayList ExplodeJar(String jarPath, String targetPath)
		throws IOException
	{
		return ExplodeJar(jarPath, targetPath, false, null);
	}

	public static ArrayList ExplodeJar(String jarPath, String targetPath, boolean verifDate)
		throws IOException
	{
		return ExplodeJar(jarPath, targetPath, verifDate, null);
	}
	
	/**
	 * Returns the File objects created for kept entries, directories included, or null when the
	 * date check skips extraction; filter keeps only entries whose absolute path ends with it, for
	 * example ".class".
	 */
	public static ArrayList ExplodeJar(String jarPath, String targetPath, boolean verifDate, String filter)
		throws IOException
	{
		File work = new File(targetPath);
		File archive = new File(jarPath);
		boolean explode = true;
		if(!work.exists())
		{
			// mkdir creates only the last path level.
			work.mkdir();
		}
		else
		{
			// Compares the directory's own timestamp: an archive modified at 1000 ms and a
			// directory at 2000 ms skips extraction.
			if(verifDate && (archive.lastModified() <= work.lastModified()))
			{
				explode = false;
			}
		}
		
		ArrayList fileList=null;
		if(explode)
		{
			boolean verifSign = false;
			int size = 4096;
			byte[] buf = new byte[size];

			ZipInputStream zin = new ZipInputStream(new FileInputStream(archive));
			File item = null;
            FileOutputStream out = null;
			try
			{
				ZipEntry entry = null;
				fileList = new ArrayList();
				while((entry=zin.getNextEntry())!=null)
				{
					// Entry names always use '/', so they are converted to the platform separator
					// before resolving against the target.
					item = new File(work, entry.getName().replace('/', File.separatorChar));
					String rootPath = work.getCanonicalPath();
					String itemPath = item.getCanonicalPath();
					// Canonical paths resolve "..": an entry "../x" under root "/t" resolves to
					// "/x", fails both tests and aborts the whole extraction with IOException.
					if(!itemPath.equals(rootPath) && !itemPath.startsWith(rootPath + File.separator))
						throw new IOException("Entry outside target directory: " + entry.getName());
					
                    if(filter != null && !item.getAbsolutePath().endsWith(filter))
                    {
                        // Filtered entries are neither created on disk nor added to the returned
                        // list.
                        continue;
                    }
					
					fileList.add(item);
					if(entry.isDirectory())
					{
						// create the directory
						item.mkdir();
					}
					else
					{
						// unzip the file, overwritten if it exists
						try
                        {
                            // createNewFile returns false for an existing file, which is then
                            // truncated by the FileOutputStream below; an IOException here means
                            // the parent folders are missing, so they are created and the call
                            // retried.
                            item.createNewFile();
                        }
                        catch(IOException ex)
                        {
                            // parent directory missing
                            boolean b = new File(item.getParent()).mkdirs();
                            if(!b) throw ex;
                            item.createNewFile();
                        }   
                        
						out = new FileOutputStream(item);
                       
						int len=0;
						// zin.read returns -1 at the end of the current entry, not the end of the
						// archive, so each file gets only its own bytes.
						while((len=zin.read(buf,0,size))!=-1)
						    out.write(buf,0,len);
						out.close();
					}
				}
				
				zin.close();
			}
			catch(IOException x)
			{
			    // cleanup
			    if(zin != null) zin.close();
                // Streams are closed before the original exception is rethrown to the caller.
                if(out != null) out.close();
			    
				throw x;
			}
		}
		return fileList;
	}    

	/**
	 * Passing dir as the root makes entry names relative to it; the returned list holds the
	 * collected path strings, minus a manifest file that CreateJar removes from it.
	 */
	public static List CreateJar( String jarName, String dir ){
		ArrayList l = new ArrayList();
		listFileOnly(dir, l);
		CreateJar(jarName, l, dir);
		return l;
	}

	// recursively collects the paths of all regular files under dir
	private static void listFileOnly(String dir, List l){
		File[] files = new File(dir).listFiles();
		for( int i = 0; (files != null) && (i < files.length); i++ ){
			// Each path starts with dir, which lets CreateJar strip exactly rootDirectory.length()
			// characters.
			String s = dir + File.separator + files[i].getName();
			if( files[i].isDirectory() ){
				listFileOnly(s, l);
			} else {
				l.add(s);
			}
		}
	}
	
    /**
		Create a jar using the list of objects.
	*/
    public static String CreateJar( String jarName, List fileList )
    {
        // Without a root, entry names are the full paths with a leading separator removed.
        return CreateJar(jarName,fileList,null);
    }
    
    
    /**
	Create a jar using the list of objects.
     */
    public static String CreateJar( String jarName, List fileList, String rootDirectory )
    {
        // Returns null without creating anything for a null name or a null or empty list;
        // otherwise returns jarName even when writing failed, since errors are only printed.
        if(jarName == null)
            return null;
        if(fileList == null)
            return null;
        if(fileList.size() == 0)
            return null;
        
        // get manifest
          Manifest manifest = new Manifest();
	      // Finds the first element whose relative name matches META-INF/MANIFEST.MF
	      // case-insensitively, loads it as the manifest and removes it from the caller's list; on
	      // a load failure the default empty manifest is kept and the element stays in the list.
	      for(int i = 0; i<fileList.size(); i++)
	      {
	          Object o = fileList.get(i);
	          String fileName = (o instanceof File) ? ((File)o).getPath() : String.valueOf(o);
	          String name = fileName;
	          if(rootDirectory != null)
	            name = (fileName.substring(rootDirectory.length()));
	          if(name.startsWith(File.separator))
	              name = name.substring(File.separator.length());
	          
	          if(name.replace(File.separatorChar, '/').equalsIgnoreCase("META-INF/MANIFEST.MF"))
	          {
		      try
		      {
		          manifest = new Manifest(new FileInputStream(fileName));
			  fileList.remove(i);
			  i--;
		      }
		      catch(IOException ioe)
		      {
		          ioe.printStackTrace();
		      }  
		      break;
	          }
	      }

        JarOutputStream jar = null;
        try
        {
            // The constructor writes the manifest as the first entry.
            jar = new JarOutputStream(new FileOutputStream(jarName), manifest);
            try
            {
                byte[] buffer = new byte[1024];
                for(int i = 0; i<fileList.size(); i++)
                {
                    Object obj = fileList.get(i);
                    try
                    {
                        FileInputStream file;
                        String fileName;
                        if(obj instanceof File)
                        {
                             // Missing File objects are skipped silently; a String path that does
                             // not exist makes FileInputStream throw, reported as JAR3.
                             if(!((File)obj).exists())
                                continue;
                            file = new FileInputStream((File)obj);
                            fileName = ((File)obj).getPath();
                        }
                        else
                        if(obj instanceof String)
                        {
                            file = new FileInputStream((String)obj);
                            fileName = (String)obj;
                        }
                        else
                            continue;
                        try
                        {
                            String name = fileName;
                            if( rootDirectory != null )
                                name = (fileName.substring(rootDirectory.length()));
                             if( name.startsWith(File.separator) )
                                 name = name.substring(File.separator.length());
                            JarEntry entry = new JarEntry( name.replace(File.separatorChar, '/') );

                            jar.putNextEntry(entry);

                            int bytesRead;

                            while ((bytesRead = file.read(buffer)) != -1)
                            {
                              jar.write(buffer, 0, bytesRead);
                            }
                        }
                        catch( Exception ex )
                        {
                            // A failure while writing one entry is printed and the loop moves on
                            // to the next file.
                            System.err.println("JAR1 " + ex);
                        }
                        finally
                        {
                            // Each input file is closed whether or not its entry was written.
                            file.close();
                        }

                    }
                    catch( ZipException ex )
                    {
                        System.err.println("JAR2 " + ex);
                    }
                    catch( IOException ex )
                    {
                        System.err.println("JAR3 " + ex);
                    }

                }
            }
            finally
            {
                // Closing the jar writes the archive's central directory.
                jar.close();
            }
        }
        catch( Exception ex )
        {
            System.err.println("JAR4 " + ex);
        }
	return jarName;
    }
	
	public static byte[] getContent(String jarName, String entryName) {
		return getContent(new File(jarName),entryName);
	}

	/**
	 * Returns the bytes of the first non-directory entry whose name equals entryName exactly
	 * ('/'-separated as stored), or null when none matches or any exception occurs.
	 */
	public static byte[] getContent(File jarFile, String entryName) {
		byte[] buff = null;
		try {
			ZipInputStream zin = new ZipInputStream(new FileInputStream(jarFile));
			ZipEntry entry = null;
			while((entry=zin.getNextEntry())!=null) {
				if(entry.getName().equals(entryName) && !entry.isDirectory()) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					int len = 0;
					byte[] buf = new byte[4096];
					while((len=zin.read(buf,0,4096))!=-1)
						out.write(buf,0,len);
					buff = out.toByteArray();
					break;
				}
			}
			zin.close();
		} catch(Exception x) {
		}
		return buff;
	}

	/**
	 * Writes the first matching file entry to targetFile; when nothing matches no file is created,
	 * and I/O errors reach the caller.
	 */
	public static void explodeJar(File jarFile, String entryName, File targetFile) 
		throws IOException
	{
		ZipInputStream zin = new ZipInputStream(new FileInputStream(jarFile));
		ZipEntry entry = null;
		while((entry=zin.getNextEntry())!=null) {
			if(entry.getName().equals(entryName) && !entry.isDirectory()) {
				FileOutputStream out = new FileOutputStream(targetFile);
				int len = 0;
				byte[] buf = new byte[4096];
				while((len=zin.read(buf,0,4096))!=-1)
					out.write(buf,0,len);
				out.close();
				break;
			}
		}
		zin.close();
	}
        
	public static void main(String[] args) 
		throws Exception
	{
		// Prints each file entry name of the jar named by the first argument, in brackets, to
		// standard error.
		ArrayList list = JarUtility.ListJar(args[0]);
		for(int i=0;i<list.size();i++)
			System.err.println("["+list.get(i)+"]");
	}

}
