package zenvizo.connector;

/**
 * The ACP (Apilink Communication Protocol) wire constants of the client side;
 * zenvizo.acp.tunneling.AcpConstants holds the same protocol on the server
 * side.
 */
interface AcpProtocol
{
  /** padding written to align the frames */
  static final byte[] PAD = new byte[8];

  /** names of the frame types, by their code (DBC_ARGS=1 ... DBC_ERROR=12) */
  static final String[] frameTypes = {
    "NONE", "ARGS", "NAMECOL", "VALCOL", "STATUS", "END", "LVALCOL",
    "LSTATUS", "COMSTAT", "ARGDESC", "CALL", "CALLARGS", "ERROR"
  };

  /** names of the records, by their frame type */
  static final String[] frameNames = {
    "none", "args", "names", "data", "info", "end", "last-data",
    "last-info", "status", "description", "call", "call-args", "error"
  };

  /** names of the call flags, by their bit (FLGAC_NAMECOL=1 ... FLGAC_WANT_CRYPT=256) */
  static final String[] flagNames = {
    "namecol", "flag2", "spool", "securized", "flag16", "describe-in",
    "flag64", "compress", "crypt"
  };

  /** the Java classes carried as single values, and their ACP types */
  static final String[] fvn = {
    "java.lang.String", "java.lang.Double", "java.lang.Float", "java.lang.Integer",
    "java.lang.Long", "java.lang.Short", "java.lang.Byte", "java.lang.Boolean",
    "java.lang.Character", "java.util.Date", "[B"
  };
  static final Short[] acpFvn = {
    Short.valueOf((short)'C'), Short.valueOf((short)'R'), Short.valueOf((short)'R'), Short.valueOf((short)'I'),
    Short.valueOf((short)'I'), Short.valueOf((short)'I'), Short.valueOf((short)'I'), Short.valueOf((short)'C'),
    Short.valueOf((short)'C'), Short.valueOf((short)'F'), Short.valueOf((short)'C')
  };

  /** the ACP types and the Java class that reads each, ended by null; the
   * entry 7 is the class of an unknown type */
  static final short[] ACP_TYPES = {
    (short)'I', (short)'R', (short)'C', (short)'E', (short)'F', (short)'S', (short)'#', (short)'?'
  };
  static final String[] JAVA_TYPES = {
    "java.lang.Long", "java.lang.Double", "java.lang.String", "java.util.Date",
    "java.util.Date", "java.lang.String", "java.lang.String", "java.lang.String", null
  };
}
