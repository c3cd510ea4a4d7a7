package zenvizo.connector.convert;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;

import zenvizo.connector.PrinterIndexedRecord;
import zenvizo.connector.TerminalIndexedRecord;
import zenvizo.connector.TerminalMetaData;
import zenvizo.connector.io.TnClient;

/**
 * The Terminal Data Format engine that a TerminalCoder drives: it holds the
 * VirtualScreen and the process of the terminal type (Process3270,
 * ProcessDEC, ProcessVIP). Bytes from the host are fed through the terminal
 * description (a SequenceTree whose leaves name the process actions),
 * records are formatted onto the screen and encoded for the host, and the
 * screen is extracted into records.
 */
public class TDF
{
  /** the screen of the session */
  public VirtualScreen vs;
  /** the telnet client of the session */
  TnClient tnc;
  /** true while the process feeds a nested data stream back */
  boolean callFromProcess = false;
  /** true until the first record of the host has been fed */
  boolean firstFeedCall = true;
  /** true once a reset has been sent to the host */
  boolean hasSentReset = false;

  AbstractProcess process;
  TerminalCoder coder;
  SequenceTree sequenceTree;
  SetupTerminal setup;
  HashMap keys;
  CharacterSet mapper;
  OutputStream autoReply;
  PrintWriter debugWriter;
  PrintWriter logWriter;
  int debugLevel;
  int pageLength;
  String acsProcessing;
  boolean printerWarning;
  boolean enabled;

  public void setTnClient(TnClient t) { tnc = t; }
  public void setCoder(TerminalCoder c) { coder = c; }
  public void setSequenceTree(SequenceTree t) { sequenceTree = t; }
  public void setSetup(SetupTerminal s) { setup = s; }
  public void setPageLength(int l) { pageLength = l; if (vs != null && l > 0) vs.maxPrinterLine = l; }
  public void setAcsProcessing(String s) { acsProcessing = s; if (vs != null) applyAcs(); }

  public void setAutoReplyStream(OutputStream out)
  {
    autoReply = out;
    if (process != null) process.setAutoReplyStream(out);
  }

  public void setDebugWriter(PrintWriter pw)
  {
    debugWriter = pw;
    if (process != null) process.setDebugWriter(pw);
  }

  public void setLogWriter(PrintWriter pw)
  {
    logWriter = pw;
    if (process != null) process.setLogWriter(pw);
  }

  public void setDebugLevel(int l)
  {
    debugLevel = l;
    if (process != null) process.setDebugLevel(l);
    if (vs != null) vs.setDebugFlag((l & 0x40) == 0x40);
  }

  /**
   * sets the character set by its class name (EbcdicAscii, or a full name)
   */
  public void setCharacterSet(String cs)
    throws javax.resource.spi.ResourceAllocationException
  {
    try
    {
      Class cl;
      try
      {
        cl = Class.forName(cs);
      }
      catch (ClassNotFoundException x)
      {
        cl = Class.forName("zenvizo.connector.convert." + cs);
      }
      mapper = (CharacterSet)cl.newInstance();
    }
    catch (Exception x)
    {
      javax.resource.spi.ResourceAllocationException rae =
        new javax.resource.spi.ResourceAllocationException("CharacterSet " + cs + " error");
      rae.setLinkedException(x);
      throw rae;
    }
    if (process != null) process.setCharacterSet(mapper);
  }

  /**
   * sets the key sequences of the terminal, by key name ("[pf1]")
   * @param str2bytes turn the escaped strings of a key map into bytes
   * @param clone copy the map rather than share it
   */
  public void setKeys(HashMap k, boolean str2bytes, boolean clone)
  {
    if (k == null)
    {
      return;
    }
    if (clone || str2bytes)
    {
      HashMap copy = new HashMap();
      for (Iterator it = k.entrySet().iterator(); it.hasNext(); )
      {
        Map.Entry e = (Map.Entry)it.next();
        Object v = e.getValue();
        copy.put(e.getKey(), (str2bytes && v instanceof String) ? EscapeBytes.convert((String)v) : v);
      }
      k = copy;
    }
    keys = k;
    if (process != null) process.setKeys(keys);
  }

  /**
   * creates the screen and the process of the coder's terminal type
   */
  public void setEnable(boolean state)
    throws javax.resource.spi.ResourceAllocationException
  {
    enabled = state;
    if (!state || process != null)
    {
      return;
    }
    if (coder instanceof Ibm3278 || coder instanceof Ibm3287)
      process = new Process3270();
    else if (coder instanceof DecVt)
      process = new ProcessDEC();
    else if (coder instanceof Vip7700)
      process = new ProcessVIP();
    else
      throw new javax.resource.spi.ResourceAllocationException("no terminal process for " + coder);
    process.setTDF(this);
    process.setDebugLevel(debugLevel);
    process.setDebugWriter(debugWriter);
    process.setLogWriter(logWriter);
    process.setAutoReplyStream(autoReply);
    process.setKeys(keys);
    process.setCharacterSet(mapper);
    process.setManagedConnection(coder.mc);
    vs = new VirtualScreen(setup, debugWriter, logWriter, (debugLevel & 0x40) == 0x40);
    vs.setProcess(process);
    if (pageLength > 0) vs.maxPrinterLine = pageLength;
    applyAcs();
    process.initializeScreen(vs);
    if (sequenceTree != null)
    {
      sequenceTree.setActions(process, debugWriter != null && (debugLevel & 0x20) == 0x20,
                              debugWriter != null ? debugWriter : new PrintWriter(System.err, true));
    }
  }

  void applyAcs()
  {
    try
    {
      if (acsProcessing != null) vs.processAcs = Integer.parseInt(acsProcessing);
    }
    catch (NumberFormatException x) {}
  }

  /**
   * feeds bytes of the host into the screen
   * @return 0 when all was taken, else the number of bytes of an incomplete
   * sequence left at the end, to feed again with what follows
   */
  public int feed(byte[] buffer, int off, int len)
    throws ResourceException
  {
    int end = off + len;
    int[] offlen = new int[] {off, len};
    if (!callFromProcess)
    {
      process.preProcess(vs, buffer, offlen);
      firstFeedCall = false;
    }
    int pos = offlen[0];
    while (pos < end)
    {
      int data = pos;
      while (data < end && match(buffer, data, end) == null)
        data++;
      if (data > pos)
      {
        process.putChars(vs, buffer, pos, data - pos);
        vs.lastActionWasOrder = false;
        pos = data;
        continue;
      }
      Object[] m = match(buffer, pos, end);
      if (m == INCOMPLETE)
      {
        if (!callFromProcess) process.postProcess(vs);
        return end - pos;
      }
      pos = act((SequenceTree)m[0], buffer, ((Integer)m[1]).intValue(), ((Integer)m[2]).intValue(), end);
    }
    if (!callFromProcess)
    {
      process.postProcess(vs);
      vs.screenUpdate = true;
    }
    return 0;
  }

  static final Object[] INCOMPLETE = new Object[0];

  /**
   * @return the leaf of the sequence that starts at pos, with the start and
   * length of its parameters; INCOMPLETE when the data ends inside it; null
   * when no sequence starts there
   */
  Object[] match(byte[] b, int pos, int end)
  {
    if (sequenceTree == null)
      return null;
    SequenceTree node = sequenceTree;
    int p = pos;
    while (true)
    {
      if (node != sequenceTree && node.methode != null && node.children.isEmpty())
      {
        int plen = node.numLength > 0 ? node.numLength : 0;
        if (p + plen > end)
          return INCOMPLETE;
        return new Object[] {node, Integer.valueOf(p), Integer.valueOf(node.numLength > 0 ? plen : end - p)};
      }
      if (p >= end)
        return node == sequenceTree ? null : INCOMPLETE;
      SequenceTree next = null;
      for (int i = 0; i < node.children.size(); i++)
      {
        SequenceTree ch = (SequenceTree)node.children.get(i);
        if (ch.id == b[p])
        {
          next = ch;
          break;
        }
      }
      if (next != null)
      {
        node = next;
        p++;
        continue;
      }
      if (node != sequenceTree && !node.unknown.isEmpty())
      {
        // a packet: parameters up to one of the end bytes
        for (int q = p; q < end && q - p <= node.maxUnknown; q++)
        {
          for (int i = 0; i < node.unknown.size(); i++)
          {
            SequenceTree leaf = (SequenceTree)node.unknown.get(i);
            if (leaf.id == b[q])
              return new Object[] {leaf, Integer.valueOf(p), Integer.valueOf(q - p)};
          }
        }
        return end - p <= node.maxUnknown ? INCOMPLETE : null;
      }
      if (node != sequenceTree && node.methode != null)
        return new Object[] {node, Integer.valueOf(p), Integer.valueOf(node.numLength > 0 ? node.numLength : end - p)};
      return null;
    }
  }

  /**
   * runs the actions of a leaf
   * @return the position after the sequence and what its actions took
   */
  int act(SequenceTree leaf, byte[] b, int param, int plen, int end)
    throws ResourceException
  {
    boolean packet = leaf.maxLength != 0;
    int after = packet ? param + plen + 1 : param + (leaf.numLength > 0 ? leaf.numLength : 0);
    int[] offlen = new int[] {param, plen};
    for (int i = 0; leaf.methode != null && i < leaf.methode.length; i++)
    {
      Method m = leaf.methode[i];
      if (m == null)
        continue;
      try
      {
        if (m.getParameterTypes().length == 3)
          m.invoke(leaf.instance, new Object[] {vs, b, offlen});
        else
          m.invoke(leaf.instance, new Object[] {vs});
      }
      catch (InvocationTargetException x)
      {
        Throwable t = x.getTargetException();
        if (t instanceof ResourceException) throw (ResourceException)t;
        if (t instanceof RuntimeException) throw (RuntimeException)t;
        throw new IllegalArgumentException(t.toString());
      }
      catch (IllegalAccessException x)
      {
        throw new IllegalStateException(x.toString());
      }
    }
    if (!packet && leaf.numLength == 0 && offlen[0] > param)
      after = offlen[0]; // the action took its parameters itself
    return Math.min(Math.max(after, param), end);
  }

  /**
   * prepares the screen for a record to format
   */
  public void preFormat(Object in)
  {
    vs.forcedScreenUpdate = false;
  }

  /**
   * applies a record (TerminalIndexedRecord or KeysRecord) to the screen
   */
  public boolean format(Object in, String format)
  {
    return process.format(vs, in);
  }

  /**
   * @return the bytes to send for the last formatted record; an empty array
   * when its key was local to the terminal (performed here), null when there
   * is nothing to send
   */
  public Object encode()
    throws ResourceException
  {
    if (vs.localKeyOnly && vs.localKey != null)
    {
      if ("reset".equals(vs.localKey))
        vs.inputInhibited = false;
      else
      {
        try
        {
          vs.getClass().getMethod(vs.localKey, new Class[0]).invoke(vs, new Object[0]);
        }
        catch (Exception x)
        {
          throw new IllegalArgumentException(vs.localKey + ": " + x);
        }
      }
      vs.screenUpdate = true;
      return new byte[0];
    }
    return process.encode(vs);
  }

  public IndexedRecord extract(IndexedRecord rec)
  {
    if (rec instanceof PrinterIndexedRecord)
    {
      // the lines printed by the host, else (3270 printer) the buffer that it wrote
      PrinterIndexedRecord pir = vs.remainsPrinting() ? vs.getPrinterScreen(true) : vs.getSnapShot();
      ((PrinterIndexedRecord)rec).clear();
      ((PrinterIndexedRecord)rec).addAll(pir);
      ((PrinterIndexedRecord)rec).setEndOfJob(pir.isEndOfJob());
      return rec;
    }
    vs.extract(rec);
    return rec;
  }

  public IndexedRecord videoExtract(IndexedRecord rec)
  {
    vs.videoExtract(rec);
    return rec;
  }

  public TerminalMetaData getMetaData(TerminalMetaData md)
  {
    return vs.getMetaData(md);
  }

  /**
   * fills the record with what the recognizer looks at, by the letters of
   * what: 'o' the whole screen, 'r' the received (modified) screen, 's' the
   * unprotected fields; then the cursor position
   */
  public void getConverted(TerminalIndexedRecord sir, String what)
  {
    sir.clear();
    for (int i = 0; i < what.length(); i++)
    {
      switch (what.charAt(i))
      {
        case 'o': sir.add(vs.getWholeScreen()); break;
        case 'r': sir.add(vs.getModifiedScreen()); break;
        case 's': sir.add(vs.getUnprotectedFields()); break;
        default: throw new IllegalArgumentException(what);
      }
    }
    sir.add(Integer.valueOf(vs.getCursorPosition()));
  }

  /**
   * splits keys text like "abc[tab]def[enter]" into {text, key} pairs
   * @return the pairs, the last key null when the text ends without one
   */
  public ArrayList parseTag(String s)
  {
    ArrayList l = new ArrayList();
    int from = 0;
    while (from < s.length())
    {
      int open = s.indexOf('[', from);
      int close = open < 0 ? -1 : s.indexOf(']', open);
      if (close < 0)
      {
        l.add(new String[] {s.substring(from), null});
        break;
      }
      l.add(new String[] {s.substring(from, open), s.substring(open, close + 1)});
      from = close + 1;
    }
    return l;
  }

  public void reset() { vs.resetModifiedScreen(); }
  public boolean isScreenUpdate() { return vs.isScreenUpdate(); }
  public boolean isForcedScreenUpdate() { return vs.isForcedScreenUpdate(); }
  public void resetScreenUpdate() { vs.resetScreenUpdate(); }
  public boolean isKeyboardInhibited() { return vs.inputInhibited; }
  public boolean isInputNeeded() { return process.isInputNeeded(); }
  public boolean lastTypeWasLocal() { return vs.localKeyOnly; }
  public void resetLocalKey() { vs.localKeyOnly = false; vs.localKey = null; }
  public boolean hasPrintSomething() { return vs.hasPrintSomething || printerWarning; }
  public boolean remainsPrinting() { return vs.remainsPrinting(); }
  public PrinterIndexedRecord getPrinting(boolean force) { return vs.getPrinterScreen(force); }
  public boolean supportMultiPrint() { return vs.supportMultiPrint; }
  public void setPrinterWarning() { printerWarning = true; }
  public void resetPrinterWarning() { printerWarning = false; }

  public void printScreen()
  {
    if (debugWriter != null && (debugLevel & 0x40) == 0x40)
      vs.printScreen();
  }

  public void log(String code, String value, String label, String mess, Exception x)
  {
    if (coder != null && coder.mc != null)
      coder.mc.log(code, value, label, mess, x);
  }
}
