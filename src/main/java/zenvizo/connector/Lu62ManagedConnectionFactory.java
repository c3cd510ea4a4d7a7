/*
 * Connection factory preset to the ibm-lu6.2 protocol that keeps its sync level and security flag
 * as string properties in conInfo.
 */
package zenvizo.connector;

public class Lu62ManagedConnectionFactory extends SnaManagedConnectionFactory {

	public Lu62ManagedConnectionFactory() {
		setProtocol("ibm-lu6.2");
	}
	
	/**
	 * Only "none" or "confirm" are accepted; anything else, null included, throws before the
	 * property is stored.
	 */
	public void setSyncLevel(String level) {
		if( !"none".equals(level) && !"confirm".equals(level))
			throw new IllegalArgumentException("SyncLevel must be none or confirm");
		conInfo.putProperty("syncLevel",level);
	}

	/**
	 * An unset sync level reads as "none".
	 */
	public String getSyncLevel() {
		String level = conInfo.getProperty("syncLevel");
		if( level==null ) {
			level = "none";
		}
		return level;
	}

	public void setSecurityRequired(Boolean how) {
		conInfo.putProperty("securityRequired",how.toString());
	}

	/**
	 * Unset reads as false; stored text goes through Boolean.valueOf, so only "true" in any case
	 * gives true.
	 */
	public Boolean getSecurityRequired() {
		String how = conInfo.getProperty("securityRequired");
		if( how==null ) {
			return new Boolean(false);
		}
		return Boolean.valueOf(how);
	}
	
}
