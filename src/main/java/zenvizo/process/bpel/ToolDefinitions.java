/*
 * Serializable holder for transforms, libraries and correlation maps set through its setters.
 * getTransform(String) finds a transform by its transformer name.
 */
package zenvizo.process.bpel;

import java.io.Serializable;

public class ToolDefinitions implements Serializable {
  Transform[] transform;
  Library[] libraries;
  CorrelationMap[] correlationMap;

  public Library[] getLibrary() {
    return libraries;
  }

  public void setLibrary(Library[] libs) {
    libraries=libs;
  }

  public void setTransform(Transform[] val) {
    transform=val;
  }

  public Transform[] getTransform() {
    return transform;
  }

  /**
   * Linear scan returning the first transform whose transformer equals the argument; null when
   * either the array or the name is null, or nothing matches.
   */
  public Transform getTransform(String transformer) {
    if(transform!=null && transformer!=null) {
      for(int i=0; i<transform.length; i++) {
        if(transformer.equals(transform[i].getTransformer()))
          return transform[i];
      }
    }
    return null;
  }

  public void setCorrelationMap(CorrelationMap[] val) {
    correlationMap=val;
  }

  public CorrelationMap[] getCorrelationMap() {
    return correlationMap;
  }
}
