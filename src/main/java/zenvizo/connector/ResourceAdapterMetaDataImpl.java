/*
 * Describes the resource adapter to clients through the CCI ResourceAdapterMetaData interface.
 * Setters are package-private, so only code in this package fills in values, while the getters are
 * public. Both execute styles default to supported, and local transaction demarcation defaults to
 * unsupported.
 */
package zenvizo.connector;

import java.io.Serializable;

import javax.resource.cci.ResourceAdapterMetaData;

public class ResourceAdapterMetaDataImpl implements Cloneable, Serializable, ResourceAdapterMetaData {

	String adapterName;
	String adapterShortDescription;
	/**
	 * Static, so every instance reports the same vendor name and clone has nothing to copy for it.
	 */
	static String adapterVendorName = "Sample Vendor Inc.";
	String adapterVersion;
	String specVersion;
    String [] interactionSpecsSupported;
    boolean supportsExecuteWithInputRecordOnly=true;
    boolean supportsExecuteWithInputAndOutputRecord=true;
    boolean supportsLocalTransactionDemarcation=false;

    void setAdapterName(String v) {adapterName = v;	}
    public String getAdapterName() { return adapterName;  }
    void setAdapterShortDescription(String v) { adapterShortDescription = v; }
    public String getAdapterShortDescription() { return adapterShortDescription;  }
    public String getAdapterVendorName() { return adapterVendorName;  }
    void setAdapterVersion(String v) { adapterVersion = v; }
    public String getAdapterVersion() { return adapterVersion;  }
    void setSpecVersion(String v) { specVersion = v;     }
	public String getSpecVersion() { return specVersion;  }
	void setSupportsLocalTransactionDemarcation(boolean how) {supportsLocalTransactionDemarcation = how; }
	public boolean supportsLocalTransactionDemarcation() { return supportsLocalTransactionDemarcation; }
	void setInteractionSpecsSupported(String [] sup) { interactionSpecsSupported = sup; }
    /**
     * When nothing was set, fills in a one-element default naming SynchroInteractionSpec. The
     * array is returned directly, so a caller that modifies it changes this object's state.
     */
    public String[] getInteractionSpecsSupported() { 
		if(interactionSpecsSupported==null){
			interactionSpecsSupported=new String[1];
			interactionSpecsSupported[0]="zenvizo.connector.SynchroInteractionSpec";
		}
		return interactionSpecsSupported;
	}
	void setSupportsExecuteWithInputAndOutputRecord(boolean how) { supportsExecuteWithInputAndOutputRecord = how; }
	public boolean supportsExecuteWithInputAndOutputRecord()  { return supportsExecuteWithInputAndOutputRecord;  }
    void setSupportsExecuteWithInputRecordOnly(boolean how) { supportsExecuteWithInputRecordOnly=how;}
	public boolean supportsExecuteWithInputRecordOnly(){ return supportsExecuteWithInputRecordOnly; }

	public Object clone(){
		ResourceAdapterMetaDataImpl ramd = new ResourceAdapterMetaDataImpl();
		ramd.setAdapterName(adapterName);
		ramd.setAdapterShortDescription(adapterShortDescription);
		ramd.setAdapterVersion(adapterVersion);
		ramd.setSpecVersion(specVersion);
		ramd.setSupportsLocalTransactionDemarcation(supportsLocalTransactionDemarcation);
		// The clone receives the same array, so both objects share one list. If the array is still
		// null, the clone builds its own default on first read.
		ramd.setInteractionSpecsSupported(interactionSpecsSupported);
		ramd.setSupportsExecuteWithInputAndOutputRecord(supportsExecuteWithInputAndOutputRecord);
		ramd.setSupportsExecuteWithInputRecordOnly(supportsExecuteWithInputRecordOnly);
		return ramd;
	}
}
