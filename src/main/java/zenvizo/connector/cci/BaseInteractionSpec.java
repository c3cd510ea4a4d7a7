package zenvizo.connector.cci;

import java.io.Serializable;

import javax.resource.cci.InteractionSpec;

/**
 * The interaction spec of the connectors: the function to run, the
 * interaction verb (SYNC_SEND, SYNC_SEND_RECEIVE, SYNC_RECEIVE) and the
 * execution timeout in ms (-1 for none).
 */
public class BaseInteractionSpec implements InteractionSpec, Serializable
{
  /** names of the interaction verbs, by their value */
  public static final String[] debugModeName = {"SYNC_SEND", "SYNC_SEND_RECEIVE", "SYNC_RECEIVE"};

  String functionName;
  int interactionVerb = SYNC_SEND_RECEIVE;
  int executionTimeout = -1;

  public void setFunctionName(String functionName) { this.functionName = functionName; }
  public String getFunctionName() { return functionName; }

  public void setInteractionVerb(int interactionVerb) { this.interactionVerb = interactionVerb; }
  public int getInteractionVerb() { return interactionVerb; }

  public void setExecutionTimeout(int executionTimeout) { this.executionTimeout = executionTimeout; }
  public int getExecutionTimeout() { return executionTimeout; }

  /**
   * clears what the last execution left in the spec
   */
  public void reset()
  {
  }
}
