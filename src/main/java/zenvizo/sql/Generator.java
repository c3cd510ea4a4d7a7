package zenvizo.sql;

import java.io.File;
import java.util.HashMap;

import javax.ejb.SessionBean;

/**
 * Interface for a session bean that generates EJB code.
 * The settings must be made before calling generate().
 */

public interface Generator extends SessionBean
{
    //Create params:
    int ENTITY=1,
        SESSION=2;

    int JRMP=1,
        IIOP=2,
        ACP=4;

    /**
     * Parameterized creator
     */
    public void ejbCreate(EjbDescr descr);


    /**
     * Creator from a protocol
     */
    public void ejbCreate(String protocol, boolean firstInAcpService);

    public void setWorkingDirectory(File dir);
    public void setDestinationDirectory(File dir);
    
    public void setCleanup(boolean cleanup);


    /**
     * Runs the generation.
     */
    public HashMap generate()
        throws Exception;


    /**
     * Name of the generated JAR file
     */
    public String getGeneratedJarFileName();


    public String[] getColumnSqlTypes();
    public String[] getColumnJavaTypes();
}
