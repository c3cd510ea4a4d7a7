package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;
import zenvizo.process.TimedActivity;

/**
 * This class models the pause needed to reach a time limit.
 * When no explicit duration is given, the limit is taken from a TimedActivity.
 */
public class ExecWait extends Exec implements ExecAsync
{
    String untilLimit;

    boolean firstPartDone = false;

    boolean allAvailable = false;

    boolean async;

    long passivated;

    long activated;

    public void fill(int parentSeq, int mySeq, String actName, long to, boolean asy)
    {
        if (contextSequence > mySeq)
            skip = true;
        containerSequence = parentSeq;
        sequence = mySeq;
        name = actName;
        async = asy;

        // create the absolute time for this wait
        if (to > 0)
        {
            untilLimit = GenUtility.formatTime(to+System.currentTimeMillis());
        }
        else // it should be in the TimedActivity context
        {
            TimedActivity tp = engine.getProcessContext()
                .getTimedActivity(mySeq);
            if (tp != null && tp.getLimit() > 0)
            {
                long until = tp.getLimit();
                untilLimit = GenUtility.formatTime(until);
            }
        }

        // check is we've already started it
        ExecWait saved = (ExecWait)traceSession.getContainer(sequence);

        if (saved != null)
        {
            // override timestamp
            timestamp = saved.getTimestamp();
            id = saved.getId();

            firstPartDone = true;
        }
    }

    /**
     * Sets whether it's an asynchronous operation.
     *
     * true if it's asynchronous, false otherwise
     */
    public void setAsync(boolean val)
    {
        async = val;
    }

    /**
     * @return true if it's an asynchronous operation
     */
    public boolean getAsync()
    {
        return async;
    }

    /**
     * Sets the time limit of this wait
     * @param val the formatted time limit
     */
    public void setUntilLimit(String val)
    {
        untilLimit = val;
    }

    /**
     * Sets the time at which the process has been passivated.
     * @param val a timestamp
     */
    public void setPassivated(String val)
    {
        passivated = GenUtility.parseTime(val);
    }

    /**
     * Sets the time at which the process has been activated again.
     * @param val a timestamp
     */
    public void setActivated(String val)
    {
        activated = GenUtility.parseTime(val);
    }

    public void endFill() // protocol special call
    {
        // see if we have a passivation
        long ts = traceSession.getPassivatedTime();

        if (ts > 0)
        {
            timestamp = ts;
        }

        duration = System.currentTimeMillis() - timestamp;
        allAvailable = true;
    }

    public void toXml(String indent, java.io.PrintWriter output)
        throws java.lang.Exception
    {
        if (skip || closed) return;

        // the record is written in two parts: the opening when the wait starts,
        // the closing once the duration is known
        if (!firstPartDone)
        {
            output.println("<exec-wait name=\""+name+"\">");
            commonToXml(indent, output);
            if (async)
                output.println(" <async>true</async>");
            if (untilLimit != null)
                output.println(" <until-limit>"+untilLimit+"</until-limit>");

            firstPartDone = true;
            output.flush();
        }
        else if (allAvailable)
        {
            firstPartDone = false;
            output.println(" <duration>"+duration+"</duration>");
            output.println("</exec-wait>");
            output.flush();
            closed = true;
        }
    }

    public void complete(String status, java.io.PrintWriter output)
        throws java.lang.Exception
    {
        if (closed) return;

        duration = System.currentTimeMillis() - timestamp;
        output.println(" <status>"+status+"</status>");
        output.println(" <duration>"+duration+"</duration>");
        output.println("</exec-wait>");
        output.flush();
    }
}
