/*
 * Splits a message into pieces by giving the inherited message iterator a single newline
 * delimiter; main reads the file named by its first argument and prints each piece in brackets to
 * standard error.
 */
package zenvizo.convert;

import zenvizo.server.system.data.MessageIteratorImpl;
import zenvizo.util.FileContent;

/**
 * Simple line iterator iterates through lines delimited by a new line character.
 *
 */
public class LineIterator extends MessageIteratorImpl
   {

   public LineIterator ()
      {
      super(); String[] d = { "\n" }; setDelim(d);
      }

   public LineIterator (Object msg)
      {
      super(msg); String[] d = { "\n" }; setDelim(d);
      }

   public final static void main (String[] args) throws Exception
      {
      LineIterator li = new LineIterator();
      String txt = new String(FileContent.getContent(args[0]));
      li.setMessage(txt);
      while (li.hasNext())
         {
         System.err.println("[" + li.next() + "]");
         }
      }

   }
