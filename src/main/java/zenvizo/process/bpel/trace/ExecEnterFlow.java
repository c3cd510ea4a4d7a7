package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

/**
 * Trace class for entering a BPEL flow activity
 */

public class ExecEnterFlow extends ExecEnterBlock
{
  int[] startBranchSequence;
  
  /**
   * Fill ExecEnterFlow object
   */
   
  public void fill(int parentSeq, int mySeq, int maxSeq, String actName, int[] sb)
  {
    sequence=mySeq;
    containerSequence=parentSeq;
    maxSequence=maxSeq;
    name=actName;
    if(contextSequence>mySeq)
      skip=true; // Forward replaying
    if(contextSequence>maxSequence+1)
      skipAll=true; // Forward replaying
    startBranchSequence=sb;
    ExecEnterFlow saved=null;
    if(skip)
      saved=(ExecEnterFlow) traceSession.getContainer(sequence);
    if(saved!=null && !saved.isBlockComplete())
    {
      // Keep timestamp and id of the block entered before
      timestamp=saved.getTimestamp();
      id=saved.getId();
    }
    else
      traceSession.addContainer(sequence, this);
  }

  /**
   * Method to set startBranchSequence of flow
   */
   
  public void setStartBranchSequence(int[] val)
  {
    startBranchSequence=val;
  }

  /**
   * Method to get startBranchSequence of flow
   */
   
  public int[] getStartBranchSequence()
  {
    return startBranchSequence;
  }


  /**
   * Convert flow entry trace object to XML format
   */

  public void toXml(String indent, PrintWriter output) throws Exception
  {
    if(skip)
      return;
    output.println("<exec-enter-flow name=\""+name+"\">");
    commonToXml(indent, output);
    output.println(" <max-sequence>"+maxSequence+"</max-sequence>");
    if(startBranchSequence!=null)
      for(int i=0;i<startBranchSequence.length;i++)
        output.println(" <start-branch-sequence>"+startBranchSequence[i]+"</start-branch-sequence>");
    output.println("</exec-enter-flow>");
    output.flush();
  }  
}
