/*
 * Loads per-factory credential records from a JDBC table and serves them by caller name or by slot
 * index, either from memory or by querying the database on each call. create() must run first: it
 * parses the parameter string, opens a connection, creates the table if needed, and fills the
 * properties array (and the caller map when every record has a caller). The set/remove methods
 * change only the in-memory array, and commit() writes that array back, one row per slot index.
 * Each database access opens its own connection through DriverManager and closes it before
 * returning.
 */
package zenvizo.connector.manager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import zenvizo.connector.convert.EscapeBytes;
import zenvizo.util.Cipher;
import zenvizo.util.StringParser;

/**
 * A JDBC resource adapter security handler class. 
 * The {caller/USER/PASS/device} records are stored in the RES_SEC table,
 * one row per slot of a connection factory.<br>
 */
public class JdbcResourceSecurity extends AbstractResourceSecurity {
  /**
   * The same four keys, in this order, are used in every record Properties built by create() and
   * the lookup methods.
   */
  String []labels = new String[] {"caller", "USER", "PASS", "device"};
  /**
   * Held only while a method talks to the database; each method closes it and sets it back to
   * null.
   */
  Connection conn;
  /**
   * Records indexed by slot position, in the RES_SLOT order returned by the query in create().
   */
  Properties properties[];
  HashMap map;  // caller -> record, filled when the records are mapped
  /**
   * All set by create() from the parameter string and reused by every later connection and query.
   */
  String param, driver, url, user, pass, cf;
  boolean isMapped = false;
  boolean inMemory = true;  // serve lookups from the loaded records
  
  public JdbcResourceSecurity() {
    map = new HashMap();
  }
  
  /**
   * @param par the comma separated creation parameters ("driver,url,user,pass,cf,inMemory")
   */
  public void create(String par) throws javax.resource.spi.SecurityException {
    // Fields are read in a fixed order: driver, url, user, pass, cf, inMemory.
    param = par;
    
    // load the JDBC driver
    StringParser sp = new StringParser(param, ',');
    driver = sp.nextToken();
    // The driver class name and the URL pass through EscapeBytes.convert before use; user, pass
    // and cf are taken as they are.
    driver = new String(EscapeBytes.convert(driver));
    try {
      Class.forName(driver).newInstance();
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new javax.resource.spi.SecurityException(e.getMessage());
    }
    url = sp.nextToken();
    url = new String(EscapeBytes.convert(url));
    user = sp.nextToken();
    pass = sp.nextToken();
    cf = sp.nextToken();
    try {
      // Boolean.valueOf yields true only for "true" in any case, so any other token turns
      // in-memory lookups off; the default true stays only if reading the token throws.
      inMemory = Boolean.valueOf(sp.nextToken()).booleanValue();
    } catch (Exception e) {
    }

    // opens the DriverManager connection
    try {
      // A null user opens the connection without credentials; otherwise user and pass are both
      // passed.
      if (user == null)
        conn = DriverManager.getConnection(url);
      else
        conn = DriverManager.getConnection(url, user, pass);
      // Runs before the select so the RES_SEC table exists on first use; checkTable reports its
      // own errors instead of throwing them.
      checkTable();
      PreparedStatement ps = conn.prepareStatement("select RES_NAME,RES_USER,RES_PASS,RES_DEVICE,RES_SLOT from RES_SEC where RES_CF=? order by RES_SLOT");
      ps.setString(1, cf);
      ResultSet rs = ps.executeQuery();
      ArrayList l = new ArrayList();
      while (rs.next()) {
        Properties p = new Properties();
        int i = 1;
        String s = rs.getString(i++);
	if (s != null)
	  s = s.trim();
        p.put("caller", s);
        s = rs.getString(i++);
	if (s != null)
	  s = s.trim();
        p.put("USER", s);
        s = rs.getString(i++);
	if (s != null)
	  s = s.trim();
	// Decrypted text that starts with "JP" loses that two-character prefix, which commit() adds
	// before encrypting; any other decrypted text, or a decryption failure, leaves the stored
	// value unchanged.
	String clear = null;
	try {
	  clear = Cipher.decrypt("WL", s);
	  if (clear.startsWith("JP"))
	    clear = clear.substring(2);
	  else
	    clear = s;
	} catch (Exception e) {
	  clear = s;
	}
        p.put("PASS", clear);
        s = rs.getString(i++);
	if (s != null)
	  s = s.trim();
        p.put("device", s);
        l.add(p);
      }
      ps.close();
      conn.close();
      conn = null;
      properties = (Properties [])l.toArray(new Properties[l.size()]);
      // Caller mapping is enabled only when the first record has a caller; if a later record has
      // none, the map is emptied and create returns early, so caller lookups in memory find
      // nothing.
      if (properties.length > 0 && properties[0].getProperty("caller") != null) {
	isMapped = true;
	for (int i = 0; i < properties.length; i++) {
	  String key = properties[i].getProperty("caller");
	  if (key == null) {
	    map.clear();
	    return;
	  }
	  map.put(key, properties[i]);
	} 
      }
    }
    catch (SQLException e) {
      // The password is printed as *** so it never reaches the error stream.
      System.err.println("ERROR JDBC <" + driver + "> <" + url + "> <" + user + "> <***> <" + cf + "> :");
      System.err.println(e.getMessage());
      throw new javax.resource.spi.SecurityException(e.getMessage());
    }
    catch (Exception e) {
      System.err.println("ERROR <" + driver + "> <" + url + "> <" + user + "> <***> <" + cf + ">");
      e.printStackTrace();
      throw new javax.resource.spi.SecurityException(e.getMessage());
    }
  }
  
  public void cleanup() throws javax.resource.spi.SecurityException {
    try {
      if (conn != null)
        conn.close();
    }
    catch (SQLException e) {
      throw new javax.resource.spi.SecurityException(e.getMessage());
    }
  }
  
  /**
   * Retrieves the properties associated with the input String (the caller).
   * Returns null for a null caller; throws IllegalArgumentException if it is not found
   * or a JDBC exception occurs.
   */
  public Properties getAttributes(String caller) throws javax.resource.spi.SecurityException {
    if (caller == null)
      return null;

    // In memory the lookup uses only the map, which is filled only when records are mapped, so any
    // caller that is absent, including every caller when records are unmapped, ends in
    // IllegalArgumentException.
    if (inMemory) {
      Properties p = (Properties)map.get(caller);
      if (p != null)
	return p;
      throw new IllegalArgumentException();
    }

    // Without in-memory mode each call runs a fresh query for this factory and caller and builds a
    // new record from the first matching row.
    try {
      if (user == null)
        conn = DriverManager.getConnection(url);
      else
        conn = DriverManager.getConnection(url, user, pass);
      PreparedStatement ps = conn.prepareStatement("select RES_USER,RES_PASS,RES_DEVICE from RES_SEC where RES_CF=? and RES_NAME=?");
      ps.setString(1, cf);
      ps.setString(2, caller);
      ResultSet rs = ps.executeQuery();
      Properties p = null;
      if (rs.next()) {
        p = new Properties();
        p.put("caller", caller);
        int i = 1;
        String s = rs.getString(i++);
	if (s != null)
	  s = s.trim();
        p.put("USER", s);
        s = rs.getString(i++);
	if (s != null)
	  s = s.trim();
	String clear = null;
	try {
	  clear = Cipher.decrypt("WL", s);
	  if (clear.startsWith("JP"))
	    clear = clear.substring(2);
	  else
	    clear = s;
	} catch (Exception e) {
	  clear = s;
	}
        p.put("PASS", clear);
        s = rs.getString(i++);
	if (s != null)
	  s = s.trim();
        p.put("device", s);
      }
      ps.close();
      conn.close();
      conn = null;
      if (p == null)
	throw new IllegalArgumentException();
      return p;
    }
    catch (SQLException e) {
      System.err.println("ERROR JDBC <" + driver + "> <" + url + "> <" + user + "> <***> <" + cf + "> :");
      System.err.println(e.getMessage());
      // Database failures reach the caller as IllegalArgumentException, the same as a caller that
      // was not found, not as SecurityException.
      throw new IllegalArgumentException();
    }
    catch (Exception e) {
      System.err.println("ERROR <" + driver + "> <" + url + "> <" + user + "> <***> <" + cf + ">");
      e.printStackTrace();
      throw new IllegalArgumentException();
    }
  }

  /**
   * Retrieves the properties associated with the input slot. If inMemory is false,
   * this method performs a "select.. RES_SLOT=slot".
   * Throws IllegalArgumentException if it is not found or a JDBC exception occurs.
   */
  public Properties getAttributes(int slot) throws javax.resource.spi.SecurityException {
    if (inMemory) {
      if (slot < 0 || slot >= properties.length)
        throw new IllegalArgumentException();
      return properties[slot];
    }

    try {
      if (user == null)
        conn = DriverManager.getConnection(url);
      else
        conn = DriverManager.getConnection(url, user, pass);
      PreparedStatement ps = conn.prepareStatement("select RES_NAME,RES_USER,RES_PASS,RES_DEVICE from RES_SEC where RES_CF=? and RES_SLOT=?");
      ps.setString(1, cf);
      // The slot is bound as text because checkTable creates RES_SLOT as a VARCHAR column.
      ps.setString(2, "" + slot);
      ResultSet rs = ps.executeQuery();
      Properties p = null;
      if (rs.next()) {
        p = new Properties();
        int i = 1;
        String s = rs.getString(i++);
	if (s != null)
	  s = s.trim();
        p.put("caller", s);
        s = rs.getString(i++);
	if (s != null)
	  s = s.trim();
        p.put("USER", s);
        s = rs.getString(i++);
	if (s != null)
	  s = s.trim();
	String clear = null;
	try {
	  clear = Cipher.decrypt("WL", s);
	  if (clear.startsWith("JP"))
	    clear = clear.substring(2);
	  else
	    clear = s;
	} catch (Exception e) {
	  clear = s;
	}
	p.put("PASS", clear);
        s = rs.getString(i++);
	if (s != null)
	  s = s.trim();
        p.put("device", s);
      }
      ps.close();
      conn.close();
      conn = null;
      if (p == null)
	throw new IllegalArgumentException();
      return p;
    }
    catch (SQLException e) {
      System.err.println("ERROR JDBC <" + driver + "> <" + url + "> <" + user + "> <***> <" + cf + "> :");
      System.err.println(e.getMessage());
      throw new IllegalArgumentException();
    }
    catch (Exception e) {
      System.err.println("ERROR <" + driver + "> <" + url + "> <" + user + "> <***> <" + cf + ">");
      e.printStackTrace();
      throw new IllegalArgumentException();
    }
  }

  /**
   * @return true if there is a mapping between caller (String) and properties
   */
  public boolean isMapped() {
    return isMapped;
  }
  
  /**
   * @return always false
   */
  public boolean isReadOnly() {
    return false;
  }
  
 /**
  * @return the loaded security records
  */
  public Properties [] getAttributes() {
    return properties;
  }
  
 /**
  * Replaces the properties array. A null is allowed.
  */
  public void setAttributes(Properties [] p) {
    properties = p;
  }

  /**
   * @param slot the slot position
   * @param p the Properties object to set as properties attributes in that slot position; 
   * null is allowed 
   */
  public void setAttributes(int slot, Properties p) {
    // An out-of-range slot or a missing array is silently ignored rather than reported.
    if (slot < 0 || properties == null || slot >= properties.length)
      return;
    properties[slot] = p;
  }

  /**
   * Removes the Properties associated with the input slot position
   */
  public void removeAttributes(int slot) {
    if (slot < 0 || properties == null || slot >= properties.length)
      return;
    // The array shrinks by one and later records shift down a position; for example, removing slot
    // 1 from three records leaves the old slots 0 and 2 at positions 0 and 1, and commit() later
    // rewrites them under those new slot numbers.
    Properties [] p = new Properties[properties.length-1];
    int j = 0;
    for (int i = 0; i < properties.length; i++) {
      if (i != slot)
        p[j++] = properties[i];
      else  // clean the map
	map.remove(properties[i].getProperty("caller"));
    }
    properties = p;
  }

  /**
   * Sets the Properties object associated with the input caller name, if that caller exists.
   * A null Properties is allowed
   */
  public void setAttributes(String caller, Properties p) {
    if (caller == null)
      return;
    // Only the first record whose caller matches is replaced; the caller map is not touched.
    for (int i = 0; properties != null && i < properties.length; i++)
      if (caller.equals(properties[i].getProperty("caller"))) {
        setAttributes(i, p);
	break;
      }
  }

  /**
   * Removes the first Properties associated with the input caller name
   */
  public void removeAttributes(String caller) {
    if (caller == null)
      return;
    for (int i = 0; properties != null && i < properties.length; i++)
      if (caller.equals(properties[i].getProperty("caller"))) {
        removeAttributes(i);
	break;
      }
  }
  
  /**
   * @return true if the affected data may be directly modified and then the commit() 
   * method of this interface called, or false if it may not be altered 
   * and it must remain read-only
   */
  public boolean isAlterable() {
    return false;
  }
  
  /**
   * @return the metadata of the stored Properties (in case they are mappable)
   */
  public String[] getMetaData() { 
    return labels;
  } 
  
 /**
  * Ignored: the metadata labels are fixed
  */
  public void setMetaData(String[] label) {
  }
  
  /**
   * @return the number of stored Properties
   */
  public int size() {
    return properties == null ? 0 : properties.length;
  }

  public void commit() throws javax.resource.spi.SecurityException {
    try {
      // Reuses the connection if one is still open, otherwise opens a new one.
      jdbcConnect();
      for (int i = 0; properties != null && i < properties.length; i++) {
	String id;
        PreparedStatement ps;
	// An existing row for this factory and slot is updated in place; otherwise a row is inserted
	// whose RES_ID joins cf and the slot, for example "pool1:2" for factory "pool1" at slot 2.
	if ((id = findEntry(cf, i)) != null) {
	  ps = conn.prepareStatement("update RES_SEC set RES_NAME=?,RES_USER=?,RES_PASS=?,RES_DEVICE=? where RES_ID=?");
	  ps.setString(1, properties[i].getProperty("caller"));
	  ps.setString(2, properties[i].getProperty("USER"));
          // The "JP" prefix is added before encryption so that create() and the lookups can tell
          // decrypted values apart and strip it again.
          String pass = "JP" + properties[i].getProperty("PASS");
          pass = Cipher.crypt("WL", pass);
	  ps.setString(3, pass);
	  ps.setString(4, properties[i].getProperty("device"));
	  ps.setString(5, id);
	}
	else {
          ps = conn.prepareStatement("insert into RES_SEC(RES_ID,RES_SLOT,RES_CF,RES_NAME,RES_USER,RES_PASS,RES_DEVICE) values(?,?,?,?,?,?,?)");
	  ps.setString(1, cf + ":" + i);
	  ps.setString(2, "" + i);
	  ps.setString(3, cf);
	  ps.setString(4, properties[i].getProperty("caller"));
	  ps.setString(5, properties[i].getProperty("USER"));
          String pass = "JP" + properties[i].getProperty("PASS");
          pass = Cipher.crypt("WL", pass);
	  ps.setString(6, pass);
	  ps.setString(7, properties[i].getProperty("device"));
	}
	ps.executeUpdate();
      }
      
      // delete rows whose slot is beyond the current array
      PreparedStatement ps = conn.prepareStatement("select RES_ID,RES_SLOT from RES_SEC where RES_CF=?");
      ps.setString(1, cf);
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
	String id = rs.getString(1);
	String slot = rs.getString(2);
	try {
	  int sl = Integer.parseInt(slot);
	  if (properties == null || sl >= properties.length) {
	    ps = conn.prepareStatement("delete from RES_SEC where RES_ID=?");
	    ps.setString(1, id);
	    ps.executeUpdate();
	  }
	} catch (NumberFormatException e) {
	}
      }
      // An explicit commit is issued only when the connection is not in auto-commit mode.
      if (conn != null && !conn.getAutoCommit())
        conn.commit();
      conn.close();
      conn = null;
    }
    catch (SQLException e) {
      throw new javax.resource.spi.SecurityException(e.getMessage());
    }
  }

  /**
   * Returns the RES_ID of the row for this factory and slot, or null when there is no row or the
   * query fails, which leads commit() to insert.
   */
  private String findEntry(String cf, int slot) {
    String id = null;
    try {
      PreparedStatement ps = conn.prepareStatement("select RES_ID from RES_SEC where RES_CF=? and RES_SLOT=?");
      ps.setString(1, cf);
      ps.setString(2, "" + slot);
      ResultSet rs = ps.executeQuery();
      if (rs.next())
        id = rs.getString(1);
      ps.close();
      rs.close();
    }
    catch (SQLException e) {
      e.printStackTrace();
    }
    return id;
  }

  private void jdbcConnect() throws SQLException {
    if (conn != null)
      return;
    if (user == null)
      conn = DriverManager.getConnection(url);
    else
      conn = DriverManager.getConnection(url, user, pass);
  }

  /**
   * Looks up the table under an upper-case and then a lower-case name, because databases differ in
   * how they store unquoted names, and creates it only when neither is found.
   */
  private void checkTable() {
    try {
      DatabaseMetaData dbmd = conn.getMetaData();
      ResultSet rs = dbmd.getTables(null, null, "RES_SEC", null);
      if (!rs.next()) {
        rs.close();
	rs = dbmd.getTables(null, null, "res_sec", null);
	if (!rs.next()) {
	  Statement stmt = conn.createStatement();
          String vc = "VARCHAR";
          // The HSQLDB driver gets VARCHAR_IGNORECASE columns, so text comparisons on that
          // database ignore case.
          if ("org.hsqldb.jdbcDriver".equals(driver))
            vc += "_IGNORECASE";
          String sql = "create table RES_SEC"
                     + " (RES_ID " + vc + "(70) NOT NULL PRIMARY KEY, RES_SLOT " + vc + "(6) NOT NULL, RES_CF " + vc + "(64) NOT NULL"
		     + ", RES_NAME " + vc + "(16) NOT NULL, RES_USER " + vc + "(20) NOT NULL, RES_PASS " + vc + "(20) NOT NULL"
		     + ", RES_DEVICE " + vc + "(20))";
	  stmt.executeUpdate(sql);
	  stmt.close();
          if (!conn.getAutoCommit())
            conn.commit();
	}
      }
      rs.close();
    }
    catch (SQLException e) {
      // Errors are printed and swallowed, so create() goes on and any real problem shows up when
      // its select runs.
      e.printStackTrace();
    }
  }
}
