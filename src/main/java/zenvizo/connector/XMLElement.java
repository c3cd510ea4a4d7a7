/*
 * Gives XML records and nodes one attribute API by dispatching on the runtime type. Records keep
 * their attributes on their XMLIndexedRecord, and a mapped record is first unwrapped to its
 * indexed record. XMLNode instances use their entry's properties. For any other subclass the
 * setters do nothing and the getters return null.
 */
package zenvizo.connector;

import java.io.Serializable;
import java.util.Properties;

import javax.resource.cci.Record;

import zenvizo.connector.cci.XmlElement;

public class XMLElement implements XmlElement, Serializable{
    public void setAttributes(Properties p){
        // A Record here must be an XMLMappedRecord wrapping an XMLIndexedRecord, or an
        // XMLIndexedRecord itself; otherwise the cast throws ClassCastException.
        if(this instanceof Record){
            XMLIndexedRecord xir;
            if (this instanceof XMLMappedRecord)
                xir = (XMLIndexedRecord)(((XMLMappedRecord)this).getIndexedRecord());
            else xir = (XMLIndexedRecord)this;

            xir.setAttributes(p);
        }else if(this instanceof XMLNode){
            ((XMLNode)this).entry.setProperties(p);
        }
    }
    
    public Properties getAttributes(){
        if(this instanceof Record){
            XMLIndexedRecord xir;
            if (this instanceof XMLMappedRecord)
                xir = (XMLIndexedRecord)(((XMLMappedRecord)this).getIndexedRecord());
            else xir = (XMLIndexedRecord)this;

            return xir.getAttributes();
        }else if(this instanceof XMLNode){
            return ((XMLNode)this).entry.getProperties();
        }
        return null;
    }
    public void setAttribute(String name, String val){
        if(this instanceof Record){
            XMLIndexedRecord xir;
            if (this instanceof XMLMappedRecord)
                xir = (XMLIndexedRecord)(((XMLMappedRecord)this).getIndexedRecord());
            else xir = (XMLIndexedRecord)this;

            xir.setAttribute(name, val);
        }else if(this instanceof XMLNode){
            ((XMLNode)this).entry.setProperty(name, val);
        }
    }
    /**
     * Reads through getAttributes, so it returns null both for a missing name and when no
     * Properties exist.
     */
    public String getAttribute(String name){
        Properties p = getAttributes();
        if (p != null)
            return p.getProperty(name);
        else return null;
    }
}
