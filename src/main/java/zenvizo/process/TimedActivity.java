/*
 * Tracks one activity's time window. start stamps the start time and fixes the end as the earlier
 * of start plus period and the absolute until time. end marks the activity ended, and
 * suspend/unsuspend push the window's limits forward by the paused time. State moves from INACTIVE
 * to ACTIVE to ENDED: start throws only when the activity is already ACTIVE, and end throws unless
 * it is ACTIVE. A sequence number plus a min/max range decides which sequences may suspend or
 * resume the activity.
 */
package zenvizo.process;

import java.io.Serializable;
import java.util.Date;

/**
 * Class defines time limits during which object should be active
 */
public class TimedActivity implements Serializable, Cloneable {	
	public static final int INACTIVE=0;
	public static final int ACTIVE=1;
	public static final int ENDED=2;
	
	String description;
	int sequence;
	int minSequence;
	int maxSequence;
	/**
	 * Holds one of INACTIVE, ACTIVE or ENDED and begins as INACTIVE.
	 */
	int state = 0;
	long suspendTime;
	long suspendDuration;
	long startTime;
	long endTime;
	
	/**
	 * until is an absolute time in milliseconds and period is a duration counted from startTime,
	 * with zero meaning unset for either; end caches the limit computed by start or prolong.
	 */
	long until;
	long period;
	long end;
	boolean scope;
	
	/**
	 * u is stored as the absolute until time and f as the period.
	 */
	public TimedActivity(int seq, long u, long f, String descr) {
		sequence = seq;
		period = f;
		until = u;
		description = descr;
	}
	
	public int getSequence() {
		return sequence;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	public int getState() {
		return state;
	}
	
	public void setPeriod(long val) {
		period = val;
	}
	
	public long getPeriod() {
		return period;
	}
	
	public long getUntil() {
		return until;
	}
	
	public void setUntil(long val) {
		until = val;
	}
	
	public long getFor() {
		return period;
	}
	
	public void setFor(long val) {
		period = val;
	}	
	
	public void setEnd(long val) {
		end = val;
	}
	
	public long getEnd() {
		return end;
	}
	
	/**
	 * Only limits that are already set are shifted, so a zero period or until stays unset.
	 * Example: period 1000, until 0 and startTime 5000, then prolong(200) gives period 1200 and
	 * end 6200.
	 */
	public void prolong(long val) {
		if(period > 0)
			period += val;
		if(until > 0)
			until += val;
		if(state == ACTIVE) {
			if(period == 0 || (until != 0 && period + startTime >= until))
				end = until;
			else
				end = period + startTime;
		}
	}
	
	public long getMinSequence() {
		return minSequence;
	}
	
	public void setMinSequence(int val) {
		minSequence = val;
	}
	
	public long getMaxSequence() {
		return maxSequence;
	}
	
	public void setMaxSequence(int val) {
		maxSequence = val;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setScope(boolean how) {
		scope = how;
	}
	
	public boolean getScope() {
		return scope;
	}
	
	public void start() {
		if(state == ACTIVE)
			throw new IllegalArgumentException("state " + state);
		state = ACTIVE;
		startTime = System.currentTimeMillis();
		// The end is the earlier of the two limits. With period 0 only until counts, and when
		// until is set and start plus period reaches it, until wins. Example: start 1000, period
		// 500 and until 1200 give end 1200; with until 0 they give 1500.
		if(period == 0 || (until != 0 && period + startTime >= until))
			end = until;
		else
			end = period + startTime;
	}
	
	public void end() {
		if(state != ACTIVE)
			throw new IllegalArgumentException("state " + state);
		state = ENDED;
		endTime = System.currentTimeMillis();
	}
	
	/**
	 * Computes the same limit as start without changing any state, using the current time when the
	 * activity has not started yet.
	 */
	public long getLimit() {
		long st = startTime; 
		if(st == 0)
			st = System.currentTimeMillis();
		
		if(period == 0 || (until != 0 && period + st >= until))
			return until;
		return period + st;
	}	
	
	public boolean suspend(int seq) {
		// An activity without an until can be suspended only while ACTIVE; one with an until can
		// be suspended in any state.
		if(until == 0 && state != ACTIVE)
			return false;
		
		// The given sequence must equal this activity's own or fall within minSequence to
		// maxSequence inclusive.
		if(seq != sequence && (seq < minSequence || seq > maxSequence))
			return false;
		
		// A repeated suspend just moves suspendTime later, so only the last pause start is kept.
		suspendTime = System.currentTimeMillis();
		return true;
	}	
	
	public boolean unsuspend(int seq) {
		if(until == 0 && state != ACTIVE)
			return false;
		
		if(seq != sequence && (seq < minSequence || seq > maxSequence))
			return false;
		
		// Without an earlier suspend there is no pause to resume.
		if(suspendTime <= 0)
			return false;
		// The paused time is added to the running total and then pushes the limits forward. An
		// ACTIVE activity goes through prolong so that end is recomputed; otherwise only a set
		// until is moved.
		suspendDuration += System.currentTimeMillis() - suspendTime;
		if(state == ACTIVE)
			prolong(System.currentTimeMillis() - suspendTime);
		else 
			if(until != 0)
				until += System.currentTimeMillis() - suspendTime;
			
		
		// Cleared so that a second unsuspend without a new suspend returns false.
		suspendTime = 0;
		return true;
	}	
	
	public long getSuspendDuration() {
		return suspendDuration;
	}	
	
	/**
	 * Checks only the min/max range, not the activity's own sequence.
	 */
	public boolean contains(int seq) {
		if(seq >= minSequence && seq <= maxSequence)
			return true;
		return false;
	}
	
	/**
	 * The copy carries configuration only: state, start and end times, end and suspension data
	 * start from zero, so the clone is a fresh INACTIVE activity.
	 */
	public Object clone() {
		TimedActivity tp = new TimedActivity(sequence, until, period, description);
		tp.setMinSequence(minSequence);
		tp.setMaxSequence(maxSequence);
		tp.setScope(scope);
		return tp;
	}
	
	/**
	 * Renders an XML-like description. until, period, the times and the suspension fields appear
	 * only when positive, while end is always printed as a date.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder("<timed-activity ");
		
		sb.append("name=\"").append(description).append("\">\n");
		sb.append(" <sequence min-max=\"").append(minSequence).append("-");
		sb.append(maxSequence).append("\">").append(sequence);
		sb.append("</sequence>\n");
		sb.append(" <state>");
		if(state == INACTIVE) {
			sb.append("inactive");
		} else if(state == ACTIVE) {
			sb.append("active");
		} else if(state == ENDED) {
			sb.append("ended");
		} 
		sb.append("</state>\n");
		if(until > 0) {
			sb.append(" <until>").append(until).append("</until>\n");
		}
		if(period > 0) {
			sb.append(" <period>").append(period).append("</period>\n");
		}
		sb.append(" <end>").append(new Date(end)).append("</end>\n");
		if(startTime > 0) {
			sb.append(" <start-time>").append(new Date(startTime)).append("</start-time>\n");
		}
		if(endTime > 0) {
			sb.append(" <end-time>").append(new Date(endTime)).append("</end-time>\n");
		}	
		
		if(suspendTime > 0) {
			sb.append(" <suspend-time>").append(new Date(suspendTime)).append("</suspend-time>\n");
		}
		if(suspendDuration > 0) {
			sb.append(" <suspend-duration>").append(suspendDuration).append("</suspend-duration>\n");
		}	
		
		// completing
		sb.append("</timed-activity>\n");
		return sb.toString();
	}
}
