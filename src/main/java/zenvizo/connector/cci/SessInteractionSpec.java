package zenvizo.connector.cci;

/**
 * The interaction spec of the session connectors (terminal, socket, SNA):
 * besides the function, verb and timeout, the synchro constraint that ends a
 * receive, and what the execution received: its constraint result, the
 * application, associated (a print) and control data flags.
 */
public class SessInteractionSpec extends BaseInteractionSpec
{
  String synchroConstraint;
  int constraintResult;
  Object associatedData;
  boolean applicationDataReceived;
  boolean associatedDataReceived;
  boolean controlDataReceived;

  public void setSynchroConstraint(String synchroConstraint) { this.synchroConstraint = synchroConstraint; }
  public String getSynchroConstraint() { return synchroConstraint; }

  public void setConstraintResult(int constraintResult) { this.constraintResult = constraintResult; }
  public int getConstraintResult() { return constraintResult; }

  public void setAssociatedData(Object associatedData) { this.associatedData = associatedData; }
  public Object getAssociatedData() { return associatedData; }

  public void setApplicationDataReceived(boolean b) { applicationDataReceived = b; }
  public boolean applicationDataReceived() { return applicationDataReceived; }

  public void setAssociatedDataReceived(boolean b) { associatedDataReceived = b; }
  public boolean associatedDataReceived() { return associatedDataReceived; }

  public void setControlDataReceived(boolean b) { controlDataReceived = b; }
  public boolean controlDataReceived() { return controlDataReceived; }

  public void reset()
  {
    constraintResult = 0;
    associatedData = null;
    applicationDataReceived = false;
    associatedDataReceived = false;
    controlDataReceived = false;
  }
}
