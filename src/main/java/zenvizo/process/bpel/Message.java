/*
 * Serializable named message definition holding a URI, a selector, correlation maps, two
 * ConfigProperty arrays for properties and meta-properties, and a form flag; each field has a
 * plain getter and setter, and the arrays are stored as given.
 */
package zenvizo.process.bpel;

import zenvizo.server.deploy.ConfigProperty;

public class Message extends NamedDescription {
    String uri, selector;
    CorrelationMap [] correlationMap;
    boolean form;
    ConfigProperty [] metaProperty, property;
    public void setUri(String val) { uri=val; }
    public String getUri() { return uri; }
    public void setSelector(String val) { selector=val; }
    public String getSelector() { return selector; }
    public void setCorrelationMap(CorrelationMap [] val) { correlationMap=val; }
    public CorrelationMap [] getCorrelationMap() { return correlationMap; }
    public void setProperty(ConfigProperty [] val) { property=val; }
    public ConfigProperty [] getProperty() { return property; }
    public void setMetaProperty(ConfigProperty [] val) { metaProperty=val; }
    public ConfigProperty [] getMetaProperty() { return metaProperty; }
    public boolean isForm() { return form; }
    public void setForm(boolean b) { form=b; }
}
