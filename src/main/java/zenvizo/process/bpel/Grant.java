/*
 * Serializable bean naming an activity and branch, with the principal permissions granted for them
 * and a lastUser flag; setPrincipalPermission keeps the given array itself.
 */
package zenvizo.process.bpel;

import java.io.Serializable;

public class Grant implements Serializable {
    String activity, branch;
    boolean lastUser;
    PrincipalPermission [] principalPermission;
    public void setActivity(String val) { activity=val; }
    public String getActivity() { return activity; }
    public void setBranch(String val) { branch=val; }
    public String getBranch() { return branch; }
    public void setPrincipalPermission(final PrincipalPermission [] val) { principalPermission=val; }
    public PrincipalPermission [] getPrincipalPermission() { return principalPermission; }
    public void setLastUser(final boolean val) { lastUser=val; }
    public boolean getLastUser() { return lastUser; }
}
