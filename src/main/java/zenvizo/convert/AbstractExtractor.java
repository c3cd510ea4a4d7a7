/*
 * Decides whether a parsed record is accepted. Three things settle it: a switch in the properties,
 * a validator class named in the record's metadata, and a check for input fields left over after
 * the record was filled.
 */
package zenvizo.convert;

import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.resource.cci.IndexedRecord;

import zenvizo.connector.MessageIndexedRecord;
import zenvizo.connector.XMLIndexedRecord;
import zenvizo.util.StringParser;

public abstract class AbstractExtractor implements Extractor {
  /**
   *  This method parses a record structure and validates it against
   *  a Validator class.
   */
  protected void validateRecord(IndexedRecord ir, Properties props, boolean remaining) throws MissingResourceException, ParseException {
    String validatorProperty = null;

    // A "validator" property of "null" skips every check below, including the surplus-field check.
    if (props != null) {
      // global validator defined by properties
      validatorProperty = props.getProperty("validator");
      if ("null".equals(validatorProperty)) {
        // validation is disabled.
        return;
      }
    }
    String s = null;
    String validator = null;
    String key = null;
    // Only these two record types carry metadata. For any other record, validator and key stay
    // null, so only the surplus-field check can fail.
    if (ir instanceof MessageIndexedRecord) {
      validator = ((MessageIndexedRecord)ir).getMetaData().getValidator();
      key = ((MessageIndexedRecord)ir).getMetaData().getKey();
    } else {
      if (ir instanceof XMLIndexedRecord) {
        validator = ((XMLIndexedRecord)ir).getMetaData().getValidator();
        key = ((XMLIndexedRecord)ir).getMetaData().getKey();
      }
    }

    Validator validatorImpl = null;
    if (s == null) {
      if (validator != null && validator.length() > 0) {
        try {
          // A new validator is made reflectively on every call, so the named class needs an
          // accessible no-argument constructor.
          validatorImpl = (Validator)Class.forName(validator).newInstance();
        } catch (ClassNotFoundException cnfe) {
          // Reflection failures become MissingResourceException naming the validator class and the
          // record key.
          throw new MissingResourceException(cnfe.toString(), validator, key);
        } catch(IllegalAccessException ia) {
          throw new MissingResourceException(ia.toString(), validator, key);
        } catch(InstantiationException ie) {
          throw new MissingResourceException(ie.toString(), validator, key);
        }
      }
      // A false result from the validator becomes a ParseException at offset 0.
      if (validatorImpl != null && !validatorImpl.validate(ir, props)) {
        throw new ParseException("Message has not been validate by Validator " + validator, 0);
      }
      // When remaining is true the record is rejected as having more fields than it holds, unless
      // the "validator" property is exactly "allows-supplementary-fields".
      if (remaining && !"allows-supplementary-fields".equals(validatorProperty))
        throw new ParseException("Message has more fields than the record", 0);
    } else {
      StringParser sp = new StringParser(s, ",");
      while (sp.hasMoreTokens()) {
        s = sp.nextToken();
        if (s.equals("record")) {
          s = validator;
        } else if (s.equals("default") && remaining) {
          throw new ParseException("Message has more fields than records", 0);
        }
        try {
          validatorImpl = (Validator)Class.forName(s).newInstance();
          if (!validatorImpl.validate(ir, props)) {
            throw new ParseException("Message has not been validate by Validator", 0);
          }
        } catch (ClassNotFoundException cnfe) {
          throw new MissingResourceException(cnfe.toString(), s, key);
        } catch(IllegalAccessException ia) {
          throw new MissingResourceException(ia.toString(), s, key);
        } catch(InstantiationException ie) {
          throw new MissingResourceException(ie.toString(), s, key);
        }
      }
    }
  }
}
