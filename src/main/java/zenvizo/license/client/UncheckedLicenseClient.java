package zenvizo.license.client;

/**
 * The licence client of the connectors that need no licence server: every
 * request is granted on the spot.
 */
public class UncheckedLicenseClient implements LicenseClient
{
  String type;
  int granted;

  public UncheckedLicenseClient(String type)
  {
    this.type = type;
  }

  public void connect()
  {
  }

  public synchronized String request(int timeout)
  {
    return type + "#" + (++granted);
  }

  public void free(String license)
  {
  }

  public String getType()
  {
    return type;
  }
}
