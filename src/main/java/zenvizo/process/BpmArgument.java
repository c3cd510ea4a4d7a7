/*
 * Serializable holder for one argument's name, type and description object, as listed in a
 * BpmDescription argument array.
 */
package zenvizo.process;

import java.io.Serializable;

import zenvizo.util.MethodInvisible;

/** there is no argument index, array order defines index */
public class BpmArgument implements Serializable {
    static final long serialVersionUID = -6477687266440375405L;

    String name;
    String type;
    Object description;
    
    /**
     * Both setters, the description accessors and toString carry MethodInvisible; getName and
     * getType are the only members without it.
     */
    @MethodInvisible("true")
    public void setName(String n) {
        name = n;
    }
    
    public String getName() {return name;}
    
    @MethodInvisible("true")
    public void setType(String n) {
        type = n;
    }
    public String getType() {return type;}
    
    @MethodInvisible("true")
    public Object getDescription() {
        return description;
    }
    @MethodInvisible("true")
    public void setDescription(Object d) {
        description = d;
    }
    
    @MethodInvisible("true")
    public String toString() {
        return "name="+name+" type="+type+" descr="+description;
    }

}
