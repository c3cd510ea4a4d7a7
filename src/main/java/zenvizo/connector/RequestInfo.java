package zenvizo.connector;

import java.util.Properties;

import javax.resource.spi.ConnectionRequestInfo;

/**overrides required equals and hashCode */

public class RequestInfo extends Properties implements ConnectionRequestInfo {
	/**
	 * overrides javax.resource.spi.ConnectionRequestInfo method equals.
	 */
	public boolean equals(Object o){
		try{
			RequestInfo ri = (RequestInfo)o;
			return super.equals(ri);
		}catch(Exception x){
			return false;
		}
	}
	/**
	 * overrides javax.resource.spi.ConnectionRequestInfo method hashCode.
	 * @return always 1
	 */
	public int hashCode(){		return 1;	}
}
