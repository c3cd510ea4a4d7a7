/*
 * Single-method contract: fill a Record from raw input, reporting missing resources or parse
 * failures by exception.
 */
package zenvizo.convert;

import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.resource.cci.Record;

public interface Extractor {
  /**
   *  Extract String or byte[] to Record.
   */
  public boolean extract(Object raw, Record rec, Properties props) throws MissingResourceException, ParseException;
}
