/*
 * Static helpers that let callers work through the cci record interfaces while the code casts to
 * the implementation classes underneath. The factories make empty records or wrap a DOM node,
 * either given directly or taken from another record. The validate methods run the validator into
 * an in-memory writer and return its trimmed text. getMessageManager finds the data engine through
 * JNDI. Every helper taking a record assumes it is one of this package's implementation classes,
 * and a ClassCastException follows otherwise.
 */
package zenvizo.record;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.Properties;

import javax.naming.InitialContext;

import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomRecord;

public class DelegateRec
{
  public static DomMappedRecord createMappedRecord( )
  {
    return new DomMappedRecordImpl( );
  }

  public static DomIndexedRecord createIndexedRecord( )
  {
    return new DomIndexedRecordImpl( );
  }

  public static DomMappedRecord createMappedRecord( org.w3c.dom.Node node )
  {
    return new DomMappedRecordImpl( node );
  }

  public static DomIndexedRecord createIndexedRecord( org.w3c.dom.Node node )
  {
    return new DomIndexedRecordImpl( node );
  }

  public static DomMappedRecord createMappedRecord( DomRecord rec )
  {
    // A null record gives an empty one. Otherwise the new record is built on the DOM node held by
    // rec.
    if ( rec == null )
      return createMappedRecord();
    else
      return createMappedRecord( (org.w3c.dom.Node)( (DomElementImpl)rec ).getRaw() );
  }

  public static DomIndexedRecord createIndexedRecord( DomRecord rec )
  {
    if ( rec == null )
      return createIndexedRecord();
    else
      return createIndexedRecord( (org.w3c.dom.Node)( (DomElementImpl)rec ).getRaw() );
  }

  public static org.w3c.dom.Node getRaw( DomElement elem )
  {
    // Exposes the underlying DOM node.
    return (org.w3c.dom.Node)( (DomElementImpl)elem ).getRaw();
  }

  public static void setRaw( DomElement elem, org.w3c.dom.Node raw )
  {
    ( (DomElementImpl)elem ).setRaw( raw );
  }

  public static boolean isTouched( DomRecord rec )
  {
    // Touched state is read from the implementation class.
    return ( (DomRecordImpl)rec ).isTouched();
  }

  public static String validate( DomMappedRecord r )
    throws ParseException
  {
    // A mapped record is validated through an indexed view of the same node, and it shares the
    // metadata so the validator sees the same settings.
    DomIndexedRecord dir = new DomIndexedRecordImpl( (org.w3c.dom.Node)( (DomMappedRecordImpl)r ).getRaw() );
    dir.setMetaData( r.getMetaData() );
    return validate( dir, null, false );
  }

  public static String validate( DomIndexedRecord r )
    throws ParseException
  {
    return validate( r, null, false );
  }

  public static String validate( DomIndexedRecord r, Properties p, boolean supplementaryFields )
    throws ParseException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Autoflush pushes each println into the buffer. The trimmed result is an empty string when
    // the validator writes nothing.
    PrintWriter pw = new PrintWriter( baos, true );
    ValidatorWrap.validateRecord( r, p, supplementaryFields, pw );
    return baos.toString().trim();
  }

  public static DomMessageManager getMessageManager( )
  {
    try
      {
      javax.naming.Context namingContext = new InitialContext();
      // Any lookup or cast failure is printed, and null is returned instead of being thrown.
      DataEngineImpl engine = (DataEngineImpl)namingContext.lookup( "java:comp/env/services/dataEngine" );
      return (DomMessageManager)engine.getMessageManager();
      }
    catch ( Exception x )
      {
      x.printStackTrace();
      return null;
      }
  }

  public static void clearContent( DomRecord dr )
  {
    // A null record is ignored.
    if ( dr == null )
      return;
    org.w3c.dom.Node node = (org.w3c.dom.Node)( (DomRecordImpl)dr ).getRaw();
    DomElementImpl.clearNode( node );
  }
}
