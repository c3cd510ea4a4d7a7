/*
 * Holds a hash name, a factory properties string and four lists named create, destroy, cleanup and
 * execute. Each setter stores a shallow clone of the given list, so later changes to the caller's
 * list are not seen, though the elements themselves are shared. Each adder creates its list on
 * first use, so a getter returns null until its list is set or added to.
 */
package zenvizo.connector.data;

import java.util.ArrayList;

public class DataList {

  String hashName, factoryProperties;
  ArrayList createList, destroyList, cleanupList, executeList;

  public DataList() {
  }

  public void setHashName(String h) {
    hashName = h;
  }

  public String getHashName() {
    return hashName;
  }

  public void setFactoryProperties(String p) {
    factoryProperties = p;
  }

  public String getFactoryProperties() {
    return factoryProperties;
  }

  /**
   * The argument must not be null, since it is cloned straight away.
   */
  public void setCreateList(ArrayList l) {
    createList = (ArrayList)l.clone();
  }

  public ArrayList getCreateList() {
    return createList;
  }

  public void addCreateList(Object o) {
    if(createList == null)
      createList = new ArrayList();
    createList.add(o);
  }

  public void setDestroyList(ArrayList l) {
    destroyList = (ArrayList)l.clone();
  }

  public ArrayList getDestroyList() {
    return destroyList;
  }

  public void addDestroyList(Object o) {
    if(destroyList == null)
      destroyList = new ArrayList();
    destroyList.add(o);
  }

  public void setCleanupList(ArrayList l) {
    cleanupList = (ArrayList)l.clone();
  }

  public ArrayList getCleanupList() {
    return cleanupList;
  }

  public void addCleanupList(Object o) {
    if(cleanupList == null)
      cleanupList = new ArrayList();
    cleanupList.add(o);
  }

  public void setExecuteList(ArrayList l) {
    executeList = (ArrayList)l.clone();
  }

  public ArrayList getExecuteList() {
    return executeList;
  }

  public void addExecuteList(Object o) {
    if(executeList == null)
      executeList = new ArrayList();
    executeList.add(o);
  }

}
