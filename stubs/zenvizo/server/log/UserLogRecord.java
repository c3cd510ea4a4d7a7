/*
 * Stand-in for the user log records of the product's J2EE server, which is
 * not rebuilt: the record that a process gets from the server
 * (java:/comp/env/services/logRecord) or from DelegateLog, fills and records.
 */
package zenvizo.server.log;

public interface UserLogRecord
{
  /** starts a record of that type (its module) and message */
  void initialize(String type, String message);

  void addField(String key, String value);

  /** keeps the record */
  void record();
}
