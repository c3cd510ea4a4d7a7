/*
 * Builds an in-memory JNDI tree with comp/env/jdbc and a comp/env/workdir entry, binds it to the
 * calling thread, and then creates an instance of the resource's driver class. If that instance is
 * a DataSource, it is configured from the chosen source's properties, logged with the password
 * masked, bound under comp/env/jdbc plus jndiName, and returned. Otherwise the source's properties
 * are copied into the caller's Properties, with url renamed and password decrypted where possible,
 * and the raw driver object is returned. The name-based overload only picks the source and then
 * delegates.
 */
package zenvizo.sql;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.sql.DataSource;

import zenvizo.server.NameBind;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.util.Cipher;
import zenvizo.util.Utility;

import org.apache.naming.ContextBindings;
import org.apache.naming.NamingContext;

/**
 * Framework for running code outside a server environment.
 * Sets up a naming context bound to the current thread and
 * prepares the configured DataSource or driver.
 */

public class StandaloneContext
{
	/**
	 * Leaf name under comp/env/jdbc for the bound DataSource; being static and non-final, a change
	 * affects every later prepareEnv call.
	 */
	protected static String jndiName = "database";

	public static Object prepareEnv(JdbcResource res, String which, Properties driverProperties)
		throws Exception // lots
	{
		JdbcSource ds[] = res.getJdbcSource();
		JdbcSource okds = null;

		// A null name selects the first configured source, so the resource must have at least one.
		if (which == null)
		{
			okds = ds[0];
		}
		else
		{
			okds = res.getJdbcSource(which);
		}
		return prepareEnv(res, okds, driverProperties);
	}
	public static Object prepareEnv(JdbcResource res, JdbcSource okds, Properties driverProperties)
		throws Exception // lots
	{
		Context root = new NamingContext(new Hashtable(), "pipi");
		Context c2 = root.createSubcontext("comp");
		Context env = c2.createSubcontext("env");
		env.createSubcontext("jdbc");
		NameBind.addBinding(root, "comp/env/workdir", ".");

		// use the Apache naming implementation
		System.setProperty ("java.naming.factory.initial", "org.apache.naming.java.javaURLContextFactory");
		System.setProperty ("java.naming.factory.url.pkgs","org.apache.naming");

		// bindContext registers root under the Thread key and bindThread then looks that key up,
		// so this order is required; afterwards java:comp/env lookups on this thread resolve
		// inside root, while the two system properties set above are JVM-wide.
		ContextBindings.bindContext(Thread.currentThread(), root);
		ContextBindings.bindThread(Thread.currentThread());

		// Needs a public no-argument constructor; reflection failures propagate through the throws
		// clause.
		Object dsdriv = Class.forName(res.getDriver()).newInstance();
		DataSource dataSource = null;

		Utility.PrintErrln();
		Utility.PrintErrln();
		Utility.PrintErrln("================ prepareEnv ==============");

		if (dsdriv instanceof DataSource)
		{
			dataSource = (DataSource)dsdriv;

			ConfigProperty.configure(dataSource, okds.getConfigProperty());

			Utility.PrintErrln("CAS DataSource");
			for (int i = 0; i< okds.getConfigProperty().length; i++)
			{
				String pn = okds.getConfigProperty()[i].getConfigPropertyName();
				// Masking applies only to the log; the DataSource was already configured with the
				// real value.
				Object pv = "password".equals(pn) ? "****" : okds.getConfigProperty()[i].getConfigPropertyValue();

				Utility.PrintErrln("<" + pn + "> = <" + pv + ">");
			}
	
			NameBind.addBinding(root, "comp/env/jdbc/" + jndiName, dataSource);

			return (Object)dataSource;
		}
		else
		{
			// plain driver: settings are passed back through driverProperties

			driverProperties.clear();

			// Entries apply in array order, so a later entry with the same name overrides an
			// earlier one.
			ConfigProperty[] configProperty = okds.getConfigProperty();

			for (int i = 0; i< configProperty.length; i++)
			{
				String cn = configProperty[i].getConfigPropertyName();

				if ("url".equals(cn))
				{
					String driverUrl = configProperty[i].getConfigPropertyValue();

					// The url is stored under driver-url, not url.
					driverProperties.put("driver-url", driverUrl);
				}
				else if ("password".equals(cn))
				{
					Object value = configProperty[i].getConfigPropertyValue();

					try
					{
						// The decrypted text is used, minus its two-character prefix, only when it
						// starts with that prefix; otherwise, or when decrypt throws
						// UnsupportedOperationException, the stored value is kept as is.
						String p = Cipher.decrypt("WL", (String)value);

						if (p.startsWith("WL"))
						{
							value = p.substring(2);
						}
					}
					catch (UnsupportedOperationException uoe) {}

					driverProperties.put(cn, value);
				}
				else
				{
					// null property value means remove (do not set)
					if (configProperty[i].getConfigPropertyValue() == null)
					{
						// Because the Properties were cleared first, this only undoes an earlier
						// entry of the same name from this array.
						driverProperties.remove(cn);
					}
					else
					{
						driverProperties.put(cn, configProperty[i].getConfigPropertyValue());
					}
				}

			}

			Utility.PrintErrln("CAS Driver");
			Iterator iter = driverProperties.entrySet().iterator();

			while (iter.hasNext())
		   	{
				Map.Entry entry = (Map.Entry)iter.next();
				Object key = entry.getKey();
				Object val = "password".equals(key) ? "****" : entry.getValue();

	    			Utility.PrintErrln("<" + key + "> = <" + val + ">");
		    	}
			// Connection settings for this driver reach the caller only through driverProperties.
			return dsdriv;
		}
	}

}
