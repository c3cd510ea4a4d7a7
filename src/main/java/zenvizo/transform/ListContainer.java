package zenvizo.transform;

import java.io.Serializable;

/**
 * A named list of the data engine, as an application archive carries it:
 * a list of values, or a map whose values are {input, output} pairs.
 */
public class ListContainer implements Serializable
{
  String name;
  Object[] values;
  boolean map;

  public String getName() { return name; }
  public Object[] getValues() { return values; }
  public boolean isMap() { return map; }
}
