/*
 * Provides string functions for splitting, joining, cutting and reformatting text. The static
 * methods return the input unchanged or null instead of throwing. Instance methods use
 * package-private fields to carry state across calls, so values can be collected, or handed out
 * one per call. These stateful methods work only when the same instance is called repeatedly, and
 * their results depend on call order. Splitting uses StringParser: extract returns all tokens at
 * once, and iterativeExtract returns one token per call.
 */
package zenvizo.transform.mapplets;

import java.util.ArrayList;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringParser;

/**
 * <b>METAMODEL</b><br>
 * &nbsp;&nbsp;&nbsp;Mapplets<br>
 * String mapplets
 */
@ClassVersion(date="26/03/2009",reason="modifications on extract method : if String to extract is null then return null")
public class StringMapplet
{


  public static String iterativeConcat_Param1="str";
  public static String iterativeConcat_Param2="separator";
  StringBuffer __iterativeConcat__=null;
  /**
   * Appends str with the separator in between and returns the whole text so far, so a then b with
   * a comma return a, then a,b. A null str leaves the buffer untouched. The separator is skipped
   * while the buffer is still empty, so leading empty strings add no separator.
   */
  public String iterativeConcat(String str, String separator)
  {
    if(__iterativeConcat__==null) __iterativeConcat__=new StringBuffer();
    if(str==null) return __iterativeConcat__.toString();
    if(__iterativeConcat__.length()>0 && separator!=null) __iterativeConcat__.append(separator);
    __iterativeConcat__.append(str);
    return __iterativeConcat__.toString();
  }


  public static String iterativeAddArray_Param1="str";
  String[] __iterativeAddArray__=null;
  /**
   * Copies the values into an array one longer on every call and returns that new array. A null
   * str returns the current array, which is null before the first non-null value.
   */
  public String[] iterativeAddArray(String str)
  {
    if(str==null) return __iterativeAddArray__;
    if(__iterativeAddArray__==null)
    {
      __iterativeAddArray__=new String[1];
      __iterativeAddArray__[0]=str;
    }
    else
    {
      String[] tmp=new String[__iterativeAddArray__.length+1];
      System.arraycopy(__iterativeAddArray__,0,tmp,0,__iterativeAddArray__.length);
      tmp[__iterativeAddArray__.length]=str;
      __iterativeAddArray__=tmp;
    }
    return __iterativeAddArray__;
  }


  public static String iterativeExtract_Param1="str";
  public static String iterativeExtract_Param2="separator";
  StringParser __iterativeExtract__;
  /**
   * The parser is built from the first call's arguments only, and later str and separator values
   * are ignored. Each call returns the next token, and null once the tokens run out.
   */
  public String iterativeExtract(String str, String separator)
  {
    if(__iterativeExtract__==null) __iterativeExtract__=new StringParser(str,separator);
    if(__iterativeExtract__.hasMoreTokens()) return __iterativeExtract__.nextToken();
    else return null;
  }


  public static String concat_Param1="str";
  public static String concat_Param2="separator";
  /**
   * Null elements count as empty, and the separator is added only after some text exists, so {"",
   * "b"} with a comma gives b, not ,b.
   */
  public static String concat(String[] str, String separator)
  {
    if(str==null) return null;
    StringBuffer sb=new StringBuffer();
    for(int i=0;i<str.length;i++)
    {
      if(separator!=null && sb.length()>0) sb.append(separator);
      sb.append(str[i]==null?"":str[i]);
    }
    return sb.toString();
  }


  public static String extract_Param1="str";
  public static String extract_Param2="separator";
  public static String[] extract(String str, String separator)
  {
    if(str==null) return null;
    StringParser sp=new StringParser(str,separator);
    ArrayList l=new ArrayList();
    while(sp.hasMoreTokens()) l.add(sp.nextToken());
    return (String[])l.toArray(new String[l.size()]);
  }


  public static String substring_Param1="str";
  public static String substring_Param2="start_index";
  public static String substring_Param3="end_index";
  /**
   * An out-of-range or null index makes substring throw; the catch then returns str whole rather
   * than part of it. leftString and rightString behave the same way.
   */
  public static String substring(String str, Integer begin, Integer end)
  {
    try
    {
      return str==null?null:str.substring(begin.intValue(), end.intValue());
    }
    catch(Exception e)
    {
      return str;
    }
  }


  public static String leftString_Param1="str";
  public static String leftString_Param2="index";
  public static String leftString(String str, Integer index)
  {
    try
    {
      return str==null?null:str.substring(0,index.intValue());
    }
    catch(Exception e)
    {
      return str;
    }
  }


  public static String leftPart_Param1="str";
  public static String leftPart_Param2="character";
  /**
   * Returns the text before the first occurrence of c. When c is absent the whole string is
   * returned, and a null c is caught and also returns str.
   */
  public static String leftPart(String str, Character c)
  {
    try
    {
      if(str==null) return null;
      int index=str.indexOf(c.charValue());
      if(index==-1) return str;
      return str.substring(0, index);
    }
    catch(Exception e)
    {
      return str;
    }
  }


  public static String rightString_Param1="str";
  public static String rightString_Param2="index";
  public static String rightString(String str, Integer index)
  {
    try
    {
      return str==null?null:str.substring(index.intValue());
    }
    catch(Exception e)
    {
      return str;
    }
  }


  public static String rightPart_Param1="str";
  public static String rightPart_Param2="character";
  /**
   * Returns the text after the last occurrence of c, so a.b.c with a dot gives c.
   */
  public static String rightPart(String str, Character c)
  {
    try
    {
      if(str==null) return null;
      int index=str.lastIndexOf(c.charValue());
      if(index==-1) return str;
      return str.substring(index+1);
    }
    catch(Exception e)
    {
      return str;
    }
  }


  public static String lengthString_Param1="str";
  /**
   * A null string has length 0 rather than throwing.
   */
  public static int length(String str)
  {
    return str==null?0:str.length();
  }


  public static String toLowerCase(String str)
  {
    return str==null?null:str.toLowerCase();
  }


  public static String toUpperCase(String str)
  {
    return str==null?null:str.toUpperCase();
  }


  public static String format_Param1="str";
  public static String format_Param2="format";
  /**
   * The pattern receives str as its only argument, so %-10s pads it to ten characters. A pattern
   * error or a null pattern returns str unchanged.
   */
  public static String format(String str, String format)
  {
    try
    {
      if(str==null) return null;
      return String.format(format,str);
    }
    catch(Exception e)
    {
      return str;
    }
  }


  public static String changeSuffix_Param1="str";
  public static String changeSuffix_Param2="suffix";
  /**
   * Everything from the last dot is dropped before the suffix is added, with a dot inserted if the
   * suffix lacks one. archive.tar.gz with zip gives archive.tar.zip, and readme with md gives
   * readme.md. A null suffix just strips the extension.
   */
  public static String changeSuffix(String str, String suffix)
  {
    try
    {
      if(str==null) return null;
      int dot=str.lastIndexOf('.');
      if(dot!=-1) str=str.substring(0,dot);
      if(suffix==null) return str;
      if(!suffix.startsWith(".")) return str+"."+suffix;
      else return str+suffix;
    }
    catch(Exception e)
    {
      return str;
    }
  }


}
