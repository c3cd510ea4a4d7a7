package zenvizo.license.client;

import zenvizo.license.LicenseException;

/**
 * The client side of the licence server: a connector asks it for a licence
 * before each connection and gives the licence back when the connection ends.
 */
public interface LicenseClient
{
  /**
   * @throws Exception if the licence server cannot be reached
   */
  public void connect() throws Exception;

  /**
   * asks for a licence
   * @param timeout ms to wait for the answer
   * @return the licence granted
   * @throws LicenseException when the server refuses, its message the reason
   * @throws Exception when the server cannot be asked
   */
  public String request(int timeout) throws LicenseException, Exception;

  /**
   * gives a licence back
   */
  public void free(String license);

  /**
   * @return the licence key asked for (ra.socket, ra.object...)
   */
  public String getType();
}
