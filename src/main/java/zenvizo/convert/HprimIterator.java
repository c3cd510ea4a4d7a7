package zenvizo.convert;

import java.io.Serializable;

import zenvizo.server.system.data.MessageIterator;
import zenvizo.util.StringParser;

/**
 * Takes a message and returns the lines contained in it, one at a time.
 * Joins multiline messages: a line starting with "A|" is appended, without
 * its "A|" prefix, to the preceding line. For example:
 * <pre>
 * OBR||986122S81886||ESTADIG^Estudios de Gestión:_20_ECOGRAFIA GRAFICOS
 * A|20_ECOGRAFIA GRAFICOS
 * </pre>
 * is returned as a single OBR line.
 */
public class HprimIterator implements MessageIterator, Serializable
   {
   String text;
   transient boolean initialized = false;
   transient StringParser sp;
   
   public HprimIterator(String msg)
      {
      text = msg;
      initialize();
      }
   
   public HprimIterator () {}
   
   public void setMessage (Object msg)
      {
      if (msg instanceof String)
         text = (String) msg;
      else if (msg instanceof byte[] )
         text = new String((byte[]) msg );
      initialized = false;
      initialize();
      }
   
   public boolean hasNext()
      {
      if (sp == null)
         sp = new StringParser (text, "${nl}");
      return (sp.hasMoreTokens());
      }
    
   public Object next()
      {
      if (sp == null)
         sp = new StringParser (text, "${nl}");
      if (!sp.hasMoreTokens())
         return null;  
      
      String msg = sp.nextToken(); 
      msg = trimRight (msg, '\r');
      msg = trimRight (msg, '\n');
      
      String next = sp.viewNextToken(2);
      while (next != null && next.equals("A|") && sp.hasMoreTokens())
         {
         String m = sp.nextToken();
         m = trimRight (m, '\r');
         m = trimRight (m, '\n');
         msg += m.substring(2);
         next = sp.viewNextToken(2);
         }
      return msg;
      }

   private void initialize()
      {
      if (initialized)
         return;
      initialized=true;
      sp = new StringParser (text, "${nl}");
      }
   
   private String trimRight (String str, char c)
      {
      if (str == null)
         return null; 
      int i;
      for (i=str.length()-1; i >= 0; i--)
         {
         if (str.charAt(i) != c)
            {
            break; 
            }
         }
      i++;
      return str.substring(0, i);
      }
   }
