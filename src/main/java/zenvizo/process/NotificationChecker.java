package zenvizo.process;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * This class checks to see the whether or not a notification 
 * message should be fired for a given alert.
 * The algorithm uses data stored in an in-memory hsqldb.
 */
public class NotificationChecker {
  static Object mutex = new Object();
  static java.sql.Connection con;
  static java.sql.PreparedStatement insert;
  static java.sql.PreparedStatement select;
  static java.sql.PreparedStatement update;
  
  static {
    try {
      Class dc = Class.forName("org.hsqldb.jdbcDriver");
      Driver drv = (Driver) dc.newInstance();
      con = drv.connect("jdbc:hsqldb:mem:memory", new Properties());
      Statement stmt = con.createStatement();
      stmt.executeUpdate("create table BPM_NOTIFICATION (PROC_NAME VARCHAR(64),ALERT_NAME VARCHAR(128), CDATE BIGINT, PRIMARY KEY (PROC_NAME, ALERT_NAME))");
      stmt.close();
      con.setAutoCommit(false);
      insert = con.prepareStatement("insert into BPM_NOTIFICATION (PROC_NAME,ALERT_NAME,CDATE) values(?,?,?)");
      update = con.prepareStatement("update BPM_NOTIFICATION set CDATE=? where PROC_NAME=? and ALERT_NAME=?");
      select = con.prepareStatement("select CDATE from BPM_NOTIFICATION where PROC_NAME=? and ALERT_NAME=?");
    }
    catch(Exception x) {
      x.printStackTrace();
    }
  }
  /**
   * Check notification.
   * @param proc is the process name. 
   * @param alert is the alert name.
   * @param interval is the minimum number of milliseconds since the last recorded notification.
   * @return if a notification should be sent.
   */
  public boolean checkNotify(String proc, String alert, long interval) {
    synchronized (mutex) {
      try {
        select.setString(1, proc);
        select.setString(2, alert);
        ResultSet rs = select.executeQuery();
        if (rs.next()) {
          long now = System.currentTimeMillis();
          if (now - rs.getLong(1) < interval) {
            return false;
          }
          update.setLong(1, now);
          update.setString(2, proc);
          update.setString(3, alert);
          update.executeUpdate();
        }
        else {
          insert.setString(1, proc);
          insert.setString(2, alert);
          insert.setLong(3, System.currentTimeMillis());
          insert.executeUpdate();
        }
        return true;
      }
      catch(Exception x) {
        x.printStackTrace();
        return false;
      }
    }
  }
}
