package zenvizo.connector.manager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

import zenvizo.util.Cipher;

/**
 * Holds User/Passwords informaton for a resource manager.
 */
public class ResourceSecurity extends AbstractResourceSecurity {
   Properties [] properties;
   HashMap map;// holds caller entries
   HashMap map2slot;// holds slot mappings
   boolean credentials = false;
   Properties src;
   String [] labels;
   String param;
   String nl = System.getProperty("line.separator");
   private boolean alreadyLoaded;
   /**
    * default constructor.
    */
   public ResourceSecurity () {
      super();
      map = new HashMap();
      map2slot = new HashMap();
      src = new Properties();
   }

   // This is just to load the coredata if needed
   public ResourceSecurity (InputStream is) throws IOException {
      super();
      map = new HashMap();
      map2slot = new HashMap();
      src = new Properties();
      src.load(is);
      alreadyLoaded = true;
   }

   /**
    * Creates ResourceSecurity information in memory, from an initial properties file.
    * The items of each line will be separated by spaces.
    * Passwords may be encrypted.
    * Only caller names will be used during mapping.
    */
   @Override
   public void create (String param) throws javax.resource.spi.SecurityException {
      if (src == null) {
         throw new SecurityException("Properties not loaded");
      }
      this.param = param;
   // Only one properties file, delivered at start time
   if (!alreadyLoaded && param != null) {
        try {
	  FileInputStream fis = new FileInputStream(param);
	  src.load(fis);
        } catch (IOException e) {
          throw new SecurityException(e.getMessage());
        }
   }
   // We must rearrange entries into a tree map, because
   // the enumerator doesn't preserve the order, the properties
   // come in random order (order by hash), so multiple map.get()
   // would not retrieve always the "same" order.
   TreeMap tm = new TreeMap();
   String define = null;
   Enumeration en = src.propertyNames();
   while (en.hasMoreElements()) {
      String l = (String)en.nextElement();
      if (l.equals("define"))
	 define = src.getProperty(l);
      else
         tm.put(l,src.getProperty(l));
   }
   int idxC=-1;
   int idxD=-1;
   int idxU=-1;
   int idxP=-1;

   // fix definitions
    if (define != null) {
      StringTokenizer st = new StringTokenizer(define);
      ArrayList def = new ArrayList();
      int i=0;
         while (st.hasMoreTokens()) {
         String s = st.nextToken();
         def.add(s);
         if ("caller".equals(s))
            idxC = i;
             else
               if ("device".equals(s))
                  idxD = i;
                else
                  if ("USER".equals(s))
                     idxU = i;
                  else
                     if ("PASS".equals(s))
                        idxP = i;
                i++;
           }

      if (idxC == -1 || idxD == -1 || idxU == -1 || idxP == -1)
         throw new SecurityException ("define: labels 'caller' 'device' 'USER' and 'PASS' must be defined");

      labels = (String [])def.toArray(new String[def.size()]);

    }
    else  {
      labels = new String[5];
      labels[0] = "device";
      labels[1] = "caller";
      labels[2] = "USER";
      labels[3] = "dummy";
      labels[4] = "PASS";
   }


   Properties p;
   ArrayList l = new ArrayList();
   Iterator it = tm.keySet().iterator();
   while (it.hasNext()) {
      p = new Properties();
      String k = (String)it.next();
      String s = (String)tm.get(k);
      StringTokenizer st = new StringTokenizer(s);
      int i=0;
         while (st.hasMoreTokens()) {
         s = st.nextToken();
         if (s.equals("-"))
            s = null;
         if (s != null) {
            if (define == null) {
                  switch(i) {
                  case 0:
                     p.setProperty("device",s);
                     break;
                  case 1:
                     p.setProperty("caller",s);
                     break;
                  case 2:
                     p.setProperty("USER",s);
                     break;
                  case 3:
                     // Compatibility with old data files using a "dummy" column:
                     // just decode, and if JP prefix, discard it ;
                     String clear=null;
                     try {
                        clear = Cipher.decrypt("WL",s);
                        if (clear.startsWith("JP"))
                        clear = clear.substring(2);
                    else
                        clear = s;
                     }catch (Exception e) {
                        clear = s;
                     }
                     p.setProperty("PASS",clear);
                     break;
                  case 4:
                     p.setProperty("PASS",s);
                     break;
                  }
            } else {
               if (i == idxP) {
                 // same decoding as the compatibility case above
            String clear = null;
                  try {
                     clear = Cipher.decrypt("WL",s);
                     if (clear.startsWith("JP"))
                        clear = clear.substring(2);
                     else
                        clear = s;
                  }catch (Exception e) {
                     clear = s;
                  }
                 p.setProperty("PASS",clear);
           } else {
                    try {
                        p.setProperty(labels[i],s);
                    } catch (Exception e) {
                       System.err.println("param " + s + " not defined in define (" + labels + ")");
                       e.printStackTrace();
                    }
                 }
           }
         }
         i++;
      }
      l.add(p);
   }

   properties = (Properties [])l.toArray(new Properties[l.size()]);

   for (int i=0; i<properties.length; i++) {
      String key = properties[i].getProperty("caller");
      if (key == null) {
       map.clear();
       break;
      }
      if (properties[i].getProperty("USER") != null)
        credentials = true;
      map.put(key,properties[i]);
      map2slot.put(key,""+i);
   }
}



   @Override
   public void cleanup() throws javax.resource.spi.SecurityException {
   }

  /**
  * Gets attributes for the principal name passed (caller).
  * @param caller The caller name (principal name)
  * @throws javax.resource.spi.SecurityException
  * @return A Properties object that contains all attributes matching the caller name
  */
  @Override
  public Properties getAttributes(String caller) throws javax.resource.spi.SecurityException{
    if (caller == null)
      return null;
    Properties p = (Properties) map.get(caller);
    if (p != null)  {
      return p;
    } else {
      throw new IllegalArgumentException(caller + ": caller entry not found");
    }
  }

  /**
  * Gets all attributes for the internal slot index.
  * @param idx Index value
  * @throws javax.resource.spi.SecurityException
  * @return A Properties object that contains all group attributes
  */
  @Override
  public Properties getAttributes(int idx) throws javax.resource.spi.SecurityException{
    if (idx >= properties.length)
      throw new IllegalArgumentException(idx + ": index entry not found");
    return properties[idx];
  }

  /**
  * @return true if this object is mapped.
  */
  @Override
  public boolean isMapped() {
    return (map.size() > 0);
  }

    /**
    * @return number of entries.
   */
   @Override
   public int size() {
      return properties == null ? 0 : properties.length;
   }

   /**
    * Gets the groups of properties for this manager.
    */
   @Override
   public Properties [] getAttributes() {
      return properties;
   }

    /**
    * Sets attributes for this resource security.
   * These are not committed, you must call commit() to store them.
   */
   @Override
   public void setAttributes(Properties [] p)  {
      properties = p;
   }

   /**
    * True if for logic reasons this ResourceSecurity should not have
    * alterations.
    * @see #isAlterable
    */
   @Override
   public boolean isReadOnly() {
      return false;
   }
   /**
    * True if the attributes can be changed.
    */
   @Override
   public boolean isAlterable() {
      return true;
   }

    /**
    * Gets the names of the columns for the properties.
   * @see #setMetaData
    */
   @Override
   public String [] getMetaData()  {
    return labels;
   }

    /**
    * Sets metadata labels (attribute names).
    * Each data entry will contain an array of Strings of the same length.
   * Labels then, will map to each of the strings for each entry.
    * The : "caller", "device", "USER" and "PASS" must all be defined.
   * @param l Labels
   * @see #getMetaData
   */
   @Override
   public void setMetaData(String [] l)  {
         if (l == null || l.length < 4)
            throw new IllegalArgumentException("caller, device, USER and PASS are mandatory");
         int check = 0;
         for (int i=0; i<l.length; i++) {
            if ("caller".equals(l[i]))
               check++;
            else
               if ("device".equals(l[i]))
                  check++;
               else
                  if ("USER".equals(l[i]))
                     check++;
                  else
                     if ("PASS".equals(l[i]))
                        check++;
           }
         if (check < 4)
            throw new IllegalArgumentException("caller, device, USER and PASS are mandatory");
         labels = l;
    }

  /**
  * Sets specified index properties.
  * Checking for nulls in input parameters will be checked when storing.
  */
  @Override
  public void setAttributes (int slot, Properties p) {
      if (p == null) p = new Properties();
    if (slot < 0)
        throw new IllegalArgumentException();
    if (slot >= properties.length) {
       Properties [] np = new Properties[slot+1];
       for (int i=0; i<properties.length; i++)
         np[i] = properties[i];
       for (int i=properties.length; i<slot; i++)
         np[i] = new Properties();
       np[slot] = p;
       properties = np;
    } else
      properties[slot] = p;
  }

  /**
  * Removes index properties.
  */
  @Override
  public void removeAttributes (int slot) {
    if (slot < 0 || slot >= properties.length)
      throw new IllegalArgumentException();
    Properties [] np = new Properties[properties.length-1];
    for (int i=0; i<slot; i++)
      np[i] = properties[i];
    for (int i=slot; i<np.length; i++)
       np[i] = properties[i+1];
    properties = np;
  }

  /**
  * Sets new attributes for this caller name.
  * Each piece of information will be separated by a space when stored
  * (is not allowed to use spaces within any of the attributes).
   * @see #setMetaData
  */
  @Override
  public void setAttributes (String caller, Properties p) {
     if (p.getProperty("caller") == null)
        throw new IllegalArgumentException("Properties must define a caller");
     String s = (String)map2slot.get(caller);
     if (s == null) {
        int i = size();
        setAttributes(i,p);
         map.put(caller,p);
         map2slot.put(caller,""+i);
     } else {
        int i = Integer.parseInt(s);
        setAttributes(i,p);
        map.put(caller,p);
     }
  }

   /**
    * Removes the properties attached to this caller name.
    */
   @Override
   public void removeAttributes(String caller) {
      String s = (String)map2slot.get(caller);
      if (s == null)
         throw new IllegalArgumentException(caller + ": caller does not exists");
      int i = Integer.parseInt(s);
      removeAttributes(i);
      map.remove(caller);
      map2slot.remove(caller);
      Iterator it = map2slot.keySet().iterator();
      while (it.hasNext()) {
         Object k = it.next();
         int j = Integer.parseInt((String)map2slot.get(k));
         if (j > i)
            map2slot.put(k,""+(j-1));
      }
   }

  /**
  * Writes the stored information to the properties file.
  * @throws javax.resource.spi.SecurityException
  */
  @Override
  public void commit() throws javax.resource.spi.SecurityException {
    Properties prop = new Properties();
    StringBuffer sb = new StringBuffer();
    for (int i=0; i<labels.length; i++) {
        if (sb.length() > 0) sb.append(" ");
        sb.append(labels[i]);
    }
    prop.put("define",sb.toString());
    for (int j=0; j<properties.length; j++) {
        sb = new StringBuffer();
       for (int i=0; i<labels.length; i++) {
         if (sb.length() > 0) sb.append(" ");
         String s = properties[j].getProperty(labels[i]);
         if ("PASS".equals(labels[i]) && s != null)
             s = Cipher.crypt("WL","JP"+s);
         if (s == null || s.length() == 0) s = "-";
         sb.append(s);
       }
       String num = ""+(j+1);
       while (num.length() < 3) num = "0" + num;
         prop.put("credential."+num,sb.toString());
    }

    try {
      FileOutputStream fos = new FileOutputStream(param);
      String s = "Security Attributes (" + size() + " entries)";
      prop.store(fos,s);
      fos.close();
      } catch (IOException e) {
       throw new SecurityException(e.getMessage());
     }
  }

}// ResourceSecurity
