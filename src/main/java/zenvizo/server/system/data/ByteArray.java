package zenvizo.server.system.data;

import java.io.Serializable;

/**
 * The bytes of a serialized record, transformer or mapplet, as the data
 * engine manager hands them to its remote clients.
 */
public class ByteArray implements Serializable
{
}
