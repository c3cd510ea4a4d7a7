/*
 * Holds the settings and status of one mail server account as a serializable bean and renders them
 * as text in several forms. Most setters store their argument as is, but setProto keeps only pop3
 * or imap and setMbox ignores null or empty names, so the defaults pop3 and INBOX survive bad
 * input. The toString variants share one layout and differ in how the password and the extra
 * status fields appear. equals and hashCode use only host, port, user and password, so accounts
 * that differ just in flags or mailbox count as equal.
 */
package zenvizo.util;

import java.io.Serializable;

import zenvizo.convert.JavaXML;

/**
 *
 * A class to store the features/values of a mail server
 *
 */
public class MailAccount implements Serializable
{
  static final long serialVersionUID = -4132334319518737134L;
  String    uid;
  String    proto = "pop3";
  String    host;
  /**
   * The value -1 means no port was given; the toString forms then leave out the :port part.
   */
  int       port = -1;
  String    user;
  String    password;
  /**
   * INBOX is the default and is left out of toString output; any other mailbox is appended after a
   * slash.
   */
  String    mbox = "INBOX"; // mailbox or folder
  String    email;
  boolean   enable;
  boolean   delete;
  long      time;
  boolean   leaveMessagesOnServer;
  boolean   ssl;
  boolean   tls;
  boolean   securedAuth;
  int       timeout;
  int       debugLevel;
  boolean   pause;
  String    sp4mwarsUser;
  String    info;
  String    lastError;
  long      pollingTimeout;
  boolean   webmailMode;
  String    domainId;

  public String getUid()
  {
    return uid;
  }

  public void setUid(String s)
  {
    uid = s;
  }

  public String getUser()
  {
    return user;
  }

  public void setUser(String s)
  {
    user = s;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword(String s)
  {
    password = s;
  }

  public String getHost()
  {
    return host;
  }

  public void setHost(String s)
  {
    host = s;
  }

  public String getEmail()
  {
    return email;
  }

  public void setEmail(String s)
  {
    email = s;
  }

  public int getPort()
  {
    return port;
  }

  public void setPort(int p)
  {
    port = p;
  }

  public boolean getEnable()
  {
    return enable;
  }

  public void setEnable(boolean b)
  {
    enable = b;
  }

  public boolean getDelete()
  {
    return delete;
  }

  public void setDelete(boolean b)
  {
    delete = b;
  }

  public long getTime()
  {
    return time;
  }

  public void setTime(long t)
  {
    time = t;
  }

  public void setProto(String x)
  {
    // Any value other than exactly pop3 or imap, including null or upper case, is ignored and the
    // current protocol stays.
    if (("pop3".equals(x)) || ("imap".equals(x)))
    {
      proto = x;
    }
  }

  public String getProto()
  {
    return proto;
  }

  public String getMbox()
  {
    return mbox;
  }

  public void setMbox(String s)
  {
    // Null or empty names are ignored, so this setter never leaves mbox empty.
    if ((s != null) && (s.length() > 0))
    {
      mbox = s;
    }
  }

  public int getDebugLevel()
  {
    return debugLevel;
  }

  public void setDebugLevel(int l)
  {
    debugLevel = l;
  }

  public boolean isPause()
  {
    return pause;
  }

  public void setPause(boolean b)
  {
    pause = b;
  }

  public String getSp4mwarsUser()
  {
    return sp4mwarsUser;
  }

  public void setSp4mwarsUser(String s)
  {
    sp4mwarsUser = s;
  }

  public boolean isLeaveMessagesOnServer()
  {
    return leaveMessagesOnServer;
  }

  public void setLeaveMessagesOnServer(boolean b)
  {
    leaveMessagesOnServer = b;
  }

  public boolean isSsl()
  {
    return ssl;
  }

  public void setSsl(boolean b)
  {
    ssl = b;
  }

  public boolean isSecuredAuth()
  {
    return securedAuth;
  }

  public void setSecuredAuth(boolean b)
  {
    securedAuth = b;
  }

  public boolean isTls()
  {
    return tls;
  }

  public void setTls(boolean b)
  {
    tls = b;
  }

  public String getInfo()
  {
    return info;
  }

  public void setInfo(String s)
  {
    info = s;
  }

  public String getLastError()
  {
    return lastError;
  }

  public void setLastError(String s)
  {
    lastError = s;
  }

  public long getPollingTimeout()
  {
    return pollingTimeout;
  }

  public void setPollingTimeout(long t)
  {
    pollingTimeout = t;
  }

  public int getTimeout()
  {
    return timeout;
  }

  public void setTimeout(int timeout)
  {
    this.timeout = timeout;
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();

    if (email != null)
    {
      sb.append(email).append(" : ");
    }
    sb.append(proto);
    if (ssl)
    {
      sb.append("s");
    }
    sb.append("://").append(user);
    if (securedAuth)
    {
      sb.append("(s)");
    }
    if (tls)
    {
      sb.append("(tls)");
    }
    if (password != null)
    {
      sb.append(":");
      for (int i=0;i<password.length();i++)
      {
        sb.append('*');
      }
    }
    sb.append("@").append(host);
    if (port != -1)
    {
      sb.append(":").append(port);
    }
    if (! "INBOX".equals(mbox))
    {
      sb.append("/").append(mbox);
    }
    return sb.toString();
  }
  public String toStringClear()
  {
    // Same layout as toString, but the password characters themselves are written instead of
    // asterisks.
    StringBuilder sb = new StringBuilder();

    if (email != null)
    {
      sb.append(email).append(" : ");
    }
    sb.append(proto);
    if (ssl)
    {
      sb.append("s");
    }
    sb.append("://").append(user);
    if (securedAuth)
    {
      sb.append("(s)");
    }
    if (tls)
    {
      sb.append("(tls)");
    }
    if (password != null)
    {
      sb.append(":").append(password);
    }
    sb.append("@").append(host);
    if (port != -1)
    {
      sb.append(":").append(port);
    }
    if (! "INBOX".equals(mbox))
    {
      sb.append("/").append(mbox);
    }
    return sb.toString();
  }
  public String toStringShort()
  {
    // Only protocol, ssl marker, user and host; email, auth flags, password, port and mailbox are
    // left out.
    StringBuilder sb = new StringBuilder();

    sb.append(proto);
    if (ssl)
    {
      sb.append("s");
    }
    sb.append("://").append(user);
    sb.append("@").append(host);
    return sb.toString();
  }
  public String toString(boolean full)
  {
    StringBuilder sb = new StringBuilder();
    // With full set, the status fields come first as space-separated key=value pairs, with
    // domain-id added only when it is not null, followed by the toString form; with full unset the
    // result equals toString().
    if (full)
    {
      sb.append("uid=").append(uid);
      sb.append(" debug=").append(debugLevel);
      sb.append(" pause=").append(pause);
      sb.append(" swu=").append(sp4mwarsUser);
      sb.append(" info=").append(info);
      sb.append(" lmos=").append(leaveMessagesOnServer);
      sb.append(" wmm=").append(webmailMode);
      sb.append(" lastError=").append(lastError);
      sb.append(" pto=").append(pollingTimeout);
      sb.append(" to=").append(timeout);
      if (domainId != null)
      {
        sb.append(" domain-id=").append(domainId);
      }
      sb.append(" ");
    }
    sb.append(toString());
    return sb.toString();
  }
  public String toXml()
  {
    // The cast means a conversion result that is not a String throws ClassCastException.
    return (String) new JavaXML().convert(this);
  }
  public boolean equals(Object o)
  {
    // Any object that is not a MailAccount, null included, is unequal; proto, mbox, email and all
    // flags are not compared.
    if (! (o instanceof MailAccount))
    {
      return false;
    }
    MailAccount ma = (MailAccount)o;

    if (! isEqual(getHost(),ma.getHost()))
    {
      return false;
    }
    if (getPort() != ma.getPort())
    {
      return false;
    }
    if (! isEqual(getUser(),ma.getUser()))
    {
      return false;
    }
    if (! isEqual(getPassword(),ma.getPassword()))
    {
      return false;
    }
    return true;
  }
  public int hashCode()
  {
    // Hashes the same four fields that equals compares, so equal accounts get equal hash codes.
    return java.util.Objects.hash(getHost(), getPort(), getUser(), getPassword());
  }
  private boolean isEqual(String first, String second)
  {
    // Null-aware comparison: null matches only null.
    if (first == null)
    {
      return second == null;
    }
    return first.equals(second);
  }
  public boolean isWebmailMode()
  {
    return webmailMode;
  }

  public void setWebmailMode(boolean b)
  {
    webmailMode = b;
  }

  public String getDomainId()
  {
    return domainId;
  }

  public void setDomainId(String domainId)
  {
    this.domainId = domainId;
  }

}
