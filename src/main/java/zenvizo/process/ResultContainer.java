/*
 * A serializable holder that pairs a result with a result-class string and a session id, all fixed
 * at construction.
 */
package zenvizo.process;

import java.io.Serializable;

public class ResultContainer
implements java.io.Serializable
{
  String resultClass;
  String sessionId;
  Serializable result;
  
  public ResultContainer(Serializable res,String rc,String ses)
  {
    result=res;
    resultClass=rc;
    sessionId=ses;
  }
  
  public Object getResult() { return result; };
  public String getResultClass() { return resultClass; };
  public String getSessionId() { return sessionId; }
}
