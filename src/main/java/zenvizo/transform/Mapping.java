package zenvizo.transform;

import java.io.Serializable;

/**
 * One mapping of a transformer definition: source fields (name of the
 * argument and xpath in it) mapped to destination fields, either as data
 * (dataMapping) or as a loop over a collection whose nested mappings are
 * its next ones, by source. TransformerDefinition sorts the mappings into
 * that tree; computeRel then gives each mapping its paths relative to its
 * parent, from which TransformerGenerator writes the transformer.
 */
public class Mapping implements Cloneable, Serializable
{
  String name;
  String index;
  String[] srcName;
  String[] srcXpath;
  String[] dstName;
  String[] dstXpath;
  boolean[] srcLeaf;
  boolean[] dstLeaf;
  boolean[] last;
  String[] srcBehaviour;
  boolean dataMapping;
  boolean loop;
  boolean stopNoMore;
  String transformer;
  String method;
  String convCode;
  String convParam;

  Mapping parent;
  Mapping[][] next;
  String[] srcRelName;
  String[] srcRelXpath;
  String[] dstRelName;
  String[] dstRelXpath;

  public void setName(String v) { name = v; }
  public String getName() { return name; }
  public void setIndex(String v) { index = v; }
  public String getIndex() { return index; }
  public void setSrcName(String[] v) { srcName = v; }
  public String[] getSrcName() { return srcName; }
  public void setSrcXpath(String[] v) { srcXpath = v; }
  public String[] getSrcXpath() { return srcXpath; }
  public void setDstName(String[] v) { dstName = v; }
  public String[] getDstName() { return dstName; }
  public void setDstXpath(String[] v) { dstXpath = v; }
  public String[] getDstXpath() { return dstXpath; }
  public void setSrcLeaf(boolean[] v) { srcLeaf = v; }
  public boolean[] getSrcLeaf() { return srcLeaf; }
  public void setDstLeaf(boolean[] v) { dstLeaf = v; }
  public boolean[] getDstLeaf() { return dstLeaf; }
  public void setSrcBehaviour(String[] v) { srcBehaviour = v; }
  public String[] getSrcBehaviour() { return srcBehaviour; }
  public void setDataMapping(boolean v) { dataMapping = v; }
  public boolean getDataMapping() { return dataMapping; }
  public void setLoop(boolean v) { loop = v; }
  public boolean getLoop() { return loop; }
  public void setStopNoMore(boolean v) { stopNoMore = v; }
  public boolean getStopNoMore() { return stopNoMore; }
  public void setTransformer(String v) { transformer = v; }
  public String getTransformer() { return transformer; }
  public void setMethod(String v) { method = v; }
  public String getMethod() { return method; }
  public void setConvCode(String v) { convCode = v; }
  public String getConvCode() { return convCode; }
  public void setConvParam(String v) { convParam = v; }
  public String getConvParam() { return convParam; }

  /**
   * @param v by source, whether the source is the last one of its path
   * (the one that the tree is sorted by); all are by default
   */
  public void setLast(boolean[] v) { last = v; }

  public boolean[] getLast()
  {
    if (last == null && srcXpath != null)
    {
      last = new boolean[srcXpath.length];
      java.util.Arrays.fill(last, true);
    }
    return last;
  }

  public Mapping getParent() { return parent; }

  /**
   * @return by source, the mappings nested under it
   */
  public Mapping[][] getNext() { return next; }

  public String[] getSrcRelName() { return srcRelName; }
  public String[] getSrcRelXpath() { return srcRelXpath; }
  public String[] getDstRelName() { return dstRelName; }
  public String[] getDstRelXpath() { return dstRelXpath; }

  /**
   * nests the mapping under the source whose "name:xpath" is key
   */
  public void setNext(Mapping m, String key)
  {
    int at = 0;
    for (int j = 0; srcName != null && j < srcName.length; j++)
    {
      if (key.equals(srcName[j] + ":" + srcXpath[j]))
      {
        at = j;
        break;
      }
    }
    if (next == null)
      next = new Mapping[srcName == null ? 1 : srcName.length][];
    Mapping[] list = next[at] == null ? new Mapping[0] : next[at];
    Mapping[] grown = new Mapping[list.length + 1];
    System.arraycopy(list, 0, grown, 0, list.length);
    grown[list.length] = m;
    next[at] = grown;
    m.parent = this;
  }

  public boolean hasNext()
  {
    for (int i = 0; next != null && i < next.length; i++)
      if (next[i] != null && next[i].length > 0)
        return true;
    return false;
  }

  /**
   * @return true when m is nested, at any depth, under this mapping
   */
  public boolean hasNext(Mapping m)
  {
    for (int i = 0; next != null && i < next.length; i++)
      for (int j = 0; next[i] != null && j < next[i].length; j++)
        if (next[i][j] == m || next[i][j].hasNext(m))
          return true;
    return false;
  }

  /**
   * @return the index of the source of that name whose xpath begins the
   * given one, -1 if none
   */
  public int getSrcParent(String n, String xpath)
  {
    return prefixOf(srcName, srcXpath, n, xpath);
  }

  public int getDstParent(String n, String xpath)
  {
    return prefixOf(dstName, dstXpath, n, xpath);
  }

  static int prefixOf(String[] names, String[] paths, String n, String xpath)
  {
    int best = -1;
    for (int j = 0; names != null && j < names.length; j++)
    {
      if (n.equals(names[j]) && paths[j] != null && isPrefix(paths[j], xpath)
          && (best == -1 || paths[j].length() > paths[best].length()))
        best = j;
    }
    return best;
  }

  static boolean isPrefix(String p, String xpath)
  {
    if (xpath == null || !xpath.startsWith(p))
      return false;
    if (xpath.length() == p.length())
      return true;
    char c = xpath.charAt(p.length());
    return c == '/' || c == '#' || c == '@' || p.endsWith(":");
  }

  /**
   * gives the mapping and the ones nested under it their paths relative to
   * their parents: a path under a parent's path of the same argument loses
   * that part
   */
  public void computeRel(Mapping parent, int level)
  {
    this.parent = parent;
    srcRelName = relNames(srcName);
    srcRelXpath = relPaths(srcName, srcXpath, parent == null ? null : parent.srcName, parent == null ? null : parent.srcXpath);
    dstRelName = relNames(dstName);
    dstRelXpath = relPaths(dstName, dstXpath, parent == null ? null : parent.dstName, parent == null ? null : parent.dstXpath);
    for (int i = 0; next != null && i < next.length; i++)
      for (int j = 0; next[i] != null && j < next[i].length; j++)
        next[i][j].computeRel(this, level + 1);
  }

  static String[] relNames(String[] names)
  {
    return names == null ? null : names.clone();
  }

  static String[] relPaths(String[] names, String[] paths, String[] pnames, String[] ppaths)
  {
    if (paths == null)
      return null;
    String[] rel = new String[paths.length];
    for (int j = 0; j < paths.length; j++)
    {
      rel[j] = paths[j];
      int p = (pnames == null || paths[j] == null) ? -1 : prefixOf(pnames, ppaths, names[j], paths[j]);
      if (p != -1)
      {
        String r = paths[j].substring(ppaths[p].length());
        while (r.startsWith("/") || r.startsWith("#"))
          r = r.substring(1);
        rel[j] = r;
      }
    }
    return rel;
  }

  /**
   * @return true when the source i is a collection that the loop goes through
   */
  public boolean isCollectionInput(int i)
  {
    return loop && srcLeaf != null && i < srcLeaf.length && !srcLeaf[i];
  }

  public boolean isCollectionOutput(int i)
  {
    return loop && dstLeaf != null && i < dstLeaf.length && !dstLeaf[i];
  }

  public boolean hasCollectionInput()
  {
    for (int i = 0; srcName != null && i < srcName.length; i++)
      if (isCollectionInput(i))
        return true;
    return false;
  }

  public boolean hasCollectionOutput()
  {
    for (int i = 0; dstName != null && i < dstName.length; i++)
      if (isCollectionOutput(i))
        return true;
    return false;
  }

  public Object clone()
  {
    try
    {
      Mapping m = (Mapping)super.clone();
      m.next = null;
      m.parent = null;
      return m;
    }
    catch (CloneNotSupportedException x)
    {
      throw new InternalError(x.toString());
    }
  }
}
