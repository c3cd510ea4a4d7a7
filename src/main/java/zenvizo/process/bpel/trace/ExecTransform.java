package zenvizo.process.bpel.trace;

import java.io.PrintWriter;
import java.util.HashMap;

/**
 * This class represents a transformation
 */
public class ExecTransform extends Exec {

    String transformer;

    String[] input;

    String out;

    String result;

    public void fill(int parentSeq, int mySeq, String actName, String trans)
    {
        if (contextSequence > mySeq)
        {
            skip = true;
        }
        containerSequence = parentSeq;
        sequence = mySeq;
        name = actName;
        transformer = trans;
    }

    /**
     * Sets the name of the transformer
     */
    public void setTransformer(String val)
    {
        transformer = val;
    }

    /**
     * @return the name of the transformer
     */
    public String getTransformer()
    {
        return transformer;
    }

    /**
     * Sets the input parameter list.
     * @param val an array of input parameter representation
     */
    public void setInput(String[] val)
    {
        input = val;
    }


    /**
     * The view of the input parameter list.
     * @return an array containing the parameter representation
     */
    public String[] getInput()
    {
        return input;
    }

    /**
     * Adds a representation for an input parameter.
     * @param  name the name of the parameter
     * @param  type the type of the parameter
     * @param  in the value of the parameter
     */
    public void addInput(String name, String type, Object in)
    {
        int idx = 0;

        if (input != null)
        {
            idx = input.length;
        }

        HashMap extra = new HashMap();
        extra.put(type, name);
        // creates an XML representation of the parameter
        String sin = traceSession.dataToXml(in, "in-"+idx, extra, " ");

        String[] newIn = new String[idx+1];
        if (input == null)
        {
            newIn[0] = sin;
        }
        else
        {
            System.arraycopy(input, 0, newIn, 0, idx);
            newIn[idx] = sin;
        }
        input = newIn;
    }

    /**
     * Sets the representation of the output parameter
     * @param val the tracing representation of the output parameter
     */
    public void setOut(String val)
    {
        out = val;
    }


    /**
     * The view of the output parameter.
     * @return the tracing representation of the output parameter
     */
    public String getOut()
    {
        return out;
    }

    /**
     * Sets the representation of the output parameter.
     * @param  name the name of the parameter
     * @param  type the type of the parameter
     * @param  val  the value of the parameter
     */
    public void setOut(String name, String type, Object val)
    {
        HashMap extra = new HashMap();
        extra.put(type, name);
        out = traceSession.dataToXml(val, "jb-out", extra, " ");
    }

    /**
     * Sets the representation of the transformation result.
     * @param val the result description
     */
    public void setResult(String val)
    {
        result = val;
    }

    /**
     * The view of the transformation result.
     * @return the result description
     */
    public String getResult()
    {
        return result;
    }

    /**
     * Shoud be called at the end of the transformation, it fills the
     * transformation results into the trace record.
     * @param name the name of the object that holds the results
     * @param type the type of the transformation results
     * @param res the object that holds the transformation results
     */
    public void endFill(String name, String type, Object res)
    {
        HashMap extra = new HashMap();
        extra.put(type, name);
        status = "ok";
        if (res != null)
        {
            result = traceSession.dataToXml(res, "jb-result", extra, " ");
        }
        else
        {
            status = "error";
        }
        duration = System.currentTimeMillis() - timestamp;
    }
    public void toXml(String indent, java.io.PrintWriter output)
        throws java.lang.Exception
    {
        if (skip)
        {
            return;
        }

        output.println("<exec-transform name=\""+name+"\">");
        commonToXml(indent, output);
        output.println(" <transformer>"+transformer+"</transformer>");
        if (input != null)
        {
            for(int i = 0; i < input.length; i++)
            {
                if (input[i] != null)
                {
                    output.print(input[i]);
                }
            }
        }
        if (out != null)
        {
            output.print(out);
        }
        if (result != null)
        {
            output.print(result);
        }
        output.println(" <duration>"+duration+"</duration>");
        output.println(" <status>"+status+"</status>");
        output.println("</exec-transform>");
        output.flush();
    }
}
