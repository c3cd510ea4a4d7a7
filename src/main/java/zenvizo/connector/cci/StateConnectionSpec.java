package zenvizo.connector.cci;

/**
 * A connection spec that asks for a connection in a named state.
 */
public class StateConnectionSpec extends SessConnectionSpec
{
  String stateName;

  public void setStateName(String stateName) { this.stateName = stateName; }
  public String getStateName() { return stateName; }
}
