/*
 * Builds an XML DTD as a string from an NDList tree. The DTD is wrapped in an internal DOCTYPE
 * named after the root list or, when setFormat has set the external flag, is preceded by an XML
 * declaration instead. convert resets the shared buffer and name map, then generateElement walks
 * the tree depth first. Each list emits a content model from its distinct child names, then
 * declares each child name the first time it appears anywhere in the tree. Later occurrences of a
 * name are only checked against the class recorded for it.
 */
package zenvizo.convert;

import java.util.HashMap;
import java.util.Properties;

import zenvizo.data.NDEntry;
import zenvizo.data.NDList;

/**
 * Java Object to Java Document Type Definition converter.
 * This class generates an XML Document Type Definition (DTD) from a zenvizo
 * NDList. With the format option "external" set to "true" an external DTD
 * starting with an XML declaration is generated instead of an internal
 * DOCTYPE declaration. Leaf values are modeled with #PCDATA, exceptions
 * as (localizedMessage, message). Attributes are not supported.
 * <P>
 * The output mime selects between "application/xml" and "text/xml";
 * the default is "application/xml".
 */
public class JavaDTD extends AbstractConverter implements Converter
   {
   static final String[] inType = { "zenvizo.data.NDList" };
   static final String[] outType = { "java.lang.String" };
   static final String[] outMime = { "application/xml", "text/xml" };
   /**
    * Set of class names treated as #PCDATA leaf values; only its keys matter, and they decide
    * whether a repeated leaf name is accepted.
    */
   static HashMap pcdataVals;
   static final String[] pcdv = {  "java.lang.String", "java.lang.Double",
         "java.lang.Float", "java.lang.Integer", "java.lang.Long",
         "java.lang.Boolean", "java.lang.Byte",    "java.lang.Character",
         "java.lang.Short" };
   /**
    * Output buffer and per-call state, replaced by each convert call, so one instance must not run
    * two conversions at once.
    */
   StringBuffer dtd;
   boolean external;
   /**
    * Maps each element name seen anywhere in the tree to the class name of its first value; a null
    * value is recorded as java.lang.String.
    */
   HashMap entries;

   static
      {
      pcdataVals = new HashMap();
      for (int i = 0; i < pcdv.length; i++)
         pcdataVals.put(pcdv[i], "");
      }

   /**
    * Constructor.
    */
   public JavaDTD()
      {
      super();
      setAccepted("in", "type", inType);
      setAccepted("out", "type", outType);
      setAccepted("out", "mime", outMime);
      }

   @Override
   public void setFormat(String f)
      {
      Properties p =
         zenvizo.data.NDList.ParseProperties(f);
      try
         {
         // A missing external property makes getProperty return null, and the resulting
         // NullPointerException is caught to clear the flag; any other value leaves the flag as it
         // was.
         if (p.getProperty("external").equals("true"))
            external = true;
         } catch (Exception ex)
         {
         external = false;
         }
      }

   Object convert(NDList in, String mi, Object oo, String mimeClass)
      {
      // A null mime passes this check and is treated like the two supported XML types.
      if (mimeClass != null
            && !mimeClass.equals("application/xml")
            && !mimeClass.equals("text/xml"))
         throw new IllegalArgumentException("Unsupported mime:" + mimeClass);

      if (external)
         dtd = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n");
      else
         {
         dtd = new StringBuffer("<!DOCTYPE ");
         dtd.append(in.getName()).append(" [\n");
         }
      // A fresh map keeps type records from an earlier conversion from carrying over.
      entries = new HashMap();
      generateElement(in, null);
      if (!external)
         dtd.append("]>\n");
      return dtd.toString();
      }

   @Override
   public Object convert(Object in, Object oo)
      {
      // The two-argument form always asks for application/xml.
      return convert((NDList)in, null, oo, "application/xml");
      }

   @Override
   public Object convert(Object in, String mi, Object oo, String mo)
      {
      return convert((NDList)in, mi, oo, mo);
      }

   void generateElement(Object in, String elemName)
      {
      if (in instanceof NDEntry)
         {
         NDEntry ent = (NDEntry) in;
         Object val  = ent.getValue();
         if (val instanceof NDList)
            {
            generateElement(val, ent.getName());
            }
         else if (val instanceof Exception)
            {
            dtd.append("<!ELEMENT ").append(ent.getName());
            dtd.append(" (localizedMessage, message)>\n");
            dtd.append("<!ELEMENT localizedMessage (#PCDATA)>\n");
            dtd.append("<!ELEMENT message (#PCDATA)>\n");
            }
         else
            {
            dtd.append("<!ELEMENT ").append(ent.getName());
            dtd.append(" (#PCDATA)>\n");
            }
         }
      else if (in instanceof NDList)
         {
         NDList ndl = (NDList) in;
         // An unnamed list takes the name of the entry that holds it.
         String en = (ndl.getName() != null) ? ndl.getName() : elemName;
         dtd.append("<!ELEMENT ");
         dtd.append(en).append(" (");
         int size = ndl.size();
         HashMap localEntries = new HashMap();
         // Example: entries item="a", item="b", qty=3 give the model (item, qty); the second item
         // is skipped through localEntries, and only first occurrences get a separating comma; a
         // child whose value is a list is marked with * as repeatable.
         for (int i = 0; i < size; i++)
            {
            NDEntry ent = (NDEntry) ndl.get(i);
            String name = ent.getName();
            Object val  = ent.getValue();
            if (localEntries.get(name) == null)
               {
               if (i != 0)
                  dtd.append(", ");
               dtd.append(name);
               if (val instanceof NDList)
                  dtd.append('*');
               localEntries.put(name, name);
               }
            }
         dtd.append(")>\n");

         for (int i = 0; i < size; i++)
            {
            NDEntry ent = (NDEntry) ndl.get(i);
            Object val  = ent.getValue();
            String name = ent.getName();
            // A name already declared elsewhere is not declared again, and its new value must
            // match: a list needs the same class as the first value, an exception passes
            // unchecked, and any other value needs both a leaf class and a leaf recorded type;
            // null values skip the check.
            if (entries.get(name) != null)
               {
               if (val != null)
                  {
                  String type = (String) entries.get(name);
                  if (val instanceof NDList)
                     {
                     if (!type.equals(val.getClass().getName()))
                        throw new IllegalArgumentException
                           ("Incompatible types " + type + " and "
                               + val.getClass().getName() + " for " + name);
                     }
                  else if (val instanceof Exception)
                     {
                     }
                  else
                     {
                     if (pcdataVals.get(val.getClass().getName()) == null)
                        throw new IllegalArgumentException
                           ("Unsupported type " + val.getClass().getName()
                            + " for " + name);
                     if (pcdataVals.get(type) == null)
                        throw new IllegalArgumentException
                           ("Incompatible types " + type + " and "
                               + val.getClass().getName() + " for " + name);
                     }
                  }
               }
             else
               {
                try
                     {
                     // getClass throws for a null value, which is then recorded as
                     // java.lang.String.
                     entries.put(name,val.getClass().getName());
                     }  catch (NullPointerException x)
                     {
                      entries.put(name, "java.lang.String");
                      }
               // Lists recurse with this entry's name as fallback element name; other values go
               // through the entry branch, which emits a #PCDATA or exception declaration.
               if (val instanceof NDList)
                  generateElement(val, name);
               else
                  generateElement(ent, null);
               }
            }
         }
      }
   }
