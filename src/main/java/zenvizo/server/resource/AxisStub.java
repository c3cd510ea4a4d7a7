package zenvizo.server.resource;

/**
 * The web service clients that the server hands to the processes: Axis
 * client stubs, configured by the process (user, password, timeout).
 */
public abstract class AxisStub extends org.apache.axis.client.Stub
{
}
