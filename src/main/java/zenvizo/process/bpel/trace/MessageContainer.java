package zenvizo.process.bpel.trace;

public class MessageContainer {
    String type;
    String uri;
    String name;
    String content;
    String properties;

    /**
     * Sets the message type
     * @param val the message type description
     */
    public void setType(String val)
    {
        type = val;
    }
    /**
     * @return the type of the message
     */
    public String getType()
    {
        return type;
    }
    /**
     * Sets the message destination address
     * @param val the address description
     */
    public void setUri(String val)
    {
        uri = val;
    }
    /**
     * @return the message destination address
     */
    public String getUri()
    {
        return uri;
    }
    /**
     * Sets the message name
     * @param val the name of the message
     */
    public void setName(String val)
    {
        name = val;
    }
    /**
     * @return the name of the message
     */
    public String getName()
    {
        return name;
    }
    /**
     * Sets the string form of the message contents.
     * @param val the contents description
     */
    public void setContent(String val)
    {
        content = val;
    }
    /**
     * @return the string form of the message contents
     */
    public String getContent()
    {
        return content;
    }
    /**
     * Sets the string form of the message properties.
     * @param val the properties description
     */
    public void setProperties(String val)
    {
        properties = val;
    }
    /**
     * @return the string form of the message properties
     */
    public String getProperties()
    {
        return properties;
    }


}
