/*
 * Delivers a MimeMessage into a fresh maildir, and SimpleMaildir.main -write adds a second one, so
 * new then holds two files. main -read -n 1 must print the subject line and then the MailMessage
 * text of the first mail. Message 2 has no subject, and reading a maildir that does not exist
 * throws MessagingException.
 */
package zenvizo.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class SimpleMaildirTest
{
  @Test
  public void aDeliveredMailIsReadBackAsAMailMessage() throws Exception
  {
    String box = new File(Files.createTempDirectory("mail").toFile(), "box").getPath();
    MimeMessage mm = new MimeMessage((Session)null);
    mm.setFrom(new InternetAddress("host@example.org"));
    mm.setRecipients(Message.RecipientType.TO, "alice@example.org");
    mm.setSubject("invoice 42");
    mm.setText("total 1250.00");
    SimpleMaildir.deliver(box, mm);
    SimpleMaildir.main(new String[] {"-write", "-m", box});

    String printed = TestPorts.capture(() -> SimpleMaildir.main(new String[] {"-read", "-m", box, "-n", "1"}));
    assertTrue(printed, printed.startsWith("subject of this message: invoice 42\nMailMessage standalone/BASE_001\n"
      + "from: host@example.org\nto: alice@example.org\nsubject: invoice 42\ntotal 1250.00"));
    assertEquals(2, new File(box, "new").list().length);
    assertNull(SimpleMaildir.read(box, 2).getSubject());
    try
    {
      SimpleMaildir.read(box + "-missing", 1);
      fail("read a missing maildir");
    }
    catch (MessagingException x)
    {
    }
  }
}
