/*
 * Declares a cloneable Map that carries record-handling settings: parser, assembler and validator
 * names, keys, an XML structure string, free-form string properties and an integer type.
 */
package zenvizo.record.cci;

import java.util.Map;

public interface DomMetaData extends Map, Cloneable {

    // Types
    public final static int XML = 0;
    public final static int DELIMITER = 1;
    public final static int PATTERN = 2;
    public final static int OBJECT = 3;
    public final static int TUPLE = 4;
    public final static int USER = 5;

    public void setParser(String s);
    public String getParser();
    public void setAssembler(String s);
    public String getAssembler();
    public String getValidator();
    public void setValidator(String s);
    public void setKey(String s);
    public String getKey();
    public void setRecordKey(String s);
    public String getRecordKey();
    public void putProperty(String key, String value);
    public String getProperty(String key);
    public String removeProperty(String key);
    public void setXmlStructure(String s);
    public String getXmlStructure();
    public void setType(int x);
    public int getType();
    public boolean isEmpty();
    /**
     * clone is redeclared public because Object.clone is protected, so callers can clone through
     * this interface without casting to an implementing class.
     */
    public Object clone();
}
