/*
 * Static helpers for XML-related text and object lookup. getSchemaAttr turns name="value" text
 * into Properties with a small three-state parser, parseDTD pulls the quoted identifiers out of a
 * PUBLIC or SYSTEM declaration, and isXml checks that text ends with a closing tag and returns the
 * root tag name. evaluateXPath resolves a slash-separated path in one of two ways: through a
 * DomMappedRecord's own lookup, or by walking JavaBean read methods via searchCandidates, fanning
 * out over arrays and collections. With retEmpty set, that path can fill in missing values as it
 * goes. main picks one helper by its first argument and prints the result to standard error.
 */
package zenvizo.record;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.xpath.XPathExpressionException;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.FileContent;
import zenvizo.util.ReflectUtility;

import org.w3c.dom.Node;

public class XmlUtility
{
//
//  Parser states.
//
  static final int   OUT = 0;
  /**
   * Parser states for getSchemaAttr: reading a name, or inside a quoted value; OUT covers
   * everything else.
   */
  static final int   IN_NAME = 1;
  static final int   IN_VALUE = 2;
  public static Properties getSchemaAttr(String text)
  {
    // an holds a name that has been closed by '=' but is still waiting for its quoted value.
    String   an       = null;
    int      len      = text.length();
    int      where    = OUT;
    StringBuffer sb = new StringBuffer();
    Properties p = new Properties();
    for (int i = 0; i<len; i++)
    {
      char   c      = text.charAt(i);
      // Whitespace is ignored in a name, so "a b" is read as "ab"; only inside a value is it kept.
      if ((c==' ') || (c=='\t') || (c=='\n') || (c=='\r'))
      {
        if (where==OUT)
        ;                       // skip
        else if (where==IN_NAME)
        ;                       // name terminated by white space
        else if (where==IN_VALUE)
                      sb.append(c); // white space in values not squashed
      }
      else if (c=='=')
      {
        // Any malformed input throws IllegalArgumentException carrying the whole text and the
        // offending index.
        if (where!=IN_NAME) throw new IllegalArgumentException(text+":"+i);
        an = sb.toString();
        sb.setLength(0);
        where = OUT;
      }
      else if (c=='"')
      {
        // A quote opens a value only after '=' has fixed a name. Trace for a = "1": 'a' starts the
        // name, '=' stores "a", the quote opens the value, '1' is buffered, and the second quote
        // stores a=1.
        if ((where==OUT)&&(an!=null))
        {
          where = IN_VALUE;
        }
        else if (where==IN_VALUE)
        {
          where = OUT;
          p.put(an, sb.toString());
          an = null;
          sb.setLength(0);
        }
        else throw new IllegalArgumentException(text+":"+i);
      }
      else // text char
      {
        // A text character while a name awaits its quote means an unquoted value, which falls
        // through to the exception.
        if ((where==OUT)&&(an==null))
        {
          where = IN_NAME;
          sb.append(c);
        }
        else if (where==IN_NAME)
          sb.append(c);
        else if (where==IN_VALUE)
          sb.append(c);
        else throw new IllegalArgumentException(text+":"+i);
      }
    }
    // Input that ends after '=' or inside an open value is rejected with the text length as the
    // index.
    if ((an!=null)||(sb.length()>0))
    {
      throw new IllegalArgumentException(text+":"+len);
    }
    // No pairs at all yields null rather than an empty Properties.
    return p.isEmpty() ?
      null : p;
  }
  /**
   * Returns "pub" and/or "sys" keys. For example, PUBLIC "id" "file.dtd" gives pub=id and
   * sys=file.dtd, while "internal" or an unrecognised prefix gives an empty Properties.
   */
  public static Properties parseDTD(String text)
  {
    Properties    dtd  = new Properties();
    if ("internal".equals(text))
      return dtd; // it's internal
    //
    //  Determine the DTD type.
    //
    String type = null;
    if (text.startsWith("PUBLIC"))
      type = "pub";
    else if (text.startsWith("SYSTEM"))
      type = "sys";
    else
      return dtd; // nothing interesting found
    //
    //  Skip to quote and determine quote character. Let it throw an
    //  exception if trailing keywords are not found.
    //
    text = text.substring("PUBLIC".length());
    // Either quote style is accepted; the first one found decides which character closes the
    // literal.
    char  quote = ' ';
    int   i = 0;
    int   len = text.length();
    for (i = 0; i < len; i++)
    {
      char   c      = text.charAt(i);
      if ((c=='\'')||(c=='"'))
      {
        quote = c;
        break;
      }
    }
    if (quote == ' ')
      return dtd;
    i++;
    StringBuffer    sb     = new StringBuffer();
    // This scan stops only at the matching quote, so an unclosed first literal throws
    // StringIndexOutOfBoundsException.
    for (; text.charAt(i) != quote; i++)
    {
      sb.append(text.charAt(i));
    }
    if (sb.length()>0)
      dtd.put(type, sb.toString());
    //
    //  Skip to the next quote and determine quote character.
    //
    if (i != len - 1)
    {
      i++;
      quote = ' ';
      for (; i < len; i++)
      {
        char   c      = text.charAt(i);
        if ((c=='\'')||(c=='"'))
        {
          quote = c;
          break;
        }
      }
      if (quote == ' ') return dtd;
      i++;
      sb.setLength(0);
      for (; (i<len)&&(text.charAt(i)!=quote); i++)
      {
        sb.append(text.charAt(i));
      }
      // The second literal is always the system identifier, whatever keyword came first.
      if (sb.length()>0) dtd.put("sys", sb.toString());
    }
    return dtd;
  }
  public static void main(String[] args)
    throws Exception
  {
    // args[1] is the text to parse, or for "isXml" a file path read through FileContent.
    if (args[0].equals("dtd"))
    {
      System.err.println(parseDTD(args[1]));
    }
    else if (args[0].equals("xsd"))
      System.err.println(getSchemaAttr(args[1]));
    else if (args[0].equals("isXml"))
      System.err.println(isXml(new String(FileContent.getContent(args[1]))));
  }
  public static Object[] evaluateXPath(String expr, Object target)
    throws XPathExpressionException
  {
    // Lookup without creating missing values.
    return evaluateXPath(expr, target, false);
  }
  public static Object[] evaluateXPath(String expr, Object target,
                                       boolean retEmpty)
    throws XPathExpressionException
  {
    ArrayList   res        = new ArrayList();
    if (target instanceof DomMappedRecord)
    {
      // For record targets the path is handed to the record unchanged. Each DomData contributes
      // its value, or with retEmpty a record wrapping its raw node; any other element contributes
      // null.
      Object    ret        = ((DomMappedRecord)target).get(expr);
      DomElement[] elem    = (DomElement[])ret;
      if (elem!=null)
      {
        for (int i = 0; i < elem.length; i++)
        {
          if (elem[i] instanceof DomData)
          {
            if (retEmpty)
              res.add(new DomMappedRecordImpl((Node)((DomElementImpl)elem[i]).
                                              getRaw()));
            else
              res.add(((DomData)elem[i]).getValue());
          }
          else
            res.add(null);
        }
      }
      else
      {
        if (retEmpty)
        {
          // When nothing matched, retEmpty adds the path to the target, which must be a
          // DomMappedRecordImpl, and returns the new node wrapped as a record.
          DomElementImpl de   = (DomElementImpl) ((DomMappedRecordImpl)target).
            add(expr, (Object) null);
          if (de instanceof DomData)
            res.add(new DomMappedRecordImpl((Node)de.getRaw()));
        }
      }
      if (res.isEmpty()) return  null;
      return  res.toArray(new Object[0]);
    }
    {
      // A leading "./" or "/" is dropped, so the tokens are relative property names.
      if (expr.startsWith("./"))
        expr = expr.substring(2);
      else if (expr.startsWith("/"))
        expr = expr.substring(1);
      StringTokenizer    st       = new StringTokenizer(expr, "/");
      ArrayList    cand          = new ArrayList();
      searchCandidates(target, st, res, retEmpty);
      if (res.isEmpty()) return  null;
      // A single object-array result is returned as the array itself. For example, a lone
      // String[]{"a","b"} comes back as that array, while a lone int[] is wrapped in a one-element
      // Object[] because it cannot be cast.
      if (res.size() == 1)
      {
        Object    o          = res.get(0);
        if ((o != null) && o.getClass().isArray())
        {
          if (o.getClass().getComponentType().isPrimitive())
                          return  res.toArray(new Object[0]); // scalar
          else
            return  (Object[]) o;
        }
        else
          return  res.toArray(new Object[0]);
      }
      else
        // many
        return  res.toArray(new Object[0]);
    }
  }
//
//  Search candidates based on XPath stored in the tokenizer.
//
  static void searchCandidates(Object target, StringTokenizer st, List cand,
                               boolean retEmpty)
  {
    Object      o      = null;
    String  name       = st.nextToken();
    int idx = -1;
    // A step such as "item[2]" becomes the property name "item" and index 2; the closing bracket
    // is assumed to be the last character.
    int brack = name.indexOf("[");
    if (brack != -1)
    {
      idx = Integer.parseInt(name.substring(brack + 1, name.length() - 1));
      name = name.substring(0, brack);
    }
    // When the target is an array, the step itself must be a numeric index. A bad or out-of-range
    // index silently ends this branch with no candidates.
    if (target.getClass().isArray())
    {
      try
      {
        idx = Integer.parseInt(name);
        target = Array.get(target, idx);
        if (!st.hasMoreTokens()) // we took what we want
        {
          cand.add(target);
          return;
        }
      }
      catch (Exception x)
      {
        return;        //  EMPTY
      }
    }
    try
    {
      // The step is matched against introspected property names. A property with no read method
      // ends the search here.
      BeanInfo   bi         = Introspector.getBeanInfo(target.getClass());
      PropertyDescriptor[] pd = bi.getPropertyDescriptors();
      for (int i = 0; i < pd.length; i++)
      {
        if (name.equals(pd[i].getName()))
        {
          Method met    = pd[i].getReadMethod();
          if (met == null) return;
          o  = met.invoke(target, (Object[]) null);
          // With retEmpty, a null property is replaced by a new instance, or by a one-element
          // array whose element is instantiated unless primitive. It is stored back when a setter
          // exists, so later steps have something to walk; this needs a no-arg constructor.
          if ((o==null)&&(retEmpty))
          {
            Class   pc     = pd[i].getPropertyType();
            if (pc.isArray())
            {
              Class   comp   = pc.getComponentType();
              o = Array.newInstance(comp, 1);
              if (!ReflectUtility.isPrimitive(comp))
                Array.set(o, 0, comp.newInstance());
            }
            else
            {
              o = pc.newInstance();
            }
            met = pd[i].getWriteMethod();
            if (met != null)
            {
              Object[] args = new Object[1];
              args[0] = o;
              met.invoke(target, args);
            }
          }
        }
      }
    }
    catch (Exception x)
    {
      // Reflection failures are rethrown as IllegalArgumentException, with the method's own
      // exception unwrapped as the cause.
      IllegalArgumentException iax = new IllegalArgumentException(x.toString());
      if (x instanceof InvocationTargetException)
      {
        Throwable th   = ((InvocationTargetException)x).getTargetException();
        iax.initCause(th);
      }
      else
        iax.initCause(x);
      throw  iax;
    }
    // A bracket index narrows an array property to one element before any fan-out.
    if ((o!=null)&&(o.getClass().isArray())&&(idx!=-1))
      o = Array.get(o, idx);
    if ((o!=null)&&o.getClass().isArray() && !o.getClass().getComponentType()
        .isPrimitive())
    {
      int  sz                = Array.getLength(o);
      // The shared tokenizer is drained once, and each element is searched with a fresh tokenizer
      // over the same remaining steps.
      String rest            = restOf(st);
      for (int i = 0; i < sz; i++)
      {
        if (rest.length() > 0)
        {
          searchCandidates(Array.get(o, i), new StringTokenizer(rest, "/"),
                           cand, retEmpty);
        }
        else
          cand.add(Array.get(o, i));
      }
    }
    else if ( (o!=null) && (o instanceof Collection) )
    {
      Iterator it = ((Collection)o).iterator();
      String rest = restOf(st);
      while( it.hasNext() )
      {
        o = it.next();
        if (rest.length() > 0)
        {
          searchCandidates(o, new StringTokenizer(rest, "/"), cand, retEmpty);
        }
        else
          cand.add(o);
      }
    }
    else if (o!=null)
    {
      // A single value continues with the same tokenizer, consuming the next step in place.
      if (st.hasMoreTokens()) // keep digging
        searchCandidates(o, st, cand, retEmpty);
      else
        cand.add(o);
    }
  }
//
//  Collect the remaining path steps of the tokenizer.
//
  private static String restOf(StringTokenizer st)
  {
    // Tokens b and c give "b/c/"; the trailing slash is harmless because StringTokenizer skips
    // empty tokens.
    StringBuffer sb = new StringBuffer();
    while (st.hasMoreTokens())
    {
      sb.append(st.nextToken());
      sb.append('/');
    }
    return sb.toString();
  }
  public static String isXml(String xml)
  {
    try
    {
      // The root name is taken from the last closing tag. For example, <a x='1'><b/></a> gives
      // "a", found again at the start as "<a".
      int lastBB = xml.lastIndexOf("</");
      int lastEB = xml.lastIndexOf('>');
      String end = xml.substring(lastEB+1, xml.length()).trim();
      // Non-whitespace after the last '>' means the text is not treated as XML.
      if (end.length() != 0)
        return null;
      //we got trailing nonWhite
      String rootTag = xml.substring(lastBB+2, lastEB);
      // 32 is the space character; attributes after the name are cut off.
      int space = rootTag.indexOf(32);
      if (space != -1)
        rootTag = rootTag.substring(0, space);
      int firstBB = xml.indexOf("<" + rootTag);
      int firstEB = xml.indexOf('>', firstBB);
      String root = xml.substring(firstBB + 1, firstEB);
      if (root.length() < rootTag.length())
        return null;
      else
        return rootTag;
    }
    catch (Exception e)
    {
      // Index errors from malformed text are caught here and reported as null after printing the
      // stack trace.
      e.printStackTrace();
      return null;
    }
  }

}
