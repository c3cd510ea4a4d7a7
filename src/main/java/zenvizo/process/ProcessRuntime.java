package zenvizo.process;

/**
 * Exposes runtime functionality for custom tasks.
 */
public class ProcessRuntime {
  ProcessContext processContext;
  
  ProcessRuntime() {
    
  }
  
  void setProcessContext(ProcessContext pc) {
    processContext = pc;
  }
  
  public String getProcessId(){return processContext.getProcessId();}
  public String getProcessName() { return processContext.getName();}
  public int getProcessVersion() { return processContext.getVersion();}
  public long getStartTime() { return processContext.getStartTime();}
  public boolean isReplaying() { return processContext.getReplayed() > 0;}
  public int getReplayCount() { return processContext.getReplayed();}
  
  /**
   * Gets a reference to a message from the current context.
   * This will for example be a request message or an instance of
   * the most recently received response message.
   * @param name is the name of the message in the current context.
   * @return null if there is no such message in the work space.
   */
  public ProcessMessage getMessage(String name) {
    NormalizedMessage nm = processContext.getMessage(name);
    if (nm == null) return null;
    return new ProcessMessage(nm,ProcessMessage.MESSAGE,processContext,false);
  }
  
  /**
   * This will create a new message and attach properties from the detail.
   */
  public ProcessMessage createMessage(String name)
    throws FaultException
  {
    if (processContext.getMessage(name) != null) {
      throw new IllegalArgumentException("Message " + name + " exists.");
    }
    MessageDetail[] md = processContext.getDispatcher().receiveMessageDetail;
    MessageDetail theOne=null;
    if (md != null) {
      for (int i=0; i<md.length; i++) {
        if (md[i].getName().equals(name)) {
          theOne=md[i];
          break;
        }
      }
    }
    if (theOne==null) {
      md = processContext.getDispatcher().invokeMessageDetail;
      if (md != null) {
        for (int i=0; i<md.length; i++) {
          if (md[i].getName().equals(name)) {
            theOne=md[i];
            break;
          }
        }
      }
    }
    if (theOne != null) {
      NormalizedMessage nm=new NormalizedMessage(name);
      try {
        nm.createContent(theOne.getType() + ":" + theOne.getDataEngineName(),processContext);
      }
      catch (Exception x) {
        FaultException fex=new FaultException("message-creation",processContext.getSequence(),x.toString());
        fex.initCause(x);
        throw fex;
      }
      processContext.addMessage(nm);
      nm.setProperty("messageTime", GenUtility.formatTime());
      processContext.getDispatcher().addExecProperties(nm, null);
      return new ProcessMessage(nm,ProcessMessage.MESSAGE,processContext,true);
    }
    else {
      return null;
    }
  }
  
  /**
   * Gets a reference to a variable from the current fault-scope.
   * @param name is the name of the variable in the current fault-scope.
   * @return null if there is no such variable in the work space.
   */
  public ProcessMessage getVariable(String name) {
    NormalizedMessage nm = processContext.getVariable(name);
    if (nm == null) return null;    
    return new ProcessMessage(nm,ProcessMessage.VARIABLE,processContext,false);
  }
  
  public boolean isTransacted() {
    return processContext.getDispatcher().getTransacted();
  }
}
