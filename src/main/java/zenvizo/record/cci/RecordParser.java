/*
 * Declares one parse operation that takes an input object, a target DomRecord and Properties, and
 * returns a boolean.
 */
package zenvizo.record.cci;

import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

    /**
     *  An encapsulation of the parse handle
     */
    public interface RecordParser {
        public boolean parse(Object obj, DomRecord r, Properties p) throws MissingResourceException, ParseException;
    }
