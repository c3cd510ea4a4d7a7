/*
 * Checks record fields against configured constraints: required, allowed values, maximum length,
 * numeric range and date or duration format. Message records are checked through validate(Record,
 * Properties), which reads each field's ConfigProperty array and returns false at the first
 * violation. DOM records are checked through validate(DomIndexedRecord, Properties), which
 * recurses into touched nested records, checks mandatory fields per run of same-named elements,
 * then checks the remaining properties and throws ParseException. Both paths share the inactive
 * flag and the print writer: when inactive, a violation is written to the writer, if one is set,
 * and validation goes on.
 */
package zenvizo.record;

import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Properties;

import javax.resource.cci.Record;

import zenvizo.connector.FieldDescription;
import zenvizo.connector.MessageIndexedRecord;
import zenvizo.convert.Validator;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.RecordValidator;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.DurationFormat;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

/**
 * Implements both the connector Validator and the DOM RecordValidator, so one instance with one
 * inactive setting serves both record kinds.
 */
public class RecordValidatorImpl implements Validator, RecordValidator
{

  /**
   * Debug
   */
  static boolean debug = false;


  /**
   * When the validator is not active it does not return an error but just log that the value is incorrect.
   */
  boolean inactive = false;

  /**
   * The ouput where to put the warnings when the validator is not active
   */
  PrintWriter out = null;

  // date format
  String[] xsDate     = {"yyyy-MM-dd", "yyyy-MM-dd\'Z\'", "yyyy-MM-ddZ"};
  /**
   * The patterns are tried in order and the first one that parses accepts the value, so
   * "10:15:30.5Z" is accepted by "HH:mm:ss.S'Z'" after the first two patterns fail.
   */
  String[] xsTime     = {"HH:mm:ss", "HH:mm:ss.S", "HH:mm:ss.S\'Z\'", "HH:mm:ss\'Z\'", "HH:mm:ss.SZ", "HH:mm:ssZ"};
  String[] xsDateTime = {"yyyy-MM-dd\'T\'HH:mm:ss", "yyyy-MM-dd\'T\'HH:mm:ss.S", "yyyy-MM-dd\'T\'HH:mm:ss.S\'Z\'", "yyyy-MM-dd\'T\'HH:mm:ss\'Z\'", "yyyy-MM-dd\'T\'HH:mm:ss.SZ", "yyyy-MM-dd\'T\'HH:mm:ssZ"};

  public RecordValidatorImpl()
  {
  }

  /**
   * Sets the mode of this validator: if true the violations do not make the validation fail,
   * they are only written to the print writer (if any).
   */
  public void setInactive(boolean b)
  {
    // Both validate methods and the static checks read this flag, so set it before validating.
    inactive = b;
  }

  public void setPrintWriter(PrintWriter pw)
  {
    // With no writer set, violations in inactive mode are dropped without any output.
    out = pw;
  }

  ///////////////////////////
  /* For CCI connector     */

  /**
   * Checks some properties:
   * <ul>
   * <li>required</li>
   * <li>values</li>
   * <li>maxlength</li>
   * <li>range</li>
   * <li>date</li>
   * </ul>
   *
   * date: the valid format for dates (or times), either a custom date format or one of the xs types:
   * <ul>
   * <li>xs:date</li>
   * <li>xs:time</li>
   * <li>xs:dateTime</li>
   * <li>xs:duration</li>
   * </ul>
   */
  @Override
  public boolean validate(Record record, Properties p)
  {
    // The record must be a MessageIndexedRecord, otherwise the cast throws ClassCastException.
    MessageIndexedRecord mir = (MessageIndexedRecord) record;

    // The date checks jump to this label as soon as a format matches, which moves straight on to
    // the next field.
    fields:
    for (int i = 0; i < mir.size(); i++)
    {
      // Metadata entry i describes field i, and a field without config properties is not checked
      // at all.
      ConfigProperty[] cp = ((FieldDescription) mir.getMetaData().get(i)).getConfigProperties();

      if (cp == null)
      {
        continue;
      }

      String name = ((FieldDescription) mir.getMetaData().get(i)).getName();
      String val = null;
      // A nested record is checked through its raw data. Any other type leaves val null, so it
      // fails "required" and passes or skips the other checks.
      Object o = mir.get(i);
      if (o instanceof MessageIndexedRecord)
      {
        val = (String) ((MessageIndexedRecord) o).getRawData();
      }
      else if (o instanceof String)
      {
        val = (String) o;
      }

      // required
      try
      {
        // A null or non-Boolean value makes this line throw, and the empty catch then skips the
        // required check for this field.
        boolean required = ((Boolean) ConfigProperty.getValue("required", cp)).booleanValue();
        if (required && (val == null || val.length() == 0))
        {
          if (!inactive)
          {
            if (debug)
            {
              System.err.println("-> " + mir.getRecordName() + "/" + name + " (" + (i + 1) + ") : mandatory field");
            }
            // In active mode the first violation ends validation, and later fields are never
            // examined.
            return false;
          }
          else
          {
            if (out != null)
            {
              out.println(mir.getRecordName() + "/" + name + " (" + (i + 1) + ") : mandatory field");
            }
          }
        }
      }
      catch (Exception e)
      {
      }

      // values
      try
      {
        // An empty value is never compared with the allowed list, so an optional field may stay
        // blank.
        String values = (String) ConfigProperty.getValue("values", cp);
        if (values != null && values.length() > 0
            && val != null && val.length() > 0
            && !checkValues(val, values))
        {
          if (!inactive)
          {
            if (debug)
            {
              System.err.println("-> " + mir.getRecordName() + "/" + name + " (" + (i + 1) + ") : unauthorized value <" + val + "> in (" + values + ")");
            }
            return false;
          }
          else
          {
            if (out != null)
            {
              out.println(mir.getRecordName() + "/" + name + " (" + (i + 1) + ") : unauthorized value <" + val + "> in (" + values + ")");
            }
          }
        }
      }
      catch (Exception e)
      {
      }

      // length
      try
      {
        // Zero or a negative maxlength disables the check, and a null or non-Integer property
        // throws and skips it.
        int len = ((Integer) ConfigProperty.getValue("maxlength", cp)).intValue();
        if (len > 0 && val != null && val.length() > len)
        {
          if (!inactive)
          {
            if (debug)
            {
              System.err.println(mir.getRecordName() + "/" + name + " (" + (i + 1) + ") : field overflow (" + val.length() + " > " + len + ")");
            }
            return false;
          }
          else
          {
            if (out != null)
            {
              out.println(mir.getRecordName() + "/" + name + " (" + (i + 1) + ") : field overflow (" + val.length() + " > " + len + ")");
            }
          }
        }
      }
      catch (Exception e)
      {
      }

      // range
      try
      {
        // The formula has the form "min<x<max" or one half of it. For "0<x<100", "<x" is at 1 so
        // min is "0", and "x<" is at 3 so max is substring(5) = "100". A value equal to a bound
        // passes, because only strictly smaller or larger values are rejected.
        String formula = (String) ConfigProperty.getValue("range", cp);
        // A null or non-numeric value throws here, and the catch skips the range check for this
        // field.
        double value = Double.parseDouble(val);
        Double min = null;
        Double max = null;

        int pos;
        if ((pos = formula.indexOf("<x")) != -1)
        {
          min = new Double(formula.substring(0, pos));
        }
        if ((pos = formula.indexOf("x<")) != -1)
        {
          max = new Double(formula.substring(pos + 2));
        }

        boolean outOfRange = false;
        if (min != null && value < min.doubleValue())
        {
          outOfRange = true;
        }
        else if (max != null && value > max.doubleValue())
        {
          outOfRange = true;
        }

        if (outOfRange)
        {
          if (!inactive)
          {
            if (debug)
            {
              System.err.print("-> " + mir.getRecordName() + "/" + name + " (" + (i + 1) + ") : out of range (");
            }
            return false;
          }
          else
          {
            if (out != null)
            {
              out.print(mir.getRecordName() + "/" + name + " (" + (i + 1) + ") : out of range (");
              if (min != null)
              {
                out.print(min.doubleValue() + "<");
              }
              out.print(val);
              if (max != null)
              {
                out.print("<" + max.doubleValue());
              }
              out.println(")");
            }
          }
        }
      }
      catch (Exception e)
      {
      }


      // date format
      try
      {
        // A field with no date property ends its checks here. Because of this and the "continue
        // fields" jumps, any check added after this block would be skipped for most fields.
        String dateFormat = (String) ConfigProperty.getValue("date", cp);

        if (dateFormat == null || dateFormat.length() <= 0)
        {
          continue;
        }

        if ("xs:date".equals(dateFormat))
        {
          for (int ii = 0; ii < xsDate.length; ii++)
          {
            // validateDate accepts a null or empty value, so an empty date field passes every
            // format.
            if (validateDate(xsDate[ii], val))
            {
              continue fields;
            }
          }

          if (!inactive)
          {
            if (debug)
            {
              System.err.print("-> " + mir.getRecordName() + "/" + name + " (" + (i + 1) + ") : invalid date (" + dateFormat + ")");
            }
            return false;
          }
          else
          {
            if (out != null)
            {
              out.print("-> " + mir.getRecordName() + "/" + name + " (" + (i + 1) + ") : invalid date (" + dateFormat + ")");
            }
          }
        }
        else if ("xs:time".equals(dateFormat))
        {
          for (int ii = 0; ii < xsTime.length; ii++)
          {
            if (validateDate(xsTime[ii], val))
            {
              continue fields;
            }
          }
          if (!inactive)
          {
            if (debug)
            {
              System.err.print("-> " + mir.getRecordName() + "/" + name + " (" + (i + 1) + ") : invalid date (" + dateFormat + ")");
            }
            return false;
          }
          else
          {
            if (out != null)
            {
              out.print("-> " + mir.getRecordName() + "/" + name + " (" + (i + 1) + ") : invalid date (" + dateFormat + ")");
            }
          }
        }
        else if ("xs:dateTime".equals(dateFormat))
        {
          for (int ii = 0; ii < xsDateTime.length; ii++)
          {
            if (validateDate(xsDateTime[ii], val))
            {
              continue fields;
            }
          }
          if (!inactive)
          {
            if (debug)
            {
              System.err.print("-> " + mir.getRecordName() + "/" + name + " (" + (i + 1) + ") : invalid date (" + dateFormat + ")");
            }
            return false;
          }
          else
          {
            if (out != null)
            {
              out.print("-> " + mir.getRecordName() + "/" + name + " (" + (i + 1) + ") : invalid date (" + dateFormat + ")");
            }
          }
        }
        else if ("xs:duration".equals(dateFormat))
        {
          try
          {
            // Only the absence of an exception from the DurationFormat constructor is taken as a
            // valid duration.
            new DurationFormat(val);
            continue fields;
          }
          catch (Exception e)
          {
            if (!inactive)
            {
              if (debug)
              {
                System.err.print("-> " + mir.getRecordName() + "/" + name + " (" + (i + 1) + ") : invalid duration (" + dateFormat + ")");
              }
              return false;
            }
            else
            {
              if (out != null)
              {
                out.print("-> " + mir.getRecordName() + "/" + name + " (" + (i + 1) + ") : invalid duration (" + dateFormat + ")");
              }
            }
          }
        }
        else // custom date
        {
          // A custom pattern is used as given. An illegal pattern makes the SimpleDateFormat
          // constructor throw, and the outer catch then skips the date check.
          if (validateDate(dateFormat, val))
          {
            continue fields;
          }
          if (!inactive)
          {
            if (debug)
            {
              System.err.print("-> " + mir.getRecordName() + "/" + name + " (" + (i + 1) + ") : invalid date (" + dateFormat + ")");
            }
            return false;
          }
          else
          {
            if (out != null)
            {
              out.print("-> " + mir.getRecordName() + "/" + name + " (" + (i + 1) + ") : invalid date (" + dateFormat + ")");
            }
          }
        }
      }
      catch (Exception e)
      {
      }
    } // end of for loop
    // Reached when no violation stopped the loop, which includes every case in inactive mode.
    return true;
  } // end of validate()

  /**
   * Parsing is non-lenient, so a field value outside its range, such as month 13, is rejected.
   * DateFormat.parse reads from the start of the text and does not require all of it to be used,
   * so trailing characters after a match are accepted.
   */
  private boolean validateDate(String dateFormat, String val)
  {
    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
    sdf.setLenient(false);
    try
    {
      // A null or empty value is treated as valid without parsing.
      if (val != null && val.length() > 0)
      {
        sdf.parse(val);
      }
      return true;
    }
    catch (ParseException pe)
    {
      return false;
    }
  }

  //////////////////////////
  /* For DomRecord        */

  /**
   * Checks the DomIndexedRecord.
   * Throws a ParseException with the message of the first illegal field and
   * the number of this field in the record.
   */
  @Override
  public void validate(DomIndexedRecord record, Properties p) throws ParseException
  {
    /**
     * We do a first pass for multiple elements: we must recurse before checking
     *  child elements have also passed the validation test. The problem here
     *  is that if the child elements are not consecutive, in the case for instance
     *  of a failure in an intermediate level of a tree structure, the resulting
     *  message is usually not what we want. In the following case:
     *   p1 root ok
     *    p2 root sub ok f2 ok
     *     p3 root sub sub ok continuous ok
     *    p2 root sub not ok f1 not ok
     *
     * the message must be f1 not ok and not f2 not ok !!!
     *
     * To prevent that, we first check the p1 an p2 elements, then we check all the f elements
     */
    String ret = null;

    String ok = null;
    String old = null;
    // Holds the checkMandatory result, either null or an error message, for each element in the
    // current run of consecutive same-named elements. l2 holds the matching indexes.
    ArrayList l = new ArrayList();
    ArrayList l2 = new ArrayList(); // contains numbers

    // First pass: mandatory checks only, run by run, so that a run where every element fails
    // reports its own error.
    for (int i = 0; i < record.size(); i++)
    {
      DomElement o = (DomElement) record.get(i);
      Properties prop = o.getAttributes();

      // Elements without attributes are skipped in both passes and do not end a run.
      if (prop == null)
      {
        continue;
      }

      String val = null;

      // Untouched nested records are skipped. Touched ones are validated recursively before their
      // own mandatory check, so an error deeper in the tree is thrown first.
      if (o instanceof DomIndexedRecord)
      {
        // touched ??
        if (!((DomIndexedRecordImpl) o).isTouched())
        {
          continue;
        }

        validate((DomIndexedRecord) o, p);

        // trim record
        String trim = ((DomIndexedRecord) o).getMetaData().getProperty("trim");
        ((DomIndexedRecord) o).getMetaData().putProperty("trim", "true");
        // The nested record is assembled with trim forced on to get its text for the checks. The
        // previous trim setting is then restored, so the metadata is left as it was found.
        val = (String) ((DomIndexedRecord) o).assemble();
        if (trim == null)
        {
          ((DomIndexedRecord) o).getMetaData().removeProperty("trim");
        }
        else
        {
          ((DomIndexedRecord) o).getMetaData().putProperty("trim", trim);
        }
      }
      else if (o instanceof DomData)
      {
        // here we do not check if we the data is touched. We have to do it for the required field.
        val = (String) ((DomData) o).getValue();
      }
      else
      {
        // Any other element is checked through its string form.
        val = o.toString();
      }

      // Messages take the form "record/element (n)", where n is the 1-based position.
      String mess = record.getRecordName() + "/" + record.getXml(i).getElementName() + " (" + (i + 1) + ")";
      ret = checkMandatory(prop, val, mess, inactive, out);

      // parent is null at the beginning
      if (old != null && !(record.getXml(i).getElementName()).equals(old))
      {
        // The element name changed, so the previous run is closed. It passes if at least one
        // member passed. Otherwise the last member's message is thrown with its 0-based index. For
        // example, three "f" elements that all miss a required value throw the third message with
        // index 2.
        boolean found = false;
        String last = null;
        int lastField = 0;
        for (int ii = 0; ii < l.size(); ii++)
        {
          if (l.get(ii) == null)
          {
            found = true;
            break;
          }
          else
          {
            last = (String) l.get(ii);
            lastField = ((Integer) l2.get(ii)).intValue();
          }
        }
        if (!found)
        {
          throw new ParseException(last, lastField);
        }

        // new parent
        l = new ArrayList();
        // A new run starts with the current element's result.
        l2 = new ArrayList();
        l.add(ret);
        l2.add(new Integer(i));
        old = record.getXml(i).getElementName();
      } // new parent
      else
      {
        // Same name as the previous element, so the result joins the current run.
        l.add(ret);
        l2.add(new Integer(i));
        old = record.getXml(i).getElementName();
      }
    } // first pass

    // Closes the last run, which the loop never reaches through a name change. An empty record
    // leaves l empty and nothing is thrown.
    if (l.size() > 0)
    {
      boolean found = false;
      String last = null;
      int lastField = 0;
      for (int ii = 0; ii < l.size(); ii++)
      {
        if (l.get(ii) == null)
        {
          found = true;
          break;
        }
        else
        {
          last = (String) l.get(ii);
          lastField = ((Integer) l2.get(ii)).intValue();
        }
      }
      if (!found)
      {
        throw new ParseException(last, lastField);
      }
    }

    // second pass
    for (int i = 0; i < record.size(); i++)
    {
      // Second pass: values, maxlength, range and date format for every element that has
      // attributes.
      Properties prop = record.getXml(i).getAttributes();

      if (prop != null)
      {
        String val = null;

        Object o = record.get(i);

        if (o instanceof DomIndexedRecord)
        {
          // touched ??
          if (!((DomIndexedRecordImpl) o).isTouched())
          {
            continue;
          }

          // Touched nested records are validated a second time here before their assembled text is
          // checked.
          validate((DomIndexedRecord) o, p);

          // trim record
          String trim = ((DomIndexedRecord) o).getMetaData().getProperty("trim");
          ((DomIndexedRecord) o).getMetaData().putProperty("trim", "true");
          val = (String) ((DomIndexedRecord) o).assemble();
          if (trim == null)
          {
            ((DomIndexedRecord) o).getMetaData().removeProperty("trim");
          }
          else
          {
            ((DomIndexedRecord) o).getMetaData().putProperty("trim", trim);
          }
        }
        else if (o instanceof DomData)
        {
          // here we do not check if we the data is touched. We have to do it for the required field.
          val = (String) ((DomData) o).getValue();
        }
        else
        {
          val = o.toString();
        }

        String mess = record.getRecordName() + "/" + record.getXml(i).getElementName() + " (" + (i + 1) + ")";
        // The first failing property throws. The exception offset is the 0-based index i, while
        // the message shows i + 1.
        if ((ret = checkProperty(prop, val, mess, inactive, out)) != null)
        {
          if (debug)
          {
            System.err.println("ERROR " + ret);
          }
          throw new ParseException(ret, i);
        }
      }
    } // second pass
  } // end of validate

  /**
   * Only a "field-required" value of exactly "true" makes a field mandatory. In inactive mode the
   * message is printed and null is returned, so the run check in validate never fails.
   */
  public static String checkMandatory(Properties prop, String val, String mess, boolean in, PrintWriter pw)
  {

    if ("true".equals(prop.getProperty("field-required")))
    {
      if (val == null || val.length() == 0)
      {
        if (!in)
        {
          return mess + " [" + val + "] : mandatory field";
        }
        else
        {
          if (pw != null)
          {
            pw.println(mess + " [" + val + "] : mandatory field");
          }
        }
      }
    }
    return null;
  }

  /**
   * Checks the values, maxlength, range and date format properties of a field.
   * Returns the error message, or null if the value is accepted.
   */
  public static String checkProperty(Properties prop, String val, String mess, boolean in, PrintWriter pw)
  {
    // The checks run in the order values, maxlength, range, date format, and in active mode the
    // first failure returns its message.
    String s;
    // "field-values" is a comma-separated list that the value must equal exactly. An empty value
    // is not checked.
    if ((s = prop.getProperty("field-values")) != null
        && s != null && s.length() > 0
        && val != null && val.length() > 0
        && !checkValues(val, s))
    {
      if (!in)
      {
        return mess + " : unauthorized value [" + val + "] in (" + s + ")";
      }
      else
      {
        if (pw != null)
        {
          pw.println(mess + " : unauthorized value [" + val + "] in (" + s + ")");
        }
      }
    }

    if ((s = prop.getProperty("field-maxlength")) != null)
    {
      try
      {
        // A non-numeric maxlength throws NumberFormatException, which is caught and skips the
        // check.
        int len = Integer.parseInt(s);
        if (len > 0 && val != null && val.length() > len)
        {
          if (!in)
          {
            return mess + " : field overflow [" + val + "] (" + val.length() + " > " + len + ")";
          }
          else
          {
            if (pw != null)
            {
              pw.println(mess + " : field overflow [" + val + "] (" + val.length() + " > " + len + ")");
            }
          }
        }
      }
      catch (Exception e)
      {
      }
    }

    if ((s = prop.getProperty("field-range")) != null)
    {
      try
      {
        // A null or non-numeric value throws here and skips the range check. The bounds are parsed
        // as in validate(Record, Properties).
        double value = Double.parseDouble(val);
        Double min = null;
        Double max = null;

        int pos;
        if ((pos = s.indexOf("<x")) != -1)
        {
          min = new Double(s.substring(0, pos));
        }
        if ((pos = s.indexOf("x<")) != -1)
        {
          max = new Double(s.substring(pos + 2));
        }

        boolean outOfRange = false;
        if (min != null && value < min.doubleValue())
        {
          outOfRange = true;
        }
        else if (max != null && value > max.doubleValue())
        {
          outOfRange = true;
        }

        if (outOfRange)
        {
          // For range "0<x<100" and value "150", the message ends with "out of range (0.0 < 150 <
          // 100.0)".
          StringBuffer sb = new StringBuffer(mess);
          sb.append(" : out of range (");

          if (min != null)
          {
            sb.append(min.doubleValue()).append(" < ");
          }
          sb.append(val);

          if (max != null)
          {
            sb.append(" < ").append(max.doubleValue());
          }
          sb.append(")");

          if (!in)
          {
            return sb.toString();
          }
          else
          {
            if (pw != null)
            {
              pw.println(sb.toString());
            }
          }
        }
      }
      catch (Exception e)
      {
      }
    }

    if ((s = prop.getProperty("field-dateformat")) != null)
    {
      try
      {
        // "field-dateformat" is a comma-separated list of patterns, each XML-unescaped before use.
        // The value is accepted when at least one pattern parses it.
        StringParser sp = new StringParser(s, ",");
        int count = 0;
        int ok = 0;
        while (sp.hasMoreTokens())
        {
          String df = StringUtility.unescapeXml(sp.nextToken());
          count++;
          SimpleDateFormat sdf = new SimpleDateFormat(df);
          sdf.setLenient(false);
          try
          {
            if (val != null && val.length() > 0)
            {
              // A null or empty value counts as a match for every pattern.
              sdf.parse(val);
            }
            ok++;
          }
          catch (ParseException pe)
          {
          }
        }
        // An illegal pattern makes the constructor throw IllegalArgumentException, which the outer
        // catch swallows. The remaining patterns and this error are then skipped.
        if (ok == 0)
        {
          if (in)
          {
            if (pw != null)
            {
              pw.println(mess + " : illegal date format (" + s + ") : [" + val + "]");
            }
          }
          else
          {
            return mess + " : illegal date format (" + s + ") : [" + val + "]";
          }
        }
      }
      catch (Exception e)
      {
      }
    }

    return null;
  }

  /**
   * Returns true when val equals one of the comma-separated tokens exactly. The comparison is
   * case-sensitive, on tokens as StringParser returns them.
   */
  private static boolean checkValues(String val, String values)
  {
    StringParser sp = new StringParser(values, ",");
    while (sp.hasMoreTokens())
    {
      if (val.equals(sp.nextToken()))
      {
        return true;
      }
    }
    if (debug)
    {
      System.err.println("checkValues(" + val + ") returns false");
    }
    return false;
  }

}
