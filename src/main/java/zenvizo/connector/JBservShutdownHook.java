/*
 * Thread meant to run as a shutdown hook; run only prints a start message to standard error.
 */
package zenvizo.connector;

class JBservShutdownHook extends Thread {
	ServerLauncher srv;

	JBservShutdownHook( ServerLauncher server ) {
		srv = server;
	}
	
	public void run() {
		System.err.println("START JBservShutdownHook");
	}
}
