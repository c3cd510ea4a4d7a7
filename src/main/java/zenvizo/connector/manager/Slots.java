/*
 * Hands out small integer slot numbers from a free list, adding one new number whenever every slot
 * is in use, and takes them back either by number or through an object mapped to a slot. All
 * public methods synchronize on the instance, so the free list, counters and mapping change
 * together.
 */
package zenvizo.connector.manager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class Slots implements Serializable {
   ArrayList integers;
   LinkedList slots;
   HashMap map;
   int used = 0;
   int size = 0;

   public Slots () {
      slots = new LinkedList();
      integers = new ArrayList();
      map = new HashMap();
      increase(1);
   }
    /**
     * Numbers are created from used up to the new size; getEmptySlot calls this only when used
     * equals size, so with used == size == 1 the size becomes 2 and only Integer 1 is added.
     */
    private void increase(int dif) {
      size += dif;
      for (int i=used; i<size; i++) {
         Integer sn = new Integer(i);
         integers.add(sn);
         slots.add(sn);
      }
   }
   public synchronized int getEmptySlot() {
      if (used == size)
         increase(1);
      Integer sn = (Integer)slots.removeFirst();
      used++;
      return sn.intValue();
   }
   public synchronized void setEmptySlot(int n) {
      // -1 is ignored, the same value getMappedSlot returns for an unmapped object.
      if (n == -1)
        return;
      used--;
      slots.add(integers.get(n));
   }
   public synchronized void setEmptySlot(Object o) {
      Integer sn = (Integer)map.remove(o);
      if (sn != null) {
         used--;
         slots.add(sn);
      }
   }
   public synchronized void mapSlot(int n, Object o) {
      if (n != -1)
     map.put(o,integers.get(n));
   }
   public synchronized int getMappedSlot(Object o) {
      Integer sl = (Integer)map.get(o);
      if (sl != null)
         return sl.intValue();
      return -1;
   }
}
