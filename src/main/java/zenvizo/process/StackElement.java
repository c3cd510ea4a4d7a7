/*
 * Records a fault along with the sequence where tracking began and a current sequence that package
 * code can move, plus a replay flag. The setters are package-private, so only this package changes
 * an element after construction.
 */
package zenvizo.process;

import java.io.Serializable;

/** This class holds information about the (potential) source of an exception.
 */
public class StackElement
implements Cloneable,java.io.Serializable
{
  static final long serialVersionUID = 9020509324935595077L;
  int sequence;
  int startSequence;
  FaultException fault;
  boolean replay;
  
  public StackElement(int seq,FaultException f)
  {
    sequence = seq;
    // startSequence never changes after construction; only sequence is moved through setSequence.
    startSequence=seq;
    fault = f;
  }
  
  public boolean getReplay() { return replay; }
  void setReplay(boolean how) { replay=how; }
  
  public int getSequence() { return sequence;}
  void setSequence(int seq) { sequence= seq;}
  
  public int getStartSequence() { return startSequence;}
  public FaultException getFault() { return fault;}
  void setFault(FaultException fex) {fault = fex;}
  
  /**
   * The copy is built from startSequence, and then sequence and replay are copied over; the clone
   * shares the same fault reference.
   */
  public Object clone()
  {
    StackElement s = new StackElement(startSequence,fault);
    s.sequence = sequence;
    s.setReplay(replay);
    return s;
  }
  
  public String toString()
  {
    return "<stack-element start-seq=" + startSequence + " seq=" + sequence + " fault=" + fault + " replay=" + replay + "/>";
  }
}
