/*
 * Records what is running on a thread: its container, start time, subject, thread, tracer object
 * and a perms list. The constructor takes the current thread and time. Thread and subject can only
 * be set from within this package, while tracer and container have public setters.
 */
package zenvizo.manager;

import java.util.LinkedList;

import javax.security.auth.Subject;

/**
 * General infos about what is currently running.
 */
public class ExecutionThreadContext {
  ContainerResources application;
  long startTime;
  Subject subject;
  Thread thread;
  Object tracer;
  LinkedList perms;

  ExecutionThreadContext (Object app) {
    // A non-null argument that is not a ContainerResources throws ClassCastException.
    application=(ContainerResources)app;
    startTime = System.currentTimeMillis();
    thread = Thread.currentThread ();
    perms = new LinkedList ();
  }

  void setThread (Thread thread) {
    this.thread = thread;
  }

  public Thread getThread () {
    return thread;
  }

  void setSubject (Subject subject) {
    this.subject = subject;
  }

  public Subject getSubject () {
    return subject;
  }

  public void setTracer (Object tracer) {
    this.tracer = tracer;
  }

  public Object getTracer () {
    return tracer;
  }

  public void setContainer (Object app) {
    application=(ContainerResources)app;
  }

  public ContainerResources getContainer () {
    return application;
  }

  public long getStartTime() {
    return startTime;
  }

  public LinkedList getPerms () {
    return perms;
  }

  public String toString () {
    // Delegates to the container, so this throws if no container is set.
    return application.toString ();
  }
}
