package zenvizo.process.eics;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.naming.Context;
import javax.naming.InitialContext;

import zenvizo.process.FaultException;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomRecordImpl;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;

/**
 Business process connector for executing external integration components in EICS (Librados).
 
 The component has the following properties:
 
 <ul><li>icName - The name of the integration component.</li>
 <li>methodName - The name of the method to be called on the integration component.</li></ul>
  
 The component has one method:
 
 <ul><li>executeBusinessMethod(DomRecord) - Executes the method with the
 specified input record.</li></ul>
 
 Both the input and output records are of type zenvizo.record.cci.DomRecord.
 
 The integration components reply is expected to be an XML string. EICS connector
 will create a DOM tree (DomMappedRecord) from the XML string and return it.
 
*/
public class EICSConnector implements Serializable {
  
  String icName;
  String methodName;
  
  transient Object icm;
  transient Object ic;
  
  @MethodInvisible("true")
  public void setIcName(String pn){
    icName = pn;
  }
  
  @MethodInvisible("true")
  public void setMethodName(String val){
    methodName = val;
  }
  
  @MethodParameterNames("request")
  @MethodReturnName("reply")
  public DomRecord executeBusinessMethod(DomRecord req) throws FaultException {
    try {
      getIntegrationComponent() ;
      Method met = null ;
      Object[] pars ;
      // convert input to JDOMRecord
      Class jdomClass = Class.forName("com.librados.ra.cci.JDOMRecord") ;
      Class[] args = {String.class} ;
      met = jdomClass.getMethod("setDocumentString", args) ;
      Object input = jdomClass.newInstance() ;
      pars = new Object[1] ;
      pars[0] = ((DomRecordImpl)req).toXml() ;
      met.invoke(input, pars) ;
      // execute
      args = new Class[2] ;
      args[0] = String.class ;
      args[1] = jdomClass ;
      Object output ;
      try {
        met = ic.getClass().getMethod("executeBusinessMethod", args);
        pars = new Object[2] ;
        pars[0] = methodName ;
        pars[1] = input ;
        output = met.invoke(ic, pars);
      }
      finally {
        releaseIntegrationComponent() ;
      }
      // convert JDOMRecord to result
      met = jdomClass.getMethod("getDocumentString", (Class[])null) ;
      String xml = (String)met.invoke(output, (Object[])null) ;
      DomMappedRecord ret = DelegateRec.createMappedRecord() ;
      ret.parse(xml);
      return ret ;
    }
    catch (Throwable e) {
      e.printStackTrace() ;
      if (e instanceof InvocationTargetException){
        e = ((InvocationTargetException)e).getCause();
      }
      FaultException fex = new FaultException("executeBusinessMethod", 0, e.toString()) ;
      fex.initCause(e);
      throw fex;
    }
  }
  
  @MethodInvisible("true")
  public String getRequestSchemaString() throws Exception {
    getIntegrationComponent() ;
    Class[] args = {String.class} ;
    Method met = ic.getClass().getMethod("getRequestSchemaString", args);
    Object[] pars = new Object[1] ;
    pars[0] = methodName ;
    String requestSchema = (String)met.invoke(ic, pars);
    releaseIntegrationComponent() ;
    return requestSchema;
  }
  
  @MethodInvisible("true")
  public String getResponseSchemaString() throws Exception {
    getIntegrationComponent() ;
    Class[] args = {String.class} ;
    Method met = ic.getClass().getMethod("getResponseSchemaString", args);
    Object[] pars = new Object[1] ;
    pars[0] = methodName ;
    String responseSchema = (String)met.invoke(ic, pars);
    releaseIntegrationComponent() ;
    return responseSchema;
  }
  
  @MethodInvisible("true")
  public boolean isConfigured(){
    return icName != null ;
  }
  
  void getIntegrationComponent() throws Exception { // use reflection
    // get EIC Manager
    Context context = new InitialContext() ;
    Class icmFactClass = Class.forName("com.librados.eics.component.IntegrationComponentMgrFactory") ;
    Class args [] = { Context.class };
    Method met = icmFactClass.getMethod("getInstance", args);
    Object[] pars = new Object[1] ;
    pars[0] = context ;
    icm = met.invoke(null, pars);
    // get EIC
    args = new Class[1] ;
    args[0] = String.class ;
    met = icm.getClass().getMethod("getIntegrationComponent", args);
    pars[0] = icName ;
    ic = met.invoke(icm, pars);
  }
  
  void releaseIntegrationComponent() throws Exception { // use reflection
    Class [] args ;
    Method met ;
    Object [] pars ;
    // release IC
    args = new Class[1];
    args[0] = Class.forName("com.librados.eics.component.IntegrationComponent") ;
    met = icm.getClass().getMethod("releaseIntegrationComponent", args);
    pars = new Object[1];
    pars[0] = ic ;
    met.invoke(icm, pars);
  }
}
