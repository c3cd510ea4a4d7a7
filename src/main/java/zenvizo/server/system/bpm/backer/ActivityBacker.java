package zenvizo.server.system.bpm.backer;

import java.io.Serializable;

/**
 * A human activity of a process session, as the work list of the server
 * holds it: the process, its version and session, the activity and branch,
 * their descriptions, the user at work on it and the permissions that user
 * has.
 */
public class ActivityBacker implements Serializable
{
  String process;
  String processDescription;
  int processVersion;
  String sessid;
  String activityId;
  String activity;
  String description;
  String branch;
  String user;
  String permissions;

  public void setProcess(String s) { process = s; }
  public String getProcess() { return process; }
  public void setProcessDescription(String s) { processDescription = s; }
  public String getProcessDescription() { return processDescription; }
  public void setProcessVersion(int v) { processVersion = v; }
  public void setSessid(String s) { sessid = s; }
  public String getSessid() { return sessid; }
  public String getActivityId() { return activityId; }
  public void setActivity(String s) { activity = s; }
  public String getActivity() { return activity; }
  public void setDescription(String s) { description = s; }
  public String getDescription() { return description; }
  public String getBranch() { return branch; }
  public String getUser() { return user; }
  public String getPermissions() { return permissions; }
}
