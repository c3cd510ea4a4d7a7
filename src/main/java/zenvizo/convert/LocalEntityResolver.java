/*
 * Resolves external XML entities such as DTDs from local directories and class path resources,
 * matching on the last path segment of the system id. The first constructor call builds the
 * shared, static list of search directories under a lock, and later instances reuse it.
 * resolveEntity checks a byte cache keyed by system id, then searches each directory in order. If
 * nothing is found, it defers to a SAX DefaultHandler, whose null result becomes a
 * SAXParseException.
 */
package zenvizo.convert;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Entity resolver that looks up external entities locally, to avoid the
 * performance penalties of fetching them from external repositories.
 * It first searches the zenvizo/server/deploy/dtd directory found through
 * the class path of zenvizo/server/deploy/DeployDescriptor.class, then the
 * directories of the colon delimited xml.dtd.directory system property.
 */

public class LocalEntityResolver implements EntityResolver
   {
   static Object lock = new Object();
   static String dtd;
   static DefaultHandler resolver;
   static String[] dtdDepot;
   /**
    * Cache of entity bytes keyed by system id, guarded by synchronizing on the map itself.
    */
   static HashMap entities = new HashMap();
   
   public LocalEntityResolver()
      {
      synchronized (lock)
         {
         if (resolver == null)
            {
            resolver = new DefaultHandler();
            dtd = System.getProperty("xml.dtd.directory");
            ArrayList lst = new ArrayList();
            
            // Add internal directory pointer.
            
            String internal = DeployDescriptor.getClassPath(DeployDescriptor.class);
            // Inside a jar the directory stays relative so it can be looked up as a class loader
            // resource; for a file URL the dtd subdirectory is appended and the "file:" scheme is
            // stripped, so "file:/opt/app/classes/" becomes
            // "/opt/app/classes/zenvizo/server/deploy/dtd/".
            if (internal.startsWith("jar:file:"))
               internal = "zenvizo/server/deploy/dtd/";
            else if (internal.startsWith("file:"))
               {
               internal += "zenvizo/server/deploy/dtd/";
               internal = internal.substring(5);
               }
            lst.add(internal);
            
            // Add alternatives.
            
            if (dtd != null)
               {
               StringTokenizer st = new StringTokenizer(dtd,":");
               while (st.hasMoreTokens())
                  lst.add(StringUtility.parseSystemProperty(st.nextToken()));
               }
            else
               dtd = internal;
            
            // The internal directory was added first, so it takes precedence over the property's
            // entries.
            dtdDepot = (String[])lst.toArray(new String[0]);
            }
         }
      }

   @Override
   public InputSource resolveEntity(String publicId, String systemId)
               throws SAXException
      {
      if (dtdDepot != null)
         {
         boolean store=false;
         byte[] content = null;
   
         synchronized (entities)
            {
            content=(byte[]) entities.get(systemId);
            }
         if (content == null)
            try
              {
              URLParser url = new URLParser (systemId);
              String file = url.getFile();
              // Only the file name is matched, so a system id whose path is /dtds/web.dtd is
              // looked up as web.dtd in every directory.
              int slash = file.lastIndexOf("/");
              if ( slash != -1 )
                 file = file.substring( slash + 1 );
   
              for (int i = 0; i < dtdDepot.length; i++)
               {
               // Each directory is tried first as a class loader resource, then as a plain
               // readable file; the first hit ends the search.
               content = FileContent.getResourceContent
                  (dtdDepot[i], file, getClass().getClassLoader());
               if (content == null)
                  {
                  File cf = new File(dtdDepot[i], file);
                  if (cf.exists() && cf.canRead())
                     {
                     try
                        {
                        content = FileContent.getContent(cf);
                        }  catch (Exception fx) {fx.printStackTrace();}
                     }
                  }
               if (content!=null) break;
               }
            } catch (Exception x)
               {
               x.printStackTrace();
               }
         else store=false;
         if (content!=null)
            {
            if (store)
               synchronized (entities) { entities.put(systemId, content); }
            InputSource is = new InputSource(new ByteArrayInputStream(content));
            is.setSystemId(systemId);
            is.setPublicId(publicId);
            return is;
            }
         }
      
      
      // Subclasses skip this message; the failure message in the catch below is printed
      // regardless.
      if ( LocalEntityResolver.class.equals(getClass()) )
         System.err.println("ENTITY (external) not found locally : " + systemId + " in : " + dtd);
      
      try
         {
         // DefaultHandler returns null here per SAX, so this path ends in the SAXParseException
         // below with line and column zero.
         InputSource is = resolver.resolveEntity( publicId, systemId );
         if ( is == null )
            throw new SAXParseException
               ( "Entity not found", publicId, systemId, 0, 0 );
   
         return is;
         } catch ( SAXException x )
            {
   
            System.err.println("ENTITY (external) not found locally : " + systemId + " in : " + dtd);
            
            throw x;
            } catch ( Exception x )
               {
               x.printStackTrace();
               throw new SAXException( x.toString() );
               }
      }
   }
