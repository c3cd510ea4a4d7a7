/*
 * Stand-in for the work list of the product's BPM server (the human
 * activities of the process sessions, kept in the server's database), which
 * is not rebuilt: it takes the calls of the process runtime and keeps no work.
 */
package zenvizo.server.system.bpm.backer;

import java.sql.Connection;
import java.util.Map;

public class BackEnd
{
  protected Connection connection;

  public BackEnd(Connection c)
    throws Exception
  {
    connection = c;
  }

  public void addWork(ActivityBacker ab) throws Exception {}
  public void complete(ActivityBacker ab, Throwable error) throws Exception {}
  public void delegate(String activityId, String sessid, String from, String type,
      String name, String permission, String comment) throws Exception {}
  public void addHistory(ActTransitionBacker tb) throws Exception {}
  public void updateDue(String process, String sessid, Map due) throws Exception {}
  public void unsuspend(String sessid) throws Exception {}
  public void deleteSession(String sessid) throws Exception {}
}
