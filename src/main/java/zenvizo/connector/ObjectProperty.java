/*
 * Holds one named, typed property together with optional reflective read and write methods. The
 * constructor sets only the name and type, so the accessor methods stay null until code in the
 * same package assigns them.
 */
package zenvizo.connector;

import java.lang.reflect.Method;

public class ObjectProperty {
    String name;
    Class type;                    
    Method writeMethod;
    Method readMethod;
    boolean drop; 

    ObjectProperty(String name,Class type) {
        this.name = name;
        this.type = type;
    }

    public Method getReadMethod() {
        return readMethod;
    }
    
    public Method getWriteMethod() {
        return writeMethod;
    }
  
    public String getName() {
        return name;
    }
  
    public Class getType() {
        return type;
    }
  
    /**
     * Renders an XML-like element that lists only the accessors that are set; for example, name
     * "size" with type int and only a read method gives <size class="int">, a tab-indented
     * <read>getSize</read> line, then </size>.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("<");
        sb.append(name).append(" class=\"").append(type.getName());
        sb.append("\">\n");
        if (writeMethod!=null)
            sb.append("\t<write>").append(writeMethod.getName()).append("</write>\n");
        if (readMethod!=null)
            sb.append("\t<read>").append(readMethod.getName()).append("</read>\n");
        sb.append("</").append(name).append('>');  
        return sb.toString();      
    }
}
