/*
 * Records one iteration of a loop block as an exec-loop element. The element carries the iteration
 * counter and, when a value was given, that value as an XML fragment.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

public class ExecLoop extends Exec {

	boolean skip;
	int counter;
	String counterValue;

	public void fill (ExecEnterBlock enter, Object val)
	{
		fill (enter);
		if (val != null)
		{
			counterValue = traceSession.dataToXml (val, "counter-value", " ");
		}// fi

	}// fill
	
	public void setCounter (int val)
	{
		counter = val;
	}// setCounter
	
	public int getCounter ()
	{
		return counter;
	}// getCounter

	public void setCounterValue (String val)
	{
		counterValue = val;
	}// setCounterValue
	
	public String getCounterValue ()
	{
		return counterValue;
	}// getCounterValue
	
	public void fill (ExecEnterBlock enter)
	{
		containerSequence = enter.getContainerSequence ();
		id = enter.getId ();
		sequence = enter.getSequence ();
		name = enter.getName ();
		// Iterations whose sequence is below the context sequence are skipped and print nothing.
		skip = (contextSequence > sequence);
		
		// Each fill takes the entry's counter and advances it by one, so successive iterations of
		// one entry get consecutive numbers, for example 3 and then 4.
		counter = enter.getCounter ();
		enter.setCounter (counter + 1);
	}// fill
	
	public void toXml (String indent, PrintWriter out)
		throws Exception
	{
		if (skip)
		{
			return;
		}//fi

		out.println ("<exec-loop name=\""+name+"\">");
		commonToXml (indent, out);
		out.println (" <counter>" + counter + "</counter>");
		if (counterValue != null)
		{
			out.print (counterValue);
		}// fi
		out.println ("</exec-loop>");
		
		out.flush ();
	}// toXml
	
}// ExecLoop
