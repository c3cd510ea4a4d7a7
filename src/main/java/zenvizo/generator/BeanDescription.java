/*
 * Serializable description of one EJB: its name and an array of ParamDescription entries, each
 * found by its method name.
 */
package zenvizo.generator;

import java.io.Serializable;

public class BeanDescription implements Serializable {

   String ejbName;
   ParamDescription[] paramDescription;

   public void setEjbName(String s) {
      ejbName = s;
   }

   public String getEjbName() {
      return ejbName;
   }

   public void setParamDescription(ParamDescription[] s) {
      paramDescription = s;
   }

   public ParamDescription[] getParamDescription() {
      return paramDescription;
   }

   /**
    * Returns the first entry whose getMethod equals m, or null when none matches or the array is
    * unset.
    */
   ParamDescription getParam(String m) {
      for (int i=0; paramDescription != null && i<paramDescription.length; i++) {
         if (m.equals(paramDescription[i].getMethod())) {
            return paramDescription[i];
         }
      }
      return null;
   }

}
