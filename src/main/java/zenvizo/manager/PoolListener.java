package zenvizo.manager;

/**
 * A pool may send across different event coming from
 * the different state of the instance's life cycle.
 * Example of notified states are beginning and ending
 * of ownership. When a lease period is expired, the
 * lease manager should release the ownership of the
 * instance.
 *
 */
public interface PoolListener {

public void poolStateChanged (StateEvent event);

}
