/*
 * Holds a snapshot of a process's name, session id, timing, state, sequence, version and replay
 * count, read once from a ProcessEngine's context and dispatcher in the engine constructor. The
 * no-argument constructor leaves every field at its default for callers to fill in through the
 * setters. It also records whether saving the process is worthwhile.
 */
package zenvizo.process;

/**
 * Process descriptions are instances which identify processes and
 * are used as part of the process model repository to provide information
 * to an inquiring program or user.
 */
public class ProcessDescription
{
  String name;
  String lastMessage;
  String sessId;
  int version;
  int replayed;
  /**
   * timeout is not set by the engine constructor, only through setTimeout; lastModified is
   * likewise set only by its setter.
   */
  long start, end, timeout;
  /**
   * state holds the context's string form of the state, while stateId holds its numeric code from
   * getState.
   */
  String state;
  int stateId;
  int sequence;
  long lastModified;
  ProcessEngine processEngine;
  boolean saveNeeded = true; // if we should actually do a save.
  
  public ProcessDescription() {}
  
  public ProcessDescription(ProcessEngine pe) {
    this.processEngine = pe;
    ProcessContext ctx = pe.getProcessContext();
    setName(ctx.getName());
    setSessId(ctx.getProcessId());
    setLastMessage(pe.getDispatcher().getLastMessage());
    setStart(ctx.getStartTime());
    setEnd(ctx.getEndTime());
    setState(ctx.getStateString());
    setStateId(ctx.getState());
    setSequence(ctx.getSequence());
    setVersion(ctx.getVersion());
    setReplayed(ctx.getReplayed());
    setProcessEngine(pe);
    // A replayed run (replayed > 0) whose context reports the replay as not useful gets saveNeeded
    // false. Every other case keeps the default true, including the no-argument constructor.
    if (ctx.getReplayed() > 0 && !ctx.isReplayUseful()) {
      saveNeeded = false;
    }
  }
  
  public void setName(String v) {
      name=v;
  }

  public String getName() {
      return name;
  }
  
  public void setLastMessage(String v) {
      lastMessage=v;
  }

  public String getLastMessage() {
      return lastMessage;
  }
  
  public void setSessId(String v) {
      sessId=v;
  }

  public String getSessId() {
      return sessId;
  }
  
  public void setStart(long v) {
      start=v;
  }

  public long getStart() {
      return start;
  }
  
  public void setEnd(long v) {
      end=v;
  }

  public long getEnd() {
      return end;
  }
  
  public void setTimeout(long v) {
      timeout=v;
  }

  public long getTimeout() {
      return timeout;
  }
  
  public void setState(String v) {
      state = v;
  }
  
  public String getState() {
      return state;
  }
  
  public void setStateId(int v) {
      stateId=v;
  }

  public int getStateId() {
      return stateId;
  }
  
  public void setSequence(int v) {
      sequence=v;
  }

  public int getSequence() {
      return sequence;
  }
  
  public void setVersion(int v) {
      version=v;
  }

  public int getVersion() {
      return version;
  }
  
  public void setReplayed(int v) {
      replayed=v;
  }

  public int getReplayed() {
      return replayed;
  }
  
  public boolean isSaveNeeded() {
    return saveNeeded;
  }
  
  public void setLastModified(long v) {
    lastModified = v;
  }
  
  public long getLastModified() {
    return lastModified;
  }
  
  public void setProcessEngine(ProcessEngine v) {
    this.processEngine=v;
  }

  public ProcessEngine getProcessEngine() {
    return processEngine;
  }
}
