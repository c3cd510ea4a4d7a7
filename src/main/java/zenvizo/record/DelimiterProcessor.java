package zenvizo.record;

import java.util.Properties;

import zenvizo.record.cci.RecordProcessor;

public class DelimiterProcessor extends ProcessorBase 
    implements RecordProcessor{

    static Properties meta = new Properties() ;
    static Properties attrs;

    static {
        meta.put("delimiter","java.lang.String []");
        meta.put("repetitor","java.lang.String");
        meta.put("escape","java.lang.String");
        meta.put("quote","java.lang.String");
        meta.put("content","java.lang.String");
        meta.put("endOfRecord","java.lang.String");

        attrs = new Properties();
        attrs.put("javaType", "java.lang.String");
    }


    /**
     * 
     * This method returns the meta data properties that are
     * associated with an instance of this class.
     * @return Properties of the meta data used by this class.
     */
    
    @Override
    public Properties getMetaDataProperties() {
        return (Properties) meta.clone(); 
    }
    
    /**
     *
     * This method returns the element attributes that are
     * meaningful for an instance of this class.
     *
     * @return Properties of element attributes
     */
    
    @Override
    public Properties getElementAttributes() {
        return (Properties) attrs.clone();
    }
}
