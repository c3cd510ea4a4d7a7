/*
 * Stand-in for the EJB timer service of the product's J2EE server, which is
 * not rebuilt: the type that the process EJBs written by ProcessGenerator
 * import, and cast the timer service of their context to when they start on
 * a schedule. Its timers are the server's.
 */
package zenvizo.server;

import java.io.Serializable;

import javax.ejb.Timer;
import javax.ejb.TimerService;

public abstract class TimerServiceImpl implements TimerService
{
  /**
   * @return a timer that expires on the dates of a cron expression
   */
  public abstract Timer createTimer(String cronExpression, Serializable info);
}
