package zenvizo.util;

/**
 * This is the interface that all Version management
 * classes shall support.
 */
public interface VersionBean {
    /**
     * Name of version bean
     */
    public String getName();

    /**
     * Version-level of this bean
     */
    public int getVersion();
}
