package zenvizo.acp.tunneling;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Per controlli sulla sessione AcpConverter.
 */
class AcpSessManager extends Thread {
  Hashtable sessions;
  int period;
  volatile boolean stop=false;

  /**
   * Il costruttore dello Session Manager prende in ingresso:
   * quale hashtable analizzare e il periodo per l'analisi.
   */
  AcpSessManager(Hashtable sess, int p) {
    sessions=sess;
    period=p;
  }

  /**
   * Ciclo di controllo del gestore di sessioni.
   */
  public void run() {
    while(!stop) {
      synchronized(this) {
        try {
          wait(period);
        } catch(InterruptedException e) {}
      }
      checkObsolence(false);
    }
  }

  /**
   * Verifica delle sessioni obsolete, attraverso l'access timeout.
   */
  void checkObsolence(boolean destroy) {
    Vector drop=new Vector();
    synchronized(sessions) {
      Enumeration e=sessions.keys();
      while(e.hasMoreElements()){
        String key=(String)e.nextElement();
        AcpSession s=(AcpSession)sessions.get(key);
        if(s.isExpired()) {
          sessions.remove(key);
          drop.addElement(s);
        }
      }
    }
    String msg=null;
    if(destroy)
      msg="AcpConverter-destroyed";
    else
      msg="AcpSessionManager-timedout";
    if(drop.size()>0){
      Enumeration e=drop.elements();
      while(e.hasMoreElements())
        ((AcpSession)e.nextElement()).abortSession(msg, null);
    }
  }
}
