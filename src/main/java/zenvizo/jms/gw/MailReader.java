package zenvizo.jms.gw;

import java.io.IOException;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

import zenvizo.jms.MailMessage;

/**
 * Reads the mails of the mail gateway into MailMessages.
 */
public class MailReader
{
  /**
   * fills the mail message with the sender, recipients, subject and text
   * (the first text part) of a JavaMail message
   */
  public void setMailMessage(MailMessage mm, Message m)
    throws MessagingException, IOException
  {
    Address[] from = m.getFrom();
    if (from != null && from.length > 0)
      mm.setFrom(from[0].toString());
    Address[] to = m.getRecipients(Message.RecipientType.TO);
    String[] t = new String[to == null ? 0 : to.length];
    for (int i = 0; i < t.length; i++)
      t[i] = to[i].toString();
    mm.setTo(t);
    mm.setSubject(m.getSubject());
    mm.setText(text(m));
  }

  static String text(Part p)
    throws MessagingException, IOException
  {
    if (p.isMimeType("text/*"))
      return p.getContent().toString();
    if (p.isMimeType("multipart/*"))
    {
      Multipart mp = (Multipart)p.getContent();
      for (int i = 0; i < mp.getCount(); i++)
      {
        String s = text(mp.getBodyPart(i));
        if (s != null)
          return s;
      }
    }
    return null;
  }
}
