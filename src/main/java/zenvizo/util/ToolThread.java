/*
 * Loads the named class through the given loader, which is also the thread's context loader, and
 * invokes its static main(String[]) by reflection. The started flag is set, and waiters notified,
 * only after main returns. Any failure prints the stack trace and ends the whole process with
 * status 1.
 */
package zenvizo.util;

import java.lang.reflect.Method;

class ToolThread extends Thread {
	ClassLoader classLoader;
	volatile boolean started;
	volatile String mainClass;
	volatile String[] toolArg;
	
	Class[] param = new Class[] {String[].class};
	
	ToolThread(ClassLoader cl, String mainClass, String[] toolArg) {
		this.mainClass = mainClass;
		this.toolArg = toolArg;
		setContextClassLoader(cl);
		classLoader = cl;
		setDaemon(true);
		setName("ToolLauncher");
	}

	public void run() {
		try {
			Class mgrClass = classLoader.loadClass(mainClass);
			Method mt = mgrClass.getMethod("main", param);
			Object[] obj = new Object[1];
			obj[0] = toolArg;
			mt.invoke(null, obj);
			started = true;
			synchronized (this) {
				notifyAll();
			}	
		}
		catch (Exception x) {
			x.printStackTrace();
			System.exit(1);
		}
	}

	boolean isStarted() {
		return started;
	}
}
