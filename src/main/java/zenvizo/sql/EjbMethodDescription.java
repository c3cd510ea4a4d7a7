/*
 * Holds one generated EJB method: its name, SQL text, argument class names and argument names as
 * parallel arrays, and its return class and name. The constructors are package-private and set id
 * to the default identity hash as a decimal string, so id is fixed per object but need not be
 * unique. realArgs is set only by the seven-argument constructor, and origParam only through
 * setOriginalParam.
 */
package zenvizo.sql;

import java.io.Serializable;

/**
 * Description of a generated EJB method: name, SQL, arguments and
 * return value.
 */
public class EjbMethodDescription implements Serializable
{
    String id;
    String name;
    String sql;
    String[] argClasses;
    String[] argNames;
    String[] realArgs;
    String[] origParam;
    String retClass;
    String retName;

    EjbMethodDescription(String n, String s, String[] ac, String[] an,
        String rc, String rn)
    {
        set(n,s,ac,an,rc,rn);
        id = Integer.toString(hashCode());
    }

    EjbMethodDescription(String n, String s, String[] ac, String[] an,
        String[] ra, String rc, String rn)
    {
        set(n,s,ac,an,rc,rn);
        this.realArgs=ra;
        id = Integer.toString(hashCode());
    }

    void set(String n, String s, String[] ac, String[] an,
        String rc, String rn)
    {
        this.name=n;
        this.sql=s;
        this.argClasses=ac;
        this.argNames=an;
        this.retClass=rc;
        this.retName=rn;
    }

    void setOriginalParam(String[] p)
    {this.origParam=p;}

    public String toString()
    {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append(":").append(name);
        return sb.toString();
    }

}
