/*
 * Bean holding a data source class name and an array of configuration properties; each setter
 * stores its argument unchanged, and the bean-property comments give each setter's type key.
 */
package zenvizo.sql;

import zenvizo.server.deploy.ConfigProperty;

public class DataSourceDef {
    String dataSourceClass;
    ConfigProperty [] configProperty;

    // @bean-property key="java.lang.String"
    public void setDataSourceClass(String cl) {
        dataSourceClass = cl;
    }

    public String getDataSourceClass() {
        return dataSourceClass;
    }

    // @bean-property key="zenvizo.server.deploy#ConfigProperty"
    public void setConfigProperty(ConfigProperty [] cp) {
        configProperty = cp;
    }

    public ConfigProperty [] getConfigProperty() {
        return configProperty;
    }
}
