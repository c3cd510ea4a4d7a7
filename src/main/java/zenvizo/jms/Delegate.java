package zenvizo.jms;

import java.io.File;
import java.io.InputStream;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Makes the messages whose body is a file, and hands on their body file.
 */
public class Delegate
{
  public static Message createBytesMessage()
  {
    return new FSBytesMessage();
  }

  /**
   * @param websrv true for a process served as a web service: its message
   * is a file message too, the blob it carries being read back into it
   */
  public static Message createBytesMessage(boolean websrv)
  {
    return createBytesMessage();
  }

  public static Message createStreamMessage()
  {
    return new FSStreamMessage();
  }

  /**
   * makes the file the body of a message made here
   */
  public static void setContent(Message msg, Object content)
    throws JMSException
  {
    ((StreamMessageBase)msg).setContent((File)content);
  }

  /**
   * @return the body file of the message
   */
  public static Object getContent(StreamMessageBase msg)
  {
    return msg.getContent();
  }

  /**
   * @return the body of the message, read from its start
   */
  public static InputStream prepareRead(StreamMessageBase msg)
    throws JMSException
  {
    return msg.prepareRead();
  }
}
