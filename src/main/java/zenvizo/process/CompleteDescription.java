/*
 * Mutable bean that groups a process name and an activity name with their descriptions, a session
 * id, and four long values: timestamp, process start time, start time and end limit. Every getter
 * returns its field exactly as set, and fields stay null or 0 until set, since nothing is derived
 * or validated.
 */
package zenvizo.process;

public class CompleteDescription {
    long timestamp;
    String process;
    String activity;
    String processDescription;
    String activityDescription;
    String sessionId;
    long processStartTime;
    long startTime;
    long endLimit;

    public void setProcess(String v) {
        process = v;
    }
    
    public String getProcess() {
        return process;
    }
    
    public void setProcessDescription(String v) {
        processDescription = v;
    }
    
    public String getProcessDescription() {
        return processDescription;
    }
    
    public void setActivity(String v) {
        activity = v;
    }
    
    public String getActivity() {
        return activity;
    }
    
    public void setActivityDescription(String v) {
        activityDescription = v;
    }
    
    public String getActivityDescription() {
        return activityDescription;
    }
    
    public void setSessionId(String v) {
        sessionId = v;
    }
    
    public String getSessionId() {
        return sessionId;
    }
    
    public void setTimestamp(long val) {
        timestamp = val;
    }
    
    public long getTimestamp() {
        return timestamp;
    }

    public void setProcessStartTime(long val) {
        processStartTime = val;
    }
    
    public long getProcessStartTime() {
        return processStartTime;
    }
    
    public void setStartTime(long val) {
        startTime = val;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setEndLimit(long val) {
        endLimit = val;
    }

    public long getEndLimit() {
        return endLimit;
    }
}
