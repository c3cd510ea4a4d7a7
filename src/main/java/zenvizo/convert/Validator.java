package zenvizo.convert;

import java.util.Properties;

import javax.resource.cci.Record;

/**
 * Validates the fields of a message record after its extraction.
 */
public interface Validator
{
  /**
   * @return true when the record is valid
   */
  public boolean validate(Record record, Properties p);
}
