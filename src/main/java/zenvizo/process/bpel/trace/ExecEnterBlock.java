package zenvizo.process.bpel.trace;

/**
 * Base trace class for BPEL activities that have a block
 */

public abstract class ExecEnterBlock extends Exec
{
  // Some additional members
  
  int maxSequence; // Maximum sequence of block
  boolean skipAll;
  boolean blockComplete;
  int counter;

  /**
   * Method to set maxSequence 
   */
   
  public void setMaxSequence(int val)
  {
    maxSequence=val;
  }

  /**
   * Method to get maxSequence
   */
   
  public int getMaxSequence()
  {
    return maxSequence;
  }

  /**
   * Method to get internal skipAll indicator.
   */
   
  boolean getSkipAll()
  {
    return skipAll;
  }

  /**
   * Method to set blockComplete (block has run through completely).
   */
   
  public void setBlockComplete(boolean how)
  {
    blockComplete=how;
  }

  /**
   * Method to get blockComplete (block has run through completely).
   */
   
  public boolean isBlockComplete()
  {
    return blockComplete;
  }

  /**
   * (Re)Set counter
   */
   
  public void setCounter(int val)
  {
    counter=val;
  }

  /**
   * Get counter
   */
   
  public int getCounter()
  {
    return counter;
  }

}
