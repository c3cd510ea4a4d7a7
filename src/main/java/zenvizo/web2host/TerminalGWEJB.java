/*
 * A session bean that exchanges screen data with a caller in numbered frames and runs the
 * inherited processRequest on it, all synchronously. getState picks the current and next state
 * pair from the shared flags. execute(List, Properties) connects on first use, copies the input
 * and processes it once any second frame has arrived, filling dataOut and possibly dataOut2
 * through the setter overrides. execute() and getData then decide whether the reply is an error
 * pair, an end marker, the second screen or the primary screen.
 */
package zenvizo.web2host;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.cci.ConnectionFactory;
import javax.sql.DataSource;

import zenvizo.cadapter.acp.State;

/**
 * EJB Implementation for Synchronous Simple Terminal Gateway.
 * <br><br>
 * All transaction with back-office is synchronous in that approach.
 */
public class TerminalGWEJB extends AbstractTerminalGW 
	implements SessionBean {

	/**
	 * DATA_IN is only reported by getInputSize; DATA_OUT sizes both output arrays and is reported
	 * by getOutputSize.
	 */
	final static int DATA_IN = 25;
	final static int DATA_OUT = 32;
	
	/**
	 * dataIn holds args from index 5 of a first-frame call, and dataIn2 holds the whole list of a
	 * second-frame call.
	 */
	String[] dataIn;	
	String[] dataIn2;
	/**
	 * dataOut is the primary reply filled during processRequest; dataOut2 is an optional second
	 * screen built by setSecondScreen.
	 */
	String[] dataOut;
	String[] dataOut2;

	/**
	 * secondFrame is set when args[4] is non-empty, so processing waits for the next execute call.
	 */
	boolean secondFrame;
	boolean firstFrame = true;
	boolean connected;
	boolean doProcess = false;
	/**
	 * current and next feed State.create; execute() also reads next, where 2 means the session
	 * ends.
	 */
	int current;
	int next;
	/**
	 * send2 makes getData return dataOut2 once; willEnd makes getData return only "0".
	 */
	boolean send2 = false;
	boolean willEnd = false;

	boolean debug = false;
	/**
	 * A non-zero error (-5 connect failure, -7 processing failure) overrides every other state and
	 * reply.
	 */
	int error = 0;
	String errorMsg = "";

    /**
     * Default constructor.
     */
    public TerminalGWEJB() { }

	/**
	 * Finds the ConnectionFactory and DataSource.
	 */
	public void ejbCreate() throws CreateException {
		try {
			ctx = new InitialContext();
		} catch (NamingException nx) {
			nx.printStackTrace();
			throw new CreateException(nx.getMessage());
		}
		
		// The lookup is skipped when cf is already set, and a failure here is only logged so the
		// global name below can be tried.
		if (cf == null) {
			try {
				cf = (ConnectionFactory) 
					ctx.lookup("java:comp/env/eis/connector");
			} catch (NamingException nx) {
				System.err.println("lookup failed: java:comp/env/eis/connector");
				nx.printStackTrace();
				cf = null;
			}
		}
			
		// Only this second lookup failing aborts creation.
		if (cf == null) {
			try {
				cf = (ConnectionFactory) 
					ctx.lookup("eis/connector");
			} catch (NamingException nx) {
				System.err.println("lookup failed: eis/connector");
				nx.printStackTrace();
				throw new CreateException(nx.getMessage());
			}
		}
		
		// A missing DataSource is only logged; creation still succeeds.
		try {
			dataSource = (DataSource) 
				ctx.lookup("java:comp/env/jdbc/zenvizoPrint");
		} catch (NamingException nx) {
			System.err.println("lookup failed: java:comp/env/jdbc/zenvizoPrint");
			nx.printStackTrace();
		}
	}

	/**
	 * @see javax.ejb.SessionBean#ejbActivate()
	 */
	public void ejbActivate() {
		if (debug)	System.err.println("TerminalGWEJB.ejbActivate()");
	}

	/**
	 * @see javax.ejb.SessionBean#ejbPassivate()
	 */
	public void ejbPassivate() {
		if (debug)	System.err.println("TerminalGWEJB.ejbPassivate()");
		if (connexion != null)
			reserveConnection(Token);
		// Clearing connected makes the next first-frame execute call connect again.
		connected = false;
	}

	/**
	 * @see javax.ejb.SessionBean#ejbRemove()
	 */
	public void ejbRemove() {
		if (debug)	System.err.println("TerminalGWEJB.remove()");
		removeResources();
	}

	/**
	 * @see javax.ejb.SessionBean#setSessionContext(SessionContext)
	 */
	public void setSessionContext(SessionContext sessioncontext) {
	}

	/**
	 * Each close is attempted separately, and any Throwable is swallowed so one failure cannot
	 * skip the other.
	 */
	private void removeResources() {
		if (prtConn != null)
			try { prtConn.close(); } catch (Throwable t) {}
		if (connexion != null)
			try { connexion.close(); }  catch (Throwable t) {}
	}

	public void setCallParameters(String user, String pass, 
		String os, String addr, String[] userParams)
		throws RemoteException {
		// The password is masked in the log; the parameters themselves are not kept.
		if (debug)	System.err.println("TerminalGWEJB.setCallParameters(" + 
			user + ",****," + os + "," + addr + ")");
	}

	public Properties getState() throws RemoteException  {
		if (debug) {
			System.err.println("TerminalGWEJB.getState()");
			displayState("BEGIN");
		}
		// The very first call always yields current 3, next 1.
		if (firstFrame) {
			current = 3;
			next = 1;
			firstFrame = false;
		} else {
			// After an error: current 1, next 2.
			if (error != 0) {
				current = 1;
				next = 2;
			} else {
				current = 0;
				// While a second frame is awaited: current 3, next 1.
				if (secondFrame) {
					current = 3;
					next = 1;
				} else {
					// With a second screen ready but not yet requested, next is 0; otherwise next
					// is 2 if flagDisconnect is set, else 1.
					if (dataOut2 != null) {
						if (!send2)
							next = 0;
						else {
							if (flagDisconnect)
								next = 2;
							else
								next = 1;
						}
					} else {
						if (flagDisconnect)
							next = 2;
						else
							next = 1;
					}
				}
			}
		}
		Properties p = State.create(current, next);
		if (debug) {
			displayState("END");
			System.err.println("TerminalGWEJB.GETSTATE returns " + p);
		}
		return p;
	}

	public void execute(List	args,Properties state) 
		throws RemoteException {
		if (debug) {
			System.err.println("TerminalGWEJB.execute: " +
				"args=" + args + " state=" + state);
			displayState("BEGIN");
		}
		if (!secondFrame) {
			// args[0] is the channel and args[2] the token; a connect failure records -5 and
			// returns before the size check.
			if (!connected) {
				try {
					Channel = (String)args.get(0);
					Token = (String)args.get(2);
					connect();
					connected = true;
				} catch (Exception e) {
					error = -5;
					errorMsg = e.getMessage();
					return;
				}
			}
		
			// Five header values plus at least one data value are required; for example, size 8
			// gives dataIn of length 3 from args[5..7].
			if ((args == null) || (args.size() <= 5))
				throw new RemoteException("Not enougth data");
				
			if ((args.get(4) != null) && ((String)args.get(4)).length() != 0)
				secondFrame = true;
						
			dataIn = new String[args.size() - 5];
			dataIn2 = null;
			// dataOut2 is reset so a second screen from an earlier request is not resent.
			dataOut = new String[DATA_OUT];
			dataOut2 = null;
			for (int i = 5; i < args.size(); i++) {
				dataIn[i - 5] = (String)args.get(i);
			}
			if (!secondFrame)
				doProcess = true;
		} else {
			// args[4] again says whether another frame follows, but processing still happens in
			// this call.
			if ((args.get(4) != null) && ((String)args.get(4)).length() != 0)
				secondFrame = true;
			else
				secondFrame = false;
			
			// No header is skipped here; the second frame is read through getSecondScreen.
			dataIn2 = new String[args.size()];
			if (debug) System.err.println("READ SECOND SCREEN:");
			for (int i = 0; i < args.size(); i++) {
				dataIn2[i] = (String)args.get(i);
				if (debug) System.err.println("\tdataIn2[" + i + "]=" + dataIn2[i]);
			}
			doProcess = true;
		}
		if (doProcess) {
			doProcess = false;
			try {
				// Processing always receives the first-frame data; a failure records -7.
				processRequest(dataIn);
			} catch (Exception e) {
				e.printStackTrace();
				error = -7;
				errorMsg = e.getMessage();
				return;
			}
		}
		if (debug)	displayState("END");
	}

	public void execute() throws RemoteException {
		if (debug)	System.err.println("TerminalGWEJB.execute()");
		// next comes from the last getState call.
		if (next == 2)
			willEnd = true;
		else
			send2 = true;
		if (debug)	displayState("END");
	}

	public List getData() throws RemoteException {
		if (debug) {
			System.err.println("TerminalGWEJB.getData()");
			displayState("BEGIN");
		}
		ArrayList l = new ArrayList();
		if (error != 0) {
			l.add("" + error);
			l.add(errorMsg);
		} else if (willEnd) {
			l.add("0");
		} else {
			if (send2 && (dataOut2 != null)) {
				for (int i = 0; i < dataOut2.length; i++) {
					// Slots 3 and 27 are sent as Integer, with null becoming 0, and a non-numeric
					// string throws NumberFormatException; slot 30 is forced to "false".
					if ((i == 3) || (i == 27)) {
						l.add(dataOut2[i]==null?new Integer(0):new Integer(dataOut2[i]));
					} else if (i == 30) {
						l.add("false");
					} else {
						l.add(dataOut2[i]);
					}
				}
				// Clearing dataOut2 and send2 means the second screen is sent once, and the next
				// getState moves on to next 1 or 2.
				dataOut2 = null;
				send2 = false;
			} else {
				// Before any execute call dataOut is null and the list is empty.
				for (int i = 0; (dataOut != null) && (i < dataOut.length); i++) {
					if ((i == 3) || (i == 27)) {
						l.add(dataOut[i]==null?new Integer(0):new Integer(dataOut[i]));
					} else {
						l.add(dataOut[i]);
					}
				}
			}
		}
		if (debug) {
			System.err.println("TerminalGWEJB.getData() returns " + l.size() + " data");
			for (int i = 0; i < l.size(); i++)
				if (l.get(i) != null)
					System.err.println("\tdata[" + i + "]=<" + l.get(i) + ">");
			displayState("END");
		}
		return l;
	}

	public int getInputSize() throws RemoteException {
		return DATA_IN;
	}

	public int getOutputSize() throws RemoteException {
		return DATA_OUT;
	}

	/* ---------------------------------------------
	 * For Debug only
	 * --------------------------------------------- */
	 
	void displayState(String s) {
		System.err.println("  " + s);
		System.err.println("  secondFrame=" + secondFrame + " doProcess=" + doProcess);
		System.err.println("  send2=" + send2 + " dataOut2=" + (dataOut2 != null));
	}

	/* ---------------------------------------------
	 * Tracing management
	 * --------------------------------------------- */

	protected void traceOn() {
		// Tracing also turns on debug output, which traceOff leaves on.
		flagTrace = true;
		debug = true;
	}

	protected void traceOff() {
		flagTrace = false;
	}

	/**
	 * Prints the accumulated trStr and then starts a new buffer, but only while tracing.
	 */
	protected void writeTrace() {
		if (flagTrace) {
			System.err.println("TGW-TRACE ========>");
			System.err.println(trStr.toString());
			trStr = new StringBuffer();
			System.err.println("==================<");
		}
	}

	protected void writeTrace(String str) {
		if (flagTrace) {
			System.err.println("TGW-TRACE ========>");
			System.err.println(str);
			System.err.println("==================<");
		}
	}

	protected void writeTrace(Throwable t) {
		if (flagTrace) {
			System.err.println("TGW-TRACE ========>");
			t.printStackTrace();
			System.err.println("==================<");
		}
	}
	
	/* ---------------------------------------------
	 * Abstract Methods to be overriden
	 * --------------------------------------------- */


	protected String getParam(int i) {
		// Index i maps to args[i + 5] of the first frame.
		return dataIn[i];
	}

	/**
	 * Answers are returned through getData instead of being sent here.
	 */
	protected void sendPrimaryAnswer() throws IOException {
		// nothing done
	}

	protected void sendSecondaryAnswer() throws IOException {
		// nothing done
	}

	protected void setRequestReturn(int r, Object o) {
		// r must be below DATA_OUT.
		dataOut[r] = o.toString();
	}
	
	protected void setScreen(String s) {
		dataOut[0] = s;
	}
	
	protected void setScreenDef(String s) {
		dataOut[2] = s;
	}
	
	protected void setSecondScreen(String s, String flash1, String flash2) {
		// The array is allocated once and then cleared on each call, so unset slots stay null and
		// slot 3 goes out as 0.
		if (dataOut2 == null) {
			dataOut2 = new String[DATA_OUT];
		}
		for (int i = 0; i < dataOut2.length; i++)
			dataOut2[i] = null;
		dataOut2[0] = s;
		dataOut2[2] = flash1;
		dataOut2[27] = "" + nbPrintedFiles(Token, cnxProperty);
		dataOut2[29] = flash2;
	}
	
	protected String[] getSecondScreen() {
		// Null until a second-frame execute call has run.
		return dataIn2;
	}

}
