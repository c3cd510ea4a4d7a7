/*
 * Declares a named, cloneable element holding a settable, readable value.
 */
package zenvizo.record.cci;

public interface DomData extends Cloneable, DomElement
{
    public void setName(String name);
    public String getName();
    public Object setValue(Object value);
    public Object getValue();
    public Object clone();
}
