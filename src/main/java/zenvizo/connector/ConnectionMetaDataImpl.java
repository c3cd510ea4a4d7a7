package zenvizo.connector;

import javax.resource.cci.ConnectionMetaData;

/**
 * What a connection tells of its EIS and of the user it is connected as.
 */
public class ConnectionMetaDataImpl implements ConnectionMetaData
{
  String eisProductName;
  String eisProductVersion;
  String userName;
  AbstractManagedConnection mc;

  public ConnectionMetaDataImpl(String eisProductName, String eisProductVersion, AbstractManagedConnection mc)
  {
    this.eisProductName = eisProductName;
    this.eisProductVersion = eisProductVersion;
    this.mc = mc;
  }

  public String getEISProductName() { return eisProductName; }
  public String getEISProductVersion() { return eisProductVersion; }

  public void setUserName(String userName) { this.userName = userName; }
  public String getUserName() { return userName; }
}
