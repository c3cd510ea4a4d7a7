/*
 * Serializable bean pairing a principal with a permission string and a type, which is "R" until
 * set.
 */
package zenvizo.process.bpel;

import java.io.Serializable;

public class PrincipalPermission implements Serializable
{
	String principal;
	String type="R";
	String permission;
	
	public void setPrincipal(String val) { principal=val; }
	public String getPrincipal() { return principal; }
	public void setType(String val) { type=val; }
	public String getType() { return type; }
	public void setPermission(String val) { permission=val; }
	public String getPermission() { return permission; }
}
