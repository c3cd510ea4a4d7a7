/*
 * Starts the configured background servers of a standalone deployment. main finds the XML
 * configuration, parses it into a JbServices object and runs this non-daemon thread. The thread
 * starts each auto-enabled external server, then sleeps forever so the process stays alive.
 */
package zenvizo.connector;

import java.io.File;
import java.util.Arrays;

import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ExternalConfig;
import zenvizo.util.FileContent;

public class ServerLauncher extends Thread {
	JbServices config;

	ServerLauncher(JbServices conf){
		config=conf;
	}
	/**
	 * @param args command line arguments <br/>
	 * Only one argument - the name of config file is supported.
	 * @throws Exception file reading exceptions and others
	 */
	public static void main(String[] args) throws Exception{
		String cfgFile=null;
		// With no argument, the file defaults to conf/jbsrv.xml under the directory named by the
		// zenvizo.base property. If the property or the file is missing, usage is printed and
		// nothing starts.
		if (args.length == 0){
			String jbase=System.getProperty("zenvizo.base");
			if(jbase==null){
				System.err.println("usage: ServerLauncher <config_file>");
				return;
			}
			File cfg=new File(jbase+File.separator+"conf"+File.separator+"jbsrv.xml");
			if(!cfg.exists()){
				System.err.println("usage: ServerLauncher <config_file>");
				return;
			}
			cfgFile=cfg.getAbsolutePath();
		}else cfgFile=args[0];
			
		System.setProperty("zenvizo.connector.standalone","true");
		
		// read and parse file
		byte[] buff = FileContent.getContent(cfgFile);
		
		XMLJava xj = new XMLJava();
		JbServices jbs=(JbServices)xj.convert(buff,new JbServices());
		
		ServerLauncher srv=new ServerLauncher(jbs);
		srv.setDaemon(false);
		srv.start();
	}
	public void run(){
		ExternalConfig [] ex = config.getExternalConfig();
		if(ex==null)return;
		// Sets the launch order; the entries must be mutually Comparable.
		Arrays.sort((Object[]) ex);

		for(int i=0;i<ex.length;i++){
			System.err.println("==> ExternalConfig "+(i+1)+" ("+ex[i].getImplementation()+") "+(ex[i].getAutoEnable()
				?"launched":"ignored"));
			try{
				if(ex[i].getAutoEnable()){
					System.err.println("\tLaunching server "+ex[i].getImplementation()+" with properties:");
					// Each implementation class needs a no-argument constructor and must extend
					// Thread. It is made a daemon so it cannot keep the JVM running by itself.
					Thread es=(Thread)Class.forName(ex[i].getImplementation()).newInstance();
					es.setDaemon(true);
					ConfigProperty.configure(es, ex[i].getConfigProperty());
					for(int j=0;j<ex[i].getConfigProperty().length;j++){
						System.err.println("\t\t"+ex[i].getConfigProperty()[j].getConfigPropertyName()+"="+ex[i].getConfigProperty()[j].getConfigPropertyValue());
					}
					es.start();
					if(ex[i].getPause() > 0 )sleep(ex[i].getPause());
				}
			}catch(Throwable t){
				System.err.println("Error while starting External Thread "+ex[i].toString());
				t.printStackTrace();
			}
		}
		
		// never terminated
		try{
			// Keeps the JVM up, since this is the only non-daemon thread started here.
			for(;;){
				sleep(10000);
			}
		}catch(Throwable t){
		}
	}
}
