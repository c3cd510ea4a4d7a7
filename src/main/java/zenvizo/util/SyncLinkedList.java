/*
 * Wraps a raw LinkedList so that each listed operation synchronizes on the wrapper instance.
 * Threads therefore see one call complete at a time, and a sequence of calls needs an outer
 * synchronized block on the same instance.
 */
package zenvizo.util;

import java.util.LinkedList;
import java.util.ListIterator;

public class SyncLinkedList {

    private LinkedList ll;

    public SyncLinkedList() {
        ll = new LinkedList();
    }

    public synchronized void add(int i, Object o) {
        ll.add(i,o);
    }

    public synchronized boolean add(Object o) {
        return ll.add(o);
    }

    public synchronized void addLast(Object o) {
        ll.addLast(o);
    }

    public synchronized boolean remove(Object o) {
        return ll.remove(o);
    }

    public synchronized boolean contains(Object o) {
        return ll.contains(o);
    }

    public synchronized int size() {
        return ll.size();
    }

    /**
     * getFirst and removeFirst throw NoSuchElementException when the list is empty.
     */
    public synchronized Object getFirst() {
        return ll.getFirst();
    }

    public synchronized Object removeFirst() {
        return ll.removeFirst();
    }

    public synchronized Object get(int index) {
        return ll.get(index);
    }

    public synchronized Object remove(int index) {
        return ll.remove(index);
    }

    /**
     * Only creating the iterator is locked. Using it afterwards needs a lock on this wrapper, or
     * the fail-fast iterator may throw ConcurrentModificationException when other threads change
     * the list.
     */
    public synchronized ListIterator listIterator(int index) {
        return ll.listIterator(index);
    }
}
