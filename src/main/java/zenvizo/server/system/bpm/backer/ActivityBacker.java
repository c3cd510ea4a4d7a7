package zenvizo.server.system.bpm.backer;

import java.io.Serializable;

/**
 * A human activity of a process session, as the work list of the server
 * holds it: the process, its version and session, the activity and branch,
 * the user at work on it and the permissions that user has.
 */
public class ActivityBacker implements Serializable
{
  String process;
  int processVersion;
  String sessid;
  String activityId;
  String activity;
  String branch;
  String user;
  String permissions;

  public void setProcess(String s) { process = s; }
  public String getProcess() { return process; }
  public void setProcessVersion(int v) { processVersion = v; }
  public void setSessid(String s) { sessid = s; }
  public String getSessid() { return sessid; }
  public String getActivityId() { return activityId; }
  public String getActivity() { return activity; }
  public String getBranch() { return branch; }
  public String getUser() { return user; }
  public String getPermissions() { return permissions; }
}
