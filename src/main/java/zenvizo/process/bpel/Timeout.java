/*
 * Holds a relative "for" delay and an absolute "until" time, both in milliseconds. getUntil turns
 * several of them into the earliest deadline.
 */
package zenvizo.process.bpel;

public class Timeout extends NamedDescription {
  long forCondition;
  long untilCondition;

  public void setForCondition(long val) {
    forCondition=val;
  }

  public long getForCondition() {
    return forCondition;
  }

  public void setUntilCondition(long val) {
    untilCondition=val;
  }

  public long getUntilCondition() {
    return untilCondition;
  }

  /**
   * Per entry a positive for beats until, and 0 means unset; e.g. now 1000 with for 500 and until
   * 1200 gives 1200; null or no positive value returns 0.
   */
  public static long getUntil(Timeout[] to) {
    if(to==null)
      return 0;
    long now=System.currentTimeMillis();
    long until=Long.MAX_VALUE;
    for(int i=0; i<to.length; i++) {
      if(to[i].getForCondition()>0) {
        long ut=now+to[i].getForCondition();
        if(ut<until)
          until=ut;
      }
      else if(to[i].getUntilCondition()>0 && to[i].getUntilCondition()<until) {
        until=to[i].getUntilCondition();
      }
    }
    if(until==Long.MAX_VALUE)
      until=0;
    return until;
  }
}
