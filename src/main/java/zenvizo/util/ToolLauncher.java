/*
 * Runs another program's main method on a separate thread under a client class loader. argv[0]
 * names the class, and the remaining arguments are passed on with every --nodemon removed; that
 * flag makes the tool thread non-daemon. startup then polls every 300 ms until the thread reports
 * that main has returned.
 */
package zenvizo.util;

import zenvizo.server.ClassLoaderFactory;

public class ToolLauncher {
	static ClassLoader classLoader;
	static String mainClass;
	static String[] toolArg;
	
	boolean nodeamon;

	ToolLauncher(String[] argv) {
		try {
			mainClass = new String(argv[0]);
			if (argv.length <= 1) {
				toolArg = new String[0];
				return;
			}
			// Example: {Cls, a, --nodemon, b} gives idx 2 and toolArg {a, b}.
			int idx = argv.length-1;
			for (int i=1; i<argv.length; i++) {
				if ("--nodemon".equals(argv[i])) {
					idx--;
					nodeamon = true;
					break;						
				}
			}
			toolArg = new String[idx];
			int j = 0;
			for (int i=1; i<argv.length; i++) {
				if (!"--nodemon".equals(argv[i]))
					toolArg[j++] = argv[i];
			}
		}
		catch (Exception x) {
			x.printStackTrace();			
		}
	}
	
	void startup() throws Exception {
		classLoader = ClassLoaderFactory.createClientClassLoader();
		ToolThread tool = new ToolThread(classLoader, mainClass, toolArg);
		if (nodeamon)
			tool.setDaemon(false);
		tool.start();
		while(true) {
			try {
				ToolThread.sleep(300);
			}
			catch (Exception x) {x.printStackTrace();}
			if (tool.isStarted())
				break;
		}
	}

	public static void main(String argv[]) throws Exception {
		ToolLauncher launcher = new ToolLauncher(argv);
		launcher.startup();
	}	
}
