package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

/**
 * Trace interface for async BPEL activity
 */

public interface ExecAsync
{

  /**
   * Complete the trace output of an asynchronous activity
   */

  public void complete(String indent, PrintWriter output) throws Exception;
}
