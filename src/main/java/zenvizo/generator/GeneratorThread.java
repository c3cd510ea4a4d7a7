/*
 * Runs WebappGenerator's execute(String[]) on a daemon thread, loading the class reflectively
 * through the supplied loader. When execute returns, started is set and threads waiting on this
 * object are woken. Any exception ends the process with status 1.
 */
package zenvizo.generator;

import java.lang.reflect.Method;

class GeneratorThread extends Thread
{
    volatile String [] toolArg;
    volatile boolean started;
    ClassLoader classLoader;

    Class [] param = {String[].class};

    GeneratorThread(ClassLoader cl, String [] arg)
    {
        toolArg = arg;
        setContextClassLoader(cl);
        classLoader = cl;
        setDaemon(true);
        setName("WebappGenerator");
    }

    public void run()
    {
        try
        {
            Class c = classLoader.loadClass("zenvizo.generator.WebappGenerator");
            Object o = c.newInstance();
            Method m = c.getMethod("execute",param);
            m.invoke(o,new Object[] { toolArg });
            
            // Set before notifyAll so a woken waiter that checks isStarted sees true.
            started = true;
            synchronized( this)
            {
                notifyAll();
            }
        }
        catch( Exception x)
        {
            x.printStackTrace();
            System.exit(1);
        }
    }

    boolean isStarted()
    {
        return started;
    }
}
