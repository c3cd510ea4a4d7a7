/*
 * Serializable holder for a method name, its parameter strings and a returned name, each with a
 * plain getter and setter.
 */
package zenvizo.generator;

import java.io.Serializable;

public class ParamDescription implements Serializable
{
    String method;
    String [] param;
    String returnedName;
    public void setMethod(String s) { method =s; }
    public String getMethod() { return method; }
    public void setParam(String [] s) { param = s; }
    public String [] getParam() { return param; }
    public void setReturnedName(String s) { returnedName = s; }
    public String getReturnedName() { return returnedName; }
}
