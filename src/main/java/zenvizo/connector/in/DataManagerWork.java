/*
 * Work wrapper that runs the adapter's quietLoadDataManager on a work-manager thread; release does
 * nothing.
 */
package zenvizo.connector.in;

import javax.resource.spi.work.Work;

public class DataManagerWork implements Work {
	AbstractResourceAdapter resAdapt;

	public DataManagerWork(AbstractResourceAdapter ra){
		resAdapt = ra;
	}
	public void run(){
		resAdapt.quietLoadDataManager();
	}
	public void release(){}
}
