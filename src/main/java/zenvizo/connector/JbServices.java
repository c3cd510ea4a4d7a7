/*
 * Bean holding the array of external configurations, set and read through its accessor pair.
 */
package zenvizo.connector;

import zenvizo.server.deploy.runtime.ExternalConfig;

public class JbServices  {
	ExternalConfig[] externalConfig;

	public void setExternalConfig(ExternalConfig[] externalConfig) {
		this.externalConfig = externalConfig;
	}

	public ExternalConfig[] getExternalConfig() {
		return externalConfig;
	}
   
}
