/*
 * Fault type for process timeouts; it passes all three arguments to FaultException.
 */
package zenvizo.process;

public class ProcessTimeoutException
extends FaultException
{
  public ProcessTimeoutException(String n, int seq, String msg)
  {
    super(n,seq,msg);
  }
}
