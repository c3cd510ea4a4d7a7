package zenvizo.jms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;

import javax.activation.FileTypeMap;

/**
 * A mail as the mail gateway hands it on: the source and the name that it
 * gets there, its sender, recipients, subject and text, the date it was
 * made, and its attachments, each a named file.
 */
public class MailMessage implements Serializable
{
  String sourceName;
  String name;
  String from;
  String[] to = new String[0];
  String subject;
  String text;
  Date date = new Date();
  String[] attachmentName = new String[0];
  File[] attachmentFile = new File[0];

  public void setSourceName(String s) { sourceName = s; }
  public void setName(String s) { name = s; }
  public void setFrom(String s) { from = s; }
  public void setTo(String[] s) { to = s; }
  public String[] getTo() { return to; }
  public void setSubject(String s) { subject = s; }
  public String getSubject() { return subject; }
  public void setText(String s) { text = s; }
  public Date getDate() { return date; }
  public int getAttachmentCount() { return attachmentFile.length; }
  public String[] getAttachmentName() { return attachmentName; }
  public String getAttachmentName(int i) { return attachmentName[i]; }
  public File getAttachmentFile(int i) { return attachmentFile[i]; }

  /**
   * @return the MIME type of the attachment, from the extension of its name
   */
  public String getAttachmentType(int i)
  {
    return FileTypeMap.getDefaultFileTypeMap().getContentType(attachmentName[i]);
  }

  /**
   * @return the content of the attachment
   */
  public byte[] getAttachment(int i)
    throws IOException
  {
    InputStream in = new FileInputStream(attachmentFile[i]);
    try
    {
      return in.readAllBytes();
    }
    finally
    {
      in.close();
    }
  }

  public void addAttachment(String name, File file)
  {
    String[] names = new String[attachmentName.length + 1];
    File[] files = new File[attachmentFile.length + 1];
    System.arraycopy(attachmentName, 0, names, 0, attachmentName.length);
    System.arraycopy(attachmentFile, 0, files, 0, attachmentFile.length);
    names[attachmentName.length] = name;
    files[attachmentFile.length] = file;
    attachmentName = names;
    attachmentFile = files;
  }

  /**
   * adds the content as an attachment, kept in a file of its own
   */
  public void addAttachment(String name, byte[] content)
    throws IOException
  {
    File f = File.createTempFile("att", null);
    f.deleteOnExit();
    write(content, f);
    addAttachment(name, f);
  }

  /**
   * gives the message its own copy of each attachment file, so that the
   * message outlives the files it was given
   */
  public void cloneAttachments()
    throws IOException
  {
    for (int i = 0; i < attachmentFile.length; i++)
    {
      File f = File.createTempFile("att", null);
      f.deleteOnExit();
      write(getAttachment(i), f);
      attachmentFile[i] = f;
    }
  }

  static void write(byte[] content, File f)
    throws IOException
  {
    OutputStream out = new FileOutputStream(f);
    try
    {
      out.write(content);
    }
    finally
    {
      out.close();
    }
  }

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
