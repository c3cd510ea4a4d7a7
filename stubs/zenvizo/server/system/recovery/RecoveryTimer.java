/*
 * Stand-in for the recoverable timers of the product's J2EE server, which is
 * not rebuilt: a timer whose info names the method to call and its
 * arguments, as util.ExecuteTimer runs it.
 */
package zenvizo.server.system.recovery;

public interface RecoveryTimer
{
  Object getInfo();
}
