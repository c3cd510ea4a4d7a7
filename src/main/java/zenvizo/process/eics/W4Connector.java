package zenvizo.process.eics;

import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodParameterNames;

/**
 * Business process connector for executing integration components in W4T.
 * 
 * To use this connector you must extend it and implement the execute(
 * DomMappedRecord ) method.
 * 
 */
public abstract class W4Connector {

	/**
	 * Send the request to the W4T integration component and process the reply from it
	 * as you need.
	 * @param reqrec The request record.
	 */
	@MethodParameterNames("record")
	public abstract void execute(DomMappedRecord reqrec);

        String host;
	int port;
	String user;
	String password;

	@MethodInvisible("true")
	public String getHost() {
		return this.host;
	}
	@MethodInvisible("true")
	public void setHost(String host) {
		this.host = host;
	}
	@MethodInvisible("true")
	public int getPort() {
		return this.port;
	}
	@MethodInvisible("true")
	public void setPort(int port) {
		this.port = port;
	}
	@MethodInvisible("true")
	public String getUser() {
		return this.user;
	}
	@MethodInvisible("true")
	public void setUser(String user) {
		this.user = user;
	}
	@MethodInvisible("true")
	public String getPassword() {
		return this.password;
	}
	@MethodInvisible("true")
	public void setPassword(String password) {
		this.password = password;
	}
}
