package zenvizo.process.bpel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Implementation of the BPEL security element
 */
public class Security implements Serializable {
	Grant grant[];

	/**
	 * Setter for grant property
	 * 
	 * @param val
	 *            - the grant value
	 */
	public void setGrant(Grant[] val) {
		grant = val;
	}

	/**
	 * Getter for grant property
	 * 
	 * @return the grant value
	 */
	public Grant[] getGrant() {
		return grant;
	}

	/**
	 * Get a grant using the activity and the branch as key
	 * 
	 * @param act
	 *            - the activity
	 * @param br
	 *            - the branch
	 * @return the grant descriptor
	 */
	public Grant getGrant(String act, String br) {
		if (grant != null) {
			for (int i = 0; i < grant.length; i++) {
				if (act.equals(grant[i].getActivity())) {
					String branch = grant[i].getBranch();
					if (branch == null) {
						if (br == null)
							return grant[i];
					} else if (branch.equals(br)) {
						return grant[i];
					}
				}
			}
		}
		return null;
	}

	/**
	 * Get the principals to ba agents and managers when the process is loaded
	 */
	public void prepare() {
		if (grant == null)
			return;

		ArrayList<String> mgrs = new ArrayList<String>();

		// Detect the managers in all workflow tasks
		for (int i = 0; i < grant.length; i++) {
			PrincipalPermission pp[] = grant[i].getPrincipalPermission();
			if (pp != null) {
				for (int j = 0; j < pp.length; j++) {
					String perm = pp[j].getPermission();
					if (perm != null && perm.indexOf("M") != -1) {
						String princ = pp[j].getPrincipal();
						if (princ != null && !mgrs.contains(princ))
							mgrs.add(princ);
					}
				}
			}
		}
		// By default "system" is a manager for all
		if (!mgrs.contains("system"))
			mgrs.add("system");

		// Add the manager to all the agents
		int sz = mgrs.size();
		for (int i = 0; i < sz; i++) {
			String princ = mgrs.get(i);
			for (int j = 0; j < grant.length; j++) {
				PrincipalPermission pp[] = grant[j].getPrincipalPermission();
				if (pp != null) {
					boolean found = false;
					for (int k = 0; k < pp.length; k++) {
						if (princ.equals(pp[k].getPrincipal())) {
							String perm = pp[k].getPermission();
							if (perm == null) {
								pp[k].setPermission("M");
							} else if (perm.indexOf("M") == -1) {
								pp[k].setPermission(perm + "M");
							}
							found = true;
							break;
						}
					}
					if (!found) {
						PrincipalPermission newpp[] = new PrincipalPermission[pp.length + 1];
						System.arraycopy(pp, 0, newpp, 0, pp.length);
						PrincipalPermission mp = new PrincipalPermission();
						mp.setPrincipal(princ);
						mp.setPermission("M");
						newpp[pp.length] = mp;
						grant[j].setPrincipalPermission(newpp);
					}
				}
			}
		}
	}
}
