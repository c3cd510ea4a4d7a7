package zenvizo.process.bpel;

import java.io.Serializable;

/**
 * A configuration parameter of a process: a named value that the process
 * finds in its environment.
 */
public class ConfigParameter implements Serializable {
    String name, value;
    public void setName(String val) { name=val; }
    public String getName() { return name; }
    public void setValue(String val) { value=val; }
    public String getValue() { return value; }
}
