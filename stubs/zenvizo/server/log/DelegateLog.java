/*
 * Stand-in for the log service of the product's J2EE server, which is not
 * rebuilt: a user log record, transient or kept (the one that a bean finds
 * at services/logRecord), is written on the standard error as one line.
 */
package zenvizo.server.log;

public class DelegateLog
{
  /**
   * @return a record of that kind ("transient", "user") for the component of that
   * JNDI name
   */
  public static UserLogRecord createUserLogRecord(final String kind, final String jndi)
  {
    return new UserLogRecord()
    {
      StringBuilder line = new StringBuilder();

      public void initialize(String type, String message)
      {
        line.setLength(0);
        line.append(kind).append(' ').append(jndi).append(' ').append(type).append(": ").append(message);
      }

      public void addField(String key, String value)
      {
        line.append(' ').append(key).append('=').append(value);
      }

      public void record()
      {
        System.err.println(line);
      }
    };
  }
}
