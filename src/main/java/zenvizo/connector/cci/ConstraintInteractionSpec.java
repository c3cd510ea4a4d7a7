package zenvizo.connector.cci;

/**
 * The interaction spec of the native connectors.
 */
public class ConstraintInteractionSpec extends SessInteractionSpec
{
}
