/*
 * Translates a value through a key-scoped lookup table in a database reached by a JNDI DataSource,
 * either from INPUT to OUTPUT or in reverse. Each call opens its own connection, and
 * try-with-resources closes the connection, statement and result set. When no row is found, the
 * defaultBehaviour argument decides the result.
 */
package zenvizo.transform.mapplets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Mapplet Mapping
 */
public class MapMapplet
{


  /**
   * Implements map FUNCTION
   */
  public static String map_Param1="value";
  public static String map_Param2="key";
  public static String map_metaParam2="MAPPING_KEYS";
  public static String map_Param3="defaultBehaviour";
  public static String map_metaParam3="MAP_BEHAVIOUR";
  /**
   * Only the first row the query returns is used. Any lookup or SQL failure is printed and handled
   * as not found, so the defaultBehaviour rules still decide the result. Those words are matched
   * ignoring case: error throws IllegalArgumentException, null gives null, source returns the
   * input value, and any other text, for example N/A, is itself the result. A null
   * defaultBehaviour gives null.
   */
  public static String map(String value, String key, String defaultBehaviour)
  {
    String result=null;
    boolean found=false;
    try
    {
      // find result in repository
      InitialContext ic=new InitialContext();
      DataSource ds=(DataSource)ic.lookup("java:comp/env/jdbc/repository");
      try (Connection conn=ds.getConnection();
           PreparedStatement ps=conn.prepareStatement("select OUTPUT from ZENVIZO_MAPPLET_MAPPING where MKEY=? and INPUT=?"))
      {
        ps.setString(1,key);
        ps.setString(2,value);
        try (ResultSet rs=ps.executeQuery())
        {
          if(rs.next())
          {
            result=rs.getString(1);
            // found is set even when the OUTPUT column holds SQL NULL, so such a row returns null
            // without the default being applied.
            found=true;
          }
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    // no result
    if(!found)
    {
      if("error".equalsIgnoreCase(defaultBehaviour))
        throw new IllegalArgumentException("Map: '"+value+"' : value not found in key '"+key+"'");
      else if("null".equalsIgnoreCase(defaultBehaviour))
        result=null;
      else if("source".equalsIgnoreCase(defaultBehaviour))
        result=value;
      else
        result=defaultBehaviour;
    }
    return result;
  }


  /**
   * Implements mapReverse FUNCTION
   */
  public static String mapReverse_Param1="value";
  public static String mapReverse_Param2="key";
  public static String mapReverse_metaParam2="MAPPING_KEYS";
  public static String mapReverse_Param3="defaultBehaviour";
  public static String mapReverse_metaParam3="MAP_BEHAVIOUR";
  /**
   * Mirror of map: it matches the OUTPUT column and returns INPUT, with the same default handling.
   * If several inputs share one output, whichever row comes first wins.
   */
  public static String mapReverse(String value, String key, String defaultBehaviour)
  {
    String result=null;
    boolean found=false;
    try
    {
      // find result in repository
      InitialContext ic=new InitialContext();
      DataSource ds=(DataSource)ic.lookup("java:comp/env/jdbc/repository");
      try (Connection conn=ds.getConnection();
           PreparedStatement ps=conn.prepareStatement("select INPUT from ZENVIZO_MAPPLET_MAPPING where MKEY=? and OUTPUT=?"))
      {
        ps.setString(1,key);
        ps.setString(2,value);
        try (ResultSet rs=ps.executeQuery())
        {
          if(rs.next())
          {
            result=rs.getString(1);
            found=true;
          }
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    // no result
    if(!found)
    {
      if("error".equalsIgnoreCase(defaultBehaviour))
        throw new IllegalArgumentException("MapReverse: '"+value+"' : value not found in key '"+key+"'");
      else if("null".equalsIgnoreCase(defaultBehaviour))
        result=null;
      else if("source".equalsIgnoreCase(defaultBehaviour))
        result=value;
      else
        result=defaultBehaviour;
    }
    return result;
  }


}
