/*
 * Checked exception that carries no message, built only through its no-argument constructor.
 */
package zenvizo.util;

public class MalformedIPAddressException extends Exception
{
  public MalformedIPAddressException()
  {
    super();

  }

}
