/*
 * Read-only iteration contract: hasNext tests for another element and next returns it.
 */
package zenvizo.util;

public interface IteratorListener {

  public abstract boolean hasNext();

  public abstract Object next();
}
