package zenvizo.connector;

/**
 * Marks the classes of the connectors that write a debug trace at the level
 * given with their debug writer.
 */
public interface DebugLevel
{
}
