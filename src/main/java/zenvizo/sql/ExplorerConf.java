/*
 * Holds the catalog, schema, table types and JDBC resource used to browse database metadata as
 * plain values, with no checks and no change events; the table-type array is kept by reference as
 * given.
 */
package zenvizo.sql;

import zenvizo.server.deploy.runtime.JdbcResource;

/**
 * Bean used to explore the schema/catalogs/protocol used.
 */
public class ExplorerConf
{
    String catalog;
    String schema;
    String[] tableType;
    JdbcResource jdbcResource;

    public void setCatalog(String val)
    {this.catalog = val;}

    public String getCatalog()
    {return catalog;}

    public void setSchema(String val)
    {this.schema = val;}

    public String getSchema()
    {return schema;}

    public void setTableType(String[] val)
    {this.tableType = val;}

    public String[] getTableType()
    {return tableType;}

    public void setJdbcResource(JdbcResource ds)
    {this.jdbcResource=ds;}

    public JdbcResource getJdbcResource()
    {return jdbcResource;}

}
