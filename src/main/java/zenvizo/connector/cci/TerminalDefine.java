package zenvizo.connector.cci;

/**
 * Definitions shared by the terminal connectors.
 */
public interface TerminalDefine
{
  /** names of the screen colors, by their code */
  public static final String[] stringColor = {
    "BLACK", "BLUE", "RED", "PINK", "GREEN", "TURQUOISE", "YELLOW", "WHITE"
  };
}
