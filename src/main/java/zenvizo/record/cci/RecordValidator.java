package zenvizo.record.cci;

import java.text.ParseException;
import java.util.Properties;

/**
 *  An encapsulation of the validate handle
 */
public interface RecordValidator {
    public void validate(DomIndexedRecord r, Properties p) throws ParseException ;
}
