/*
 * Turns a DomRecord tree into delimited text by walking the indexed record's fields in order and
 * writing a delimiter before each one. Nested sub-records of type 1 are assembled recursively with
 * the next delimiter level. Other sub-records go to the assembler class named in their metadata.
 * All calls in one pass share the same Properties object, which carries trim settings and running
 * counters, and nested calls write into the caller's StringBuffer.
 */
package zenvizo.record;

import java.util.Properties;

import zenvizo.convert.Base64Encoder;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;

public class DelimiterAssembler extends DelimiterProcessor
implements RecordAssembler
{
  public Object assemble( DomRecord record, Properties prop, Object container )
    throws IllegalArgumentException
  {
    boolean first = false;
    boolean trim = false;
    boolean trimSpaces = false;
    DomIndexedRecordImpl indexed;
    // A mapped record is unwrapped, so only its indexed form is walked.
    if ( record instanceof DomMappedRecordImpl )
      indexed = (DomIndexedRecordImpl)( (DomMappedRecordImpl)record ).getIndexedRecord();
    else
      indexed = (DomIndexedRecordImpl)record;
    DomMetaDataImpl metaData = (DomMetaDataImpl)indexed.getMetaData();
    int appendLength = 0;
    if ( ( prop != null ) && ( prop.get( "appendLength" ) != null ) )
      appendLength = Integer.parseInt( prop.getProperty( "appendLength" ) );
    String recordKey = metaData.getRecordKey();
    // Segment splitting only applies to records whose key ends in "_SEG"; for any other record
    // appendLength is forced to zero.
    if ( ! recordKey.endsWith( "_SEG" ) )
      appendLength = 0;
    StringBuffer sb = null;
    // Without splitting, the caller's buffer is written in place and container is set to null so
    // the text is not appended a second time at the end. With splitting, the text is built in a
    // private buffer that can be replaced by its split form.
    if ( ( container != null ) && ( appendLength == 0 ) )
      {
      sb = (StringBuffer)container;
      container = null;
      }
    else
      sb = new StringBuffer();
    String contentType = metaData.getProperty( "content" );
    // Any content type other than null, "string" or "java.lang.String" makes leaf values
    // Base64-encoded.
    boolean binary = true;
    if ( ( contentType == null ) ||
    "string".equals( contentType )
    || "java.lang.String".equals( contentType ) )
      binary = false;

    String s;
    // The call that finds no "first-level" marker reads trim and trim-spaces from its own metadata
    // and stores them in prop. Nested calls then inherit those settings from prop.
    if ( prop == null )
      {
      prop = new Properties();
      prop.put( "first-level", "true" );
      first = true;
      String value;
      if ( ( value = metaData.getProperty( "trim" ) ) != null )
        {
        prop.put( "trim", value );
        trim = "true".equals( value );
        }
      if ( ( value = metaData.getProperty( "trim-spaces" ) ) != null )
        {
        prop.put( "trim-spaces", value );
        trimSpaces = "true".equals( value );
        }
      }
    else if ( prop.get( "first-level" ) == null )
      {
      prop.put( "first-level", "true" );
      first = true;
      String value;
      if ( ( value = metaData.getProperty( "trim" ) ) != null )
        {
        prop.put( "trim", value );
        trim = "true".equals( value );
        }
      if ( ( value = metaData.getProperty( "trim-spaces" ) ) != null )
        {
        prop.put( "trim-spaces", value );
        trimSpaces = "true".equals( value );
        }
      }
    else if ( ( s = prop.getProperty( "trim" ) ) != null )
      trim = "true".equals( s );

    if ( ( s = prop.getProperty( "trim-spaces" ) ) != null )
      trimSpaces = "true".equals( s );

    boolean trace = prop.get( "assemble-trace" ) != null;
    if ( ! trace )
      trace = metaData.get( "assemble-trace" ) != null;
    String[] separator = (String[])metaData.get( "delimiter" );
    String repetitor = (String)metaData.get( "repetitor" );
    String quote = (String)metaData.get( "quote" );
    String escape = (String)metaData.get( "escape" );

    if ( separator == null )
      throw new IllegalArgumentException( "Record has no separator defined" );
    if ( trace )
      {
      System.err.println( "SEG " + record.getRecordName() + " separator.length " + separator.length );
      for ( int k = 0; k < separator.length; k++ )
        System.err.println( "\t" + separator[k] );
      System.err.println();
      System.err.println( "rep:" + metaData.get( "repetitor" ) );
      System.err.println( "esc:" + metaData.get( "escape" ) );
      System.err.println( "qot:" + metaData.get( "quote" ) );
      System.err.println( "properties " + prop );
      }

    String[] nsep = null;

    // Sub-records get the remaining delimiter levels, e.g. {"|","^","&"} becomes {"^","&"}. With a
    // single level nsep stays null, and the sub-record keeps its own delimiter metadata.
    if ( separator.length > 1 )
      {
      nsep = new String[separator.length - 1];
      for ( int jj = 0; jj < nsep.length; jj++ )
        nsep[jj] = separator[jj + 1];
      }

    int length = sb.length();
    int fieldCount = indexed.size();
    String previous = null;

    // In hprim mode each "_SEG" record adds one to totalRecords. A record named "P" also counts
    // itself in numberOfP and writes that count into field 1, so the third P segment gets "3".
    if ( ( prop.getProperty( "hprim" ) != null ) &&
         recordKey.endsWith( "_SEG" ) )
      {
      int seg = 1;
      String text = prop.getProperty( "totalRecords" );
      if ( text != null )
        seg += Integer.parseInt( text );
      prop.put( "totalRecords", Integer.toString( seg ) );
      if ( "P".equals( indexed.getRecordName() ) )
        {
        int nump = 1;
        text = prop.getProperty( "numberOfP" );
        if ( text != null )
          nump += Integer.parseInt( text );
        prop.put( "numberOfP", Integer.toString( nump ) );
        indexed.set( 1, Integer.toString( nump ) );
        }
      }

    for ( int i = 0; i < fieldCount; i++ )
      {
      DomElementImpl component = (DomElementImpl)indexed.get( i );
      String name = component.getElementName();

      // A sub-record is empty when untouched. A leaf is empty when its value is null or
      // zero-length, after trimming if trim-spaces is on.
      boolean empty = false;
      if ( component instanceof DomIndexedRecordImpl )
        empty = ! ( (DomIndexedRecordImpl)component ).isTouched();
      else
        {
        String ev = (String)( (DomDataImpl)component ).getValue();
        if ( ( ev != null ) && trimSpaces )
          ev = ev.trim();
        empty = ( ev == null ) || ( ev.length() == 0 );
        }

      // When trimming is on and this field is empty, checkSkip may end the loop, which drops this
      // field and every later field along with their delimiters.
      if ( trim && empty && checkSkip( indexed, i, fieldCount ) )
        break;

      String fieldDelim = null;
      // A field with the same name as the one before it is a repeat, so it is preceded by the
      // repetitor, or by separator[0] if there is no repetitor. Every other field except the first
      // gets separator[0], so empty fields still keep their position.
      if ( name.equals( previous ) )
        {
        if ( repetitor != null )
          fieldDelim = repetitor;
        else
          if ( ( separator == null ) || ( separator.length == 0 ) )
            throw new IllegalArgumentException( "No separator for this level!" );
        else
          fieldDelim = separator[0];
        sb.append( fieldDelim );
        }
      else
        if ( i > 0 )
          {
          fieldDelim = separator[0];
          sb.append( fieldDelim );
          }
      previous = name;
      if ( !empty )
        if ( component instanceof DomIndexedRecordImpl )
          {
          DomIndexedRecordImpl sub = (DomIndexedRecordImpl)component;
          DomMetaData smd = sub.getMetaData();
          // type 1: sub-record assembled here with the next delimiter level
          if ( smd.getType() == 1 )
            {
            // This level's delimiter, repetitor, escape and quote settings are written into the
            // sub-record's metadata before recursing, overwriting any it had.
            if ( nsep != null )
              smd.put( "delimiter", nsep );
            if ( repetitor != null )
              smd.put( "repetitor", repetitor );
            if ( escape != null )
              smd.put( "escape", escape );
            if ( quote != null )
              smd.put( "quote", quote );
            assemble( sub, prop, sb );
            }
          else
            {
            String formatter = smd.getAssembler();
            RecordAssembler fmt = this;
            try
              {
              // If the named assembler class cannot be loaded or created, the stack trace is
              // printed and this assembler is used instead.
              fmt = (RecordAssembler)Class.forName( formatter ).newInstance();
              }
            catch ( Throwable th )
              {
              th.printStackTrace();
              }
            fmt.assemble( sub, prop, sb );
            }
          }
        else
          {
          DomDataImpl sub = (DomDataImpl)component;
          Object val = sub.getValue();
          // Binary values are Base64-encoded and never quoted.
          if ( binary )
            {
            Base64Encoder enc = new Base64Encoder( (String)val );
            sb.append( enc.processString() );
            }
          else
            {
            if ( trimSpaces && ( val != null ) )
              val = ( (String)val ).trim();
            if ( quote != null )
              sb.append( quote ).append( val ).append( quote );
            else
              sb.append( val.toString() );
            }
          }
      }
    // split an overlong segment into continuation records
    if ( ( appendLength > 0 ) && ( sb.length() > appendLength ) )
      {
      int sblen = sb.length();
      StringBuffer asb = new StringBuffer( sb.substring( 0, appendLength ) );
      String appendDelimiter = prop.getProperty( "appendDelimiter" );
      String appendField = prop.getProperty( "appendField" );
      // headl is the length of each continuation header. For example, with appendLength 10,
      // one-character appendDelimiter, appendField and separator, headl is 3. A 20-character
      // segment becomes 10 characters, then header plus 7, then header plus 3.
      int headl = appendDelimiter.length() + appendField.length() +
                  separator[0].length( );
      int size = 0;
      int continuations = 0;
      for ( int len = appendLength; len < sblen;
                   len += appendLength - headl )
        {
        asb.append( appendDelimiter )
        .append( appendField )
        .append( separator[0] );
        continuations++;
        // A continuation carries at most appendLength minus headl payload characters, so the
        // header and its payload together never exceed appendLength.
        if ( (sblen - len + headl) > appendLength )
          size = appendLength - headl;
        else
          size = sblen - len;
        asb.append( sb.substring( len, len + size ) );
        }
      sb = asb;
      // Each continuation counts as an extra record in totalRecords.
      int seg = continuations;
      String text = prop.getProperty( "totalRecords" );
      if ( text != null )
        seg += Integer.parseInt( text );
      prop.put( "totalRecords", Integer.toString( seg ) );
      }
    // Only the call that set the marker removes it, so the next top-level call reads its own
    // metadata again.
    if ( first )
      prop.remove( "first-level" );
    String ret = sb.toString();
    // container is still non-null here only when appendLength was nonzero, so the finished text is
    // added to the caller's buffer exactly once.
    if ( container != null )
      ( (StringBuffer)container ).append( ret );
    return ret;
  }
}
