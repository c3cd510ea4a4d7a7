/*
 * Formats the current time, converts date strings between patterns, and turns strings into Date
 * objects and back. Each call builds a fresh SimpleDateFormat, optionally with a Locale made from
 * a language string. The parsing methods share parseLeading, which first tries to read only as
 * many characters as the input pattern has and otherwise parses the whole string. The two
 * currentDate methods swallow every failure and return an empty string, while the conversion
 * methods wrap any failure in an IllegalArgumentException that quotes the input and the patterns.
 */
package zenvizo.transform.mapplets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Mapplet Date
 */
public class DateMapplet
{

  public static String currentDate_Param1="output_format";
  public static String currentDate_metaParam1="DATE_FORMAT";
  /**
   * An invalid pattern or a null format makes the SimpleDateFormat constructor throw; that is
   * caught here, so the caller gets an empty string instead of an exception.
   */
  public static String currentDate(String format)
  {
    try
    {
      SimpleDateFormat sdf=new SimpleDateFormat(format);
      return sdf.format(new Date());
    }
    catch(Exception e)
    {
      return "";
    }
  }


  public static String currentDateLocale_Param1="output_format";
  public static String currentDateLocale_Param2="locale";
  public static String currentDateLocale_metaParam1="DATE_FORMAT";
  /**
   * The locale string goes to new Locale as a language code, so a value such as fr selects French
   * month and day names in the output; failures again yield an empty string.
   */
  public static String currentDateLocale(String format, String locale)
  {
    try
    {
      SimpleDateFormat sdf=new SimpleDateFormat(format, new Locale(locale));
      return sdf.format(new Date());
    }
    catch(Exception e)
    {
      return "";
    }
  }


  public static String convertDate_Param1="date";
  public static String convertDate_Param2="input_format";
  public static String convertDate_Param3="output_format";
  public static String convertDate_metaParam2="DATE_FORMAT";
  public static String convertDate_metaParam3="DATE_FORMAT";
  /**
   * A null date passes through as null and an empty one as an empty string before any pattern is
   * built, so blank fields never raise the error thrown below.
   */
  public static String convertDate(String date, String formatIn, String formatOut)
  {
    if(date==null) return null;
    if(date.length()==0) return "";
    try
    {
      SimpleDateFormat fin=new SimpleDateFormat(formatIn);
      SimpleDateFormat fout=new SimpleDateFormat(formatOut);
      Date d=parseLeading(fin, formatIn, date);
      return fout.format(d);
    }
    catch(Exception e)
    {
      // Parse and format failures alike end here, and e.toString() keeps the original exception
      // class and message in the text.
      throw new IllegalArgumentException("DATE: '"+date+"' FIN: '"+formatIn+"' FOUT: '"+formatOut+"' : "+e.toString());
    }
  }


  /**
   * Every parsing method goes through this helper. When the input is longer than the pattern, only
   * the first pattern.length() characters are parsed, and that result is kept only if formatting
   * it back gives exactly the same characters. For a 10-letter pattern and a 16-character input,
   * the first 10 characters are tried. A cut that fails to parse or does not round-trip, for
   * example because a field is wider or narrower than its pattern letters, falls through to
   * parsing the full string, and that ParseException reaches the caller.
   */
  private static Date parseLeading(SimpleDateFormat f, String pattern, String date) throws ParseException
  {
    if(date.length()>pattern.length())
    {
      String cut=date.substring(0,pattern.length());
      try
      {
        Date d=f.parse(cut);
        if(f.format(d).equals(cut)) return d;
      }
      catch(ParseException e)
      {
      }
    }
    return f.parse(date);
  }


  public static String convertDateLocale_Param1="date";
  public static String convertDateLocale_Param2="input_format";
  public static String convertDateLocale_Param3="output_format";
  public static String convertDateLocale_Param4="locale_in";
  public static String convertDateLocale_Param5="locale_out";
  public static String convertDateLocale_metaParam2="DATE_FORMAT";
  public static String convertDateLocale_metaParam3="DATE_FORMAT";
  /**
   * Follows the same path as convertDate, except that the input is read with localeIn and the
   * output written with localeOut, so month names can change language between the two.
   */
  public static String convertDateLocale(String date, String formatIn, String formatOut, String localeIn, String localeOut)
  {
    if(date==null) return null;
    if(date.length()==0) return "";
    try
    {
      SimpleDateFormat fin=new SimpleDateFormat(formatIn, new Locale(localeIn));
      SimpleDateFormat fout=new SimpleDateFormat(formatOut, new Locale(localeOut));
      Date d=parseLeading(fin, formatIn, date);
      return fout.format(d);
    }
    catch(Exception e)
    {
      throw new IllegalArgumentException("DATE: '"+date+"' FIN: '"+formatIn+"' FOUT: '"+formatOut+"' : "+e.toString());
    }
  }


  public static String stringToDate_Param1="date";
  public static String stringToDate_Param2="format";
  public static String stringToDate_metaParam2="DATE_FORMAT";
  /**
   * Unlike convertDate, an empty string yields null here, since there is no Date to return.
   */
  public static Date stringToDate(String date, String format)
  {
    if(date==null) return null;
    if(date.length()==0) return null;
    try
    {
      SimpleDateFormat fin=new SimpleDateFormat(format);
      Date d=parseLeading(fin, format, date);
      return d;
    }
    catch(Exception e)
    {
      throw new IllegalArgumentException("DATE: '"+date+"' FIN: '"+format+"' : "+e.toString());
    }
  }


  public static String stringToDateLocale_Param1="date";
  public static String stringToDateLocale_Param2="format";
  public static String stringToDateLocale_Param3="locale";
  public static String stringToDateLocale_metaParam2="DATE_FORMAT";
  public static Date stringToDateLocale(String date, String format, String locale)
  {
    if(date==null) return null;
    if(date.length()==0) return null;
    try
    {
      SimpleDateFormat fin=new SimpleDateFormat(format, new Locale(locale));
      Date d=parseLeading(fin, format, date);
      return d;
    }
    catch(Exception e)
    {
      throw new IllegalArgumentException("DATE: '"+date+"' FIN: '"+format+"' locale: '"+locale+"' : "+e.toString());
    }
  }


  public static String dateToString_Param1="date";
  public static String dateToString_Param2="format";
  public static String dateToString_metaParam2="DATE_FORMAT";
  /**
   * Only a null date is passed through; a bad pattern makes the constructor throw, and that is
   * rethrown as IllegalArgumentException.
   */
  public static String dateToString(Date date, String format)
  {
    if(date==null) return null;
    try
    {
      SimpleDateFormat fout=new SimpleDateFormat(format);
      return fout.format(date);
    }
    catch(Exception e)
    {
      throw new IllegalArgumentException("DATE: '"+date+"' FOUT: '"+format+"' : "+e.toString());
    }
  }


  public static String dateToStringLocale_Param1="date";
  public static String dateToStringLocale_Param2="format";
  public static String dateToStringLocale_Param3="locale";
  public static String dateToStringLocale_metaParam2="DATE_FORMAT";
  public static String dateToStringLocale(Date date, String format, String locale)
  {
    if(date==null) return null;
    try
    {
      SimpleDateFormat fout=new SimpleDateFormat(format, new Locale(locale));
      return fout.format(date);
    }
    catch(Exception e)
    {
      throw new IllegalArgumentException("DATE: '"+date+"' FOUT: '"+format+"' locale: '"+locale+"' : "+e.toString());
    }
  }


}
