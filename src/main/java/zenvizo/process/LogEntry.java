package zenvizo.process;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;

import zenvizo.server.log.DelegateLog;
import zenvizo.server.log.UserLogRecord;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodParameterNames;

/**
 * this is the log and data change entry object. The process can directly add entries, which are
 * recorded as user log records.
 *
 */
public class LogEntry implements Serializable {

    List entries = new ArrayList();

    /**
     * log an entry into the storage.
     *
     * @param type    the entry type. This would become module-name
     * @param message the entry message, the action taking place.
     * @param fields  array of (key, value) pairs to be stored as UserLog.
     */
    @MethodParameterNames("type message labelValues")
    public void logEntry(String type, String message, Entry[] fields) {
        logEntry(null, type, message, fields);
    }

    @MethodInvisible("true")
    void logEntry(String level, String type, String message, Entry[] fields) {
        try {
            boolean keep = true;
            Context initialContext = new InitialContext();
            ProcessRuntime runtime = (ProcessRuntime) initialContext.lookup("java:/comp/env/services/processRuntime");
            UserLogRecord rec = null;
            if (level != null) {
                if (level.startsWith("transient:")) {
                    keep = false;
                }
            }
            if (keep) {
                rec = (UserLogRecord) initialContext.lookup("java:/comp/env/services/logRecord");
            } else {
                String jndi = (String) initialContext.lookup("java:/comp/env/zenvizo/jndiName");
                rec = DelegateLog.createUserLogRecord("transient", jndi);
            }
            rec.initialize(type, message);
            // common fields
            rec.addField("id", runtime.getProcessId());
            rec.addField("application", runtime.getProcessName());
            if (level != null) {
                if (level.startsWith("transient:")) {
                    level = level.substring(10);
                }
                rec.addField("sub-module", level);
            } else {
                rec.addField("sub-module", "alert");
            }
            rec.addField("object-id", "bpm");
            rec.addField("process-version", Integer.toString(runtime.getProcessVersion()));
            if (fields != null) {
                for (int i = 0; i < fields.length; i++) {
                    if (fields[i].getValue() != null) {
                        rec.addField(fields[i].getKey(), fields[i].getValue());
                    } else {
                        rec.addField(fields[i].getKey(), "null");
                    }
                }
            }
            rec.record();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * helper to add one field for a simple string value.
     *
     * @param type    the log entry type
     * @param message the log message, the action being taken
     * @param key     the value key to add
     * @param val     the value, a string.
     */
    @MethodParameterNames("type message label value")
    public void logEntry(String type, String message, String key, String val) {
        Entry[] ent = new Entry[1];
        ent[0] = new Entry();
        ent[0].setKey(key);
        if (val == null) {
            val = "null";
        }
        ent[0].setValue(val);
        logEntry(type, message, ent);
    }

    /**
     * add an entry for the time when it will be logged.
     *
     * @param key the value key to add
     * @param val the value, a string.
     */
    public void addEntry(String key, String val) {
        Entry ent = new Entry();
        ent.setKey(key);
        if (val == null) {
            val = "null";
        }
        ent.setValue(val);
        entries.add(ent);
    }

    /**
     * helper to add one field for an integer value.
     *
     * @param type    the log entry type
     * @param message the log message, the action being taken
     * @param key     the value key to add
     * @param val     the value, an integer
     */
    @MethodParameterNames("type message label value")
    public void logEntry(String type, String message, String key, int val) {
        Entry[] ent = new Entry[1];
        ent[0] = new Entry();
        ent[0].setKey(key);
        ent[0].setValue(Integer.toString(val));
        logEntry(type, message, ent);
    }

    /**
     * add an entry for a integer value. The type and message will be added when logging.
     *
     * @param key the value key to add
     * @param val the value, an integer
     */
    public void addEntry(String key, int val) {
        Entry ent = new Entry();
        ent.setKey(key);
        ent.setValue(Integer.toString(val));
        entries.add(ent);
    }

    /**
     * helper to add one field for a character value.
     *
     * @param type    the log entry type
     * @param message the log message, the action being taken
     * @param key     the value key to add
     * @param val     the value, a character
     */
    @MethodParameterNames("type message label value")
    public void logEntry(String type, String message, String key, char val) {
        Entry[] ent = new Entry[1];
        ent[0] = new Entry();
        ent[0].setKey(key);
        ent[0].setValue(Character.toString(val));
        logEntry(type, message, ent);
    }

    /**
     * add an entry for a character value. The type and message will be added when logging.
     *
     * @param key the value key to add
     * @param val the value, a character
     */
    public void addEntry(String key, char val) {
        Entry ent = new Entry();
        ent.setKey(key);
        ent.setValue(Character.toString(val));
        entries.add(ent);
    }

    /**
     * helper to add one field for a long value.
     *
     * @param type    the log entry type
     * @param message the log message, the action being taken
     * @param key     the value key to add
     * @param val     the value, a long
     */
    @MethodParameterNames("type message label value")
    public void logEntry(String type, String message, String key, long val) {
        Entry[] ent = new Entry[1];
        ent[0] = new Entry();
        ent[0].setKey(key);
        ent[0].setValue(Long.toString(val));
        logEntry(type, message, ent);
    }

    /**
     * add an entry for a long value. The type and message will be added when logging.
     *
     * @param key the value key to add
     * @param val the value, a long
     */
    public void addEntry(String key, long val) {
        Entry ent = new Entry();
        ent.setKey(key);
        ent.setValue(Long.toString(val));
        entries.add(ent);
    }

    /**
     * helper to add one field for a float value.
     *
     * @param type    the log entry type
     * @param message the log message, the action being taken
     * @param key     the value key to add
     * @param val     the value, a float
     */
    @MethodParameterNames("type message label value")
    public void logEntry(String type, String message, String key, float val) {
        Entry[] ent = new Entry[1];
        ent[0] = new Entry();
        ent[0].setKey(key);
        ent[0].setValue(Float.toString(val));
        logEntry(type, message, ent);
    }

    /**
     * add an entry for a float value. The type and message will be added when logging.
     *
     * @param key the value key to add
     * @param val the value, a float
     */
    public void addEntry(String key, float val) {
        Entry ent = new Entry();
        ent.setKey(key);
        ent.setValue(Float.toString(val));
        entries.add(ent);
    }

    /**
     * helper to add one field for a double value.
     *
     * @param type    the log entry type
     * @param message the log message, the action being taken
     * @param key     the value key to add
     * @param val     the value, a double
     */
    @MethodParameterNames("type message label value")
    public void logEntry(String type, String message, String key, double val) {
        Entry[] ent = new Entry[1];
        ent[0] = new Entry();
        ent[0].setKey(key);
        ent[0].setValue(Double.toString(val));
        logEntry(type, message, ent);
    }

    /**
     * add an entry for a double value. The type and message will be added when logging.
     *
     * @param key the value key to add
     * @param val the value, a double
     */
    public void addEntry(String key, double val) {
        Entry ent = new Entry();
        ent.setKey(key);
        ent.setValue(Double.toString(val));
        entries.add(ent);
    }

    /**
     * helper to add one field for an object value.
     *
     * @param type    the log entry type
     * @param message the log message, the action being taken
     * @param key     the value key to add
     * @param val     the value, an object, this should have a toString or otherwise be meaningful. If it
     *                is pure translation of the class name when string concatenation is done, namely refers to
     *                java.lang.object plus some extra stuff, this is useless.
     */
    @MethodParameterNames("type message label value")
    public void logEntry(String type, String message, String key, Object val) {
        Entry[] ent = new Entry[1];
        ent[0] = new Entry();
        ent[0].setKey(key);
        if (val == null) {
            ent[0].setValue("null");
        } else {
            ent[0].setValue(val.toString());
        }
        logEntry(type, message, ent);
    }

    /**
     * add an entry for an object value. The type and message will be added when logging.
     *
     * @param key the value key to add
     * @param val the value, an object, this should have a toString or otherwise be meaningful. If it
     *            is pure translation of the class name when string concatenation is done, namely refers to
     *            java.lang.object plus some extra stuff, this is useless.
     */
    public void addEntry(String key, Object val) {
        Entry ent = new Entry();
        ent.setKey(key);
        if (val == null) {
            ent.setValue("null");
        } else {
            ent.setValue(val.toString());
        }
        entries.add(ent);
    }

    /**
     * dispatch the collected entries as one log record and clear them.
     *
     * @param reporterType the log level
     * @param reporterName the log entry type
     * @param message      the log message
     * @param persist      true to keep it in the repository
     */
    @MethodInvisible("true")
    public void log(String reporterType, String reporterName, String message, boolean persist) {
        if (persist) {
            logEntry(reporterType, reporterName, message, (Entry[]) entries.toArray(new Entry[0]));
        } else {
            logEntry("transient:" + reporterType, reporterName, message, (Entry[]) entries.toArray(new Entry[0]));
        }
        entries.clear();
    }

    public class Entry implements Serializable {

        /**
         * the element key or label.
         */
        String key;
        /**
         * the element value, its meaning is related to the label.
         */
        String value;

        /**
         * Setter for element key.
         *
         * @param k the name; the stored key is "ue-" + this name.
         */
        public void setKey(String k) {
            key = "ue-" + k;
        }

        /**
         * returns the element key.
         *
         * @return the key of this entry.
         */
        public String getKey() {
            return key;
        }

        /**
         * set the value (after conversion to string).
         *
         * @param val the value as string.
         */
        public void setValue(String val) {
            value = val;
        }

        /**
         * returns the value.
         *
         * @return the value
         */
        public String getValue() {
            return value;
        }
    }
}
