/*
 * Runs record validators on an indexed record, chosen either from the record metadata or from a
 * comma-separated validator property. Without a PrintWriter, validation runs only when validate is
 * "true" in the properties or the metadata. With a writer, that flag is not checked, and
 * RecordValidatorImpl instances report to the writer in inactive mode. Validator classes are
 * loaded by name, and load failures become MissingResourceException carrying the class name and
 * record key.
 */
package zenvizo.record;

import java.io.PrintWriter;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.RecordValidator;
import zenvizo.util.StringParser;

 class ValidatorWrap
 {
  static void validateRecord(DomIndexedRecord ir, Properties p, boolean supplementaryFields)
                              throws MissingResourceException, ParseException
  {
    // A null writer means validation is gated by the validate flag.
    validateRecord(ir, p, supplementaryFields, null);              
  }

  static void validateRecord(DomIndexedRecord ir, Properties p, boolean supplementaryFields, PrintWriter pw)
                              throws MissingResourceException, ParseException
  {
    String s = null;
    if (p != null)
    {
      s = p.getProperty("validator");
      // The value "null" in either the properties or the metadata turns validation off entirely.
      if ("null".equals(s)) return;
    }
    
    DomMetaData xmd = ir.getMetaData();
    String recordValidator = null;
    String recordKey = null;
    recordValidator = xmd.getValidator();
    if ("null".equals(recordValidator)) return;
    if (pw == null)
    {
      // Without a writer, missing properties also skip validation.
      if (p == null) return;
        
      String ss = null;
      if (p != null) ss = p.getProperty("validate");
      if (ss == null) ss = xmd.getProperty("validate");
      if (!"true".equals(ss)) return;
    }
    
    recordKey = xmd.getKey();

    RecordValidator validator = null;
    // With no validator list, the metadata validator runs first and supplementary fields are
    // reported afterwards as a ParseException, so the validator's own errors surface first.
    if (s == null)
    {
      if (recordValidator != null && recordValidator.length() > 0)
      {
        try
        {
          validator = (RecordValidator) Class.forName(recordValidator).newInstance();
          if (pw != null && validator instanceof RecordValidatorImpl)
          {
            ((RecordValidatorImpl)validator).setPrintWriter(pw);
            ((RecordValidatorImpl)validator).setInactive(true);
          }
          validator.validate(ir, p);
        }
        catch(ClassNotFoundException e)
        {
          throw new MissingResourceException(e.toString(), recordValidator, recordKey);
        }
        catch(IllegalAccessException e)
        {
          throw new MissingResourceException(e.toString(), recordValidator, recordKey);
        }
        catch(InstantiationException e)
        {
          throw new MissingResourceException(e.toString(), recordValidator, recordKey);
        }
      }
      if (supplementaryFields)
      {
        throw new ParseException("Message has more fields than the record " +
                    ir.getRecordName() , 0);
      }
      return;
    }

  // Validators
    
    StringParser sp = new StringParser(s, ",");
    // Tokens run in list order: "record" means the metadata validator, "default" only performs the
    // supplementary-field check, empty names are skipped, and anything else is a class name. For
    // example, "default,record" checks supplementary fields before running the metadata validator.
    while (sp.hasMoreTokens())
    {
      s = sp.nextToken();
      if(s.equals("record")) s = recordValidator;
      else if (s.equals("default"))
      {
        if (supplementaryFields) throw new ParseException("Message has more fields than records", 0);
        continue;
      }
      if (s == null || s.length() == 0) continue;
      try
      {
        validator = (RecordValidator) Class.forName(s).newInstance();
        if (pw != null && validator instanceof RecordValidatorImpl)
        {
          ((RecordValidatorImpl)validator).setPrintWriter(pw);
          ((RecordValidatorImpl)validator).setInactive(true);
        }
        validator.validate(ir, p);
      }
      catch(ClassNotFoundException e)
      {
        throw new MissingResourceException(e.toString(), s, recordKey);
      }
      catch(IllegalAccessException e)
      {
        throw new MissingResourceException(e.toString(), s, recordKey);
      }
      catch(InstantiationException e)
      {
        throw new MissingResourceException(e.toString(), s, recordKey);
      }
    }
  }
}
