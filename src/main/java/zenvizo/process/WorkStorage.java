/*
 * Builds on BackEnd, passing the given JDBC connection straight to its constructor.
 */
package zenvizo.process;

import java.sql.Connection;

import zenvizo.server.system.bpm.backer.BackEnd;

public class WorkStorage extends BackEnd {
	public WorkStorage(Connection c) throws Exception {
		super(c);
	}
}
