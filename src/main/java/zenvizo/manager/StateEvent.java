package zenvizo.manager;

import java.util.EventObject;

/**
 * A change of state of a pooled object (1 created, 3 destroyed, 4 used,
 * 5 made available...), sent to the PoolListener of its pool.
 */
public class StateEvent extends EventObject
{
  int state;
  transient AbstractPool pool;

  public StateEvent(int state, Object source)
  {
    super(source);
    this.state = state;
  }

  public int getState()
  {
    return state;
  }

  public void setPool(AbstractPool pool)
  {
    this.pool = pool;
  }

  public AbstractPool getPool()
  {
    return pool;
  }
}
