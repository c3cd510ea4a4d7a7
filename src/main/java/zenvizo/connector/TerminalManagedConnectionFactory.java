package zenvizo.connector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.ResourceAllocationException;

import zenvizo.connector.convert.SequenceTree;
import zenvizo.connector.convert.SetupTerminal;
import zenvizo.connector.data.ScreenManager;
import zenvizo.util.FileContent;
import zenvizo.util.Propertization;
import zenvizo.util.Serialization;
import zenvizo.util.URLParser;

/**
 * Essta clase se usa para instanciar una factoria de conexiones con terminales.
 * Normalmente esta clase es instanciada por nuestro servidor de aplicaciones,
 * aunque para obtener los metadatos podemos instanciarlo nosotros mismos desde un cliente.
 */
public class TerminalManagedConnectionFactory extends AbstractTerminalManagedConnectionFactory {
	
	boolean createDone=false;
	transient boolean useQualifiersEvaluated=false;
	Exception screenManagerError;
	
	/**
	 * Establecemos la URL a la que atacara nuestro terminal. La notacion es la siguiente:
	 * <b>tn3270</b>://host:port<br>
	 * <br>
	 * <ul>
	 * <li> tn3270 usa telnet 3270
	 * <li> tnvip usa telnet VIP
	 * <li> telnet usa telnet genérico
	 * <li> serial usa un puerto serie
	 * </ul>
	 * 
	 * @param url URL de conexion
	 */
	public void setConnectionURL(java.lang.String url) {
		
		super.setConnectionURL(url);
		
		String accessClassName = null;
		String proto = ((URLParser)conInfo.getExtraProperty("parsedURL")).getProtocol();
		if (proto.equals("tn3270")) {
			// TN3270
			accessClassName = "zenvizo.connector.io.TnClient";
			screenType = "IBM-3278-2-E";
		} else if (proto.equals("tnvip")) {
			// TNVIP
			accessClassName = "zenvizo.connector.io.TnClient";
			screenType = "VIP-7700";
		} else if (proto.equals("telnet")) {
			// TELNET
			screenType = "VT320";
			accessClassName = "zenvizo.connector.io.TnClient";			
		} else if (proto.equals("serial")) {
			// SERIAL
			screenType = "VT320";
			accessClassName = null;
		} else {
			throw new IllegalArgumentException(proto);
		}
		if (conInfo.getProperty("screenType")==null) 
			conInfo.putProperty("screenType", screenType);
		try {
			accessClass = (accessClassName == null) ? null : Class.forName(accessClassName);
		} catch (ClassNotFoundException ex) {
			throw new IllegalArgumentException(accessClassName);
		}
		conInfo.putExtraProperty("accessClass", accessClass);
	}
	
	/**
	 * Crea una factoria de conexiones. Sse hace automaticamente con el servidor y no desde el cliente.
	 */
	public Object createConnectionFactory() throws ResourceException {
		prepareCreateConnectionFactory();
		loadDataManager();
		String st = conInfo.getProperty("screenType");
		if (st!=null && st.startsWith("IBM-3287"))
			return new PrinterConnectionFactory (cmgr, this);
		else
			return new TerminalConnectionFactory (cmgr, this);
	}
	
	/**
	 * Crea una factoria de conexiones. Sse hace automaticamente con el servidor y no desde el cliente.
	 * 
	 * @param cmgr ConnectionManager
	 */
	public Object createConnectionFactory(ConnectionManager cmgr) throws ResourceException {
		loadDataManager();
		String st = conInfo.getProperty("screenType");
		if (st!=null && st.startsWith("IBM-3287"))
			return new PrinterConnectionFactory (cmgr, this);
		else
			return new TerminalConnectionFactory (cmgr, this);
	}
	
	/**
	 * Nombre del dispositivo lógico.<br>
	 * <br>
	 * ajuste por defecto: ninguno<br>
	 * <br>
	 * @param d java.lang.String
	 */
	public void setDeviceName(java.lang.String d) {
		if (d!=null && d.trim().length()>0) conInfo.putProperty("deviceName", d);
	}
	
	/**
	 * Nombre del dispositivo lógico.<br>
	 * <br>
	 * ajuste por defecto: ninguno<br>
	 * <br>
	 * @return java.lang.String
	 */
	public java.lang.String getDeviceName() {
		return conInfo.getProperty("deviceName");
	}
	
	/**
	 * TIpo de terminal. Prefijos soportados:
	 * <ul>
	 * <li> IBM-3278<br>
	 * <li> IBM-3287<br>
	 * <li> VIP77<br>
	 * <li> DKU7<br>
	 * <li> VIP78<br>
	 * <li> VT<br>
	 * </ul>
	 * 
	 * @param st java.lang.String
	 */
	public void setScreenType(java.lang.String st) {
		boolean ok=false;
		if (st!=null && st.trim().length()>0) {
			if (st.startsWith("IBM-3278")) {
				ok=true;
			} else if (st.startsWith("IBM-3287")) {
				ok=true;
			} else if (st.startsWith("VIP77")) {
				ok=true;
			} else if (st.startsWith("DKU7")) {
				ok=true;
			} else if (st.startsWith("VIP78")) {
				ok=true;
			} else if (st.startsWith("VT")) {
				ok=true;
			}
			if (!ok) throw new IllegalArgumentException(st);
			screenType = st;
			conInfo.putProperty("screenType", st);
		}
	}
	
	/**
	 * TIpo de terminal.
	 * 
	 * @return java.lang.String
	 */
	public java.lang.String getScreenType() {
		return conInfo.getProperty("screenType");
	}
	
	/**
	 * Conjunto de caracteres a usar
	 * 
	 * @param cs java.lang.String
	 */
	public void setCharacterSet(java.lang.String cs) {
		if (cs!=null && cs.trim().length()>0)
			conInfo.putProperty("characterSet", cs);
	}
	
	/**
	 * Conjunto de caracteres a usar
	 * 
	 * @return java.lang.String
	 */
	public java.lang.String getCharacterSet() {
		return conInfo.getProperty("characterSet");
	}
	
	/**
	 * TerminalDescription se deja en blanco para usar su set predefinido.<br>
	 * 
	 * @param td java.lang.String
	 */
	public void setTerminalDescription(java.lang.String td) {
		if (td!=null && td.trim().length()>0)
			conInfo.putProperty("terminalDescription", td);
	}
	
	/**
	 * TerminalDescription se deja en blanco para usar su set predefinido.<br>
	 * 
	 * @return java.lang.String
	 */
	public java.lang.String getTerminalDescription() {
		return conInfo.getProperty("terminalDescription");
	}
	
	/**
	 * Fichero con la definicion de los pulses de teclas.<br>
	 * 
	 * @param km java.lang.String
	 */
	public void setKeyMap(java.lang.String km) {
		if (km!=null && km.trim().length()>0)
			conInfo.putProperty("keyMap", km);
	}
	
	/**
	 * Fichero con la definicion de los pulses de teclas.<br>
	 * 
	 * @return java.lang.String
	 */
	public java.lang.String getKeyMap() {
		return conInfo.getProperty("keyMap");
	}
	
	/**
	 * Modo de procesado de los Caracteres de Control en el Atributo.
	 * 
	 * @param s String
	 */
	public void setAcsProcessing(String s) {
		if (s!=null && s.trim().length()>0) conInfo.putExtraProperty("processAcs", s);			
	}
	
	/**
	 * Modo de procesado de los Caracteres de Control en el Atributo.
	 * 
	 * @return String
	 */
	public String getAcsProcessing() {
		return (String)conInfo.getExtraProperty("processAcs");
	}
	
	/**
	 * Activa o desactiva el modo video.<br>
	 * 
	 * @param videoMode java.lang.Boolean
	 */
	public void setVideoMode(java.lang.Boolean videoMode) {
		conInfo.putExtraProperty("videoMode", videoMode);
	}
	
	/**
	 * Determinacion del modo Video.<br>
	 * 
	 * @return java.lang.Boolean
	 */
	public java.lang.Boolean getVideoMode() {
		return (Boolean)conInfo.getExtraProperty("videoMode");
	}

	/**
	 * Longitud de pagina.<br>
	 * 
	 * @param pl java.lang.Integer
	 */
	public void setPageLength(java.lang.Integer pl) {
		if (pl!=null) conInfo.putProperty("pageLength", pl.toString());
	}
	
	/**
	 * Longitud de pagina.<br>
	 * 
	 * @return java.lang.Integer
	 */
	public java.lang.Integer getPageLength() {
		return Integer.valueOf(conInfo.getProperty("pageLength"));
	}

	/**
	 * Establece el repositorio de recursos, relativo al classloader de esta clase,
	 * y carga el gestor de datos si se indica uno.<br>
	 * <br>
	 * ajuste por defecto: data.
	 * 
	 * @param s path to resources
	 */
	public void setRepository(String s) {
		super.setRepository(s);
		try {
			if (s!=null && s.length()>0) loadDataManager();
		} catch (Throwable x) {
			x.printStackTrace();
		}
	}
	
	public ManagedConnection createManagedConnection(javax.security.auth.Subject subject, javax.resource.spi.ConnectionRequestInfo info) throws ResourceException {
		String screenClassName =null;
		synchronized (this) {
			if (!createDone) {
				String st = conInfo.getProperty("screenType");
				if (st.startsWith("IBM-3278")) {
					screenClassName = "zenvizo.connector.convert.Ibm3278";
				} else if (st.startsWith("IBM-3287")) {
					screenClassName = "zenvizo.connector.convert.Ibm3287";
				} else if (st.startsWith("VIP77")) {
					screenClassName = "zenvizo.connector.convert.Vip7700";				
				} else if (st.startsWith("DKU7")) {
					screenClassName = "zenvizo.connector.convert.Vip7700";				
				} else if (st.startsWith("VIP78")) {
					screenClassName = "zenvizo.connector.convert.Vip7800";				
				} else if (st.startsWith("VT")) {
					screenClassName = "zenvizo.connector.convert.DecVt";
				} else {
					throw new IllegalArgumentException(st);
				}
				try {
					screenClass = Class.forName(screenClassName);
				} catch (ClassNotFoundException sx) {
					throw new IllegalArgumentException(screenClassName);
				}
				conInfo.putExtraProperty("screenClass", screenClass);

				ClassLoader cl = (ClassLoader)conInfo.getExtraProperty("classLoader");
				if (cl==null) cl = this.getClass().getClassLoader();
				String repository = conInfo.getProperty("repository");
				if (repository==null || repository.length()==0) repository = "data";
				if ((st = conInfo.getProperty("keyMap"))!=null && st.length()!=0) {
					byte[] buff;
					if ("zenvizo/connector/convert/keys.as400.ser".equals(st)) {
						try {
							buff = FileContent.getContent (cl.getResourceAsStream(st));
						} catch (IOException ioe) {
							buff = null;
						}
					} else
						buff = FileContent.getResourceContent(repository, st, cl);
					InputStream in = null;
					if (buff==null) throw new ResourceAdapterInternalException(st+": keymap file not found");
					Map k=null;
					try {
						k = (Map)Serialization.getBufferedObject(buff);
					} catch (Exception xxx) {
						try {
							k = new java.util.Properties();
							in = new ByteArrayInputStream(buff);
							((java.util.Properties)k).load(in);
						} catch (Exception err) {
							ResourceAdapterInternalException rae = new ResourceAdapterInternalException(err.getMessage());
							rae.setLinkedException(err);
							throw rae;
						}
					}
					Iterator it = k.keySet().iterator();
					HashMap key = new HashMap();
					// Las claves se guardan entre corchetes
					while (it.hasNext()) {
						Object l = it.next();
						Object o = k.get(l);
						String s = "[" + (String)l + "]";
						key.put (s,o);
					}
					conInfo.putExtraProperty("keyMap", key);
				} else {
					if (screenClassName.equals("zenvizo.connector.convert.DecVt")) {
						conInfo.putExtraProperty("keyMap", zenvizo.connector.convert.DecVt.getDefaultKeys());
					} else if (screenClassName.equals("zenvizo.connector.convert.Vip7700")) {
						conInfo.putExtraProperty("keyMap", zenvizo.connector.convert.Vip7700.getDefaultKeys());
					}
				}
				String licType = screenClassName.substring(screenClassName.lastIndexOf('.'));
				
				if ((st = conInfo.getProperty("terminalSetup"))!=null && st.length()!=0) {
					byte[] buff = FileContent.getResourceContent(repository, st, cl);
					if (buff==null) throw new ResourceAdapterInternalException(st+": Terminal Setup file not found");
					try {
						SetupTerminal setup = (SetupTerminal)Serialization.getBufferedObject(buff);
						conInfo.putExtraProperty("terminalSetup", setup);
					} catch (Exception err) {
						try {
							ByteArrayInputStream basi = new ByteArrayInputStream (buff);
							java.util.Properties k = new java.util.Properties ();
							k.load (basi);
							SetupTerminal setup = new SetupTerminal ();
							Propertization.load (setup, k);
							conInfo.putExtraProperty("terminalSetup", setup);
						} catch (Exception xxx) {
							ResourceAdapterInternalException rae = new ResourceAdapterInternalException(xxx.getMessage());
							rae.setLinkedException (xxx);
							throw rae;
						}
					}
				} else {
					if (screenClassName.equals("zenvizo.connector.convert.Ibm3278")) {
						conInfo.putExtraProperty("terminalSetup", zenvizo.connector.convert.Ibm3278.getDefaultSetupTerminal());
					} else if (screenClassName.equals("zenvizo.connector.convert.Ibm3287")) {
						conInfo.putExtraProperty("terminalSetup", zenvizo.connector.convert.Ibm3287.getDefaultSetupTerminal());
					} else if (screenClassName.equals("zenvizo.connector.convert.DecVt")) {
						conInfo.putExtraProperty("terminalSetup", zenvizo.connector.convert.DecVt.getDefaultSetupTerminal());
					} else if (screenClassName.equals("zenvizo.connector.convert.Vip7700")) {
						conInfo.putExtraProperty("terminalSetup", zenvizo.connector.convert.Vip7700.getDefaultSetupTerminal());
					}
				}
				if ((st = conInfo.getProperty("terminalDescription"))!=null && st.length()!=0) {
					byte[] buff = FileContent.getResourceContent(repository, st, cl);
					if (buff==null) throw new ResourceAdapterInternalException(st+": Terminal Description file not found");
					try {
						SequenceTree stree = new SequenceTree (new ByteArrayInputStream(buff));
						conInfo.putExtraProperty("terminalDescription", stree);
					} catch (Exception err) {
						ResourceAdapterInternalException rae = new ResourceAdapterInternalException(err.getMessage());
						rae.setLinkedException (err);
						throw rae;
					}
				} else {
					if (screenClassName.equals("zenvizo.connector.convert.Ibm3278")) {
						conInfo.putExtraProperty("terminalDescription", zenvizo.connector.convert.Ibm3278.getDefaultTerminalDescription());
					} else if (screenClassName.equals("zenvizo.connector.convert.Ibm3287")) {
						conInfo.putExtraProperty("terminalDescription", zenvizo.connector.convert.Ibm3287.getDefaultTerminalDescription());
					} else if (screenClassName.equals("zenvizo.connector.convert.DecVt")) {
						conInfo.putExtraProperty("terminalDescription", zenvizo.connector.convert.DecVt.getDefaultTerminalDescription());
					} else if (screenClassName.equals("zenvizo.connector.convert.Vip7700")) {
						conInfo.putExtraProperty("terminalDescription", zenvizo.connector.convert.Vip7700.getDefaultTerminalDescription());
					}
				}
				manageLicense("ra"+licType, info);
				createDone=true;
			}
		}
		if (screenManager==null) {
			loadDataManager();
		}
		return super.createManagedConnection(subject, info);
	}
	
	synchronized void loadDataManager() throws ResourceAllocationException {
		if (useQualifiersEvaluated) return;
		ClassLoader oldcl = null, cl;
		cl = (ClassLoader)conInfo.getExtraProperty("classLoader");
		if (cl!=null && switchClassLoaders) {
			try {
				oldcl = Thread.currentThread().getContextClassLoader();
				Thread.currentThread().setContextClassLoader(cl);
			} catch (Throwable x) {
				oldcl = null;
			}
		}
		try {
			String repository = conInfo.getProperty("repository");
			if (repository==null) repository="data";
			cl = (ClassLoader)conInfo.getExtraProperty("classLoader");
			if (cl==null) {
				cl = this.getClass().getClassLoader();
				conInfo.putExtraProperty("classLoader", cl);
			}
			if (FileContent.getResourceContent(repository, "dataManager.properties", cl)!=null) {
				screenManager = new ScreenManager();
				screenManager.setAbstractManagedConnectionFactory(this);
				screenManager.setConnectionInfo(conInfo);
				// Si se pide el level del dbg por la URI
				try {
					URLParser dbg = (URLParser)conInfo.getExtraProperty("debugURL");
					int dlevel = Integer.parseInt(dbg.getAnchor());
					screenManager.setDebugLevel (dlevel);
				} catch (Exception notspecified) {
					/*nop*/
				}
				screenManager.enable();
			}
		} catch (ResourceAllocationException e) {
			e.printStackTrace();
			screenManagerError = e;
			throw e;
		} finally {
			if (oldcl!=null) Thread.currentThread().setContextClassLoader(oldcl);
		}
		useQualifiersEvaluated = true;
	}
	
	ScreenManager getScreenManager() {
		if (screenManager==null) {
			try {
				loadDataManager();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return screenManager;
	}
}
