package zenvizo.server.system.bpm.backer;

import java.io.Serializable;

import zenvizo.process.TimedActivity;

/**
 * A timer of a process session as the work list shows it, and whether it
 * was changed there.
 */
public class TimerBacker implements Serializable
{
  TimedActivity activity;
  boolean updated;

  public TimerBacker(TimedActivity activity)
  {
    this.activity = activity;
  }

  public TimedActivity getUpdateTimedActivity() { return activity; }
  public boolean isUpdated() { return updated; }
}
