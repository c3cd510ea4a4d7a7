/*
 * Opens a JDBC connection from a resource file. The file's XML is converted into a JdbcResource,
 * and prepareEnv from StandaloneContext turns the named entry into a DataSource or a Driver while
 * filling the driver properties. The connection then comes from whichever of the two was returned.
 */
package zenvizo.process.bi;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

import javax.sql.DataSource;

import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.sql.StandaloneContext;
import zenvizo.util.FileContent;

public class DBConnector extends StandaloneContext {
	public static Connection getConnection(String resFile, String which) throws Exception {
		byte[] xml = FileContent.getContent(resFile);
		XMLJava conv = new XMLJava();		
		conv.setFormat("package.1=zenvizo.server.deploy.runtime");	
		JdbcResource res = (JdbcResource)conv.convert(xml);

		Properties driverProperties = new Properties();
		Object o = prepareEnv(res, which, driverProperties);
		
		Connection con = null;
		if(o instanceof DataSource) {
			DataSource ds = (DataSource)o;
			con = ds.getConnection();
		} else {
			Driver drv = (Driver)o;
			// The URL is removed so that the properties passed to connect hold only the remaining
			// driver settings.
			String driverUrl = (String)driverProperties.remove("driver-url");
			con = drv.connect(driverUrl, driverProperties);
		} 		
		
		return con;
	}
	
	/**
	 * Sets the static jndiName inherited from StandaloneContext.
	 */
	public static void setJndiName(String val) {
		jndiName = val;
	}	
}
