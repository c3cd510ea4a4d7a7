/*
 * Plain bean holding catalog, schema, table and quote strings plus a JdbcResource. Each setter
 * stores its argument unchanged and each getter returns it, with no checks, so unset values stay
 * null. The bean-property comment above each setter gives the type key of that setter's argument.
 */
package zenvizo.sql;

import zenvizo.server.deploy.runtime.JdbcResource;

public class DumpConfig {
    String catalog;
    String schema;
    String table;
    String quote;
    JdbcResource jdbcResource;

    // @bean-property key="java.lang.String"
    public void setCatalog(String value) {
        catalog = value;
    }

    public String getCatalog() {
        return catalog;
    }

    // @bean-property key="java.lang.String"
    public void setSchema(String value) {
        schema = value;
    }

    public String getSchema() {
        return schema;
    }

    // @bean-property key="java.lang.String"
    public void setTable(String value) {
        table=value;
    }

    public String getTable() {
        return table;
    }

    // @bean-property key="java.lang.String"
    public void setQuote(String value) {
        quote = value;
    }

    public String getQuote() {
        return quote;
    }

    // @bean-property key="zenvizo.server.deploy.runtime#JdbcResource"
    public void setJdbcResource(JdbcResource value) {
        jdbcResource = value;
    }

    public JdbcResource getJdbcResource() {
        return jdbcResource;
    }
}
