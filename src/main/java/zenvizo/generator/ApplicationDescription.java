/*
 * Serializable holder for an application's bean descriptions, with lookup of one description by
 * its EJB name.
 */
package zenvizo.generator;

import java.io.Serializable;

public class ApplicationDescription implements Serializable {

   BeanDescription[] beanDescription;

   public void setBeanDescription(BeanDescription[] b) {
      beanDescription = b;
   }

   public BeanDescription[] getBeanDescription() {
      return beanDescription;
   }

   /**
    * Returns the first entry whose EJB name equals name, or null if none matches or the array is
    * unset; name must be non-null once the array has entries.
    */
   public BeanDescription getBeanDescription(String name) {
      for (int i=0; beanDescription != null && i<beanDescription.length; i++) {
         if (name.equals(beanDescription[i].getEjbName())) {
            return beanDescription[i];
         }
      }
      return null;
   }


}
