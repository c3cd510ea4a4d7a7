package zenvizo.connector.cci;

/**
 * The interaction spec of the Object connector: the function names the Java
 * call to run.
 */
public class ObjectInteractionSpec extends BaseInteractionSpec
{
}
