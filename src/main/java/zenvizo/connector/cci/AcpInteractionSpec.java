package zenvizo.connector.cci;

/**
 * The interaction spec of the ACP connector.
 */
public class AcpInteractionSpec extends BaseInteractionSpec
{
}
