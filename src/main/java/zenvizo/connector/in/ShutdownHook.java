package zenvizo.connector.in;

/** 
 *   Stops the resource adapter when the JVM shuts down.
 */

class ShutdownHook extends Thread {
	SocketResourceAdapter sra;
	
	ShutdownHook(SocketResourceAdapter sra) {
		this.sra = sra;
	}
	
	public void run() {
		sra.stop();
	}
}
