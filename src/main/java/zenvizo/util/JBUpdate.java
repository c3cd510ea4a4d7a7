/*
 * Applies a downloaded update package when an instance is constructed, or asks for the package to
 * be downloaded again. The constructor opens the log, reads the expected zip name, size and MD5
 * from update.properties, and checks the zip on disk against them. If the zip matches,
 * processUpdate installs its lib/, common/ and apps/ entries in three passes over one entry list.
 * Otherwise restartDownload starts a CheckUpdate built from download.properties. Both helpers
 * write to the shared log writer, which exists only while the constructor runs, so they must be
 * called from it.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import zenvizo.tools.CheckUpdate;
import zenvizo.tools.MD5Sum;

public class JBUpdate 
{
	/**
	 * Log writer created with autoflush at the start of the constructor and closed in its finally
	 * block; restartDownload and processUpdate both write to it, so calling them after
	 * construction would write to a closed writer.
	 */
	PrintWriter out;
	
	public JBUpdate()
	{
		String zip = null;
		try
		{
			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append(File.separatorChar).append("logs");
			sb.append(File.separatorChar).append("update.log");
			// FileOutputStream without append truncates update.log on every run; if the logs
			// directory is missing this throws and the catch below runs while out is still null.
			out = new PrintWriter(new FileOutputStream(new File(sb.toString())),true);
			sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append(File.separatorChar).append("update");
			sb.append(File.separatorChar).append("update.properties");
			File file = new File(sb.toString());
			if(!file.exists())
			{
				// Without a pending-update description there is nothing to verify, so the only
				// step left is to try to resume a download.
				restartDownload();
				return;
			}
			
			Properties p = new Properties();
			p.load(new FileInputStream(file));
			zip = p.getProperty("zip");
			File zipFile = new File(zip);
			// A relative zip name is resolved under base/update, while an absolute one is used as
			// given.
			if(!zipFile.isAbsolute())
			{
				sb = new StringBuilder(System.getProperty("zenvizo.base"));
				sb.append(File.separatorChar).append("update");
				sb.append(File.separatorChar).append(zip);
				zipFile = new File(sb.toString());
			}
			// The size property must be present and parse as an int, otherwise the
			// NumberFormatException ends up in the catch below; a file longer than
			// Integer.MAX_VALUE bytes cannot match it.
			int size = Integer.parseInt(p.getProperty("size"));
			String md5 = p.getProperty("md5");
			// The "-" placeholder stays when the file is missing or has the wrong length, so no
			// MD5 is computed for a file that will be rejected and the comparison below fails.
			String localMd5 = "-";
			if(zipFile.exists() && zipFile.length() == size) 
				localMd5 = MD5Sum.getFileMD5Sum(zipFile);
			System.out.println("Update: zip="+zip+" ("+zipFile.exists()+")");
			System.out.println("Update: size="+size+" ("+(zipFile.exists()?zipFile.length():-1)+")");
			System.out.println("Update: md5="+md5+" ("+localMd5+")");
			out.println("zip file="+zip+" ("+zipFile.exists()+")");
			out.println("zip size="+size+" ("+(zipFile.exists()?zipFile.length():-1)+")");
			out.println("zip md5="+md5+" ("+localMd5+")");
			// All three checks must hold: for example a declared size of 1000 with a 999-byte file
			// on disk skips MD5 entirely and leads to restartDownload.
			if(zipFile.exists() && zipFile.length() == size && md5.equals(localMd5))
			{
				processUpdate(zipFile);
			}
			else
			{
				restartDownload();
			}
		}
		catch(Throwable t)
		{
			System.err.println("Error in update: zip="+zip);
			t.printStackTrace();
			if(out != null)
			{
				out.println("Error in update: zip="+zip);
				t.printStackTrace(out);
			}
		}
		finally
		{
			if(out != null)
			{
				out.flush();
				out.close();
			}
		}
	}
	
	/**
	 * Reads base/update/download.properties and, only when the named zip under base/update is
	 * missing or its length differs from the size property, starts a download; a file of the
	 * expected length, or an absent properties file, starts nothing.
	 */
	private void restartDownload() throws Exception
	{
		System.out.println("RESTART UPDATE DOWNLOAD...");
		out.println("RESTART UPDATE DOWNLOAD...");
		// restart download :
		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append("update");
		sb.append(File.separatorChar).append("download.properties");
		File file = new File(sb.toString());
		if(file.exists())
		{
			Properties p = new Properties();
			p.load(new FileInputStream(file));
			String zip = p.getProperty("zip");
			int size = Integer.parseInt(p.getProperty("size"));
			String url = p.getProperty("url");
			sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append(File.separatorChar).append("update");
			// Unlike update.properties, the zip here is always taken as relative to base/update.
			sb.append(File.separatorChar).append(zip);
			file = new File(sb.toString());
			if(!file.exists() || size != file.length()) 
			{
				System.out.println("Start downloading Update...");
				out.println("Start downloading Update...");
				// The "class" property must name a CheckUpdate subclass that reflection can create
				// with no arguments, otherwise an exception propagates to the constructor's catch.
				CheckUpdate update = (CheckUpdate)Class.forName(p.getProperty("class")).newInstance();
				update.setChecked(true);
				update.setNeedUpdate(true);
				update.setZipUrl(url);
				update.setZipfile(zip);
				update.setZipSize(size);
				// start is called only after every field has been set, so the instance already has
				// the URL, file name and size it needs.
				update.start();
			}
		}	
	}
	
	/**
	 * When the garbage collector reclaims the instance, this deletes update.properties, so a later
	 * JBUpdate finds no description and goes straight to restartDownload.
	 */
	public void finalize()
	{
		System.err.println("JBUpdate.finalize");
		try
		{
			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append(File.separatorChar).append("update");
			sb.append(File.separatorChar).append("update.properties");
			File file = new File(sb.toString());
			if(file.exists()) file.delete();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	/**
	 * Each pass over the entry list skips the bare "lib/", "common/" and "apps/" directory entries
	 * and every entry outside its own prefix; an IOException from any unzip step propagates to the
	 * constructor.
	 */
	private void processUpdate(File zipFile) throws IOException
	{
		System.out.println("Process UPDATE using zip "+zipFile.getAbsolutePath());
		out.println("Process UPDATE using zip "+zipFile.getAbsolutePath());
		List<String> entries = ZipUtility.ListZip(zipFile);

		// search zenvizo binaries to update
		ArrayList<File> list = new ArrayList<File>();
		// Repository jars are collected before the lib pass so that each newly written lib jar can
		// be copied over every same-named jar found there.
		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
		sb.append(File.separator).append("repository");
		File repository = new File(sb.toString());
		getZenvizoJarFiles(repository,list);
		sb = new StringBuilder(System.getProperty("zenvizo.home"));
		sb.append(File.separator).append("lib");
		File lib = new File(sb.toString());
		for(int i=0;i<entries.size();i++)
		{
			if(entries.get(i).equals("lib/") || entries.get(i).equals("common/") || entries.get(i).equals("apps/")) continue;
			if(!entries.get(i).startsWith("lib/")) continue;
			// substring(4) strips the "lib/" prefix, so an entry "lib/zenvizo-core.jar" is written
			// as zenvizo-core.jar directly in home/lib.
			ZipUtility.Unzip(zipFile, lib, entries.get(i), entries.get(i).substring(4), true);
			File jar = new File(lib,entries.get(i).substring(4));
			System.out.println("==> "+jar.getAbsolutePath()+" updated using zip entry "+entries.get(i));
			out.println(jar.getAbsolutePath()+" updated using zip entry "+entries.get(i));
			for(int j=0;j<list.size();j++)
			{
				File appJar = list.get(j);
				// Matching is by file name only, so one lib jar can be copied into several
				// repository directories; each failed copy is logged and the loop continues.
				if(appJar.getName().equals(jar.getName()))
				{
					try
					{
						FileUtility.CopyFile(jar,appJar.getParentFile());
						System.out.println("\t"+jar.getName()+" copied in "+appJar.getParentFile().getAbsolutePath());
						out.println(jar.getName()+" copied in "+appJar.getParentFile().getAbsolutePath());
					}
					catch(Throwable e)
					{
						System.out.println("Error while copying "+jar.getName()+" in directory "+appJar.getParentFile().getAbsolutePath()+" : "+e.toString());
						out.println("Error while copying "+jar.getName()+" in directory "+appJar.getParentFile().getAbsolutePath()+" : "+e.toString());
					}
				}
			}
		}
		
		sb = new StringBuilder(System.getProperty("zenvizo.home"));
		sb.append(File.separator).append("common");
		sb.append(File.separator).append("lib");
		lib = new File(sb.toString());
		boolean commonLib = false;
		for(int i=0;i<entries.size();i++)
		{
			if(entries.get(i).equals("lib/") || entries.get(i).equals("common/") || entries.get(i).equals("apps/")) continue;
			if(!entries.get(i).startsWith("common/")) continue;
			commonLib = true;
			// substring(7) strips the "common/" prefix, placing the entry under home/common/lib.
			ZipUtility.Unzip(zipFile, lib, entries.get(i), entries.get(i).substring(7), true);
			File jar = new File(lib,entries.get(i).substring(7));
			System.out.println("==> "+jar.getAbsolutePath()+" updated using zip entry "+entries.get(i));
			out.println(jar.getAbsolutePath()+" updated using zip entry "+entries.get(i));
		}
		if(!commonLib)
		{
			System.out.println("==> No common library to update");
			out.println("No common library to update");

		}
		
		sb = new StringBuilder(System.getProperty("zenvizo.home"));
		sb.append(File.separator).append("tmp");
		// The temporary directory is named after the current time in milliseconds under home/tmp
		// and is removed at the end, but only if no exception occurs before then.
		sb.append(File.separator).append(System.currentTimeMillis());
		File temp = new File(sb.toString());
		temp.mkdirs();
		sb = new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append(File.separator).append("apps");
		File apps = new File(sb.toString());
		for(int i=0;i<entries.size();i++)
		{
			if(entries.get(i).equals("lib/") || entries.get(i).equals("common/") || entries.get(i).equals("apps/")) continue;
			if(!entries.get(i).startsWith("apps/")) continue;
			ZipUtility.Unzip(zipFile, temp, entries.get(i), entries.get(i).substring(5), true);
			File zip = new File(temp,entries.get(i).substring(5));
			System.out.println("==> "+zip.getAbsolutePath()+" extracted");
			out.println(zip.getAbsolutePath()+" extracted");
			// save current application
			try
			{
				// The application name is the extracted archive name without its last extension,
				// so "report.zip" backs up base/apps/report into base/backup/report.zip; a backup
				// failure is logged and extraction still goes ahead.
				String name = zip.getName();
				int dot = name.lastIndexOf('.');
				if(dot != -1) name = name.substring(0,dot);
				sb = new StringBuilder(System.getProperty("zenvizo.base"));
				sb.append(File.separator).append("apps");
				sb.append(File.separator).append(name);
				File app = new File(sb.toString());
				sb = new StringBuilder(System.getProperty("zenvizo.base"));
				sb.append(File.separator).append("backup");
				sb.append(File.separator).append(name).append(".zip");
				ZipUtility.Zip(app, sb.toString(), 0, false);
				System.out.println("==> application "+name+" backup saved in "+sb.toString());
				out.println("application "+name+" backup saved in "+sb.toString());
			}
			catch(Exception e)
			{
				e.printStackTrace();
				e.printStackTrace(out);
			}
			System.out.println("==> extracting "+zip.getAbsolutePath()+" in "+apps.getAbsolutePath());
			out.println("extracting "+zip.getAbsolutePath()+" in "+apps.getAbsolutePath());
			// The application archive taken from the update zip is then unpacked directly into
			// base/apps.
			ZipUtility.Unzip(zip, apps, false);
			System.out.println("==> "+zip.getName()+" updated");
			out.println(zip.getName()+" updated");
		}
		FileUtility.RemoveDirectory(temp);	
	}

	/**
	 * Walks dir depth-first and adds every file named zenvizo-*.jar or boot.jar to list; a null,
	 * missing or non-directory argument adds nothing.
	 */
	private void getZenvizoJarFiles(File dir, ArrayList<File> list)
	{
		if(dir == null || !dir.exists() || !dir.isDirectory()) return;
		File[] files = dir.listFiles();
		for(int i=0;i<files.length;i++)
		{
			if(".".equals(files[i].getName()) ||"..".equals(files[i].getName())) continue;
			if(files[i].isDirectory()) getZenvizoJarFiles(files[i],list);
			else
			{
				if(files[i].getName().startsWith("zenvizo-") && files[i].getName().endsWith(".jar")) list.add(files[i]);
				else if(files[i].getName().equals("boot.jar")) list.add(files[i]);
			}
		}
	}
	
}
