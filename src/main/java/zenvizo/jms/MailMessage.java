package zenvizo.jms;

import java.io.Serializable;

/**
 * A mail as the mail gateway hands it on: the source and the name that it
 * gets there, its sender, recipients, subject and text.
 */
public class MailMessage implements Serializable
{
  String sourceName;
  String name;
  String from;
  String[] to = new String[0];
  String subject;
  String text;

  public void setSourceName(String s) { sourceName = s; }
  public void setName(String s) { name = s; }
  public void setFrom(String s) { from = s; }
  public void setTo(String[] s) { to = s; }
  public String[] getTo() { return to; }
  public void setSubject(String s) { subject = s; }
  public String getSubject() { return subject; }
  public void setText(String s) { text = s; }

  public String toString()
  {
    StringBuffer sb = new StringBuffer("MailMessage ");
    sb.append(sourceName).append('/').append(name).append('\n');
    sb.append("from: ").append(from).append('\n');
    for (int i = 0; i < to.length; i++)
      sb.append("to: ").append(to[i]).append('\n');
    sb.append("subject: ").append(subject).append('\n');
    sb.append(text);
    return sb.toString();
  }
}
