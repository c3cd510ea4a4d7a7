/*
 * Plain holder for a user's name, password, description, timestamp and role collection.
 */
package zenvizo.process;

import java.util.Collection;
import java.util.Vector;

public class UserDescription {
	long timestamp;
	String name;
	String password;
	String description;
	Collection roles;
	
	public void setName(String val) {
		name = val;
	}
	
	public String getName() {
		return name;
	}
	
	public void setPassword(String val) {
		password = val;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setDescription(String val) {
		description = val;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setTimestamp(long val) {
		timestamp = val;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Creates the role collection lazily under the instance lock, so concurrent first calls share
	 * one Vector; callers change roles by modifying the returned collection.
	 */
	public synchronized Collection getRoles() {
		if(roles == null) {
			roles = new Vector();
		}
		return roles;
	}
}
