package zenvizo.record.cci;

import java.util.Properties;

    /** Provides the metadata properties and element
     * attributes used in record processing
     */
public interface RecordProcessor {

        public Properties getMetaDataProperties();
        public java.util.Properties getElementAttributes();
}
