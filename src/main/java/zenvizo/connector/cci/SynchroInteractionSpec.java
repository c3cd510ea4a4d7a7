package zenvizo.connector.cci;

/**
 * The interaction spec of the terminal connectors.
 */
public class SynchroInteractionSpec extends SessInteractionSpec
{
}
