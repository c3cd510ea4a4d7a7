package zenvizo.convert;

import zenvizo.server.system.data.DefaultMessageWriter;

/**
* Simple class to build message lines.
* 
*/
public class LineMessageWriter extends DefaultMessageWriter
   {
   
   public LineMessageWriter()
      {
      super();
      setDelimiter("\r\n");
      }
   }
