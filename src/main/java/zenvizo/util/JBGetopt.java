/*
 * Parses command-line arguments against a set of registered options. Callers register options with
 * addToken, may set a usage text, then call parseArgs and read the results with isPresent and
 * getValue. Options live in tokenMap as Token objects. parseArgs walks the arguments as a small
 * state machine keyed by the argument mode of the last option seen, copying matched tokens into
 * parsedToken and removing satisfied keys from mandatoryKey. tokenMap and parsedToken hold the
 * same Token instances, so a value set during parsing replaces the registered default.
 */
package zenvizo.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JBGetopt {

  /**
   * Registered options keyed by their dash-prefixed name; filled only by addToken.
   */
  private HashMap tokenMap = new HashMap();
  /**
   * Options actually seen by parseArgs, keyed like tokenMap and holding the same Token objects.
   */
  private HashMap parsedToken = new HashMap();
  /**
   * Keys of REQUIRED options not yet satisfied; parseArgs fails if any remain after the loop.
   */
  private HashMap mandatoryKey = new HashMap();

  private String usage;
  private String programName;
  /**
   * Values for a token's mode, which says whether the option itself must appear.
   */
  public static final int REQUIRED = 0;
  public static final int OPTIONAL = 1;
  private static final int OPTION = -1;
  /**
   * Values for a token's argMode; parseArgs compares its currentMode against the same numbers 0, 1
   * and 2 written literally.
   */
  public static final int ARG_NONE = 0;
  public static final int ARG_REQUIRED = 1;
  public static final int ARG_OPTIONAL = 2;

  public JBGetopt(String pgName) {
    // A null name becomes "", so usage building and "%program-name%" substitution never see null.
    programName = (pgName==null)?"":pgName;
  }

  public void addToken(String key, int mode, int argMode) {
    addToken(key, null, mode, argMode, null, null);
  }

  public void addToken(String key, String desc, int mode, int argMode) {
    addToken(key, desc, mode, argMode, null, null);
  }

  public void addToken(String key, String desc, int mode, int argMode, String[] values) {
    addToken(key, desc, mode, argMode, null, values);
  }

  /**
   * A later call with the same key replaces the earlier token in tokenMap.
   */
  public void addToken(String key, String desc, int mode, int argMode, String defVal,
                       String[] values) {
    // Null or empty keys are ignored silently rather than rejected.
    if (key == null || key.equals("")) {
      return;
    }
    // Keys are stored with a leading dash, so "p" and "-p" name the same option; isPresent and
    // getValue normalise the same way.
    if (!key.startsWith("-")) {
       key = "-" + key;
    }

    ArrayList validValues = null;
    // A null or empty values array leaves validValues null, which means any argument is accepted.
    if (values != null && values.length > 0) {
      validValues = new ArrayList();
      for (int i=0; i<values.length; i++) {
        validValues.add(values[i]);
      }
    }

    tokenMap.put(key, new Token(key, desc, mode, argMode, defVal, validValues));
    if (mode == REQUIRED) {
      mandatoryKey.put(key, new Boolean(true));
    }
  }


  public void setUsage(String str) {
    usage = str;
  }


  /**
   * Each line gets "%program-name%" replaced and is ended with the platform line separator.
   * replaceAll treats the program name as a regex replacement string, where $ and \ have special
   * meaning. A null or empty array leaves the usage unchanged.
   */
  public void setUsage(String[] str) {
     if (str != null && str.length > 0) {
        String lineSeparator = System.getProperty("line.separator");
        StringBuffer buff = new StringBuffer();

        for (int i=0; i<str.length; i++) {
           String line = str[i].replaceAll("%program-name%", programName);
           buff.append(line).append(lineSeparator);
        }

        usage = new String(buff);
    }
  }


  /**
   * When no usage has been set, builds one from the tokens in HashMap iteration order, which need
   * not match the order of addToken calls. The result is stored in usage, so later calls return
   * that stored string. Example: key "-t", OPTIONAL, ARG_REQUIRED, values {"plain","bold"} gives
   * "[-t plain|bold] ". Key "-d", desc "debug", OPTIONAL, ARG_OPTIONAL gives "[-d [debug]] ".
   */
  public String getUsage() {
     if (usage == null || usage.length() == 0) {
        StringBuffer buff = new StringBuffer("Usage : ");
        buff.append(programName).append(" ");
        Iterator iter = tokenMap.entrySet().iterator();

        while (iter.hasNext()) {
           Token tok = (Token)((Map.Entry)iter.next()).getValue();
           if (tok.mode == OPTIONAL) {
              buff.append("[");
           }
           buff.append(tok.key);

           if (tok.argMode == ARG_OPTIONAL || tok.argMode == ARG_REQUIRED ) {
              buff.append(" ");
              if (tok.argMode == ARG_OPTIONAL) {
                 buff.append("[");
              }
              // The argument placeholder is the list of allowed values, otherwise the description,
              // otherwise the key without its dash plus "_arg", e.g. "-x" becomes "x_arg".
              if (tok.validValues != null && tok.validValues.size() > 0) {
                 for (int i=0; i<tok.validValues.size(); i++) {
                    buff.append((String)tok.validValues.get(i));
                    if (i<tok.validValues.size()-1) {
                       buff.append("|");
                    }
                 }
              } else {
                 if (tok.desc != null && tok.desc.length() > 0) {
                    buff.append(tok.desc);
                 } else {
                    buff.append(tok.key.substring(1)).append("_arg");
                 }
              }
              if (tok.argMode == ARG_OPTIONAL) {
                 buff.append("]");
              }
           }
           if (tok.mode == JBGetopt.OPTIONAL) {
              buff.append("]");
           }
           buff.append(" ");
        }

       usage = new String(buff);
     }

     return usage;
  }


  public void parseArgs(String[] args) throws IllegalArgumentException {
    if (args != null) {
      // currentMode holds the argMode of the pending option: 0 means a new option is expected, 1
      // means an argument must follow, 2 means an argument may follow.
      int currentMode = 0;
      String curOpt = null;
      // tok is the option still waiting to be stored; an option without an argument is stored only
      // when the next option arrives or the loop ends.
      Token tok = null;
      for (int i=0; i<args.length; i++) {
        try{
          String k = args[i];
          if (currentMode == 0) {
            // No positional arguments are accepted: any word not starting with a dash in this
            // state is an error.
            if (!k.startsWith("-")) {
              throw new IllegalArgumentException(k + ":unknown option");
            } else {
              if (tok != null) {
                parsedToken.put(tok.key, tok);
              }
              tok = (Token)tokenMap.get(k);
              if (tok == null) {
                throw new IllegalArgumentException(k + ":unknown option");
              }

              currentMode = tok.argMode;
              curOpt = k;
              // Seeing the option is enough to satisfy it unless it needs an argument; then the
              // key stays in mandatoryKey until its value is read.
              if (tok.argMode != ARG_REQUIRED) {
                mandatoryKey.remove(tok.key);
              }
            }
          } else if (currentMode == 2) { // Optional argument mode
            // In optional-argument mode a dash-prefixed word starts a new option, and the previous
            // option is stored without a value. Example: for {"-d", "-p", "f"}, "-d" is stored
            // here, "-p" switches to mode 1, and "f" becomes its value.
            if (k.startsWith("-")) {
              if (tok != null) {
                parsedToken.put(tok.key, tok);
              }
              tok = (Token)tokenMap.get(k);
              if (tok == null) {
                throw new IllegalArgumentException(k + ":unknown option");
              }

              currentMode = tok.argMode;
              curOpt = k;
              if (tok.argMode != ARG_REQUIRED) {
                mandatoryKey.remove(tok.key);
              }
            } else {
              if (tok == null) {
              throw new IllegalArgumentException(k + ":unknown option");
              }
              if ( tok.validValues != null && tok.validValues.size() > 0 &&
                   !tok.validValues.contains(k) ) {
                throw new IllegalArgumentException(k + " is not a valid argument for the option "
                                                   + curOpt);
              } else {
                // Storing the value also recomputes verified for the token, and moving back to
                // mode 0 with tok cleared keeps the token from being stored twice.
                tok.setValue(new String(k));
                if (tok.mode == REQUIRED) {
                  mandatoryKey.remove(tok.key);
                }
                parsedToken.put(tok.key, tok);
                currentMode = 0;
                tok = null;
                curOpt = null;
              }
            }
          } else if (currentMode == 1) { // Argument expected
            // A required argument cannot start with a dash, so a negative number or a
            // dash-prefixed file name is rejected here.
            if (k.startsWith("-")) {
              throw new IllegalArgumentException(curOpt + " requires an argument");
            } else {
              if (tok == null) {
                throw new IllegalArgumentException(k + ":unknown option");
              }
              if ( tok.validValues != null && tok.validValues.size() > 0 &&
                   !tok.validValues.contains(k) ) {
                throw new IllegalArgumentException(k + " is not a valid argument for the option "
                                                   + curOpt);
              } else {
                tok.setValue(new String(k));
                if (tok.mode == REQUIRED) {
                  mandatoryKey.remove(tok.key);
                }
                parsedToken.put(tok.key, tok);
                currentMode = 0;
                tok = null;
                curOpt = null;
              }
            }
          }
        } catch(Exception ex) {
          throw new IllegalArgumentException(ex.getMessage());
        }
      }
      // After the last word, a pending option with no or optional argument is stored; one still
      // waiting for a required argument is an error.
      if (currentMode == 0 || currentMode == 2) {  // No more token expected or Optional argument
                             // mode
        if (tok != null) { // The current token has a valid value
          parsedToken.put(tok.key, tok);
        }
      } else if (currentMode == 1) { // An argument is still expected
        throw new IllegalArgumentException(curOpt + " requires an argument");
      }
    }

    // Only the first remaining key, in HashMap order, is reported even when several mandatory
    // options are missing.
    if (mandatoryKey.size() > 0) {
      Iterator iter = mandatoryKey.entrySet().iterator();
      throw new IllegalArgumentException(((Map.Entry)iter.next()).getKey() + " is mandatory");
    }
    // Verified that all options have a valid argument
    Iterator iter = parsedToken.entrySet().iterator();
    while (iter.hasNext()) {
      Token tok = (Token) ((Map.Entry)iter.next()).getValue();
      if (!tok.isVerified()) {
        throw new IllegalArgumentException(tok.getValue() + ":wrong argument for option " + tok.key);
      }
    }
  }


  /**
   * Answers for parsed options only, not registered defaults; a null or empty key returns true.
   */
  public boolean isPresent(String key) {
    if (key == null || key.equals("")) {
      return true;
    }

    if (!key.startsWith("-")) {
       key = "-" + key;
    }

    return (parsedToken.get(key) != null);
  }

  /**
   * Returns the parsed value when the option was given, else the registered default, else null for
   * an unknown key. An option given without its optional argument keeps whatever value its token
   * already held.
   */
  public String getValue(String key) {
    if (key == null || key.equals("")) {
      return null;
    }

    if (!key.startsWith("-")) {
       key = "-" + key;
    }

    Token tok = (Token)parsedToken.get(key);
    if (tok == null) { // not on the command line: its default value
      tok = (Token)tokenMap.get(key);
    }
    if (tok != null) {
      return tok.getValue();
    } else {
      return null;
    }
  }

  /**
   * Holds one option's definition together with its current value; the same instance serves as the
   * registered default and the parsed result.
   */
  private class Token {

    String key;
    int mode;   // REQUIRED, OPTIONAL
    int argMode;  // ARG_NONE, ARG_REQUIRED, ARG_OPTIONAL
    private String value;
    boolean verified;
    String desc;
    ArrayList validValues;

    public Token(String key, String desc, int mode, int argMode, String val, ArrayList validValues) {
      this.key = key;
      this.desc = desc;
      this.mode = mode;
      this.validValues = validValues;
      this.argMode= argMode;
      setValue(val);
    }

    boolean isVerified() {
      return verified;
    }

    String getValue() {
      return value;
    }

    /**
     * verified is true for ARG_NONE and ARG_OPTIONAL whatever the value. For ARG_REQUIRED it is
     * true only for a non-empty value, so a default of null or "" counts as unverified.
     */
    void setValue(String val) {
      value = val;
      if (argMode == ARG_NONE || argMode == ARG_OPTIONAL) {
        verified = true;
      } else if (argMode == ARG_REQUIRED && (val != null && val.length() > 0)) {
        verified = true;
      } else {
        verified = false;
      }
    }
  }

  /**
   * Registers "-p" as an optional option that takes a required argument; a null parser is ignored.
   */
  public static void addPropFileOptions(JBGetopt getopt) {
    if (getopt == null) {
      return;
    }

    getopt.addToken("p", "properties-file", OPTIONAL, ARG_REQUIRED);
  }

  /**
   * Registers the look-and-feel options; "-laf" and "-lnf" are two separate keys, and a value
   * given under one is not visible through the other. "-t" and "-font" accept only the listed
   * values.
   */
  public static void addLookAndFeelOptions(JBGetopt getopt) {

    if (getopt == null)  {
      return;
    }

    getopt.addToken("l", "language", JBGetopt.OPTIONAL, JBGetopt.ARG_REQUIRED);
    getopt.addToken("laf", "lookandfeel", JBGetopt.OPTIONAL, JBGetopt.ARG_REQUIRED);
    getopt.addToken("lnf", "lookandfeel", JBGetopt.OPTIONAL, JBGetopt.ARG_REQUIRED);
    String[] v1 = {"test", "zenvizo", "default", "sand", "artic", "jungle", "jungle2",
                   "grey", "green", "copper", "pink", "metouia", "softblue",
                   "lavender", "gold", "softgreen", "softred"};
    getopt.addToken("t", "theme", OPTIONAL, ARG_REQUIRED, v1); // for Metal
    String[] v2 = {"plain", "bold"};
    getopt.addToken("font", "font_style", OPTIONAL, ARG_REQUIRED, v2);  // for Metal or Ocean
    getopt.addToken("d", "debug", JBGetopt.OPTIONAL, JBGetopt.ARG_OPTIONAL);
  }

  /**
   * Meant to be passed to setUsage(String[]), which replaces "%program-name%" in these lines with
   * the program name.
   */
  public static String[] lookAndFeelUsage =
    {
    "    -l language        : user's preferred language. Argument must be a valid Java locale string",
    "                         default : default JVM locale",
    "    -lnf lookandfeel   : look and feel to be used for the user's interface",
    "                         value : the fully qualified name of the class implementing the pluggable",
    "                         Look And Feel, or one of the following shortcuts :",
    "                         tiny, metouia, ocean, metal, windows, motif, mac and system.",
    "                         default : tiny (i.e. TinyLookAndFeel, http://laf-home.example/java/tinylaf/)",
    "    -t theme           : (if lnf = metal) color theme to use with the Metal (Java 1.4 cross platform) look and feel",
    "                         The theme argument is ignored if a valid look and feel",
    "                         has been set.",
    "                         values : zenvizo, sand, artic, jungle, jungle2, grey, green, copper, metouia, softblue,",
    "                                  lavender, gold, softgreen, softred",
    "                         default : none",
    "    -font style        : (if lnf = metal or ocean) define the style of the font",
    "                         values : plain or bold",
    "                         default : plain",
    "    -p properties-file : Path to a properties file that defines some application behaviours",
    "                         default : file \".zenvizo/%program-name%.properties\" under Zenvizo home directory",
    "    -d [logfile]       : if '-d' is present, put debug on. (default : false)",
    "                         If logfile is present, redirect the standard error output to file logfile",
    "                         If logfile is not an absolute path, creates the log file under Zenvizo logs directory",
    "                         default log file : stderr"};

  /**
   * A one-line summary of the same options, for callers that build their own short usage line.
   */
  public static String lookAndFeelOptions = "[-l language] [-lnf lookandfeel] [-t theme] [-font plain|bold] | [-p properties-file] [-d [logfile]]";

}
