package zenvizo.util;

/**
 * This is the base interface for comparing two versions
 * of a system.
 *
 */
public interface VersionDiff {
    /**
     * Name of base system.
     */
    public String getName();
}
