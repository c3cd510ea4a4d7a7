package zenvizo.server.system.bpm.backer;

import java.io.Serializable;

/**
 * A line of the history of a human activity: who made which transition on
 * it in which session, and with what value.
 */
public class ActTransitionBacker implements Serializable
{
  String activityId;
  String user;
  int transition;
  String sessid;
  String value;

  public void setActivityId(String s) { activityId = s; }
  public void setUser(String s) { user = s; }
  public void setTransition(int t) { transition = t; }
  public void setSessid(String s) { sessid = s; }
  public void setValue(String s) { value = s; }
}
