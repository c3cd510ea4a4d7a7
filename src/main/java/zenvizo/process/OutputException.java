/*
 * Fault type for output failures; it passes name, sequence and message straight to FaultException.
 */
package zenvizo.process;

public class OutputException
extends FaultException
{
  public OutputException(String n, int seq, String msg)
  {
    super(n,seq,msg);
  }
}
