/*
 * Declares an element with string attributes, set singly or as one Properties object, and an
 * element name.
 */
package zenvizo.record.cci;

import java.util.Properties;

public interface DomElement {
    public void setAttributes(Properties attr);
    public Properties getAttributes();
    public void setAttribute(String key, String value);
    public String getAttribute(String attributeName);
    public String getElementName();
}
