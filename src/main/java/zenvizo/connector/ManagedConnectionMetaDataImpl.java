package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionMetaData;

/**
* ManagedConnectionMetaDataImpl is the information about backend EIS instance 
* (corresponding to an MCF instance).
*
*/
public class ManagedConnectionMetaDataImpl implements ManagedConnectionMetaData
{
/**
* Name of the EIS (backend) product
*/
String EISProductName ;

/**
* Version of the EIS (backend) product
*/
String EISProductVersion ;

/**
* an int value indicating the limit on the maximum number of active 
* concurrent connections that an EIS instance can support across client 
* applications, default value= 1024
*/
int maxConnections = 1024 ;

/**
* Name of the user
*/
String userName ;

/**
* Name of the source or destination
*/
String deviceName;

void setEISProductName(String v){ EISProductName = v ; }


/**
* Return the name of the EIS this ManagedConnection is connected to.
* 
* @return product name of the EIS
*/
public String getEISProductName() throws ResourceException
{ 
	return EISProductName ;
}

void setEISProductVersion(String v){ EISProductVersion = v ; }

/** 
* Return the version of the EIS this ManagedConnection is connected to.
* 
* @return product version of the EIS
*/
public String getEISProductVersion() throws ResourceException
{ 
	return EISProductVersion ;
}

void setMaxConnections(int v){ maxConnections = v ; }

/**
* Return the maximum limit on number of active concurrent connections.
* 
* @return maximum limit for number of active concurrent connections
*/
public int getMaxConnections() throws ResourceException
{ 
	return maxConnections ;
}

void setUserName(String v){ userName = v ; }

/**
* Return the name of the user associated with this ManagedConnection instance.
* 
* @return name of the user
*/
public String getUserName() throws ResourceException
{ 
	return userName ;
}

void setDeviceName(String v){ deviceName = v ; }

/**
* Return the name of the device associated with this ManagedConnection instance.
* 
* @return name of the device
*/
public String getDeviceName()
{ 
	return deviceName ;
}
}
