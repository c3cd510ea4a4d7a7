/*
 * A checked exception that can carry a second throwable, set at construction or later. When that
 * throwable is not null, toString appends its own string after a space.
 */
package zenvizo.util;

public class DeploymentException extends Exception {
    
    /**
     * Stays null unless supplied, and getLinkedException returns it exactly as set.
     */
    Throwable linkedException;
        
    public DeploymentException() {
    }
    
    public DeploymentException(String s) {
        super(s);
    }    
    
    public DeploymentException(String s, Throwable linked) {
        super(s);
        linkedException = linked;
    }

    public Throwable getLinkedException() {
        return linkedException;
    }
    
    public void setLinkedException(Throwable ex) {
        linkedException = ex;
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        if (linkedException != null) {
            sb.append(' ').append(linkedException.toString());
        }
        return sb.toString();
    }
}
