/*
 * LU6.2 managed connection whose cleanup destroys the connection and throws IllegalStateException
 * "deallocated" when access reports a fault; otherwise the parent cleanup runs.
 */
package zenvizo.connector;

import javax.resource.ResourceException;

public class Lu62ManagedConnection extends SnaManagedConnection {
    static final String EISProductName = "IBM LU6.2 Transactions";
    static final String EISProductVersion = "X.X.X";

	Lu62ManagedConnection() {
	}

    public void cleanup() throws ResourceException{
    	if( access.isFaulted() ) {
    		destroy();
    		throw new javax.resource.spi.IllegalStateException("deallocated");
    	}
    	super.cleanup();
    }
}
