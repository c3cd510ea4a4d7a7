/*
 * Calls a method on a target object by reflection, reading the timer's info as an array that holds
 * a signature string and the argument array. getMethod compares that string against each method
 * declared directly on the object's class. Every failure, including finding no match, is printed
 * rather than thrown.
 */
package zenvizo.util;

import java.lang.reflect.Method;

import zenvizo.server.system.recovery.RecoveryTimer;

public class ExecuteTimer {

    public static void execute(RecoveryTimer timer, Object o) {
        try {
            Object[] info = (Object[])timer.getInfo();
            Method method=getMethod(o,(String)info[0]);
            method.invoke(o,(Object[])info[1]);
        }catch(Throwable t){
            t.printStackTrace();
        }
    }
    
    private static Method getMethod(Object o, String sign){
       Method method=null;
       Method[] methods=o.getClass().getDeclaredMethods();
       StringBuffer sb=new StringBuffer();
       for(int i=0;i<methods.length;i++){
          sb.setLength(0);
          String signature = methods[i].toString();
	  //access modifier and return value are skipped by starting index
	  int openParen=signature.indexOf("(");
	  int closeParen=signature.lastIndexOf(")");
	  sb.append(methods[i].getName());
	  // For a method whose string is "public void a.B.run(int)", this builds "run(int)".
	  sb.append(signature.substring(openParen,closeParen+1));
	  if(sign.equals(sb.toString())){
	     method=methods[i];
             return method;
	  }
       }
       return null;
    }
}
