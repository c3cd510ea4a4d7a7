/*
 * Stores message qualifiers, grouped under keys, in four JDBC tables and loads them back as lists
 * per key, overriding the property-file repository it extends. readMessageQualifier first runs
 * checkTables, which creates or widens the tables for the detected database product. It then reads
 * the matching key rows and, for each key, deserializes every qualifier blob, attaches its
 * metadata and formula lines from ZENVIZO_MSGMETA, and caches the lists in the inherited
 * qualifiers and dates maps under queryKey. writeMQ upserts the key row, the qualifier row and,
 * for DomRecord records, the meta row, so data written there is what the load path reads back.
 * When a repository directory is set, reads go through readProperties, and the inherited in-memory
 * store is changed only for the key most recently loaded.
 */
package zenvizo.connector.data;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.resource.ResourceException;
import javax.resource.spi.ResourceAllocationException;

import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.Serialization;
import zenvizo.util.StringUtility;

/**
 * DBManagerRepository extends the properties ManagerRepository
 * in such a way that properties are actually store as objects
 * in a database.
 * We work with JDBC Connection.
 *
 **/
public class DBManagerRepository
extends AbstractManagerRepository
{
  /**
   * Namr of the MessageKey TABLE.
   * fields:
   *	- NAME
   *	- LASTUPDATE
   *	- ENABLE
   *	- MSG_ITERATOR (number of the last message used by an iterator).
   *	- MSG_WRITER (last number of the last message writed).
   */
  public static String msgKeyTable =
  "ZENVIZO_MSGKEY (NAME VARCHAR(64) PRIMARY KEY, "
			   +"LASTUPDATE VARCHAR(16), "
			   +"ENABLE VARCHAR(1), "
			   +"MSG_ITERATOR VARCHAR(64) NULL, "
			   +"MSG_WRITER VARCHAR(64) NULL)";
  /**
   * Name of the MessageQualifier TABLE.
   * fields:
   *	- OID
   *	- NAME
   *	- MKEY
   *	- CDATE
   *	- ENABLE boolean
   *	- OBJ (MessageQualifier serialized object)
   */
  public static String dataQualifierTable = 
  "ZENVIZO_MSGQ (OID VARCHAR(64) PRIMARY KEY, "
			     +"NAME VARCHAR(64), "
			     +"MKEY VARCHAR(64), "
			     +"CDATE VARCHAR(16), "
			     +"ENABLE VARCHAR(1), "
			     +"OBJ _BLOB_)";
  
  /** Name of CheckSum table.
   */
  public static String messageTable = 
  "ZENVIZO_MSGCHK (MD5 VARCHAR(32) NOT NULL, "
		+"MKEY VARCHAR(32) NOT NULL, "
		+"VALIDITY NUMERIC(16) NOT NULL, "
		+"TIMEOUT NUMERIC(10), "
		+"DESTINATION VARCHAR(128), "
		+"FILENAME VARCHAR(128), "
		+"DIRECTORY VARCHAR(128), "
		+"NBMESS NUMERIC(10), "
		+"primary key (MD5,MKEY,VALIDITY))";

  /** Table of Meta Informations.
   */
  public static String metaTable = 
    "ZENVIZO_MSGMETA (MKEY VARCHAR(64),"+
    "NAME VARCHAR(64),"+
    "CDATE VARCHAR(16),"+
    "FORMULA VARCHAR(512),"+
    "METADATA _BLOB_,"+
    "PRIMARY KEY (MKEY, NAME))";

  /**
   * Column types that checkTables puts in place of the _BLOB_ placeholder, picked by matching the
   * uppercased database product name.
   */
  public static String hsqlBinary  = "LONGVARBINARY";
  public static String h2Binary    = "BLOB";
  public static String mysqlBinary = "LONGBLOB";
  public static String oracleBinary= "LONG RAW";
  public static String sybaseBinary= "IMAGE";
  public static String postgresBinary = "BYTEA";

  /**
   * Parameter order is MKEY, NAME, CDATE, FORMULA, METADATA, matching the setString/setBytes
   * indexes used in writeMQ.
   */
  public static final String insertMeta="insert into ZENVIZO_MSGMETA"+
      " (MKEY,NAME,CDATE,FORMULA,METADATA) values(?,?,?,?,?)";
  
  /**
   * The key columns come last here (parameters 4 and 5), unlike insertMeta, so the bind indexes in
   * writeMQ differ between insert and update.
   */
  public static final String updateMeta="update ZENVIZO_MSGMETA set"+
      " CDATE=?,FORMULA=?,METADATA=? where MKEY=? and NAME=?";

  /**
   * Used by readMessageQualifier once per qualifier; a missing row makes the loader clear the
   * record's raw metadata instead.
   */
  public static final String getMeta="select METADATA from ZENVIZO_MSGMETA"+
      " where MKEY=? and NAME=?";

  /**
   * Holds the formula lines joined by carriage returns; writeMQ also uses it only to test whether
   * a meta row exists before choosing insert or update.
   */
  public static final String getMetaFormula="select FORMULA from ZENVIZO_MSGMETA"+
      " where MKEY=? and NAME=?";

  /**
   * Connection used by every method that takes no explicit source; remove() closes it.
   */
  protected Connection conn;
  /**
   * One-shot flag set by setForceReload: the next readMessageQualifier that gets past the
   * null-connection check drops the cache and clears the flag.
   */
  boolean forceReload;

  /**
   * Without a repository path, readMessageQualifier loads everything from the database tables.
   */
  public DBManagerRepository(Connection c)
  {
    this.conn = c;
  }

  /**
   * With a repository, reads are routed to readProperties and the properties file path is built
   * from it.
   */
  public DBManagerRepository(Connection c,String rep)
  {
    this.conn=c;
    this.repository=rep;
    if ( this.repository != null )
    {
      // Ensures the separator so the file name composes correctly, e.g. "/data" becomes
      // "/data/dataManager.properties" where the separator is "/".
      if ( !this.repository.endsWith(File.separator))
      {
        this.repository += File.separator;
      }
      this.dmpName = this.repository+"dataManager.properties";
    }
  }

  /***************************************************************************
   * retrieves information stored int the DB.
   **************************************************************************/
  @Override
  public Map readMessageQualifier(String key) throws ResourceAllocationException
  {
    // True when both keys are null or equal; e.g. cached "A" then request "A:B" gives false and
    // forces a reload.
    boolean sameKey = (key == null) ? this.queryKey == null : key.equals(this.queryKey);
    this.queryKey=key;
    // The error list is reset on each call so it only reports failures of this load.
    errors.clear();

    long t=System.currentTimeMillis();
    
    if ( this.debug && this.debugWriter != null )
    {
      this.debugWriter.println("DBManagerRepository.readMessageQualifier("+
                               queryKey+")");
      this.debugWriter.println("\tconn="+conn+" repository="+repository);
      this.debugWriter.flush();
    }

    // With no connection there is nothing to query, so whatever is cached (possibly null) is
    // returned unchanged.
    if ( conn == null )
      return qualifiers;
    
    if ( qualifiers != null && forceReload )
    {
      System.err.println("DBManagerRepository ForceReload.");
      if ( this.debugWriter != null )
        this.debugWriter.flush();
      qualifiers = null;
    }

    // A cache built for a different key set is never reused.
    if ( qualifiers != null && !sameKey )
      qualifiers = null;

    if ( qualifiers != null )
      return qualifiers;
    
    // The flag is consumed only once a real reload is about to happen.
    if ( forceReload )
    {
      this.forceReload = false;
    }

    // Repository mode returns the inherited properties load directly; this path does not fill
    // qualifiers or dates itself.
    if ( repository != null )
    {
      Map m = this.readProperties(conn);
      if ( this.debug && this.debugWriter != null )
      {
        this.debugWriter.println("DBManagerRepository load in "+(System.currentTimeMillis()-t)+" ms.");
        this.debugWriter.flush();
      }  
      return m;
    }

    // Fresh maps: qualifiers maps each key name to its list of qualifiers, dates maps it to the
    // LASTUPDATE string.
    qualifiers = new HashMap();
    dates = new HashMap();
    
    try
    {
      // check the Tables
      checkTables(conn);
      
      PreparedStatement ps;

      // A null key loads every key in the table.
      if ( queryKey == null )
      {
        ps=conn.prepareStatement("select NAME,LASTUPDATE,ENABLE from "+
                                   "ZENVIZO_MSGKEY");
      }
      else
      {
        // Keys may be joined by colons; with a single token the whole queryKey string is bound as
        // the one NAME parameter.
        StringTokenizer st = new StringTokenizer(queryKey,":");
        if ( st.countTokens() == 1 )
        {
          ps=conn.prepareStatement("select NAME,LASTUPDATE,ENABLE from "+
                                     "ZENVIZO_MSGKEY where NAME=?");
          ps.setString(1,queryKey);
        }
        else
        {
          // Builds one placeholder per token, e.g. "A:B:C" gives "(NAME=? or NAME=? or NAME=?)"
          // bound as A, B, C at indexes 1 to 3.
          String[] vals = new String[st.countTokens()];
          StringBuffer several = new StringBuffer("select NAME,");
          
          several.append("LASTUPDATE,ENABLE from ZENVIZO_MSGKEY where ");
          several.append("(");
          
          int i=0;
          
          while( st.hasMoreTokens() )
          {
            if ( i > 0 )
            {
              several.append(" or ");
            }
            
            vals[i] = st.nextToken();
            several.append("NAME=?");
            i++;
          }
          
          several.append(")");
          ps=conn.prepareStatement(several.toString());
          
          for(int i1=0;i1<vals.length;i1++)
          {
            ps.setString(1+i1,vals[i1]);
          }
        }
      }
      
      ResultSet rs = ps.executeQuery();
      
      String name=null;
      boolean keyEnabled=false;
      boolean mqEnabled=false;
      // The four inner statements are prepared once and rebound for every key and qualifier row,
      // then closed after the loop.
      PreparedStatement ps2 = conn.prepareStatement("select NAME,ENABLE,"+
                                                    "CDATE from ZENVIZO_MSGQ "+
                                                    "where MKEY=?");
 
      PreparedStatement ps3 = conn.prepareStatement("select OBJ from ZENVIZO_MSGQ"+
                                                    " where MKEY=? AND NAME=?");
      PreparedStatement pm = conn.prepareStatement(getMeta);
      PreparedStatement pf = conn.prepareStatement(getMetaFormula);
      
      byte[] buff;


      while( rs.next() )
      {
        // The key parameter is overwritten with each row's NAME; queryKey still holds what was
        // requested.
        key = rs.getString(1);
        keyEnabled = "1".equals(rs.getString(3));
        if ( this.debug && this.debugWriter != null )
        {
          this.debugWriter.println("\tDBManagerRepository result key "+key+
                                   " enabled "+keyEnabled);
          this.debugWriter.flush();
        }
        ps2.setString(1,key);
        ResultSet rs2 = ps2.executeQuery();
        ArrayList list = new ArrayList();
        // One-based position of the qualifier row within its key, used only in error text; it
        // advances for every row, including rows whose blob is missing.
        int count=1;
        long time = 0;
        while( rs2.next() )
        {
          name = rs2.getString(1);
          mqEnabled = "1".equals(rs2.getString(2));
          // A null or non-numeric CDATE gives 0, the fallback timestamp applied below.
          try
          {
           time = Long.parseLong(rs2.getString(3));
          }
          catch(Exception ee)
          {
            time = 0;  
          }
          ps3.setString(1,key);
          ps3.setString(2,name);	
          ResultSet rs3 = ps3.executeQuery();
          
          if ( this.debug && this.debugWriter != null )
          {
            this.debugWriter.println("\t\tDBManagerRepository result2 name "+
                                     name);
            this.debugWriter.flush();
          }
          
          MessageQualifier mq=null;
          
          // Rows with no OBJ row or a null blob are skipped and add nothing to the list.
          if( rs3.next() && (buff=rs3.getBytes(1)) != null )
          {
            DomIndexedRecord dix=null;
            
            try
            {
              // Java deserialization of the stored qualifier; the fallback below creates a blank
              // qualifier and a new indexed record named after the row only when the qualifier
              // itself could not be read.
              mq = (MessageQualifier)(new ObjectInputStream(new ByteArrayInputStream(buff)).readObject());
              dix= (DomIndexedRecord)mq.getRecord();
            }
            catch(Exception e)
            {
              if ( mq == null )
              {
                mq = new MessageQualifier();
                dix = DelegateRec.createIndexedRecord();
                dix.setRecordName(name);
              }
            }
                      
          	try
          	{
          	  mq.setName(name);
          	   
          	  // A timestamp carried in the serialized object wins; CDATE is used only when it is
          	  // 0.
          	  if ( mq.getLastModified() == 0 )
          	    mq.setLastModified(time);
            
          	  // Effective state is the AND of both flags, e.g. key ENABLE "1" with qualifier
          	  // ENABLE "0" gives a disabled qualifier.
          	  mq.setEnable(keyEnabled&&mqEnabled);
            
            
            pm.setString(1,key);
            pm.setString(2,name);
            ResultSet rsm = pm.executeQuery();
            
            // Metadata is attached only when a meta row exists; the formula is read by a second
            // query on the same key and name.
            if( rsm.next() )
            {
            DomMetaData md = (DomMetaData) Serialization.getBufferedObject(rsm.getBytes(1));
            rsm.close();

            pf.setString(1,key);
            pf.setString(2,name);
            rsm = pf.executeQuery();
            
            if( rsm.next() )
            {
              String formula = rsm.getString(1);
              
              if(	formula!=null )
              {
                // Splits on carriage returns, the separator writeMQ joins with; StringTokenizer
                // drops empty pieces, so "a\r\rb" yields two lines, "a" and "b".
                StringTokenizer st = new StringTokenizer(formula,"\r");
                int num = st.countTokens();
                String[] fors=new String[num];
              
                for(int i=0;i<num;i++)
                    fors[i]=st.nextToken();
                mq.setFormula(fors);
              }
            }

            dix.setMetaData(md);
            }
            else
            {
                // Without a meta row the record's raw metadata is set to null through DelegateRec.
                DelegateRec.setRaw(dix,null);
            }
            rsm.close();
            			
            // The inherited load step may replace the qualifier before it is inserted into the
            // key's list through MessageManager.addSortedDQ.
            mq = this.load(conn,mq);
            
            MessageManager.addSortedDQ(mq,list);
            
            if ( this.debug && this.debugWriter != null )
            {
              this.debugWriter.println("\tMQ "+name+" from key '"+key+"' bound");
            }
            
            // Resource checks run on every bound qualifier's record, with the key.
            checkResources(mq.getRecord(),key);
          	}
          	catch(Exception e)
          	{
          	  // A failure for one qualifier is recorded and the loop goes on with the next row,
          	  // e.g. "K/2 : message" for the second row of key K.
          	  e.printStackTrace();
              
          	  StringBuffer sb = new StringBuffer(key);
              
          	  sb.append("/").append(count).append(" : ");
              
          	  if ( e.getMessage() != null )
          	    sb.append(e.getMessage());
          	  else
          	    sb.append(e.toString());
              
          	  errors.add(sb.toString());
          	}          	
          }
  
          count++;
        } 
          
        // The list is stored even when empty, so a key with no readable qualifiers still appears
        // in the map.
        qualifiers.put(key,list);
        dates.put(key,rs.getString(2));
      }   
      
      // Statements are closed here on the normal path after all keys are processed.
      pm.close();
      pf.close();
      ps2.close();
      ps3.close();
      ps.close();

    }
    catch(SQLException x)
    {
      x.printStackTrace();
      // Any SQL failure aborts the whole load and is wrapped with the original exception as cause.
      ResourceAllocationException rae = new ResourceAllocationException("readMessageQualifier");
      rae.initCause(x);
      throw rae;
    }
    
    if ( this.debug && this.debugWriter != null )
    {
      this.debugWriter.println("DBManagerRepository load in "+(System.currentTimeMillis()-t)+" ms.");
    }  
    
    // Collected per-qualifier errors are only printed; the partial map is still returned.
    if ( errors.size() > 0 )
    {
      System.err.println("DBManagerRepository load errors:");
      Iterator it = errors.iterator();
      while(it.hasNext())
        System.err.println("\t"+it.next());
    }
    
    return qualifiers;
  }
  
  /**
   * check if a table exists in the database.
   * @return true if the table is found.
   */
  public static boolean  checkTableExists(Connection conn,String tbl)
  throws SQLException
  {
    // Looks the table up by exact name, then by lowercase name for databases that store unquoted
    // identifiers in lowercase; either match counts as existing.
    DatabaseMetaData dbmd=conn.getMetaData();
    ResultSet rs = dbmd.getTables(null,null,tbl,null);
    if ( !rs.next() )
    {
      rs.close();        
      rs = dbmd.getTables(null,null,tbl.toLowerCase(),null);

      if ( !rs.next() )
      {
        rs.close();        
        return false;   	
      }
    }

    rs.close();        
    return true;
  }
  
  /**
   * checks if the needed tables exists in the database,
   * if not we create them.
   * @exception SQLException if there is any problem with the database.
   */
  public static void checkTables(Connection conn)
  throws SQLException
  {
    // Creates each missing table and adds the columns it looks for when they are absent, then
    // commits when auto-commit is off.
    DatabaseMetaData dbmd=conn.getMetaData();
    // The product name is uppercased and matched by substring; the first matching branch chooses
    // the binary type.
    String prod = dbmd.getDatabaseProductName().toUpperCase();
    ResultSet rs=null;
    
		// ZENVIZO_MSGKEY
    if ( checkTableExists(conn,"ZENVIZO_MSGKEY"))
    {
        // Scans column names case-insensitively for MSG_ITERATOR; worked stays false when metadata
        // lists no columns, which prevents an ALTER in that case.
        rs = dbmd.getColumns(null,null,"ZENVIZO_MSGKEY",null);
        boolean found=false;
        boolean worked=false;

        while( rs.next() )
        {
            worked=true;
            String n = rs.getString(4);

            if ( "MSG_ITERATOR".equalsIgnoreCase(n))
            {
                found=true;
                break;
            }
        }

        rs.close();
        
        // Both message-number columns are added together when MSG_ITERATOR is missing.
        if ( !found && worked )
        {
            Statement stmt = conn.createStatement();
            stmt.executeUpdate("alter table ZENVIZO_MSGKEY add (MSG_ITERATOR VARCHAR(64))"); 
            stmt.executeUpdate("alter table ZENVIZO_MSGKEY add (MSG_WRITER VARCHAR(64))"); 
            stmt.close();
            System.err.println("ZENVIZO_MSGKEY TABLE UPDATED");
        }
    }
    else // create it
    {
      Statement stmt = conn.createStatement();
      StringBuffer sql = new StringBuffer("create ");
      String binary="";

      // For HSQL and H2 "cached" is inserted into the create statement; this table has no _BLOB_
      // placeholder, so binary is not used here.
      if ( prod.indexOf("HSQL") >= 0 )
      {
        sql.append(" cached ");
        binary=hsqlBinary;
      }
      else if ( prod.indexOf("H2") >= 0 )
      {
        sql.append(" cached ");
        binary=h2Binary;
      }
      else if ( prod.indexOf("MYSQL") >= 0 )
      {
        binary=mysqlBinary;
      }
      else if ( prod.indexOf("ORACLE") >= 0 )
      {
        binary=oracleBinary;        	
      }
      else if ( prod.indexOf("SYBASE") >= 0 ||
               prod.indexOf("ADAPTIVE") >= 0 ||
               prod.indexOf("MICROSOFT") >= 0 )
      {
        binary=sybaseBinary;        	
      }
      else if ( prod.indexOf("POSTGRES") >= 0 )
      {
        binary=postgresBinary;        	
      }
      sql.append(" table ").append(msgKeyTable);
      stmt.executeUpdate(sql.toString());
      stmt.close();
      System.err.println("ZENVIZO_MSGKEY TABLE CREATED");
    }
        
		// ZENVIZO_MSGQ
    if ( !checkTableExists(conn,"ZENVIZO_MSGQ"))
    {
      Statement stmt = conn.createStatement();
      StringBuffer sql = new StringBuffer("create ");
      String binary="";

      if ( prod.indexOf("HSQL") >= 0 )
      {
  			sql.append(" cached ");
  			binary=hsqlBinary;
      }
      else if ( prod.indexOf("H2") >= 0 )
      {
  			sql.append(" cached ");
  			binary=h2Binary;
      }
      else if ( prod.indexOf("MYSQL") >= 0 )
      {
  			binary=mysqlBinary;
      }
      else if ( prod.indexOf("ORACLE") >= 0 )
      {
  			binary=oracleBinary;        	
      }
      else if ( prod.indexOf("SYBASE") >= 0 ||
               prod.indexOf("ADAPTIVE") >= 0 ||
               prod.indexOf("MICROSOFT") >= 0 )
      {
  			binary=sybaseBinary;        	
      }
      else if ( prod.indexOf("POSTGRES") >= 0 )
      {
      binary=postgresBinary;        	
      }

      // The placeholder is replaced in the static field itself, so after this the field holds the
      // concrete column type.
      dataQualifierTable = StringUtility.replace(dataQualifierTable,"_BLOB_",binary);

      sql.append(" table ").append(dataQualifierTable);
      stmt.executeUpdate(sql.toString());
      stmt.close();
     System.err.println("ZENVIZO_MSGQ TABLE CREATED");
    }

		// ZENVIZO_MSGCHK
    if ( checkTableExists(conn,"ZENVIZO_MSGCHK"))
    {
        // Here the NBMESS lookup compares column names case-sensitively, unlike the MSG_ITERATOR
        // check above.
        rs = dbmd.getColumns(null,null,"ZENVIZO_MSGCHK",null);
        boolean found=false;
        boolean worked=false;

        while(rs.next())
        {
            worked=true;
            String colName = rs.getString(4);
            
            if ( "NBMESS".equals(colName) )
            {
                found=true;
                break;
            }
        }

        rs.close();
        
        if ( !found && worked )
        {
            Statement stmt=conn.createStatement();
            stmt.executeUpdate("ALTER TABLE ZENVIZO_MSGCHK ADD COLUMN "+
                               "NBMESS NUMERIC(10)");
            stmt.close();
            System.err.println("ZENVIZO_MSGCHK TABLE ALTERED");
        }
    }
    else
    {
        // This table has no binary column; only HSQL gets the "cached" keyword.
        Statement stmt=conn.createStatement();
        StringBuffer sql = new StringBuffer("create ");
        String binary="";

        if ( prod.indexOf("HSQL") >= 0 )
  			  sql.append(" cached ");
  		            
  		  sql.append(" table ").append(messageTable);
        
        stmt.executeUpdate(sql.toString());
        stmt.close();
        System.err.println("ZENVIZO_MSGCHK TABLE CREATED");
    }

		// ZENVIZO_MSGMETA
    if ( !checkTableExists(conn,"ZENVIZO_MSGMETA"))
    {
      Statement stmt = conn.createStatement();
      StringBuffer sql = new StringBuffer("create ");
      String binary="";

      if ( prod.indexOf("HSQL") >= 0 )
      {
  			sql.append(" cached ");
  			binary=hsqlBinary;
      }
      else if ( prod.indexOf("H2") >= 0 )
      {
  			sql.append(" cached ");
  			binary=h2Binary;
      }
      else if ( prod.indexOf("MYSQL") >= 0 )
      {
  			binary=mysqlBinary;
      }
      else if ( prod.indexOf("ORACLE") >= 0 )
      {
  			binary=oracleBinary;        	
      }
      else if ( prod.indexOf("SYBASE") >= 0 ||
               prod.indexOf("ADAPTIVE") >= 0 ||
               prod.indexOf("MICROSOFT") >= 0 )
      {
  			binary=sybaseBinary;        	
      }
      else if ( prod.indexOf("POSTGRES") >= 0 )
      {
      binary=postgresBinary;        	
      }

      // Same in-place static substitution as for the qualifier table.
      metaTable = StringUtility.replace(metaTable,"_BLOB_",binary);

      sql.append(" table ").append(metaTable);
      stmt.executeUpdate(sql.toString());
      stmt.close();
      System.err.println("ZENVIZO_MSGMETA TABLE CREATED");
    }

    // Commits the DDL when the connection is in manual-commit mode.
    if ( ! conn.getAutoCommit())
      conn.commit();
  }
  
  /**
   * Reads a single qualifier through the instance connection, bypassing the cache.
   */
  public MessageQualifier readMQ(String key,String name)
  throws ResourceAllocationException
  {
    return readMQ(conn,key,name);
  }
  
  @Override
  public MessageQualifier readMQ(Object source,String key,String name)
  throws ResourceAllocationException
  {
    // The source must be a JDBC Connection; null is returned when no row exists or its blob is
    // null, and any failure becomes a ResourceAllocationException carrying only the message.
    Connection conn = (Connection)source;
    MessageQualifier mq=null;
    
    try
    {
      PreparedStatement ps = conn.prepareStatement("select OBJ from ZENVIZO_MSGQ"+
                                                   " where MKEY=? AND NAME=?");
      ps.setString(1,key);
      ps.setString(2,name);
      ResultSet rs=ps.executeQuery();
      byte[] buff;
      
      if ( rs.next() && (buff=rs.getBytes(1)) != null )
      {
      	mq = (MessageQualifier)(new ObjectInputStream(new ByteArrayInputStream(buff)).readObject());
      	
        if ( this.debug && this.debugWriter != null )
        {
          this.debugWriter.println("\t\treadMQ "+key+" "+name);
        }
      }
      
      ps.close();
      
      return mq;
          }
    catch(Exception e)
    {
      throw new ResourceAllocationException(e.getMessage());
    }
  }
  
  @Override
  public void writeMQ(String key,String name,MessageQualifier mq)
  throws ResourceAllocationException
  {
    writeMQ(conn,key,name,mq);
  }
  
  @Override
  public void writeMQ(Object source,String key,String name,MessageQualifier mq)
  throws ResourceAllocationException
  {
    Connection conn = (Connection)source;
    // One timestamp string is shared by the key row and qualifier row of this write.
    String date = ""+System.currentTimeMillis();
    
    PreparedStatement ps = null;
    try
    {
      // Key upsert: a new key is inserted enabled with empty iterator and writer values; an
      // existing key only gets LASTUPDATE refreshed, leaving ENABLE as it was.
      ps = conn.prepareStatement("select * from ZENVIZO_MSGKEY"+
                                                   " where NAME=?");
      ps.setString(1,key);
      ResultSet rs = ps.executeQuery();
      
      if ( ! rs.next() )
      {
        rs.close();
        ps.close();
        ps = conn.prepareStatement("insert into ZENVIZO_MSGKEY (NAME,LASTUPDATE,ENABLE,"+
      		                        "MSG_ITERATOR,MSG_WRITER) values(?,?,'1','','')");
        ps.setString(1,key);
        ps.setString(2,date);
        ps.executeUpdate();
        ps.close();
      }
      else
      {
        rs.close();
        
        ps.close();
        ps = conn.prepareStatement("update ZENVIZO_MSGKEY set LASTUPDATE=? "+
                                   "where NAME=?");
        ps.setString(1,date);
        ps.setString(2,key);
        ps.executeUpdate();
        ps.close();
      }
      
      // Qualifier upsert, decided by whether a row exists for this name and key.
      ps = conn.prepareStatement("select CDATE from ZENVIZO_MSGQ where NAME=? "+
                                 "and MKEY=?");
      ps.setString(1,name);
      ps.setString(2,key);
      rs = ps.executeQuery();
      
      if ( ! rs.next() )
      {
        rs.close();
        
        ps.close();
        ps = conn.prepareStatement("insert into ZENVIZO_MSGQ (OID,NAME,MKEY,CDATE,"+
          "ENABLE,OBJ) values(?,?,?,?,?,?)");
        // OID joins name and key, e.g. name "q1" under key "K" gives "q1-K".
        ps.setString(1,name+"-"+key);
        ps.setString(2,name);
        ps.setString(3,key);
        ps.setString(4,date);
        ps.setString(5,(mq.getEnable()?"1":"0"));
        // The readers decode OBJ with ObjectInputStream, so the bytes stored here must be readable
        // by it.
        ps.setBytes(6,Serialization.getByteBuffer(mq));
      }
      else
      {
        rs.close();
        
        ps.close();
        ps = conn.prepareStatement("update ZENVIZO_MSGQ set CDATE=?,OBJ=?,"+
                                   "ENABLE=? where NAME=? and MKEY=?");

        ps.setString(1,date);
        ps.setBytes(2,Serialization.getByteBuffer(mq));
        ps.setString(3,(mq.getEnable()?"1":"0"));
        ps.setString(4,name);
        ps.setString(5,key);
      }

      ps.executeUpdate();
      ps.close();
      
      // Only DomRecord records get a meta row holding their metadata and formula.
      if ( mq.getRecord() instanceof DomRecord )
      {
        ps = conn.prepareStatement(getMetaFormula);
        ps.setString(1,key);
        ps.setString(2,name);
        rs=ps.executeQuery();

        DomMetaData md = ((DomRecord)mq.getRecord()).getMetaData();

        String[] formula = mq.getFormula();
        String forString=null;
      
        // Formula lines are joined by carriage returns, e.g. {"a","b"} becomes "a\rb"; a null or
        // empty array is stored as SQL NULL.
        if ( formula !=null && formula.length > 0 )
        {
          StringBuilder sb=new StringBuilder();  
        
          for(int i=0;i<formula.length;i++)
          {
            if ( i > 0 )
              sb.append('\r');
      		
            sb.append(formula[i]);
          }
        
          forString = sb.toString();
        }

        long time=System.currentTimeMillis();

        // The existing-row check reuses the formula query; its result decides between insertMeta
        // and updateMeta.
        if ( !rs.next() )
        {
          rs.close();
          ps.close();
          ps=conn.prepareStatement(insertMeta);
          ps.setString(1,key);
          ps.setString(2,name);
          ps.setString(3,Long.toString(time));

          if ( forString != null )
            ps.setString(4,forString);
          else
            ps.setNull(4,Types.VARCHAR);

          ps.setBytes(5,Serialization.getByteBuffer(md));

          ps.executeUpdate();
          ps.close();
        }
        else
        {
          rs.close();      
          ps.close();
        
          ps=conn.prepareStatement(updateMeta);
          ps.setString(1,Long.toString(time));
        
          if ( forString != null )
            ps.setString(2,forString);
          else
            ps.setNull(2,Types.VARCHAR);

          ps.setBytes(3,Serialization.getByteBuffer(md));
          ps.setString(4,key);
          ps.setString(5,name);

          ps.executeUpdate();
          ps.close();
        }
      }
            
      // Commits all upserts together when auto-commit is off; with auto-commit each statement was
      // committed on its own.
      if ( ! conn.getAutoCommit() )
        conn.commit();
    }
    catch(Exception e)
    {
      throw new ResourceAllocationException(e.getMessage());
    }
    finally
    {
      if ( ps != null )
      {
        try
        {
          ps.close();
        }
        catch(SQLException x)
        {}
      }
    }
    
    return;
  }

  @Override
  public void put(String key,String name,Object obj)
  throws ResourceException
  {
    // The in-memory copy is updated only when the key is the one last loaded; the database write
    // always happens and expects a MessageQualifier.
    if ( key.equals(this.queryKey) )
      super.put(key,name,obj);

    writeMQ(conn,key,name,(MessageQualifier)obj);
  }
  
  @Override
  public Object get(String key,String name)
  throws ResourceException
  {
    // Always reads from the database, never from the cached map.
    return readMQ(conn,key,name);
  }
  
  @Override
  public void setEnable(String key,boolean enable)
  throws ResourceException
  {
    // In repository mode only the in-memory state of the current key changes and nothing is
    // written to the database.
    if ( repository != null )
    {
      if ( key.equals(this.queryKey) )
        super.setEnable(key,enable);

      return;
    }
    
    try
    {
      String date = ""+System.currentTimeMillis();
      
      // update the lastupdate and enable fields in ZENVIZO_MSGKEY table.
      PreparedStatement ps = conn.prepareStatement("update ZENVIZO_MSGKEY"+
                                          " set ENABLE=?,LASTUPDATE=? where NAME=?");
      ps.setString(1,(enable?"1":"0"));
      ps.setString(2,date);
      ps.setString(3,key);
      ps.executeUpdate();
      ps.close();
    }
    catch(SQLException e)
    {
      ResourceException re=new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
  }
  
  @Override
  public void setEnable(String key,String name,boolean enable) 
  throws ResourceException
  {
    // Same routing as the key-level setEnable, applied to one qualifier row and its CDATE.
    if ( repository != null )
    {
      if ( key.equals(this.queryKey) )
        super.setEnable(key,name,enable);
      
      return;
    }
    
    try
    {
      String date = ""+System.currentTimeMillis();
      
      PreparedStatement ps = conn.prepareStatement("update ZENVIZO_MSGQ set "+
                                                   "ENABLE=?,CDATE=? "+
                                                   "where NAME=? and MKEY=?");
      ps.setString(1,(enable?"1":"0"));
      ps.setString(2,date);
      ps.setString(3,name);
      ps.setString(4,key);
      ps.executeUpdate();
      ps.close();
    }
    catch(SQLException e)
    {
      ResourceException re=new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
  }
  
  public void remove(String key,String name)
  throws ResourceException
  {
    // The in-memory entry is dropped only for the current key; the qualifier row is always
    // deleted.
    if ( key.equals(this.queryKey) )
      super.removeProp(key,name);

    try
    {
      PreparedStatement ps = conn.prepareStatement("delete from ZENVIZO_MSGQ "+
                                                   "where NAME=? and MKEY=?");
      ps.setString(1,name);
      ps.setString(2,key);
      ps.executeUpdate();
      ps.close();
    }
    catch(SQLException e)
    {
      ResourceException re=new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
  }
  
  @Override
  public void removeKey(String key)
  throws ResourceException
  {
    // Qualifier rows are deleted before the key row itself.
    if ( key.equals(this.queryKey) )
      super.removeKey(key);

    try
    {
      PreparedStatement ps = conn.prepareStatement("delete from ZENVIZO_MSGQ"+
                                                   " where MKEY=?");
      ps.setString(1,key);
      ps.executeUpdate();
      
      ps.close();
      ps = conn.prepareStatement("delete from ZENVIZO_MSGKEY where NAME=?");
      ps.setString(1,key);
      ps.executeUpdate();
      ps.close();
    }
    catch(SQLException e)
    {
      ResourceException re=new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
  }
  
  public Map listKeys()
  throws ResourceException
  {
    try
    {
      // Returns key names sorted by TreeMap with their enable flags; no rows gives null rather
      // than an empty map.
      PreparedStatement ps = conn.prepareStatement("select NAME,ENABLE from"+
                                                   " ZENVIZO_MSGKEY");
      ResultSet rs = ps.executeQuery();
      TreeMap map = new TreeMap();
      String n,v;
      int c=0;
     
      while(rs.next())
      {
        n = rs.getString(1);
        v = rs.getString(2);
        
        map.put(n,new Boolean("1".equals(v)));
        
        c++;
      }
      
      rs.close();
      ps.close();
      
      if ( c == 0 ) return null;
    
      // In repository mode the listed keys also go through checkKeys.
      if ( this.repository != null )
        checkKeys(map);
    
      return map;
    }
    catch(Exception e)
    {
      ResourceException re=new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
  }
  
  public Map list(String key)
  throws ResourceException
  {
    try
    {
      // Same shape as listKeys for the qualifiers of one key; checkMQ runs only in repository mode
      // and for the current key.
      PreparedStatement ps = conn.prepareStatement("select NAME,ENABLE from "+
                                                   "ZENVIZO_MSGQ where MKEY=?");
      ps.setString(1,key);
      ResultSet rs = ps.executeQuery();
      TreeMap map = new TreeMap();
      String n,v;
      int c=0;
     
      while(rs.next())
      {
        n = rs.getString(1);
        v = rs.getString(2);
        
        map.put(n,new Boolean("1".equals(v)));
        
        c++;
      }
      
      rs.close();
      ps.close();
      
      if ( c == 0 ) return null;
    
      if ( this.repository != null && key.equals(this.queryKey) )
        checkMQ(key,map);
    
      return map;
    }
    catch(Exception e)
    {
      ResourceException re=new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
  }
  
  /**
   * Closes the shared connection, ignoring close errors; the other methods use this same
   * connection.
   */
  @Override
  public void remove()
  {
    try
    {
      conn.close();
    }
    catch(SQLException e)
    {}
  }
  
  /**************** Current Message Number ***********************/
  
  @Override
  public void setMessageIterator(String key,String tk)
  throws ResourceException
  {
    // Stores the iterator position as text; a key with no row updates nothing and raises no error.
    try
    {
      PreparedStatement ps = conn.prepareStatement("update ZENVIZO_MSGKEY"+
                                                   " set MSG_ITERATOR=? where NAME=?");
      ps.setString(1,tk);
      ps.setString(2,key);
      ps.executeUpdate();
      ps.close();
    }
    catch(Exception e)
    {
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
  }
  
  @Override
  public String getMessageIterator(String key)
  throws ResourceException
  {
    // Returns null when the key has no row or the column is null.
    try
    {
      PreparedStatement ps = conn.prepareStatement("select MSG_ITERATOR from"+
                                                   " ZENVIZO_MSGKEY where NAME=?");
      ps.setString(1,key);
      ResultSet rs = ps.executeQuery();
      String res=null;
      
      if ( rs.next() )
      {
        res=rs.getString(1);
      }
      
      rs.close();
      ps.close();
      
      return res;
    }
    catch(Exception e)
    {
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
  }
  
  @Override
  public void setMessageWriter(String key,String tk)
  throws ResourceException
  {
    try
    {
      // Same as setMessageIterator, for the MSG_WRITER column.
      PreparedStatement ps = conn.prepareStatement("update ZENVIZO_MSGKEY"+
                                                   " set MSG_WRITER=? where NAME=?");
      ps.setString(1,tk);
      ps.setString(2,key);
      ps.executeUpdate();
      ps.close();
    }
    catch(Exception e)
    {
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
  }
  
  @Override
  public String getMessageWriter(String key)
  throws ResourceException
  {
    try
    {
      // Returns null when the key has no row or the column is null.
      PreparedStatement ps = conn.prepareStatement("select MSG_WRITER from"+
                                                   " ZENVIZO_MSGKEY where NAME=?");
      ps.setString(1,key);
      ResultSet rs = ps.executeQuery();
      String res=null;
      
      if ( rs.next() )
      {
        res=rs.getString(1);
      }
      
      rs.close();
      ps.close();
      
      return res;
    }
    catch(Exception e)
    {
      ResourceException re = new ResourceException(e.getMessage());
      re.initCause(e);
      throw re;
    }
  }
  
  /**
   * Makes the next readMessageQualifier call discard its cached result and reload.
   */
  public void setForceReload(boolean b)
  {
    this.forceReload = b;	
  }
  
}
