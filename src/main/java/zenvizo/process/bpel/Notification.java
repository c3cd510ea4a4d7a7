/*
 * Serializable named notification settings: fault, alert and email name lists, a sender, subject
 * and text, and an interval that stays 3600000 until setInterval changes it.
 */
package zenvizo.process.bpel;

public class Notification extends NamedDescription {
    String [] fault, alert, email;
    String from, subject, text;
    long interval=3600000;
    public void setFault(String [] val) { fault=val; }
    public String [] getFault() { return fault; }
    public void setAlert(String [] val) { alert=val; }
    public String [] getAlert() { return alert; }
    public void setEmail(String [] val) { email=val; }
    public String [] getEmail() { return email; }
    public void setFrom(String val) { from=val; }
    public String getFrom() { return from; }
    public void setSubject(String val) { subject=val; }
    public String getSubject() { return subject; }
    public void setText(String val) { text=val; }
    public String getText() { return text; }
    public void setInterval(long val) { interval=val; }
    public long getInterval() { return interval; }
}
