package zenvizo.connector.cci;

/**
 * The names of the keys that a terminal record may transmit: the attention
 * keys sent to the host and the local keys the terminal engine performs.
 */
public interface KeysDefine
{
  public static final String[] allDefinedKeys = {
    "[enter]", "[clear]", "[sysreq]", "[pa1]", "[pa2]", "[pa3]",
    "[pf1]", "[pf2]", "[pf3]", "[pf4]", "[pf5]", "[pf6]", "[pf7]", "[pf8]",
    "[pf9]", "[pf10]", "[pf11]", "[pf12]", "[pf13]", "[pf14]", "[pf15]", "[pf16]",
    "[pf17]", "[pf18]", "[pf19]", "[pf20]", "[pf21]", "[pf22]", "[pf23]", "[pf24]",
    "[tab]", "[backtab]", "[home]", "[up]", "[down]", "[left]", "[right]",
    "[bof]", "[eof]", "[erasefld]", "[eraseeof]", "[reset]", "[print]"
  };
}
