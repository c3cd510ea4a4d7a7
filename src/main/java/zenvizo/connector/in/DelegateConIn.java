package zenvizo.connector.in;

import zenvizo.connector.cci.ActivationListener;

// public access to the package-private activation listener setter
public class DelegateConIn{	
	public static void setActivationListener(AbstractActivationSpec spec,ActivationListener lst){
		spec.setActivationListener(lst);
	}
}
