/*
 * Contract for pluggable readiness tests that turn a byte buffer into message bounds.
 */
package zenvizo.connector.in;

public interface ReadyMessageVerifier {
	public MessageTopology verify(byte [] buff) throws Exception;
}
