package zenvizo.process.bpel;

/**
 * Implentation of the BPEL Reporter element
 */
public class Reporter {
	/** Generate message reporting never */
	public final static int FIRE_NEVER = 0;
	/** Generate message report at start */
	public final static int FIRE_START = 1;
	/** Generate message report at end */
	public final static int FIRE_END = 2;
	/** Generate message report at fault */
	public final static int FIRE_FAULT = 4;
	/** Generate message report at compensation */
	public final static int FIRE_COMPENSATE = 8;

	int fireType;
	String reporterName;
	String filter;

	/**
	 * Setter for fireType property
	 * 
	 * @param val
	 *            - the fireType value
	 */
	public void setFireType(int val) {
		fireType = val;
	}

	/**
	 * Getter for fireType property
	 * 
	 * @return the fireType value
	 */
	public int getFireType() {
		return fireType;
	}

	/**
	 * Setter for filter property
	 * 
	 * @param val
	 *            - the filter value
	 */
	public void setFilter(String val) {
		filter = val;
	}

	/**
	 * Getter for filter property
	 * 
	 * @return the filter value
	 */
	public String getFilter() {
		return filter;
	}

	/**
	 * Setter for reporterName property
	 * 
	 * @param val
	 *            - the reporterName value
	 */
	public void setReporterName(String val) {
		reporterName = val;
	}

	/**
	 * Getter for reporterName property
	 * 
	 * @return the reporterName value
	 */
	public String getReporterName() {
		return reporterName;
	}

}
