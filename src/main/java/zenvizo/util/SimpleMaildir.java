/*
 * Command-line helper around a JavaMail maildir store. With -read it opens the inbox at the -m
 * path, prints the subject of message -n and passes the message with a new MailMessage to
 * MailReader, printing the result. With -write it appends a fixed two-line text message. read and
 * deliver can also be called directly with a maildir path.
 */
package zenvizo.util;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.MimeMessage;

import zenvizo.jms.MailMessage;
import zenvizo.jms.gw.MailReader;

import org.apache.log4j.Logger;

public class SimpleMaildir
{
	private static Logger log = Logger.getLogger(SimpleMaildir.class);

	public static void main(String[] args)
		throws Exception
	{
		String cmd = null;
		int msgnum = 0;
		String mailbox = null;
		String outputdir = null;

		// parsing delle option
		for (int i = 0; i < args.length; i++)
		{
			if ("-read".equals(args[i]))
			{
				cmd = "read";
			}
			else if ("-write".equals(args[i]))
			{
				cmd = "write";
			}
			else if ("-n".equals(args[i]) && i < args.length -1)
			{
				i++;
				msgnum = Integer.parseInt(args[i]);
			}
			else if ("-m".equals(args[i]) && i < args.length -1)
			{
				i++;
				mailbox = args[i];
			}
			else if ("-o".equals(args[i]) && i < args.length -1)
			{
				i++;
				outputdir = args[i];
			}
		}

		// Without -read or -write nothing happens.
		if ("read".equals(cmd))
		{
			Message m = read(mailbox, msgnum);
			// stampa il risultato
			System.out.println(
			    "subject of this message: " + m.getSubject());
			MailReader mr = new MailReader();
			MailMessage mm = new MailMessage();
			// The MailMessage gets a fixed source name and name before it is passed with m to
			// MailReader.
			mm.setSourceName("standalone");
			mm.setName("BASE_001");
			mr.setMailMessage(mm, m);
			System.err.println(mm.toString());
		}
		else if ("write".equals(cmd))
		{
			MimeMessage mm = new MimeMessage((Session) null);
			mm.setText("hello\nworld\n");
			deliver(mailbox, mm);
		}
	}

	/**
	* Opens the maildir inbox and returns a message from it.
	*/
	public static Message read(String maildirPath, int msgnum)
		throws Exception
	{
		//inizializziamo la classe session vuota
		Session session = Session.getInstance(new Properties());

		//URL di riferimento al maildir
		String url = "maildir:" + maildirPath;
		Store store = session.getStore(new URLName(url));
		// connessione allo store
		store.connect();

		Folder inbox = store.getFolder("inbox");
		inbox.open(Folder.READ_WRITE);

		// i messaggi cominciano dalla numerazione 1
		// ogni volta che si effettua una inbox.close() la numerazione riparte da 1
		Message m = inbox.getMessage(msgnum > 0 ? msgnum : 1);
		return m;
	}

	public static void deliver(String maildirPath, MimeMessage mm)
		throws Exception
	{
		//inizializziamo la session
		Properties p = new Properties();
		p.put("mail.store.maildir.autocreatedir", "true");
		// getDefaultInstance returns the shared default session, so these properties take effect
		// only if no default session exists yet.
		Session session = Session.getDefaultInstance(p);

		Store store = session.getStore(new URLName("maildir:" + maildirPath));
		Folder inbox = store.getFolder("INBOX");

		inbox.appendMessages(new Message[]
		{ mm });
	}
}
