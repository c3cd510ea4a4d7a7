/*
 * Walks a list of NDEntry objects and returns each one wrapped in a new XMLNode; remove and set
 * work on the underlying list. cur is the index of the element returned most recently, with -1
 * meaning before the first element, so nextIndex is cur+1 and hasNext holds while cur is below
 * size-1. Starting at pos 2 sets cur to 1, so the first next returns index 2; pos may range from 0
 * to size. add is unsupported.
 */
package zenvizo.connector;

import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import zenvizo.data.NDEntry;

class XMLListIterator implements ListIterator {
        List list;
	int cur = -1;

	XMLListIterator(List lst) {
		list = lst;
	}
	XMLListIterator(List lst, int pos) {
		list = lst;
		if(pos <= list.size() && pos >= 0) {
			cur = pos - 1;
		} else {
			throw new IndexOutOfBoundsException(Integer.toString(pos));
		}
	}
        public boolean hasNext() {
                return (cur < list.size() - 1);
        }
        public Object next() {
		if(!hasNext()) {
			 throw new NoSuchElementException();
		}
		cur++;
		NDEntry ent = (NDEntry)list.get(cur);
		return new XMLNode(ent);
        }
        public boolean hasPrevious() {
                return cur >= 0;
        }
        public Object previous() {
                if(!hasPrevious()) {
                         throw new NoSuchElementException();
                }
                NDEntry ent = (NDEntry)list.get(cur--);
                return new XMLNode(ent);
        }
        public int nextIndex() {
                return cur + 1;
        }
        public int previousIndex() {
		return cur;
        }
        public void remove() {
                if(cur == -1) {
                        throw new IllegalStateException();
                }
                // Decrementing cur after the removal means the following next returns the element
                // that moved into the freed slot.
                list.remove(cur--);
        }
        public void set(Object o) {
                if(cur == -1) {
                        throw new IllegalStateException();
                }
                list.set(cur, ((XMLNode)o).entry);
        }
        public void add(Object o) {
                throw new UnsupportedOperationException();
        }
}
