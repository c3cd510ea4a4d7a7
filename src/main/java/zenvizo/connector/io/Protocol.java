package zenvizo.connector.io;

/** Low level protocol commands. */
public interface Protocol
{
   /**
      * The maximum value for a telnet command   
      */
   public static final int MAX_COMMAND_VALUE = 255;
   
   /**
      * Interpret as command
      */
   public static final int IAC = 255;
   /**
      * You are not to use option
   */
   public static final int DONT = 254;
   /**
      * Please, use option
   */
   public static final int DO = 253;
   /**
      * I won't use option
   */
   public static final int WONT = 252;
   /**
      * I will use option
   */
   public static final int WILL = 251;
   /**
      * Interpret as subnegotiation
   */
   public static final int SB = 250;
   /**
      * You may reverse the line
   */
   public static final int GA = 249;
   /**
      * Erase the current line
   */
   public static final int EL = 248;
   /**
      * Erase the current character
   */
   public static final int EC = 247;
   /**
      * Are you there
   */
   public static final int AYT = 246;
   /**
      * Abort output--but let prog finish
   */
   public static final int AO = 245;
   /**
      * Interrupt process--permanently
   */
   public static final int IP = 244;
   /**
      * Break
   */
   public static final int BREAK = 243;
   /**
      * Data mark--for connect. cleaning
   */
   public static final int DM = 242;
   /**
      * No operation
   */
   public static final int NOP = 241;
   /**
      * End of sub. negotiation parameters
   */
   public static final int SE = 240;
   /**
      * End of record--ie end of DATA
   */
   public static final int EOR = 239;
   /**
      * Abort process
   */
   public static final int ABORT = 238;
   /**
      * Suspend process
   */
   public static final int SUSP = 237;
   /**
      * End of file
   */
   public static final int EOF = 236;
   /**
      * Synch to clean telnet stream
   */
   public static final int SYNCH = DM;
   
   public static final int FIRST_CMD = EOF;
   
   public static final String[] telnetCmd = 
   {
      "EOF",
      "SUSP",
      "ABORT",
      "EOR",
      "SE",
      "NOP",
      "DMARK",
      "BRK",
      "IP",
      "AO",
      "AYT",
      "EC",
      "EL",
      "GA",
      "SB",
      "WILL",
      "WONT",
      "DO",
      "DONT",
      "IAC"
   };   

   /**
      * 8-bit data path
   */
   public static final int TELOPT_BINARY = 0;
   /**
      * echo
   */
   public static final int TELOPT_ECHO = 1;
   /**
      * Prepare to reconnect to a new terminal.
      * (aka rcp remote client process)
   */
   public static final int TELOPT_RCP = 2;
   /**
      * Suppress go-ahead 
   */
   public static final int TELOPT_SGA = 3;
   /**
      * Approximate message size
   */
   public static final int TELOPT_NAMS = 4;
   /**
      * Give status 
   */
   public static final int TELOPT_STATUS = 5;
   /**
      * Timing Mark
   */
   public static final int TELOPT_TM = 6;
   /**
      *Remote controlled transmission and echo
   */
   public static final int TELOPT_RCTE = 7;
   /**
      *Negotiate about output line widths
   */
   public static final int TELOPT_NAOL = 8;
   /**
      * Negotiate about output page sizes
   */
   public static final int TELOPT_NAOP = 9;
   /**
      * Negotiate about FF disposition
   */
   public static final int TELOPT_NAOCRD = 10;
   /**
      * Negotiate about horizontal tabstops
   */
   public static final int TELOPT_NAOHTS = 11;
   /**
      * Negotiate about horiz. tab disposition
   */
   public static final int TELOPT_NAOHTD = 12;
   /**
      * Negotiate about formfeed disposition
   */
   public static final int TELOPT_NAOFFD = 13;
   /**
      * Negotiate about vertical tab stops
   */
   public static final int TELOPT_NAOVTS = 14;
   /**
      * Negotiate about vertical tab disposition
   */
   public static final int TELOPT_NAOVTD = 15;
   /**
      * Negotiate about output LF disposition
   */
   public static final int TELOPT_NAOLFD = 16;
   /**
      * Extended ascic character set
   */
   public static final int TELOPT_XASCII = 17;
   /**
      * Force logout
   */
   public static final int TELOPT_LOGOUT = 18;
   /**
      * Byte Macro
   */
   public static final int TELOPT_BM = 19;
   /**
      * Data Entry Terminal
   */
   public static final int TELOPT_DET = 20;
   /**
      * Supdup protocol
   */
   public static final int TELOPT_SUPDUP = 21;
   /**
      * Supdup output
   */
   public static final int TELOPT_SUPDUPOUTPUT = 22;
   /**
      * Send location
   */
   public static final int TELOPT_SNDLOC = 23;
   /**
      * Terminal type
   */
   public static final int TELOPT_TTYPE = 24;
   /**
      * End or record
   */
   public static final int TELOPT_EOR = 25;
   /**
      * TACACS user identification
   */
   public static final int TELOPT_TUID = 26;
   /**
      * Output marking
   */
   public static final int TELOPT_OUTMARK = 27;
   /**
      * Terminal location number.  Telnet location number.
   */
   public static final int TELOPT_TTYLOC = 28;
   /**
      * 3270 regime.  3270 data stream
   */
   public static final int TELOPT_3270REGIME = 29;
   /**
      * X.3 PAD
   */
   public static final int TELOPT_X3PAD = 30;
   /**
      * Window size.  NAWS
   */
   public static final int TELOPT_NAWS = 31;
   /**
      * Terminal speed.
   */
   public static final int TELOPT_TSPEED = 32;
   /**
      * Remote flow control.
   */
   public static final int TELOPT_LFLOW = 33;
   /**
      * Linemode option.  Linemode
   */
   public static final int TELOPT_LINEMODE = 34;
   /**
      * X Display Location.  X Display
   */
   public static final int TELOPT_XLOC = 35;
   /**
      * Old - Environment Variables
   */
   public static final int TELOPT_OLDENV = 36;
   /**
      * Authenticate.
   */
   public static final int TELOPT_AUTH = 37;
   /**
      * Encrypt.
   */
   public static final int TELOPT_ENCRYP = 38;
   /**
      *new - environment option.
   */
   public static final int TELOPT_NEWENV = 39;
   /**
      * TN3270 Extensions.
   */
   public static final int TELOPT_TN3270E = 40;

   public static final int MAX_OPTION_VALUE = 41;
   
	public static final String[] telnetOpt = 
	{ "BINARY", "ECHO", "RCP", "SUPPRESS GO AHEAD", "NAME", "STATUS",
	  "TIMING MARK", "RCTE", "NAOL", "NAOP", "NAOCRD", "NAOHTS",
	  "NAOHTD", "NAOFFD", "NAOVTS", "NAOVTD", "NAOLFD", "EXTEND ASCII",
	  "LOGOUT", "BYTE MACRO", "DATA ENTRY TERMINAL", "SUPDUP",
	  "SUPDUP OUTPUT", "SEND LOCATION", "TERMINAL TYPE", "END OF RECORD",
	  "TACACS UID", "OUTPUT MARKING", "TTYLOC", "3270 REGIME",
	  "X.3 PAD", "NAWS", "TSPEED", "LFLOW", "LINEMODE", "XDISPLOC",
	  "OLD-ENVIRON", "AUTHENTICATION", "ENCRYPT", "NEW-ENVIRON",
	  "EXTENDED TN3270"
	};
      
   public static final int TNE_ASSOCIATE = 0;
   public static final int TNE_CONNECT = 1;
   public static final int TNE_DEVICE_TYPE = 2;
   public static final int TNE_FUNCTIONS = 3;
   public static final int TNE_IS = 4;
   public static final int TNE_REASON = 5;
   public static final int TNE_REJECT = 6;
   public static final int TNE_REQUEST = 7;
   public static final int TNE_SEND = 8;
   
   public static final String[] tneCommands = 
   { "TNE_ASSOCIATE", "TNE_CONNECT", "TNE_DEVICE_TYPE", "TNE_FUNCTIONS", "TNE_IS",
   "TNE_REASON", "TNE_REJECT", "TNE_REQUEST", "TNE_SEND" }; 
   
   public static final int TNE_CONN_PARTNER = 0;
   public static final int TNE_DEVICE_IN_USE = 1;
   public static final int TNE_INV_ASSOCIATE = 2;
   public static final int TNE_INV_DEVICE_NAME = 3;
   public static final int TNE_INV_DEVICE_TYPE = 4;
   public static final int TNE_TYPE_NAME_ERROR = 5;
   public static final int TNE_UNKNOWN_ERROR = 6;
   public static final int TNE_UNSUPPORTED_REQ = 7;
   
   public static final String[] tneReasons = 
   { "CONN_PARTNER", "DEVICE_IN_USE", "INV_ASSOCIATE", "INV_DEVICE_NAME", "INV_DEVICE_TYPE",
   "TYPE_NAME_ERROR", "UNKNOWN_ERROR", "UNSUPPORTED_REQ" }; 

   public static final int TNE_BIND_IMAGE = 0;
   public static final int TNE_DATA_STREAM_CTL = 1;
   public static final int TNE_RESPONSES = 2;
   public static final int TNE_SCS_CTL_CODES = 3;
   public static final int TNE_SYSREQ = 4;
   
   public static final String[] tneFunctions = 
   { "TNE_BIND_IMAGE", "TNE_DATA_STREAM_CTL", "TNE_RESPONSES", "TNE_SCS_CTL_CODES", "TNE_SYSREQ" }; 
   
   public static final String[] ibmNames = 
   { "IBM-3278-2", "IBM-3278-2-E", "IBM-3278-3", "IBM-3278-3-E", "IBM-3278-4", 
     "IBM-3278-4-E", "IBM-3278-5", "IBM-3278-5-E", "IBM-DYNAMIC", "IBM-3287-1"
   };       

   public static final String[] vipNames =
   { "VIP7700", "VIP7760", "DKU7005", "DKU7007D", "DKU7105",
     "DKU7107D", "DKU7211", "DKU7211D "
   };
   
   public static final String[] telnetNames =
   { "VT320", "VT220", "VT100" };
   
}
