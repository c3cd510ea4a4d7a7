package zenvizo.sql;

/**
 * Input parameter definition, given by its name, the default is
 * the columnName.
 */
public class ParamDescr
{
    String columnName;
    String paramName;

    public void setColumnName(String val)
    {columnName = val;}

    public String getColumnName()
    {return columnName;}

    public void setParamName(String val)
    {paramName = val;}

    public String getParamName()
    {return paramName;}

}
