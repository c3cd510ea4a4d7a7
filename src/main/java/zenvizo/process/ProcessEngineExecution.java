package zenvizo.process;

/** This interface is implemented by the generated or newly created
 * process engine class for a process model.
 */
public  interface ProcessEngineExecution {
  public Object onMessage(NormalizedMessage req)
  throws Exception;

  public void    setDispatcher(Dispatcher dispatcher);

  public ProcessContext getProcessContext();
}
