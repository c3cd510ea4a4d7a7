/*
 * Holds three strings that describe an event handler: a type, a name and a condition. Each has a
 * plain setter and getter with no checks, so any of them may be null.
 */
package zenvizo.process.bpel.trace;

/**
 * This class represents a general externally triggered event handler
 */
public class Handler
{
    String type;

    String name;

    String condition;

    public void setName(String val)
    {
        name = val;
    }
    public String getName()
    {
        return name;
    }
    public void setType(String val)
    {
        type = val;
    }
    public String getType()
    {
        return type;
    }
    public void setCondition(String val)
    {
        condition = val;
    }
    public String getCondition()
    {
        return condition;
    }

}
