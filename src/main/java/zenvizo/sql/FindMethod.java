/*
 * Describes one extra finder: its name, select SQL, parameter names and descriptions, and its
 * return name and type, stored as plain fields without checks.
 */
package zenvizo.sql;

public class FindMethod
{
    String name;
    String select;
    String[] param;
    ParamDescr[] paramDescr;
    String returnName;
    String returns;
    
    public void setName(String val)
    {name = val;}

    public String getName()
    {return name;}

    public void setSelect(String val)
    {select = val;}

    public String getSelect()
    {return select;}

    public void setParam(String[] val)
    {param = val;}

    public String[] getParam()
    {return param;}

    public void setParamDescr(ParamDescr[] val)
    {paramDescr = val;}

    public ParamDescr[] getParamDescr()
    {return paramDescr;}

    public void setReturns(String val)
    {returns = val;}

    public String getReturns()
    {return returns;}

    public void setReturnName(String val)
    {returnName = val;}

    public String getReturnName()
    {return returnName;}

    /**
     * Shallow copy: the new object shares the param and paramDescr arrays, so changing an element
     * through either object shows in both.
     */
    public Object clone(){
        FindMethod fm = new FindMethod();
        fm.setName(getName());
        fm.setParam(getParam());
        fm.setParamDescr(getParamDescr());
        fm.setReturnName(getReturnName());
        fm.setReturns(getReturns());
        fm.setSelect(getSelect());
        return fm;
    }

}
