/*
 * Reads and writes frames of a length-prefixed binary protocol on data streams. A frame has a
 * DBC_HEAD_SIZE-byte header, which starts with an int counting the bytes after the header, then
 * shorts for message size, type and flags. It is followed by elements, each a short length, a
 * short type and a zero-padded value. read loads a whole frame into a reusable buffer and updates
 * the end, error, timeout and call state from it. getElement, getSessionID and toByteArray then
 * re-parse or copy that buffer, so they reflect the last frame read. writeError emits a
 * two-element error frame.
 */
package zenvizo.acp.tunneling;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

class AcpFrame implements AcpConstants {
  Socket sock = null;
  DataInputStream inp;
  DataOutputStream out;
  boolean serverSide=false; //server side needs the entire frame in memory.
  byte[] frame = null;
  int framesize = 0;
  int available = 0;
  short msg_current;
  short msg_next;
  short msg_size;
  short msg_flags;
  String user;
  String service;
  String os;
  boolean end = false;
  boolean error = false;
  boolean decomposeCall = false;
  int errorCode = 0;
  String sid;
  static final byte[] pad={(byte)0,(byte)0};
  boolean crypt=false;

  public AcpFrame() {
    available = 2048;
    frame = new byte[available];
  }

  public AcpFrame(Socket s, DataInputStream i, DataOutputStream o) {
    this();
    sock = s;
    inp = i;
    out = o;
    serverSide=true;
  }

  public void setInOut(DataInputStream i, DataOutputStream o) {
    inp = i;
    out = o;
  }

  public int read() throws IOException {
    boolean newcall=false;
    DataInputStream in = null;
    if(inp.markSupported()) {
      in = inp;
      // The mark lets the header be re-read, so the buffer later holds the whole frame, header
      // included.
      inp.mark(DBC_HEAD_SIZE);
      framesize=inp.readInt()+DBC_HEAD_SIZE;
      if(framesize>available) {
        // Grows to the next multiple of 128 above framesize: for 2100 bytes that is (16+1)*128 =
        // 2176.
        available=(framesize/128+1)*128;
        frame=new byte[available];
      }
    } else {
      inp.readFully(frame, 0, DBC_HEAD_SIZE);
      in = new DataInputStream(new ByteArrayInputStream(frame));
      framesize=in.readInt()+DBC_HEAD_SIZE;
      if(framesize>available) {
        available=(framesize/128+1)*128;
        byte bigger[]=new byte[available];
        // The header already sits in the old buffer and the body is read in after it, so those
        // bytes are carried over.
        System.arraycopy(frame, 0, bigger, 0, DBC_HEAD_SIZE);
        frame=bigger;
      }
    }
    msg_size = in.readShort();
    short msg_type = in.readShort();
    // The type's low byte is the current frame type and its high byte the next: 0x0203 gives
    // current 3 and next 2.
    msg_current=(short)(msg_type&IT_CURR);
    msg_next=(short)((msg_type&IT_NEXT)>>8);
    msg_flags=in.readShort();
    // On the client side, a zero message size is a ping. It returns -1 without loading a body and
    // leaves framesize 0, so toByteArray gives an empty array.
    if(msg_size==0 && serverSide==false) {//ping
      framesize=0;
      return -1;
    }
    if(inp.markSupported()) {
      inp.reset();
      inp.readFully(frame, 0, framesize);
    } else {
      inp.readFully(frame, DBC_HEAD_SIZE, framesize-DBC_HEAD_SIZE);
    }
    switch(msg_current) {
      case DBC_ERROR:
        end=true;
        error=true;
        errorCode=Integer.parseInt(getElement(0).getValue());
        break;
      case DBC_END:
      case DBC_LVALCOL:
      case DBC_LSTATUS:
        end=true;
        break;
      case DBC_COMSTAT://set socket timeout
        // When the IT_ODD flag is set, the first element gives the read timeout in seconds: "30"
        // sets 30000 ms.
        if(sock!=null && (msg_flags&IT_ODD)==IT_ODD)
          sock.setSoTimeout(1000*Integer.parseInt(getElement(0).getValue()));
        break;
      case DBC_CALL:case DBC_CALLARGS:
        newcall=true;
        break;
    }
    //to do: crypt&deCrypt Frame
    if((msg_flags&FRAME_CRYPTED)==FRAME_CRYPTED) {
      crypt=true;
    }
    if (newcall && decomposeCall) {
      int len = 0;
      DataInputStream inp = new DataInputStream(new ByteArrayInputStream(frame));
      try {
        inp.skip(DBC_HEAD_SIZE);
        // Walks fields 0 through FLD_SERVICE in order, reading the values of type, user and
        // service and skipping the others.
        for (int i = 0; i <= FLD_SERVICE; i++) {
          len = inp.readShort();
          int type = inp.readShort();
          if (i == FLD_TYPEAC || i == FLD_USER || i == FLD_SERVICE) {
            byte[] bval = new byte[len];
            inp.read(bval);
            if ((type & IT_ODD) == IT_ODD)
              len = len - 2;
            else
              len--;
             if (i == FLD_TYPEAC) {
               // The type is parsed as a decimal number, and each of its four bytes, most
               // significant first, is added to 48: 258 (0x00000102) becomes bytes 48,48,49,50,
               // that is "0012".
               int ac = Integer.parseInt(new String(bval, 0, len));
               for (int j = 0; j < 4; j++) {
                bval[j] = (byte)(48+((ac >> (3 - j) * 8) & 0xff));
               }
               // to do: application version
               os=new String(bval, 0, 4);
             } else if (i == FLD_USER)
               user  = new String(bval, 0, len);
             else if (i == FLD_SERVICE)
               service  = new String(bval, 0, len);
          } else {
            inp.skip(len);
          }
        }
      } catch (IOException ex) {
        System.err.println("Call frame error:"+ex.toString());
        user=null;
        service=null;
        os=null;
      }
    }
    // On the server side the id is taken once, from the first frame holding an IT_SESSID element;
    // getSessionID returns null if none is found.
    if(serverSide && sid==null) {
      sid=getSessionID();
    }
    return msg_current;
  }
  public void setDecomposeCall(boolean how) {
    decomposeCall=how;
  }
  public String getSid() {
    return sid;
  }
  public String getUser() {
    return user;
  }
  public String getService() {
    return service;
  }
  public String getOs() {
    return os;
  }
  /**
   * Indica se c'è un nastro dietro di sé oppure si è finito.
   */
  public boolean hasMoreFrames() {
    // More frames follow only on the server side, only while neither end nor error is set, and
    // only if the next type is not DATA_REQ.
    if(!end && !error) {
      if(msg_next==DATA_REQ)
        return false;
      else if(serverSide) { // server side non parsifica il frame
        return true;
      } else
        return false;
    }
    return false;
  }

  /**
   * Estrae l'elemento del AC di numero nr come una stringa.
   */
  AcpElement getElement(int nr) {
    int type = 0;
    int len = 0;

    if(frame==null) return null;
    DataInputStream input = new DataInputStream(new ByteArrayInputStream(frame));
    try {
      input.skip(DBC_HEAD_SIZE);
      // nr is zero-based; each pass skips the previous element's value and then reads the next
      // length and type.
      for (int i = 0; i <= nr; i++) {
        if(len>0) input.skip(len);
        len = input.readShort();
        type = input.readShort();
      }
      // The stored length includes one pad byte, or two when IT_ODD marks an even value length, so
      // the result is the bare value length.
      if ((type & IT_ODD) == IT_ODD)
        len = len - 2;
      else
        len--;
      byte[] bval = new byte[len];
      input.read(bval);
      return new AcpElement(type&IT_MASK, bval);
    } catch (IOException ex) {
      return null;
    }
  }

  /**
   * Estrae l'ID di sessione dalla frame, come stringa.
   */
  String getSessionID() {
    int type = 0;
    int len = 0;

    if(frame==null) return null;
    DataInputStream input = new DataInputStream(new ByteArrayInputStream(frame));
    try {
      input.skip(DBC_HEAD_SIZE);
      do {
        if(len>0) input.skip(len);
        len = input.readShort();
        type = input.readShort();
      } while((type&IT_MASK)!=IT_SESSID);
      if ((type & IT_ODD) == IT_ODD)
        len = len - 2;
      else
        len--;
      byte[] bval = new byte[len];
      input.read(bval);
      return new String(bval);
    } catch (Exception ex) {
      return null;
    }
  }

  public byte[] getFrame() {
    return frame;
  }

  public int getFrameLen() {
    return framesize;
  }
  /**
   * Estrae la frame come un array di byte in un'istanza.
   */
  public byte[] toByteArray() {
    if(framesize==0) return new byte[0];
    byte[] ba=new byte[framesize];
    System.arraycopy(frame, 0, ba, 0, framesize);
    return ba;
  }

  /**
   * Scrive nell'output una frame di errore con codice e messaggio.
   */
  public void writeError(int code, String message) throws IOException {
    byte[] bval=null;
    String[] s=new String[2];
    s[0]=String.valueOf(code);
    s[1]=message;
    int i=0;
    int type;
    int size=0;
    for(;i<2; i++) {
      int le=s[i].getBytes().length;
      // Per element this counts the 4-byte length/type prefix, the value and its padding; the
      // header is not counted.
      size+=4+le+1;
      size+=(le%2==0)? 1:0;
    }
    //write the entire frame
    //write an int with frame size
    out.writeInt(size);
    // Message size 2, type DBC_ERROR with next type 0, flags 0, and a final zero short that
    // completes the 12-byte header.
    out.writeShort(2);
    out.writeShort(DBC_ERROR);
    out.writeShort(0);
    out.writeShort(0);

    for(i=0;i<2;i++) {
      if(i==0)
        type=IT_INT;
      else
        type=IT_STRING;
      bval=s[i].getBytes();
      int le=bval.length;
      int lpad;
      // Even lengths get two zero bytes and IT_ODD, odd lengths get one: "12" is written as length
      // 4, "123" as length 4.
      if(le%2==0) {
        type|=IT_ODD;
        lpad=2;
      } else
        lpad=1;
      out.writeShort((short)le+lpad);
      out.writeShort((short)type);
      out.write(bval, 0, bval.length);
      out.write(pad, 0, lpad);
    }
  }
  public void write(byte[] fr, int len) throws IOException {
    out.write(fr, 0, len);
  }
  public void write(boolean what) throws IOException {
    out.writeBoolean(what);
  }
  public void flush() throws IOException {
    out.flush();
  }
  /**
   * Indica se è l'ultima trama correlata.
   */
  public boolean isEnd() {
    return end;
  }
  public boolean isError() {
    return error;
  }
  public int getErrorCode() {
    return errorCode;
  }

  /**
   * Holds one element's type, masked to its low byte, and its raw value bytes; getValue decodes
   * them with the platform charset on each call.
   */
  class AcpElement {
    int type;
    byte[] val;
    String value;
    AcpElement(int t, byte[] v) {
      type=t;
      val=v;
    }
    String getValue() {
      return new String(val);
    }
  }


}
