package zenvizo.connector.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ProtocolException;

import zenvizo.util.LogRecord;

/**
 * Telnet option negotiation for telnet, tn3270 and tnvip connections
 */

public class Negotiate implements Protocol {

  static final int SB_IS = 0 ;
  static final int SB_SEND = 1 ;        /** SUBNEG SEND CMD **/
  static final int SB_ARE = 1 ;

  public static final int NO = 0 ;         /** Current state negociated (No) **/
  public static final int YES = 1 ;        /** Current state negociated (Yes) **/
  public static final int WANTYES = 2 ;    /** Current state negociation (Must be Yes) **/
  public static final int WANTNO = 3 ;     /** Current state negociation (Must be No) **/
  public static final int EMPTY = 0 ;      /** Current q state negociation **/
  public static final int OPOSITE = 1 ;    /** Current q state negociation (Oposite state required) **/

  public static final int DISABLED = 0 ;          /** Reqest to the peer (Disabled) **/
  public static final int ENABLED = 1 ;           /** Reqest to the peer (Enabled) **/
  public static final int WHATEVER = 2 ;          /** Reqest to the peer is ignored **/

  static String printer = "IBM-3287-1" ;  /** Terminal type of a printer device **/

// Telnet read negotiation

  byte[] us ;                 /** Our current negociated state */
  byte[] usQ ;    /** Our pending opposite request */
  byte[] him ;    /** His current negociated state */
  byte[] himQ ;   /** His pending opposite request */
  byte[] usNeed ;    /** The needed negociation for us */
  byte[] himNeed ; /** The needed negociation for him */
  String terminal ; /** Terminal type **/
  String location ; /** Terminal location **/
  String proto ;    /** Protocol type */
  boolean initialSettings = false ;  /** Flag to indicate that we have not yet done the initial settings */
  PrintWriter dbgWriter ;
  boolean _debug_ = false ;              /** debug ON/OFF */
  boolean terminalChanged = false ;         /** flag to know if the terminal was changed by the 3270 regime **/
  boolean tn3270 = false ;                  /** flag to know if we have tn3270 enabled **/
  boolean tn3270e = false ;                 /** flag to know if we have tn3270e enabled **/
  boolean tn3270printer = false ;           /** flag to know if we are a tn3270 printer **/
  boolean tnvip = false ;                   /** flag to know if we have tnvip enabled **/
  boolean incomplete = false ;
  short lastCmd ;
  String deviceName ;
  byte[] functions ;
  boolean termTypeSent = false ;


  /** Constructor
   * @param  protocol            protocol to be used
   * @param  term                requested terminal for tn3270 devices
   * @param  dn                  requested device name for tn3270 devices (if null will use the connect mode)
   * @exception ProtocolException  if protocol type not supported
   */

  /* creates a new Negotiate object */
  /* -------------------------------------------------------------------------------------------------------------------------------------------- */
  Negotiate (String protocol,String term,String dn) throws ProtocolException {
    deviceName = dn ;  /** device name specified **/
    proto = protocol ;
    if (deviceName != null && proto.equals("tnvip")) {
      StringBuffer sb = new StringBuffer(term) ;
      sb.append('@').append(dn) ;
      terminal = sb.toString() ;
    } else terminal = term ;

    location = Integer.toString(this.hashCode()) ; /** default location (we need something unique) **/

    us = new byte[255] ;
    usQ = new byte[255] ;
    him = new byte[255] ;
    himQ = new byte[255] ;
    usNeed = new byte[255] ;
    himNeed = new byte[255] ;

    usNeed[0] = WHATEVER ;
    himNeed[0] = WHATEVER ;
    usNeed[23] = WHATEVER ;
    himNeed[23] = WHATEVER ;
    usNeed[24] = WHATEVER ;
    himNeed[24] = WHATEVER ;
    usNeed[25] = WHATEVER ;
    himNeed[25] = WHATEVER ;
    if (proto.equals("tn3270")) {
      usNeed[29] = WHATEVER ;
      usNeed[40] = WHATEVER ;
      if (printer.equals(term)) tn3270printer = true ;
      tn3270 = true ;
      functions = new byte[5] ;
    } else
    if (proto.equals("tnvip")) {
      usNeed[3] = DISABLED ;
      himNeed[3] = DISABLED ;
      usNeed[24] = ENABLED ;
      himNeed[1] = DISABLED ;
      usNeed[25] = ENABLED ;
      himNeed[25] = ENABLED ;
      tnvip = true ;
    } else if (proto.equals("telnet")) {

      himNeed[1] = ENABLED ;
      usNeed[3] = ENABLED ;
      himNeed[3] = ENABLED ;
    }  else throw new ProtocolException(proto) ;
  }

  /* -------------------------------------------------------------------------------------------------------------------------------------------- */
  public void setDebugWriter (PrintWriter ps) {
    dbgWriter = ps ;
  }
  /* -------------------------------------------------------------------------------------------------------------------------------------------- */
  public void setDebug(boolean b) { _debug_ = b ;}


  /** Set the location dynamically. This can be used to indentify user connections to a server application
   *  @param loc the new location
   */
  /* -------------------------------------------------------------------------------------------------------------------------------------------- */
  public void setLocation (String loc) {
    location = new String(loc) ;
  }

  /** Get the current TN3270 settings as a byte array
   * @return   A byte[] with options set to telnet server
   */
  /* -------------------------------------------------------------------------------------------------------------------------------------------- */
  public byte[] getInitial() throws IOException {
    ByteArrayOutputStream toServer = new ByteArrayOutputStream() ;
    for (int i = 0 ;i < 41 ;i++) {
      if (usNeed[i] == ENABLED) {
        if (i == 24) {       /** only the terminal type is offered up front */
          us[i] = WANTYES ;
          toServer.write(255) ;   // IAC
          toServer.write(251) ;   // WILL
          toServer.write(i) ;
          if (_debug_ && dbgWriter != null) {
            dbgWriter.println("<io-tn-client>WILL  "+getOptName(i)+"</io-tn-client>") ;
            dbgWriter.flush() ;
          }
        }
      }
    }
// end of options
    initialSettings = true ;
    return toServer.toByteArray() ;
  }

  /** Is option in us negotiated Yes
   * @param i   number of option
   * @return true if option is enabled or false if not
   */
  /* -------------------------------------------------------------------------------------------------------------------------------------------- */
  public boolean isEnabled (int i) { return us[i] == YES ; }

  /** Is option in him negotiated Yes
   * @param i   number of option
   * @return true if option is enabled or false if not
   */
  /* -------------------------------------------------------------------------------------------------------------------------------------------- */
  public boolean isEnabledOnPeer (int i) { return him[i] == YES ; }

  /** Enable or disable an option for us
   * @param  i               Option to set
   * @param  how             true = enable, false = disable
   * @param  toServer        The OutputStream to send negociation to the server
   * @exception  IOException  I/O exception
   */
  /* -------------------------------------------------------------------------------------------------------------------------------------------- */
  public void forceOption (int i,boolean how,OutputStream toServer) throws IOException {

    if (!initialSettings) {  // This is only a save down here, no writing to the steam

      if (how) usNeed[i] = ENABLED ;
      else usNeed[i] = DISABLED ;
      return ;
    }
// We are allready attached
    if (how) {
      if (us[i] == YES || us[i] == WANTYES) return ;
      if (us[i] == WANTNO) usQ[i] = OPOSITE ;
      else {
        us[i] = WANTYES ;
        toServer.write(255) ;   // IAC
        toServer.write(251) ;   // WILL
        toServer.write(i) ;
        if (_debug_ && dbgWriter != null) {
          dbgWriter.println("<io-tn-client>WILL  "+getOptName(i)+"</io-tn-client>") ;
          dbgWriter.flush() ;
        }
      }
    } else {
      if (us[i] == NO || us[i] == WANTNO) return ;
      if (us[i] == WANTYES) usQ[i] = OPOSITE ;
      else {
        us[i] = WANTNO ;
        toServer.write(255) ;   // IAC
        toServer.write(252) ;   // WONT
        toServer.write(i) ;
        if (_debug_ && dbgWriter != null) {
          dbgWriter.println("<io-tn-client>WONT  "+getOptName(i)+"</io-tn-client>") ;
          dbgWriter.flush() ;
        }
      }
    }
  }

  /** Enable or disable an option for him
   *  @param  i               Option to set
   *  @param  how             true = enable, false = disable
   *  @param  toServer        The OutputStream to send negociation to the server
   *  @exception  IOException  I/O exception
   */
  /* -------------------------------------------------------------------------------------------------------------------------------------------- */
  public void forceOptionOnPeer (int i,boolean how,OutputStream toServer) throws IOException {

    if (!initialSettings) {  // This is only a save down here, no writing to the steam

      if (how) himNeed[i] = ENABLED ;
      else himNeed[i] = DISABLED ;
      return ;
    }
// We are allready attached
    if (how) {
      if (him[i] == YES || him[i] == WANTYES) return ;
      if (him[i] == WANTNO) himQ[i] = OPOSITE ;
      else {
        him[i] = WANTYES ;
        toServer.write(255) ;   // IAC
        toServer.write(253) ;   // DO
        toServer.write(i) ;
        if (_debug_ && dbgWriter != null) {
          dbgWriter.println("<io-tn-client>DO    "+getOptName(i)+"</io-tn-client>") ;
          dbgWriter.flush() ;
        }
      }
    } else {
      if (him[i] == NO || him[i] == WANTNO) return ;
      if (him[i] == WANTYES) himQ[i] = OPOSITE ;
      else {
        him[i] = WANTNO ;
        toServer.write(255) ;   // IAC
        toServer.write(254) ;   // DONT
        toServer.write(i) ;
        if (_debug_ && dbgWriter != null) {
          dbgWriter.println("<io-tn-client>DONT  "+getOptName(i)+"</io-tn-client>") ;
          dbgWriter.flush() ;
        }
      }
    }
  }

  /** Treat negociation for both direction
   * @param  b               A byte[] buffer containing the telnet command
   * @param  off             offestt in buffer
   * @param  len	         length of data
   * @param  toServer        The OutputStream to send negociation replies to the server
   * @return                 number of bytes used by this function
   * @exception  IOException  I/O exception
   */
  /* -------------------------------------------------------------------------------------------------------------------------------------------- */
  public int negotiate (byte[] b,int off,int len,OutputStream toServer) throws IOException {
    int what = 0 ;
    incomplete = false ;
    if (len < 2) {
      incomplete = true ;
      return (0 - len) ;  // need more data either we are in hang
    }
    off++ ;
    byte[] who = us ;
    int ok = 251 ;        // WILL
    int notok = 252 ;     // WONT
    byte[] whoQ = usQ ;
    byte[] whoNeed = usNeed ;

    int cmdIndex = (b[off] & 0xFF) - 236 ;   // Get the command index for the debug messages

    switch (b[off] & 0xFF) {
      case 251 :   // WILL : the peer wants to enable the option on his side
        who = him ;
        whoQ = himQ ;
        whoNeed = himNeed ;
        ok = 253 ;      // DO
        notok = 254 ;   // DONT
      case 253 :   // DO
        if (len < 3) {      // The negociation needs at least 3 bytes
          incomplete = true ;
          return (0 - len) ;
        }
        what = (b[off + 1] & 0xFF) ;
        if (_debug_ && dbgWriter != null) {
          dbgWriter.println("<io-tn-server>"+getCmdName(cmdIndex)+" "+getOptName(what)+"</io-tn-server>") ;
          dbgWriter.flush() ;
        }

        switch (who[what]) {
          case NO:
            if (whoNeed[what] == WANTYES || whoNeed[what] == ENABLED) {
              who[what] = YES ;
              toServer.write(255) ;
              toServer.write(ok) ;
              toServer.write(what) ;
              if (_debug_ && dbgWriter != null) {
                dbgWriter.println("<io-tn-client>"+getCmdName(ok - 236)+" "+getOptName(what)+"</io-tn-client>") ;
                dbgWriter.flush() ;
              }
              if (ok == 253) {  // This is for us to negociate some subprotocol
                if (what == 23) {   // location
                  toServer.write(255) ;
                  toServer.write(250) ;
                  toServer.write(23) ;
                  toServer.write(location.getBytes()) ;
                  toServer.write(255) ;
                  toServer.write(240) ;
                  if (_debug_ && dbgWriter != null) {
                    dbgWriter.println("<io-tn-client>SNDLOC "+location+"</io-tn-client>") ;
                    dbgWriter.flush() ;
                  }
                } else if (what == 29) {   // 3270 regime
                  toServer.write(255) ;
                  toServer.write(250) ;
                  toServer.write(29) ;
                  for (int i = 0 ;i < ibmNames.length ;i++) {
                    if (i != 0) toServer.write(' ') ;
                    toServer.write(ibmNames[i].getBytes()) ;
                  }
                  toServer.write(255) ;
                  toServer.write(240) ;  // Just as a remainder, here we dont need to doupple 'IAC'
                  if (_debug_ && dbgWriter != null) {
                    dbgWriter.print("<io-tn-client>3270REGIME ") ;
                    for (int i = 0 ;i < ibmNames.length ;i++) {
                      if (i != 0) dbgWriter.print(" ") ;
                      dbgWriter.print(ibmNames[i]) ;
                    }
                    dbgWriter.println("</io-tn-client>") ;
                    dbgWriter.flush() ;
                   }
                }
              }
            }
            if (whoNeed[what] == DISABLED) {
              who[what] = WANTNO ;
              toServer.write(255) ;
              toServer.write(notok) ;
              toServer.write(what) ;
              if (_debug_ && dbgWriter != null) {
                dbgWriter.println("<io-tn-client>"+getCmdName(notok - 236)+" "+getOptName(what)+"</io-tn-client>") ;
                dbgWriter.flush() ;
              }
            }
            break ;
          case YES :    // This is the confirmation sent back by the server
            if (_debug_ && dbgWriter != null) {
              dbgWriter.println("<io-tn-client>YES  "+getOptName(what)+"</io-tn-client>") ;
              dbgWriter.flush() ;
            }
            break ;
          case WANTYES:  //  Response to our request
            if (whoQ[what] == OPOSITE) {
              who[what] = WANTNO ;
              whoQ[what] = EMPTY ;
              toServer.write(255) ;
              toServer.write(notok) ;
              toServer.write(what) ;
              if (_debug_ && dbgWriter != null) {
                dbgWriter.println("<io-tn-client>"+getCmdName(notok - 236)+" "+getOptName(what)+"</io-tn-client>") ;
                dbgWriter.flush() ;
              }
            } else who[what] = YES ;
            break ;
          case WANTNO:
            if (_debug_ && dbgWriter != null) {
              dbgWriter.println("<io-tn-client>ERR  "+getOptName(what)+"</io-tn-client>") ;
              dbgWriter.flush() ;
            }
            break ;
        }
        lastCmd = 0 ;
        return 3 ;   // because we have treated the command

      case 252 :   // WONT : the peer refuses the option on his side
        who = him ;
        whoQ = himQ ;
        whoNeed = himNeed ;
        ok = 253 ;      // DO
        notok = 254 ;   // DONT
      case 254 :   // DONT
        if (len < 3) {      // The negociation needs at least 3 bytes
          incomplete = true ;
          return (0 - len) ;
        }
        what = (b[off + 1] & 0xFF) ;
        if (_debug_ && dbgWriter != null) {
          dbgWriter.println("<io-tn-server>"+getCmdName(cmdIndex)+" "+getOptName(what)+"</io-tn-server>") ;
          dbgWriter.flush() ;
        }
        switch (who[what]) {
          case NO  :
            if (_debug_ && dbgWriter != null) {
              dbgWriter.println("<io-tn-client>NO   "+getOptName(what)+"</io-tn-client>") ;
              dbgWriter.flush() ;
            }
            break ;
          case YES :
            if (whoNeed[what] == WANTYES || whoNeed[what] == DISABLED) {
              who[what] = NO ;
              toServer.write(255) ;
              toServer.write(notok) ;
              toServer.write(what) ;
              if (_debug_ && dbgWriter != null) {
                dbgWriter.println("<io-tn-client>"+getCmdName(notok - 236)+" "+getOptName(what)+"</io-tn-client>") ;
                dbgWriter.flush() ;
              }
            }
            if (whoNeed[what] == ENABLED) {      // Mandatory : we must send it
              who[what] = WANTYES ;
              toServer.write(255) ;
              toServer.write(ok) ;
              toServer.write(what) ;
              if (_debug_ && dbgWriter != null) {
                dbgWriter.println("<io-tn-client>"+getCmdName(ok - 236)+" "+getOptName(what)+"</io-tn-client>") ;
                dbgWriter.flush() ;
              }
            }
            break ;
          case WANTYES:
            if (_debug_ && dbgWriter != null) {
              dbgWriter.println("<io-tn-client>ERR  "+getOptName(what)+"</io-tn-client>") ;
              dbgWriter.flush() ;
            }
            break ;
          case WANTNO:
            if (whoQ[what] == OPOSITE) {
              who[what] = WANTYES ;
              whoQ[what] = EMPTY ;
              toServer.write(255) ;
              toServer.write(ok) ;
              toServer.write(what) ;
              if (_debug_ && dbgWriter != null) {
                dbgWriter.println("<io-tn-client>"+getCmdName(ok - 236)+" "+getOptName(what)+"</io-tn-client>") ;
                dbgWriter.flush() ;
              }
            } else who[what] = NO ;
            break ;
        }
        lastCmd = 0 ;
        return 3 ;

      case 239 :   // EOR
        if (_debug_ && dbgWriter != null) {
          dbgWriter.println("<io-tn-server>EOR</io-tn-server>") ;
          dbgWriter.flush() ;
        }
        lastCmd = 239 ;
        return 2 ;
      case 249 :   // GA
        if (_debug_ && dbgWriter != null) {
          dbgWriter.println("<io-tn-server>GA</io-tn-server>") ;
          dbgWriter.flush() ;
        }
        lastCmd = 249 ;
        return 2 ;
      case 246 :   // AYT
        if (_debug_ && dbgWriter != null) {
          dbgWriter.println("<io-tn-server>AYT</io-tn-server>\n<io-tn-client>Yes</io-tn-client>") ;
          dbgWriter.flush() ;
        }
        toServer.write(new String("\n[Yes]\n").getBytes()) ;
        lastCmd = 246 ;
        return 2 ;
      case 250 :   // SB
        if (len < 3) {      // The negociation needs at least 3 bytes
          incomplete = true ;
          return 0 - len ;
        }
        int skip = subNegotiate(b,off + 1,len - 2,toServer) ;  // We pass the command IAC SB removed
        if (skip < 0) {
          incomplete = true ;
          return skip - 2 ;
        }
        lastCmd = 0 ;
        return skip ;
      default :
        if (_debug_ && dbgWriter != null) {
          dbgWriter.println("<io-tn-server>"+getCmdName(cmdIndex)+"</io-tn-server>") ;
          dbgWriter.println("<io-tn-client>Not treated</io-tn-client>") ;
          dbgWriter.flush() ;
        }
        lastCmd = 0 ;
        return 2 ;                        // We skip this command
    }
  }

  /** Treat subnegociation
   * @param  b               A byte[] buffer containing the telnet command
   * @param  off             offestt in buffer
   * @param  len	         length of data
   * @param  toServer        The OutputStream to send negociation replies to the server
   * @return                 number of bytes used by this function  >0 when successful
   * @exception  IOException  I/O exception
   */
  /* -------------------------------------------------------------------------------------------------------------------------------------------- */
  public int subNegotiate (byte[] b,int off,int len,OutputStream toServer) throws IOException {
    int toSkip = 2 ;     /** IAC SB */

    switch (b[off] & 0xFF) {
      case 5 :    /** Just skip this option **/
      case 28 :
        return toSkip + 4 ;   /** the option is always the same **/
      case 24 :   // TERMINAL-TYPE
        if (termTypeSent) throw new IOException(LogRecord.getConnectorString("io.bad-term")+" "+terminal) ;
//
//  IAC SB TERMINAL-TYPE SEND IAC SE
//
        if (len < 4) {      // The negociation needs at least 4 bytes
          incomplete = true ;
          return (0 - len) ;
        }

        if (_debug_ && dbgWriter != null) {
          dbgWriter.println("<io-tn-server>TERMINAL-TYPE SEND</io-tn-server>") ;
          dbgWriter.flush() ;
        }
        toServer.write(255) ;
        toServer.write(250) ;
        toServer.write(24) ;
        toServer.write(SB_IS) ;
        toServer.write(terminal.getBytes()) ;
        toServer.write(255) ;
        toServer.write(240) ;
        if (_debug_ && dbgWriter != null) {
          dbgWriter.println("<io-tn-client>TERMINAL-TYPE IS "+terminal+"</io-tn-client>") ;
          dbgWriter.flush() ;
        }
        termTypeSent = true ;
        return toSkip + 4 ;
      case 29 : {   // 3270 REGIME
        //----  IAC SB 3270-REGIME IS <terminal> IAC SE
        int i ;
        if (len < 2) {   /** Must have at least CMD/OPTION type **/
          incomplete = true ;
          return (0 - len) ;
        }
        i = off + 2 ;
        while (i < off + len && (b[i] & 0xFF) != 240) i++ ;  // look for the SE in the message
        if (i < off + len && (b[i] & 0xFF) == 240) {      // if we have the end of the option
          String newTerm = new String(b,off + 2,Math.max(0,i - off - 3)) ;  // Get the new terminal, IAC SE excluded
          terminal = newTerm ;
          terminalChanged = true ;
          if (_debug_ && dbgWriter != null) {
            dbgWriter.println("<io-tn-client>3270REGIME IS "+newTerm+"</io-tn-client>") ;
            dbgWriter.flush() ;
          }
          return toSkip + 2 + newTerm.length() + 2 ; // +2 = IAC SE and length
        } else {
          incomplete = true ;
          return (0 - len) ;
        }
      }

      case 40 : {   // TN3270E
        switch (b[off + 1] & 0xFF) {
          case 2 :   // DEVICE-TYPE
            switch (b[off + 2] & 0xFF) {
              case 4 :   // IS
//
//  IAC SB TN3270E DEVICE-TYPE IS <terminal> [CONNECT <device>] IAC SE
//
                int conIdx = 0 ;
                for (int idx = 3 ;idx < len ;idx++) {
                  switch (b[off + idx] & 0xFF) {
                    case 1 :   // CONNECT
                      conIdx = idx ;
                      break ;
                    case 240 :   // SE : now request the functions
                      if (tn3270printer) {
                        functions[1] = 1 ;
                        functions[3] = 1 ;
                        functions[2] = 1 ;
                        functions[0] = 1 ;
                      } else {
                        functions[2] = 1 ;
                        functions[0] = 1 ;
                        functions[4] = 1 ;
                      }
                      toServer.write(255) ;
                      toServer.write(250) ;
                      toServer.write(40) ;
                      toServer.write(3) ;   // FUNCTIONS
                      toServer.write(7) ;   // REQUEST
                      for (int ifu = 0 ;ifu < functions.length ;ifu++) if (functions[ifu] != 0) {
                        toServer.write((byte)ifu) ;
                      }
                      toServer.write(255) ;
                      toServer.write(240) ;
                      if (_debug_ && dbgWriter != null) {
                        StringBuffer sb = new StringBuffer() ;
                        for (int ifu = 0 ;ifu < functions.length ;ifu++) {
                          if (functions[ifu] != 0) {
                            sb.append(tneFunctions[ifu]) ;
                            sb.append(' ') ;
                          }
                        }
                        dbgWriter.println("<io-tn-client> TN3270 FUNCTIONS REQUEST "+sb.toString()+"</io-tn-client>") ;
                        dbgWriter.flush() ;
                      }
                      return (toSkip + idx + 1) ;
                    case 255 :   // IAC : end of the device name
                      deviceName = new String(b,off + conIdx + 1,idx - conIdx - 1) ;
                      if (_debug_ && dbgWriter != null) {
                        dbgWriter.println("<io-tn-server> TN3270 DEVICE-TYPE IS "+terminal+" CONNECT "+deviceName+"</io-tn-server>") ;
                        dbgWriter.flush() ;
                      }
                      break ;
                  }
                }
                incomplete = true ;
                return (0 - len) ;
              case 6 :   // REJECT
                if (_debug_ && dbgWriter != null) {
                  dbgWriter.println("<io-tn-server> TN3270 DEVICE-TYPE REJECT "+tneReasons[b[off + 4] & 0xFF]+"</io-tn-server>") ;
                  dbgWriter.flush() ;
                }
                throw new IOException("Rejected : "+tneReasons[b[off + 4] & 0xFF]) ;
            }
            break ;
          case 3 :   // FUNCTIONS
            break ;
          case 8 :   // SEND
//
//  IAC SB TN3270E SEND DEVICE-TYPE IAC SE
//
            if(len < 5) {
              incomplete = true ;
              return (0 - len) ;
            }
            if (_debug_ && dbgWriter != null) {
              dbgWriter.println("<io-tn-server> TN3270 SEND DEVICE-TYPE</io-tn-server>") ;
              dbgWriter.flush() ;
            }
            toServer.write(255) ;
            toServer.write(250) ;
            toServer.write(40) ;
            toServer.write(2) ;   // DEVICE-TYPE
            toServer.write(7) ;   // REQUEST
//
//  IAC SB TN3270E DEVICE-TYPE REQUEST <terminal> [CONNECT <device> | ASSOCIATE <device>] IAC SE
//
            toServer.write(terminal.getBytes()) ;
            if (deviceName != null && deviceName.length() != 0) {
              // Associate with the given device
              if (deviceName.charAt(0) == '@'){
                toServer.write(0) ;
                toServer.write(deviceName.substring(1).getBytes()) ;
                if (_debug_ && dbgWriter != null) {
                  dbgWriter.println("<io-tn-client>TN3270E DEVICE-TYPE REQUEST "+terminal+" ASSOCIATE "+deviceName.substring(1)+"</io-tn-client>") ;
                  dbgWriter.flush() ;
                }
              } else {
                // request only Connect
                toServer.write(1) ;
                toServer.write(deviceName.getBytes()) ;
                if (_debug_ && dbgWriter != null) {
                  dbgWriter.println("<io-tn-client>TN3270E DEVICE-TYPE REQUEST "+terminal+" CONNECT "+deviceName+"</io-tn-client>") ;
                  dbgWriter.flush() ;
                }
              }
            } else  // not requesting any connection data
              if (_debug_ && dbgWriter != null) {
                dbgWriter.println("<io-tn-client>TN3270E DEVICE-TYPE REQUEST "+terminal+"</io-tn-client>") ;
                dbgWriter.flush() ;
              }
            toServer.write(255) ;
            toServer.write(240) ;
            return (toSkip + 5 ) ;
          default :
            incomplete = true ;
            return (0 - len) ;
        }

        int idx = 3 ;
        switch (b[off + 2] & 0xFF) {
          case 4 :   // IS
//
//  IAC SB TN3270E FUNCTIONS IS <functions> IAC SE
//
            for ( ;idx < len ;idx++) if ((b[off + idx] & 0xFF) == 240) {
              tn3270e = true ;  // it's now tn3270e enabled
              us[25] = ENABLED ;
              him[25] = ENABLED ;
              us[0] = ENABLED ;
              him[0] = ENABLED ;
              if (_debug_ && dbgWriter != null) {
                StringBuffer sb = new StringBuffer() ;
                for (int ifu = 0 ;ifu < functions.length ;ifu++) {
                  if (functions[ifu] != 0) {
                    sb.append(tneFunctions[ifu]) ;
                    sb.append(' ') ;
                  }
                }
                dbgWriter.println("<io-tn-server> TN3270 FUNCTIONS IS "+sb.toString()+"</io-tn-server>") ;
                dbgWriter.flush() ;
              }
              return toSkip + idx + 1 ;
            }
            incomplete = true ;
            return (0 - len) ;
          case 7 :   // REQUEST
//
//  IAC SB TN3270E FUNCTIONS REQUEST <functions> IAC SE
//
            boolean req = false ;
            byte[] newFunc = new byte[5] ;
            for ( ;idx < len ;idx++) {
              int func = b[off + idx] & 0xFF ;
              switch (func) {
                case 240 :
                  // drop what the server refuses, ask again if it wants something new
                  for (int ifu = 0 ;ifu < functions.length ;ifu++) {
                    if (newFunc[ifu] == 1 && functions[ifu] == 0) req = true ;
                    else if (newFunc[ifu] == 0) functions[ifu] = 0 ;
                  }
                  if (_debug_ && dbgWriter != null) {
                    StringBuffer sb = new StringBuffer() ;
                    for (int ifu = 0 ;ifu < newFunc.length ;ifu++) {
                      if (newFunc[ifu] != 0) {
                        sb.append(tneFunctions[ifu]) ;
                        sb.append(' ') ;
                      }
                    }
                    dbgWriter.println("<io-tn-server> TN3270 FUNCTIONS REQUEST "+sb.toString()+"</io-tn-server>") ;
                    dbgWriter.flush() ;
                  }
                  if (req) {
                    toServer.write(255) ;
                    toServer.write(250) ;
                    toServer.write(40) ;
                    toServer.write(3) ;   // FUNCTIONS
                    toServer.write(7) ;   // REQUEST
                    for (int ifu = 0 ;ifu < functions.length ;ifu++) if (functions[ifu] != 0) {
                      toServer.write((byte)ifu) ;
                    }
                    toServer.write(255) ;
                    toServer.write(240) ;
                    if (_debug_ && dbgWriter != null) {
                      StringBuffer sb = new StringBuffer() ;
                      for (int ifu = 0 ;ifu < functions.length ;ifu++) {
                        if (functions[ifu] != 0) {
                          sb.append(tneFunctions[ifu]) ;
                          sb.append(' ') ;
                        }
                      }
                      dbgWriter.println("<io-tn-client> TN3270 FUNCTIONS REQUEST "+sb.toString()+"</io-tn-client>") ;
                      dbgWriter.flush() ;
                   }
                 } else {
                    toServer.write(255) ;
                    toServer.write(250) ;
                    toServer.write(40) ;
                    toServer.write(3) ;   // FUNCTIONS
                    toServer.write(4) ;   // IS
                    for (int ifu = 0 ;ifu < functions.length ;ifu++) if (functions[ifu] != 0) {
                      toServer.write((byte)ifu) ;
                    }
                    toServer.write(255) ;
                    toServer.write(240) ;
                    tn3270e = true ;
                    us[25] = ENABLED ;
                    him[25] = ENABLED ;
                    us[0] = ENABLED ;
                    him[0] = ENABLED ;
                    if (_debug_ && dbgWriter != null) {
                      StringBuffer sb = new StringBuffer() ;
                      for (int ifu = 0 ;ifu < functions.length ;ifu++) {
                        if (functions[ifu] != 0) {
                          sb.append(tneFunctions[ifu]) ;
                          sb.append(' ') ;
                        }
                      }
                      dbgWriter.println("<io-tn-client> TN3270 FUNCTIONS IS "+sb.toString()+"</io-tn-client>") ;
                      dbgWriter.flush() ;
                    }
                  }
                  return (toSkip + idx + 1) ;
                case 255 : break ;
                default :
                  newFunc[func] = 1 ;
              }
            }
            incomplete = true ;
            return (0 - len) ;
          default :
            incomplete = true ;
            return (0 - len) ;
        }
      }

      default :
// Not treated
        break ;
    }
    incomplete = true ;
    return (0 - len) ;
  }

  public short getLastCmd() { return lastCmd ; }
  public boolean isIncomplete() { return incomplete ; }
  public boolean isTn3270() { return tn3270 ; }
  public boolean isTn3270e() { return tn3270e ; }
  public boolean isTnvip() { return tnvip ; }

  /* -------------------------------------------------------------------------------------------------------------------------------------------- */
  String getOptName (int what) {
    try {
      return telnetOpt[what] ;
    } catch (ArrayIndexOutOfBoundsException ai) {
      return String.valueOf(what) ;
    }
  }
  /* -------------------------------------------------------------------------------------------------------------------------------------------- */
  String getCmdName (int what) {
    try {
      return telnetCmd[what] ;
    } catch (ArrayIndexOutOfBoundsException ai) {
      return String.valueOf(what) ;
    }
  }
  /* -------------------------------------------------------------------------------------------------------------------------------------------- */
  void setFunctions(byte[] func) {
    functions = func ;
  }
  /* -------------------------------------------------------------------------------------------------------------------------------------------- */
  byte[] getFunctions() {
    return functions ;
  }
  /* -------------------------------------------------------------------------------------------------------------------------------------------- */
  String getDeviceName() { return deviceName ; }
}
