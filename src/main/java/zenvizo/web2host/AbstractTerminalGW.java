package zenvizo.web2host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;
import javax.resource.cci.Record;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceWarning;
import javax.sql.DataSource;

import zenvizo.connector.cci.PrtIndexedRecord;
import zenvizo.connector.cci.PrtList;
import zenvizo.connector.cci.StateConnectionSpec;
import zenvizo.connector.cci.SynchroInteractionSpec;
import zenvizo.connector.cci.TermField;
import zenvizo.connector.cci.TermIndexedRecord;
import zenvizo.connector.cci.TermMetaData;
import zenvizo.connector.cci.TerminalDefine;
import zenvizo.connector.cci.TerminalRecordUtility;
import zenvizo.connector.convert.KeyboardInhibitedWarning;
import zenvizo.util.StringParser;

public abstract class AbstractTerminalGW extends Printings implements TGWDefine, TerminalDefine, TriggerAction {

	int[][] tabJump=new int[2][10];
	ConnectionFactory cf;
	DataSource dataSource;
	protected Connection connexion;
	Interaction interaction;
	RecordFactory rf;
	Hashtable env;
	protected Context ctx;
	String kr,lastKr;
	protected TermIndexedRecord tirIn,tirOut,psrOut,dumbOut,lastTirIn;
	protected TermIndexedRecord initialScreen;
	TermIndexedRecord realScreen;
	boolean lastTypedIsTir;
	SynchroInteractionSpec spec;
	int timeout;
	char separator='|';
	String separatorString="|";
	char separator2='\u001F';
	String separatorString2="\u001F";
	int tow=-1;
	boolean upperCase=false;
	boolean trimString=false;
	ArrayList actions=null;
	HashMap keyMap=null;

	protected String Channel;
	protected String Token;
	int Station;
	String dataSentToHost;

	protected boolean flagBreak=false;
	protected boolean flagDisconnect=false;
	protected boolean flagGetHams=false;
	protected boolean flagGetDescr=false;
	protected boolean flagEndClient=false;

	boolean processTrigger=true;	

	ResourceWarning resourceWarning;

// Stats variables
	long connexionTime=0;
	long sendTime=0;
	long receiveTime=0;
	long startingTime=0;
	long parseTime=0;
	long screenTime=0;


	StringBuffer remappedKeys;

	/**
	 * HashMap used to map HLL key codes (such as "@E") to connector key names
	 */
	public static HashMap hll2key=new HashMap();

	static String lock;
	static short count;

	static {
		hll2key.put("@E","[enter]");
		hll2key.put("@1","[pf1]");
		hll2key.put("@2","[pf2]");
		hll2key.put("@3","[pf3]");
		hll2key.put("@4","[pf4]");
		hll2key.put("@5","[pf5]");
		hll2key.put("@6","[pf6]");
		hll2key.put("@7","[pf7]");
		hll2key.put("@8","[pf8]");
		hll2key.put("@9","[pf9]");
		hll2key.put("@a","[pf10]");
		hll2key.put("@b","[pf11]");
		hll2key.put("@c","[pf12]");
		hll2key.put("@d","[pf13]");
		hll2key.put("@e","[pf14]");
		hll2key.put("@f","[pf15]");
		hll2key.put("@g","[pf16]");
		hll2key.put("@h","[pf17]");
		hll2key.put("@i","[pf18]");
		hll2key.put("@j","[pf19]");
		hll2key.put("@k","[pf20]");
		hll2key.put("@l","[pf21]");
		hll2key.put("@m","[pf22]");
		hll2key.put("@n","[pf23]");
		hll2key.put("@o","[pf24]");
		hll2key.put("@C","[clear]");
		hll2key.put("@R","[reset]");
		hll2key.put("@x","[pa1]");
		hll2key.put("@y","[pa2]");
		hll2key.put("@z","[pa3]");
		hll2key.put("@P","[print]");
		hll2key.put("@U","[up]");
		hll2key.put("@V","[down]");
		hll2key.put("@L","[left]");
		hll2key.put("@Z","[right]");
		hll2key.put("@0","[home]");
		hll2key.put("@T","[tab]");
		hll2key.put("@B","[backtab]");
		hll2key.put("@","[backspace]");
		hll2key.put("@I","[insert]");
		hll2key.put("@D","[delete]");

		hll2key.put("$*$BRK","[break]");
		hll2key.put("$*$DIS","[break]");				
		hll2key.put("@S@x","[dup]");
		hll2key.put("@S@y","[fieldmark]");

		hll2key.put("@A@L","");
		hll2key.put("@A@Z","");
		hll2key.put("@A@F","[erinp]");
		hll2key.put("@A@H","[sysreq]");
		hll2key.put("@A@Q","[attn]");
		hll2key.put("@A@R","");				
		hll2key.put("@A@z","");				
		hll2key.put("@A@y","");				

		hll2key.put("@-","[pageup]");
		hll2key.put("@+","[pagedn]");								
		lock=new String();
		count=0;
	}

	/**
	 * Constructor : initialize properties
	 */
	public AbstractTerminalGW() {		
		remappedKeys=new StringBuffer("");
		startingTime=System.currentTimeMillis();
	}

	String errorMessage="";
	boolean internalPrinting=false;
	boolean enablePrintings=true;
	ArrayList printings=new ArrayList();
	String printDir,connectorType;
	int currentLine=0;	

	boolean forwardPrintings=true;	

 
	/**
	 * Gets the connection to the host
	 */
	public void connect() throws ResourceException {
		long t=System.currentTimeMillis();	
		String jndi="java:comp/env/eis/connector";
		if (Channel!=null && Channel.length()!=0) {
			jndi="java:comp/env/eis/"+Channel;
		}
		try {
			if (cf==null) {				
				if (ctx==null) {
					ctx=new InitialContext();				
				}
				// if not found in the component environment, fall back to the global name
				try{
					cf=(ConnectionFactory) ctx.lookup(jndi);					
				} catch (NamingException nx) {
					cf=null;
				}
				if (cf==null) {
					jndi="eis/connector";
					if (Channel!=null && Channel.length()!=0) {
						jndi="eis/"+Channel;
					}
					cf = (ConnectionFactory) ctx.lookup(jndi);
				}
			}
			if (Token!=null && Token.length()!=0) {
			  StateConnectionSpec scs=new StateConnectionSpec();
			  scs.setStateName(Token);
			  connexion = cf.getConnection(scs);
			} else {
  			  connexion = cf.getConnection();
			}

			connectorType=connexion.getMetaData().getEISProductName();
			int pos;
			if ((pos=connectorType.indexOf(' '))>0) {
				connectorType=connectorType.substring(0,pos);			
			}
			if ("tnvip".equals(connectorType)) {
				internalPrinting=true;
				if (forwardPrintings) {
					internalPrinting=false;
				}
			} else if ("tn3270".equals(connectorType)) {
				internalPrinting=false;
			} else if ("telnet".equals(connectorType)) {
				enablePrintings=false;	
			}
			interaction = connexion.createInteraction();
			rf = cf.getRecordFactory();
       		spec = new SynchroInteractionSpec();
       		tirIn=(TermIndexedRecord)rf.createIndexedRecord("");
      		spec.setFunctionName("extractFields");
       		spec.setInteractionVerb(SynchroInteractionSpec.SYNC_RECEIVE);
       		interaction.execute(spec,null,tirIn);

			if (Token==null || Token.length()==0) {				
				byte[] uid=new byte[8];
				new SecureRandom().nextBytes(uid);
				StringBuffer sb=new StringBuffer();
				for (int i=0;i<uid.length;i++) {
					String hex=Integer.toHexString(uid[i]&0xFF);
					if (hex.length()==1) {
						sb.append('0');
					}
					sb.append(hex);
				}
				Token=sb.toString();
			}
       		dumbOut=(TermIndexedRecord)rf.createIndexedRecord("");
       		try { 
           		realScreen=(TermIndexedRecord)rf.createIndexedRecord("");
          		spec.setFunctionName("extractSQ");
           		spec.setInteractionVerb(SynchroInteractionSpec.SYNC_RECEIVE);
           		interaction.execute(spec,null,realScreen);
       		} catch (ResourceException re) {
       			realScreen=null;
       		} 
       		psrOut=(TermIndexedRecord)rf.createIndexedRecord("");
      		spec.setFunctionName("extractScreen");
       		spec.setInteractionVerb(SynchroInteractionSpec.SYNC_RECEIVE);
       		interaction.execute(spec,null,psrOut);
       		if (realScreen!=null) {
       			psrOut.set(0,TerminalRecordUtility.getScreen(realScreen));       		
       		}
       		initialScreen=(TermIndexedRecord)rf.createIndexedRecord("");
       		spec.setFunctionName("extractFields");
       		interaction.execute(spec,null,initialScreen);

       		TermIndexedRecord tir=(TermIndexedRecord)rf.createIndexedRecord("");
       		spec.setFunctionName("info");
       		interaction.execute(spec,null,tir);
       		for (int i=0;i<tir.size();i++) {
       			String lab=tir.getMetaData().getName(i);
       			String val=(String)tir.get(i);
       			if (val==null) {
       				val="";
       			}
       			cnxProperty.put(lab,val);
       		}
		} catch (javax.naming.NamingException e) {
			ResourceException re=new ResourceException(e.getMessage());
			re.setLinkedException(e);
			throw re;
		} catch (Exception e) {
			e.printStackTrace();
			ResourceException re=new ResourceException(e.getMessage());
			re.setLinkedException(e);
			throw re;
		}
		connexionTime=System.currentTimeMillis()-t;
		try {
			if (dataSource==null) {				
				if (ctx==null) {
					ctx=new InitialContext();				
				}
				dataSource=(DataSource) ctx.lookup("java:comp/env/jdbc/zenvizoPrint");
			}
			prtConn = dataSource.getConnection(); 			
			checkPrintTable();
		} catch (javax.naming.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			try {
				prtConn.close();
			} catch (Throwable tr) {			
			}	
		}					
	}
	int num=0;
	protected boolean flagTrace=false;
	protected StringBuffer trStr=new StringBuffer();	
	protected String newLine=System.getProperty("line.separator");
	Properties cnxProperty=new Properties();
	

	/**
	 * Analyse the requests passed by the calling program and send them to the host thanks to the connector
	 */
	protected boolean processRequest(String[] In_p) throws IOException {
		StringParser tk=new StringParser();
		String str,arg;
		boolean isValue=false;
		String keyNext=null,keyTransmit=null,keyEraseScreen=null;
		num=0;
		while (In_p!=null && num<In_p.length) {
			if (In_p[num]!=null && In_p[num].length()!=0) {
				String cmd;
				int i;	
				int pos;
				for (i=0;i<10;i++) {
					tabJump[0][i]=88;	
				} 
				tk.init(In_p[num]);
				if (tk.hasMoreTokens()) {
					str=tk.nextToken();
					arg=In_p[num].substring(str.length());
					if (arg.length()!=0) { 
						if (arg.charAt(0)==' ') {
							arg=arg.substring(1);
						}				
					}
					if ((pos=str.indexOf(':'))>0) {
						cmd=str.substring(0,pos);
						str=str.substring(pos+1);
				   		tk.init(str,':');
						i=0;
						while (tk.hasMoreTokens() && i<10) {
				 			str=tk.nextToken();
							if ((pos=str.indexOf('='))<0) {
								continue;
							}
							tabJump[0][i]=getErrorCode(str.substring(0,pos)); 						
							tabJump[1][i]=Integer.parseInt(str.substring(pos+1));
							i++;
						}				
					} else {
						cmd=str;
					}
					initTrace(num+"\t"+cmd+" \""+arg+"\"");
					for (i=0;i<10;i++) {
						if (tabJump[0][i]==88) {
							break;
						}
						addTrace("\t\tON STATUS "+tabJump[0][i]+" JUMP "+tabJump[1][i]);											
					} 					

					if (cmd.equals("GET_HAMS")) {
						if (psrOut!=null) {
							str=(String)psrOut.get(0);
							setRequestReturn(0,str);
							flagGetHams=true;
							setRequestReturn(5+num,"OKS");
							addTrace("\tPresentation space : ("+str.length()+")"+newLine+str+newLine+"\tReturn OKS");
						} else {
							setRequestReturn(5,"ERP");
							addTrace("\tReturn ERP");
						}
						writeTrace();
					} else if (cmd.equals("SET_PATTERN")) {
						int err = 0;
						setRequestReturn(5+num,errorCode[err*-1]);
						flushTrace("\tReturn "+errorCode[err*-1]);					
					} else if (cmd.startsWith("WAIT_")) {
						String constraint=str;
						if (cmd.equals("WAIT_MESSAGE") || cmd.equals("WAIT_MESSAGE_CHG")) {
							// arg: timeout in seconds
							timeout=0;
							try {
								timeout=1000*Integer.parseInt(arg);
							} catch (NumberFormatException e) {									
							}							
							constraint=null;
							
						} else if (cmd.equals("WAIT_STRING")) {
							// arg: timeout followed by the strings to wait for
							StringBuffer constraintBuf=new StringBuffer();
							timeout=parseWait(arg,"receives",constraintBuf);
							constraint=constraintBuf.toString();
						} else if (cmd.equals("WAIT_ZONE")) {
							// arg: timeout followed by position/string pairs
							StringBuffer constraintBuf=new StringBuffer();
							timeout=parseWait(arg,"receivesAt",constraintBuf);
							constraint=constraintBuf.toString();
						} else if (cmd.equals("WAIT_CHANGE")) {
							// arg: timeout followed by position/string pairs
							StringBuffer constraintBuf=new StringBuffer();
							timeout=parseWait(arg,"notreceivesAt",constraintBuf);
							constraint=constraintBuf.toString();
						} else if (cmd.equals("WAIT_TIME")) {
							// arg: timeout in seconds
							try {
								timeout=1000*Integer.parseInt(arg);
							} catch (NumberFormatException e) {									
								timeout=0;								
							}
							constraint=null;
						}
						addTrace("\tTimeOut="+timeout);
						addTrace("\tconstraint: ["+constraint+"]");
						int err=fromHost(constraint,timeout);
						boolean hrs=false;
						if (err==-60) {
							hrs=true;
							err=-9; // timeout							
						}
						String status=(err<=0?errorCode[err*-1]:new Integer(err).toString());	
						if (status.equals("ECC")) {
							status+=" "+errorMessage;
						}
						setRequestReturn(5+num,status);						
						if (err>0) {
							setRequestReturn(30,"true");																					
						} else {
							setRequestReturn(30,hrs?"true":"false");
						}

						if (err>=0 && processTrigger) {
							fireTrigger(cmd);
						}

						flushTrace("\tReturn "+status);					
						if (tabJump[0][0]!=88) {
							for (i=0;i<10;i++) {
								if (err==tabJump[0][i] || (err!=0 && tabJump[0][i]==99)) {
									num=tabJump[1][i]-7;
									break;
								}								
							}						
						} else {
							if (err<0 && err!=-9) {
								try {
									if (connexion!=null) {																			
										sendForceError(num,"WAIT: "+err);
										connexion.close();
										connexion=null;
									}
								} catch (ResourceException re) {										
								}							
								return false;
							}
						}				
					} else if (cmd.equals("TYPE")) {
						dataSentToHost=arg;

						if (keyMap!=null) {
							String k=remapKeys(arg);
							if (!k.equals(arg)) {
								addTrace("\tKEY '"+arg+"' remapped on '"+k+"'");
								arg=k;
							}					
						}				
						ArrayList sirList=listToBeTyped(arg);
						StringBuffer buf=new StringBuffer();
						String[] s=null;
						for (int j=0;j<sirList.size();j++) {
							s=(String[])sirList.get(j);
							if (s[0]!=null) {
								s[0]=stringChange(s[0]);
								buf.append(s[0]);
							}
							if (s[1]!=null) {
								buf.append(s[1]);
							}
						}
						kr=buf.toString();
						lastKr=kr;
						lastTypedIsTir=false;
						int err=toHost(kr);
						if (err==0 && processTrigger) {
							fireTrigger(cmd);
						}
						flushTrace("\tReturn "+errorCode[err*-1]);					
						setRequestReturn(5+num,errorCode[err*-1]);						
						if (tabJump[0][0]!=88) {
							for (i=0;i<10;i++) {
								if (err==tabJump[0][i] || (err!=0 && tabJump[0][i]==99)) {
									num=tabJump[1][i]-7;
									break;
								}								
							}						
						} else {
							if (err!=0 && err!=-9) {
								try {
									if (connexion!=null) {																			
										sendForceError(num,"TYPE: "+err);
										connexion.close();
										connexion=null;
									}
								} catch (ResourceException re) {										
								}							
								return false;
							}
						}
					} else if (cmd.startsWith("TRANSMIT")) { 
						int posCurs=0;
						int curField=0,posField=0,fieldPos=0,fieldLength=0;
						dataSentToHost=arg;

						boolean sendString=false;

						if (cmd.equals("TRANSMIT_FULL")) {
// arg: curField:posInField, then fields as value<separator2>position<separator2>length
							tirIn.clear();
							StringParser sp=new StringParser(arg,separator);
							
							for(i=0;sp.hasMoreTokens();i++) {
								String val=sp.nextToken();
								if (i==0) {
									str=val;									
								} else if (val.length()!=0) {
									StringParser sp2=new StringParser(val,separator2);
									int j=0;
									while (sp2.hasMoreTokens()) {
										if (j==0) {
											val=handleArobas(sp2.nextToken());
										} else if (j==1) {											
											try {
												fieldPos=Integer.parseInt(sp2.nextToken());
											} catch (NumberFormatException e) {
												fieldPos=0;
											}
										} else if (j==2) {
											try {
												fieldLength=Integer.parseInt(sp2.nextToken());
											} catch (NumberFormatException e) {
												fieldLength=0;
											}
										}
										j++;
									}
									tirIn.add(stringChange(val));

									TermField fld=tirIn.getMetaData().addField();
									fld.setPosition(fieldPos);
									fld.setType(321);
									fld.setLength(fieldLength);								
								}
							}
							tk.init(str,':');
							try {
								curField=Integer.parseInt(tk.nextToken());
							} catch (NumberFormatException e) {
								curField=0;
							}
							try {
								posCurs=tirIn.getMetaData().getPosition(curField);
							} catch (Exception e) {
								posCurs=0;
							}
							try {
								posField=Integer.parseInt(tk.nextToken());
							} catch (NumberFormatException e) {
								posField=0;
							}
							posCurs+=posField;
							tirIn.getMetaData().setCursorPosition(posCurs);
							if (keyNext!=null) {
								tirIn.getMetaData().setKeyNext(keyNext);
							}
							if (keyEraseScreen!=null) {
								tirIn.getMetaData().setKeyEraseScreen(keyEraseScreen);
							}				
							if (keyTransmit!=null) {
								tirIn.getMetaData().setKeyTransmit(keyTransmit);
							} else {
								tirIn.getMetaData().setKeyTransmit("[enter]");
							}
							addTrace("\tsend record:"+newLine+TerminalRecordUtility.toString(tirIn,true,"\t\t"));

						} else if (cmd.equals("TRANSMIT_FULL_FKEY")) {
// arg: key, curField:posInField, then fields as value<separator2>position<separator2>length
							String key;
							if (arg.indexOf(separator)>0) {
								key=arg.substring(0,arg.indexOf(separator));
							} else {
								key=arg;
							}
							if (keyMap!=null) {
								String k=remapKeys(key);
								if (!k.equals(key)) {
									addTrace("\tKEY '"+key+"' remapped on '"+k+"'");
									key=k;
								}					
							}				
							ArrayList sirList=listToBeTyped(key);
							String[] st=new String[2];
							st[1]=null;
							st[0]=null;
							if (sirList.size()==1) {
								st=(String[])sirList.get(0);
								key=st[1];
							}
							if (sirList.size()>1 || st[0]!=null) {
								StringBuffer sb=new StringBuffer();
								for (int j=0;j<sirList.size();j++) {
									st=(String[])sirList.get(j);
									if (st[0]!=null) {
										sb.append(st[0]);
									}
									if (st[1]!=null) {
										sb.append(st[1]);
									}
								}
								kr=sb.toString();
								sendString=true;
							} else {
								tirIn.clear();
								StringParser sp=new StringParser(arg,separator);
								for(i=0;sp.hasMoreTokens();i++) {
									String val=sp.nextToken();
									if (i==0) {
									} else if (i==1) {
										str=val;
									} else {																		
										if (val.length()!=0) {
											StringParser sp2=new StringParser(val,separator2);
											int j=0;
											while (sp2.hasMoreTokens()) {
												if (j==0) {
														val=sp2.nextToken();
												} else if (j==1) {
													try {
														fieldPos=Integer.parseInt(sp2.nextToken());
													} catch (NumberFormatException e) {
														fieldPos=0;
													}
												} else if (j==2) {
													try {
														fieldLength=Integer.parseInt(sp2.nextToken());
													} catch (NumberFormatException e) {
														fieldLength=0;
													}
												}
												j++;
											}
											
											tirIn.add(stringChange(val));
											
											TermField fld=tirIn.getMetaData().addField();
											fld.setPosition(fieldPos);
											fld.setType(321);
											fld.setLength(fieldLength);	
										}							
									}
								}
								tk.init(str,':');
								try {
									curField=Integer.parseInt(tk.nextToken());
								} catch (NumberFormatException e) {
									curField=0;
								}
								try {
									posCurs=tirIn.getMetaData().getPosition(curField);
								} catch (Exception e) {
									posCurs=0;
								}
								try {
									posField=Integer.parseInt(tk.nextToken());
								} catch (NumberFormatException e) {
									posField=0;
								}
								posCurs+=posField;
								tirIn.getMetaData().setCursorPosition(posCurs);
								if (keyNext!=null) {
									tirIn.getMetaData().setKeyNext(keyNext);
								}
								if (keyEraseScreen!=null) {
									tirIn.getMetaData().setKeyEraseScreen(keyEraseScreen);
								}				
								tirIn.getMetaData().setKeyTransmit(key);
							}
						} else if (cmd.equals("TRANSMIT")) {
// arg: curField:posInField, then the field values
							tirIn.clear();
							StringParser sp=new StringParser(arg,separator);
							for(i=0;sp.hasMoreTokens();i++) {
								String val=sp.nextToken();
								if (i==0) {
									str=val;
								} else {
									tirIn.add(handleArobas(stringChange(val)));
								}
							}
							tk.init(str,':');
							try {
								curField=Integer.parseInt(tk.nextToken());
							} catch (NumberFormatException e) {
								curField=0;
							}
							try {
								posCurs=tirIn.getMetaData().getPosition(curField);
								
							} catch (Exception e) {
								posCurs=0;
							}
							try {
								posField=Integer.parseInt(tk.nextToken());
							} catch (NumberFormatException e) {
								posField=0;
							}
							posCurs+=posField;
							tirIn.getMetaData().setCursorPosition(posCurs);
							if (keyNext!=null) {
								tirIn.getMetaData().setKeyNext(keyNext);
							}
							if (keyEraseScreen!=null) {
								tirIn.getMetaData().setKeyEraseScreen(keyEraseScreen);
							}				
							if (keyTransmit!=null) {
								tirIn.getMetaData().setKeyTransmit(keyTransmit);
							} else {
								tirIn.getMetaData().setKeyTransmit("[enter]");
							}

						} else if (cmd.equals("TRANSMIT_FKEY")) {
// arg: key, then the field values
							String key;
							if (arg.indexOf(separator)>=0) {
								key=arg.substring(0,arg.indexOf(separator));
							} else {
								key=arg;
							}
							if (keyMap!=null) {
								String k=remapKeys(key);
								if (!k.equals(key)) {
									addTrace("\tKEY '"+key+"' remapped on '"+k+"'");
									key=k;
								}					
							}				
							ArrayList sirList=listToBeTyped(key);
							String[] st=new String[2];
							st[1]=null;
							st[0]=null;
							if (sirList.size()==1) {
								st=(String[])sirList.get(0);
								key=st[1];
							}
							if (sirList.size()>1 || st[0]!=null) {
								StringBuffer sb=new StringBuffer();
								for (int j=0;j<sirList.size();j++) {
									st=(String[])sirList.get(j);
									if (st[0]!=null) {
										sb.append(st[0]);
									}
									if (st[1]!=null) {
										sb.append(st[1]);
									}
								}
								kr=sb.toString();
								sendString=true;
							} else {
								tirIn.clear();
								StringParser sp=new StringParser(arg,separator);
								for(i=0;sp.hasMoreTokens();i++) {
									String val=sp.nextToken();
									if (i==0) {
									} else if (i==1) {
										str=val;									
									} else {																							
										tirIn.add(stringChange(val));
									}
								}
								tirIn.getMetaData().setCursorPosition(-1);
								if (keyNext!=null) {
									tirIn.getMetaData().setKeyNext(keyNext);
								}
								if (keyEraseScreen!=null) {
									tirIn.getMetaData().setKeyEraseScreen(keyEraseScreen);
								}				
								tirIn.getMetaData().setKeyTransmit(key);
							}
						} 
						int err;
						if (!sendString) {

							err=toHost(tirIn);
							try {
								lastTirIn=(TermIndexedRecord)tirIn.clone();
							} catch (CloneNotSupportedException x) {									
							}
							lastTypedIsTir=true;
						} else {
							err=toHost(kr);
							lastKr=kr;
							lastTypedIsTir=false;
						}
						if (err==0 && processTrigger) {
							fireTrigger(cmd);
						}
						flushTrace("\tReturn "+errorCode[err*-1]);

						setRequestReturn(5+num,errorCode[err*-1]);
						if (tabJump[0][0]!=88) {
							for (i=0;i<10;i++) {
								if (err==tabJump[0][i] || (err!=0 && tabJump[0][i]==99)) {
									num=tabJump[1][i]-7;
									break;
								}								
							}						
						} else {
							if (err!=0 && err!=-9) {
								try {
									if (connexion!=null) {																			
										sendForceError(num,"TRANSMIT: "+err);
										connexion.close();
										connexion=null;
									}
								} catch (ResourceException re) {										
								}							
								return false;
							}
						}	
					} else if (cmd.equals("DISCONNECT") || cmd.equals("END_CLIENT") || cmd.equals("BREAK")) {
						if (!flagGetHams) {
							str=(String)psrOut.get(0);
							setRequestReturn(0,str);
							flagGetHams=true;
						}		
						if (psrOut!=null) {
							setInfo(!flagGetDescr);
						} else {
							setRequestReturn(29,"0 0 0 0");
						}
						setPrintInfo();
						setRequestReturn(5+num,"OKS");
						writeTrace();
						if (cmd.equals("DISCONNECT") || cmd.equals("BREAK")) {
							sendPrimaryAnswer();
							sendSecondaryAnswer();
							if (cmd.equals("DISCONNECT")) {
								flagDisconnect=true;
		       					try { 		
		           					if (connexion!=null) {										
				         	 			connexion.close();
			    	  					connexion=null;			
					          		}
	       	 					} catch (ResourceException e) {		           				
	       	 					}				
		           				return false;            				
							}
							flagBreak=true;
						} else {
							flagEndClient=true;
							sendPrimaryAnswer();
						}		
					} else if (cmd.equals("GET_PATTERN")) {
						int err=0;
						if (arg.equals("") || arg.equals("PS_PATTERN")) {
							err=-17;																			
							if (tirOut==null) {		       		
								try {
				           			tirOut=(TermIndexedRecord)rf.createIndexedRecord("");
		       						spec.setFunctionName("extractFields");
			       					spec.setInteractionVerb(SynchroInteractionSpec.SYNC_RECEIVE);
			       					interaction.execute(spec,null,tirOut);
			       				} catch (ResourceException e) {
			       					err=-14;				
		    	   				}
		    	   			}
		    	   			if (err!=-14) {
								flagGetDescr=true;
								String sd=getScreenDescription(tirOut);
								addTrace("\tPattern Description : "+newLine+"\t"+sd);	
								setRequestReturn(2,sd);
								if (tirOut.getMetaData().size()==0 || tirOut.getMetaData().getMode()==0) {
									err=-17;
								} else {
									err=0;
								}
		    	       		}
						}
						setRequestReturn(5+num,errorCode[err*-1]);
						addTrace("\tReturn "+errorCode[err*-1]);
						writeTrace();						
					} else if (cmd.equals("CURSOR")) {
							if (psrOut!=null) {
								str=""+psrOut.getMetaData().getCursorPosition();
							} else {
								str="ERP";
							}
							setRequestReturn(5+num,str);
							flushTrace("\tReturn "+str);					
					} else if (cmd.equals("GET_PRINT")) {
						int size=0;
						boolean complete=true;
						String prt="";
						if (!enablePrintings) {
							setRequestReturn(5+num,"");
							setRequestReturn(27,new Integer(0));			
						} else {
							if (internalPrinting) {
								StringBuffer buff=new StringBuffer();
								int j=0,k=0;
								if (printings.size()>0) {
									PrtIndexedRecord pir=(PrtIndexedRecord)printings.get(0);
									for (k=currentLine;k<pir.size();k++) {
										String s=(String)pir.get(k);
										if (size+s.length()+1>32768) {
											complete=false;
											break;
										}
										buff.append(s+"\n");
										size+=s.length()+1;
									}
									if (complete) {
										printings.remove(0);
										currentLine=0;
									} else {
										currentLine=k;
									}
								}
								if (!complete) {
									setRequestReturn(27,new Integer(-1));			
								} else {
									setRequestReturn(27,new Integer(printings.size()));			
								}
								prt=buff.toString();
							} else {
								if (nbPrintedFiles(Token,cnxProperty)>0) {
									prt=getFirstPrint(Token,cnxProperty,true);
								}
							}
						}
						setRequestReturn(5+num,prt);
						flushTrace("\tReturn "+prt.length()+" bytes to print");												
					} else if (cmd.equals("SEPARATOR")) {
						if (arg.length()!=0) {
							separator=arg.charAt(0);
							separatorString=arg;
							str="OKS";
						} else {
							str="ERP";
						}
						setRequestReturn(5,str);
						flushTrace("\tReturn "+str);					
					} else if (cmd.equals("TRIGGER_OFF")) {
						setRequestReturn(5+num,"OKS");
						flushTrace("\tReturn OKS");					
						processTrigger=false;												
					} else if (cmd.equals("TRACE_OFF")) {
						flushTrace("\tReturn OKS");
						flagTrace=false;
						traceOff();
						setRequestReturn(5+num,"OKS");
					} else if (cmd.equals("TRACE_ON")) {
						traceOn();
						setRequestReturn(5+num,"OKS");
					} else if (cmd.equals("RESERVE")) {
						tk.init(arg,separatorString);
						String name;
						if (tk.hasMoreTokens()) {
							name=tk.nextToken();
						}
						if (tk.hasMoreTokens()) {
							str=tk.nextToken();
						} else {
							str=Token;
						}
						str=reserveConnection(str);
						setRequestReturn(5+num,str);
					} else if (cmd.equals("RELEASE")) {
						try {
							sendForceError(num,"RELEASE");
							connexion.close();
							connexion =null;					
							setRequestReturn(5+num,"OKS");
							flushTrace("\tReturn OKS");
							removePrintings(Token,null,null);
						} catch (ResourceException e) {
							writeTrace(e);
							setRequestReturn(5+num,"ECC");
							flushTrace("\tReturn ECC");
						}
					} else if (cmd.equals("SESSION_STATE")) {
						flushTrace("\tNot yet implemented");					
						setRequestReturn(5+num,"OKS");
					} else if (cmd.equals("CHECK_SESSION_STATE")) {
						flushTrace("\tNot yet implemented");					
						setRequestReturn(5+num,"OKS");
					} else if (cmd.equals("DATA_STATE")) {
						flushTrace("\tNot yet implemented");					
						setRequestReturn(5+num,"OKS");
					} else if (cmd.equals("SET_CONTEXT_DATA")) {
						int err=-14;
						if (arg.length()!=0) {
							err=0;
							try {
								TermIndexedRecord sir=(TermIndexedRecord)rf.createIndexedRecord("");
								spec.setInteractionVerb(SynchroInteractionSpec.SYNC_SEND);
								spec.setSynchroConstraint(null);
								spec.setFunctionName("set-user-data");
								sir.add(arg);
								interaction.execute(spec,sir);
								if ((resourceWarning=interaction.getWarnings())!=null) {
									interaction.clearWarnings();
								}
							} catch (ResourceException e) {
								writeTrace(e);
								err=-14;
							}								
						}

						flushTrace("\tReturn "+errorCode[err*-1]);
						setRequestReturn(5+num,errorCode[err*-1]);							

						if (tabJump[0][0]!=88) {
							for (i=0;i<10;i++) {
								if (err==tabJump[0][i] || (err!=0 && tabJump[0][i]==99)) {
									num=tabJump[1][i]-7;
									break;
								}								
							}						
						}				

					} else if (cmd.equals("GET_CONTEXT_DATA")) {
						spec.setInteractionVerb(SynchroInteractionSpec.SYNC_RECEIVE);
						spec.setSynchroConstraint(null);
						spec.setFunctionName("get-user-data");          		
						TermIndexedRecord sir;
						int err;
						try {
							sir=(TermIndexedRecord)interaction.execute(spec,null);
							if ((resourceWarning=interaction.getWarnings())!=null) {
								interaction.clearWarnings();
							}
							if (sir==null || sir.size()==0) {
								err=-38;								
							} else {
								err=0;
								setRequestReturn(5+num,sir.get(0));							
								addTrace("\t"+sir.get(0));
							}
		        		} catch (ResourceException e) {
							err=-38;
						}
						if (err!=0) {
	     					setRequestReturn(5+num,errorCode[err*-1]);		
							addTrace("\t"+errorCode[err*-1]);
						}
						if (tabJump[0][0]!=88) {
							for (i=0;i<10;i++) {
								if (err==tabJump[0][i] || (err!=0 && tabJump[0][i]==99)) {
									num=tabJump[1][i]-7;
									break;
								}								
							}						
						}	

	           		} else if (cmd.equals("CHECK_CONTEXT_DATA")) {
						spec.setInteractionVerb(SynchroInteractionSpec.SYNC_RECEIVE);
						spec.setSynchroConstraint(null);
						spec.setFunctionName("get-user-data");          		
						TermIndexedRecord sir;
						int err;
						if (arg.length()!=0) {
							try {
								sir=(TermIndexedRecord)interaction.execute(spec,null);
								if ((resourceWarning=interaction.getWarnings())!=null) {
									interaction.clearWarnings();
								}
								if (sir==null || sir.size()==0) {
									err=-38;							
								} else {
									addTrace("\t"+sir.get(0));
									if (arg.equals((String)sir.get(0))) {
										err=0;
									} else {
										err=-38;
									}
								}
		     				} catch (ResourceException e) {
	    						writeTrace(e);
								err=-14;
							}
						} else {
							err=-14;
						}						
						setRequestReturn(5+num,errorCode[err*-1]);		
						flushTrace("\tReturn "+errorCode[err*-1]);

						if (tabJump[0][0]!=88) {
							for (i=0;i<10;i++) {
								if (err==tabJump[0][i] || (err!=0 && tabJump[0][i]==99)) {
									num=tabJump[1][i]-7;
									break;
								}								
							}						
						}	

					} else if (cmd.equals("RESERVE_ID")) {
						setRequestReturn(5+num,"OKS");
						flushTrace("\tNot yet implemented");					
					} else {
						setRequestReturn(5+num,"NOP");
						flushTrace("\tReturn NOP (unknown request)");					
					}
				}
			}
			num++;
		}
		return true;			
	}

	private String stringChange(String str) {
		if (upperCase) {
			str=str.toUpperCase();
		}
		if (trimString) {
			str=trimRight(str);
		}
		return str;
	}

	private String trimRight(String str) {
		int i=str.length()-1;
		int j=0;
		while (i>=0) {
			if (str.charAt(i)!=' ') {
					break;
			}
			j++;
			i--;
		}
		if (j!=0) {
			str=str.substring(0,str.length()-j);
		}
		return str;
	}

	private int firstUnprotected(TermIndexedRecord r) {
		TermMetaData md;
		if ((md=r.getMetaData())==null) {
			return -1;
		}
		for (int i=0;i<md.size();i++) {
			if (md.getField(i).isTransmitable()) {
				return i;
			}
		}
		return -1;		
	}

	private int nextUnprotected(TermIndexedRecord r,int index) {
		TermMetaData md;
		if ((md=r.getMetaData())==null) {
			return -1;
		}
		for (int i=index;i<md.size();i++) {
			if (md.getField(i).isTransmitable()) {
				return i;
			}
		}
		return -1;		
	}

	/**
	 * Reads data from the host, then refreshes the screen records
	 * @param constraint : string to wait (in case of a WAIT instruction)
	 * @param timeout : timeout for the read
	 * @return Terminal Gateway return code
	 *
	 */
	private int fromHost(String constraint,int timeout) {                   
    		boolean somethingRead;
    		errorMessage="";
			spec.setInteractionVerb(SynchroInteractionSpec.SYNC_RECEIVE);
			spec.setFunctionName(null);
			spec.setExecutionTimeout(timeout);
			spec.setSynchroConstraint(constraint);
    		try {
        	        long t=System.currentTimeMillis();	
    				dumbOut.clear();
					boolean ret=interaction.execute(spec,null,dumbOut);
    		        int constraintResult=spec.getConstraintResult();
    		        somethingRead=spec.applicationDataReceived();
					receiveTime+=System.currentTimeMillis()-t;

					
					if (spec.associatedDataReceived()) {		
						if (!forwardPrintings) {
							printings.add(((PrtList)spec.getAssociatedData()).getPrintRecord());
						} else {
							StringBuffer sb=new StringBuffer();
							PrtIndexedRecord pir=(PrtIndexedRecord)((PrtList)spec.getAssociatedData()).getPrintRecord();
							for (int i=0;pir!=null && i<pir.size();i++) {
								sb.append((String)pir.get(i)).append(newLine);
							}		
							insertPrint(Token,sb.toString());	
						}		
					}									
					if ((resourceWarning=interaction.getWarnings())!=null) {
						interaction.clearWarnings();
					}
					try {			
						tirOut=(TermIndexedRecord)rf.createIndexedRecord("");
		       			spec.setFunctionName("extractSQ");
		       			spec.setInteractionVerb(SynchroInteractionSpec.SYNC_RECEIVE);
		       			interaction.execute(spec,null,tirOut);
					} catch (ResourceException re) {
						tirOut=null;       		
	    			} 
       				psrOut=(TermIndexedRecord)rf.createIndexedRecord("");
		      		spec.setFunctionName("extractScreen");
       				spec.setInteractionVerb(SynchroInteractionSpec.SYNC_RECEIVE);
       				interaction.execute(spec,null,psrOut);
       				if (tirOut!=null) {		
       					psrOut.set(0,TerminalRecordUtility.getScreen(tirOut));            		
	       			}
					if ((ret && psrOut.size()!=0) || ret) {
						return constraint==null ? 0 : constraintResult+1;
					}
    		} catch (ResourceException e) {
    				addTrace(e);
    				errorMessage=e.getMessage();
    				return -7;    				
    		}
    		
    		return somethingRead ? -60 : -9;
	}

	/**
	 * Sends data to the host. If the keyboard is inhibited by the host, reads data and sends again
	 * @param obj : Record to send or a String specifiying the key(s). Format of the String is [pf1] [key2] ... [keyn] where
	 * [pfn] is a PF Key, [enter] an enter and [xxx] only characters
	 * @return Terminal Gateway Return code
	 */
	int toHost(Object obj) {
		Record r=null;
		if (obj instanceof Record) {
			spec.setFunctionName(null);
			r=(Record)obj;
		} else {
			spec.setFunctionName("keys="+obj.toString());
		}
		spec.setInteractionVerb(SynchroInteractionSpec.SYNC_SEND);
		spec.setExecutionTimeout(timeout);
		spec.setSynchroConstraint(null);	
		try {	
	        long t=System.currentTimeMillis();	

			interaction.execute(spec,r);		
			sendTime+=System.currentTimeMillis()-t;
			if ((resourceWarning=interaction.getWarnings())==null) { 
				return 0;					
			} else {
				StringBuffer sb=new StringBuffer();				
				ResourceWarning cur=resourceWarning;
				do {
					if (sb.length()!=0) {
						sb.append(newLine);
					}
					sb.append(cur.getMessage());
					cur=cur.getLinkedWarning();	
				} while (cur!=null);
				String warnings=sb.toString();
				addTrace("\tGot warning: '"+warnings+"'");
				interaction.clearWarnings();				
				if (!((Object)resourceWarning instanceof KeyboardInhibitedWarning)) {
					return -7;					
				} 
				addTrace("\tKeyboardInhibitedWarning: trying to read and send");	
				spec.setFunctionName(null);
				spec.setInteractionVerb(SynchroInteractionSpec.SYNC_RECEIVE);
				spec.setExecutionTimeout(10000);
				spec.setSynchroConstraint(null);	
				try {										
					boolean b=interaction.execute(spec,null,(TermIndexedRecord)rf.createIndexedRecord(""));
					addTrace("\t\tread returns "+b+" (and ControlDataReceived is "+spec.controlDataReceived()+")");
					if ((resourceWarning=interaction.getWarnings())!=null) {
						interaction.clearWarnings();
					}
					if (!b && !spec.controlDataReceived()) {
						return -7;
					}
					return toHost(obj);
				} catch (ResourceException e) {
					addTrace(e);
					return -7;									
				}
			}
    	} catch (ResourceException e) {
    		addTrace(e);
			return -7;        					    		
		}	
	}


	private int parseWait(String arg,String header,StringBuffer constraint) {
		int i=0;
		String str="";
		boolean nowstring=false,firstTime=true,addQuote=false,addBrace=false,not=false;
		int timeout=0;
		long t=System.currentTimeMillis();
		
		if (header.equals("notreceivesAt")) {
			header="receivesAllAt";
			not=true;
		}
		if (header.startsWith("receives")) {
			addQuote=true;
		}
		if (header.equals("receivesAt") || header.equals("receivesAllAt") || header.equals("change")) {
			addBrace=true;
		}

		int pos;
		
		while ((pos=arg.indexOf(separator))>=0) {
			str=arg.substring(0,pos);
			arg=arg.substring(pos+1);
			if (i==0) {
				try {
					timeout=1000*Integer.parseInt(str);
				} catch (NumberFormatException e) {									
				}
			} else {
				if (header.equals("receives")) {
					if (firstTime) {
						constraint.append(header+"(");
						firstTime=false;
					} else {
						constraint.append(",");
					}
					constraint.append("\"");
					constraint.append(str);
					constraint.append("\"");					
				} else if (!nowstring) {
					if (firstTime) {
						constraint.append(header+"(");
						if (addBrace) {
							constraint.append("{");
						}
						firstTime=false;
					} else {
						constraint.append(",");
						if (addBrace) {
							constraint.append("{");
						}
					}
					if (addQuote && !addBrace) {
						constraint.append("\"");
					}
					constraint.append(str);
					if (addQuote && !addBrace) {
						constraint.append("\"");
					}
					constraint.append(",");
					nowstring=true;
				} else {
					if (addQuote) {
						constraint.append("\"");
					}	
					if (!addQuote) {					
						constraint.append(str.length());
					} else {
						constraint.append(str);					
					}
					if (addQuote) {
						constraint.append("\"");
					}
					if (addBrace) {
						constraint.append("}");
					}
					nowstring=false;					
				}				
			}
			i++;
        }
		if (header.equals("receives")) {
			if (firstTime) {
				constraint.append(header+"(");
				firstTime=false;
			} else {
				constraint.append(",");
			}
			constraint.append("\"");
			constraint.append(arg);
			constraint.append("\"");					
		} else {		
			if (firstTime) {
				constraint.append(header+"(");
				if (addBrace) {
					constraint.append("{");
				}
				firstTime=false;
				if (addQuote && !addBrace) {
					constraint.append("\"");					
				}
				constraint.append(arg);
				if (addQuote && !addBrace) {
					constraint.append("\"");					
				}
			}
			if (nowstring) {
				if (addQuote) {
					constraint.append("\""+arg+"\"");
				} else {
					constraint.append(arg.length());
				}
				if (addBrace) {
					constraint.append("}");
				}
			}
		}
		if (!not) {
			constraint.append(")>0");			
		} else {
			constraint.append(")==0");									
		}
		parseTime+=System.currentTimeMillis()-t;
		return timeout;
	}

	String getScreenDescription(TermIndexedRecord sir) {
		int nbZone=0;
  		int nbField=0;
  		int idxZone=0;
  		int idxField=0;
  		
		TermMetaData md;
		if ((md=sir.getMetaData())==null) {
			return null;
		}
		StringBuffer screenDescription=new StringBuffer();
		screenDescription.append(md.getLines());
		screenDescription.append("\t");
		screenDescription.append(md.getColumns());
		screenDescription.append("\t");
		boolean found=false;
		for (int i=0;i<md.size();i++) {
			if (md.getCursorPosition()==md.getField(i).getPosition()) {
				screenDescription.append(i+1);
				found=true;
				break;
			}
		}
		if (!found) {
			screenDescription.append(md.getCursorPosition());			
		}
		screenDescription.append("\t");
		if (md.size()==0) {
			screenDescription.append("0\t");
		} else {	        							
			screenDescription.append(sir.size());
			screenDescription.append("\t");

			int size=md.getLines()*md.getColumns();
			for (int i=0;i<md.size();i++) {
       			screenDescription.append(i+1).append("|");
      			screenDescription.append(md.getName(i)).append("|");
       			int x=md.getField(i).getPosition()/md.getColumns();
       			screenDescription.append(x+1).append("|");       			       		
       			x=md.getField(i).getPosition()%md.getColumns();
       			screenDescription.append(x+1).append("|");       			       		
       			if (md.getField(i).getPosition()+md.getLength(i)<size) {
           			screenDescription.append(md.getLength(i));	       				
       			} else {
       				screenDescription.append(size-md.getField(i).getPosition());
       			}
       			screenDescription.append("|");

           		screenDescription.append(md.getField(i).isTransmitable() ? "F" : "Z").append("|");
           		StringBuffer str=new StringBuffer("ALPHANUM");
           		if ((md.getType(i)&2)==2) {
           			str=new StringBuffer("NUM");
           		}
           		if ((md.getType(i)&4)!=0) {
           			str.append(" ");
           			str.append("SIGNED");
           		}
           		screenDescription.append(str.toString()).append("|");

           		str=new StringBuffer();
           		if ((md.getType(i)&0x2000)!=0) {
           			str=new StringBuffer("PROTECTED");
           		}
           		if ((md.getType(i)&8)!=0) {
           			if (str.length()!=0) {
           				str.append(" ");
           			}
           			str.append("AUTOSKIP");
           		}
           		if ((md.getType(i)&0x10)!=0) {
           			if (str.length()!=0) {
           				str.append(" ");
           			}
           			str.append("MANDATORY");
           		}
           		if ((md.getType(i)&0x200)!=0) {
           			if (str.length()!=0) {
           				str.append(" ");
           			}
           			str.append("FILLED");
           		}
           		if (md.getField(i).getJustify()==2) {
           			if (str.length()!=0) {
           				str.append(" ");
           			}
           			str.append("R_JUSTIFIED");
           		}
           		screenDescription.append(str.toString()).append("|");

           		str=new StringBuffer();
           		if (md.getField(i).isBlink()) {
           			str.append("BLINK");
           		}
           		if (md.getField(i).isReverse()) {
           			if (str.length()!=0) {
           				str.append(" ");
           			}
           			str.append("REVERSE");
           		}
           		if (md.getField(i).isUnderline()) {
           			if (str.length()!=0) {
           				str.append(" ");
           			}
           			str.append("UNDERLINE");
           		}
           		if (md.getField(i).isDim()) {
           			if (str.length()!=0) {
           				str.append(" ");
           			}
           			str.append("DIM");
           		}
           		if (md.getField(i).isBright()) {
           			if (str.length()!=0) {
           				str.append(" ");
           			}
           			str.append("BRIGHT");
           		}
           		if (md.getField(i).isInvisible()) {
           			if (str.length()!=0) {
           				str.append(" ");
           			}
           			str.append("INVISIBLE");
           		}
           		if (md.getColor(i)>=0) {
           			if (str.length()!=0) {
           				str.append(" ");
           			}
           			str.append(TerminalDefine.stringColor[md.getColor(i)]);
           		}
           		if (md.getBgcolor(i)>=0) {
           			if (str.length()!=0) {
           				str.append(" ");
           			}
           			str.append("BG_").append(TerminalDefine.stringColor[md.getBgcolor(i)].toLowerCase());
           		}
           		screenDescription.append(str.toString()).append("|");
           		
           		if (md.getField(i).isTransmitable()) {
	           		screenDescription.append("fields"+nbField).append("|");
	           		idxField++;
	           		screenDescription.append(idxField);
	           		if (idxField==50) {
	           			nbField++;
	           			idxField=0;
	           		}           			           			
    	       	} else {
	           		screenDescription.append("zones"+nbZone).append("|");
	           		idxZone++;
	           		screenDescription.append(idxZone);
	           		if (idxZone==50) {
	           			nbZone++;
	           			idxZone=0;
	           		}           			
    	       	}

           		screenDescription.append("\t");           		
        	}
		}
		String s=screenDescription.toString();
		return s;
	}

	String getScreenShortDescription(TermIndexedRecord sir) {
		return sir.getMetaData().getMode()+" "+sir.getMetaData().getLines()+" "+
		  sir.getMetaData().getColumns()+" "+sir.getMetaData().getCursorPosition();
	}

	private int getCursorPosition(TermIndexedRecord sir,int curField) {
		int i,sz,j;
		TermMetaData md;
		if ((md=sir.getMetaData())==null) {
			return 0;
		}
		sz=md.size();
		for (i=0,j=0;i<sz;i++) {
			if (md.getField(i).isTransmitable()) {
				if (j==curField) {
					return md.getPosition(i);
				}
				j++;
			}
		}
		return 0;
	}

	private int getErrorCode(String code) {
		if (code.equals("ERR")) {
			return 99;			
		}
		for (int i=0;i<errorCode.length;i++) {
			if (code.equals(errorCode[i])) {
				return i*-1;
			}
		}
		return -1234;
	}

	private String remapKeys(String arg) {
		remappedKeys.setLength(0);
		int i=0,l=0,k,m=0,replace=0;
		while (i<arg.length()) {
			boolean found=false;
			Iterator it=keyMap.keySet().iterator();
			while (it.hasNext()) {
				String label=(String)it.next();
				String value=(String)keyMap.get(label);
				l=label.length();
// Several keys may share the same prefix, so every character is compared
				m=i;
				replace=0;
				for(k=0;m<arg.length() && k<l && arg.charAt(m)==label.charAt(k);k++,m++) {
					replace++;
				}
				if (replace==l) { 			
					remappedKeys.append(value);
					found=true;
					i+=l;
				}							
			}
			if (!found) {
				remappedKeys.append(arg.charAt(i++));			
			}
		}
		return remappedKeys.toString();
	}

	private ArrayList listToBeTyped(String arg) {
		int pos;

		String key="",text="";
		boolean keepString=false;
		String[] s;

		ArrayList list=new ArrayList();
		while ((pos=arg.indexOf('@'))>=0) {
			if (keepString) {
				text+=arg.substring(0,pos);
				keepString=false;
			} else {
				text=arg.substring(0,pos);
			}
			if (pos==arg.length()-1) {
				arg=arg.substring(pos+1);
				s=new String[2];
				if (text.length()!=0) {
					s[0]=text;
					text="";
				}
				s[1]="[back]";
				list.add(s);
				break;
			} else if (arg.charAt(pos+1)=='@') {
				text=text+"@";
				arg=arg.substring(pos+2);
				keepString=true;
			} else {
				if ((key=((String)hll2key.get(arg.substring(pos,pos+2))))!=null) {
					arg=arg.substring(pos+2);
					s=new String[2];
					if (text.length()!=0) {
						s[0]=text;
						text="";
					}
					s[1]=key;
					list.add(s);
				} else if (pos+4<=arg.length() && (key=((String)hll2key.get(arg.substring(pos,pos+4))))!=null) {
					arg=arg.substring(pos+4);
					s=new String[2];
					if (text.length()!=0) {
						s[0]=text;
						text="";
					}
					s[1]=key;
					list.add(s);
				} else {
					arg=arg.substring(pos+1);
					s=new String[2];
					if (text.length()!=0) {
						s[0]=text;
						text="";
					}
					s[1]="[back]";
					list.add(s);
					
				}				
			}
		}			
		arg=text+arg;
		if (arg.length()!=0) {
			key="";
			s=new String[2];
			s[0]=arg;
			s[1]=key;
			list.add(s);
		}
		return list;
			
	}

	private void fireTrigger(String cmd) {
		String trg=tirOut==null ? null : tirOut.getRecordAttachment();
		if (trg==null || trg.length()==0) {
			addTrace("\tno action defined");
			return;
		}
		Object[] trigger=parseTrigger(trg);
		for (int i=0;trigger!=null && i<trigger.length;i++) {
			Object[] o=(Object[])trigger[i];
			int req=((Integer)o[0]).intValue();
			int act=((Integer)o[1]).intValue();
			if ((cmd.equals("TYPE") || cmd.startsWith("TRANSMIT")) && req!=0) {
				continue;
			}
			if (cmd.startsWith("WAIT") && req!=1) {
				continue;
			}
			try {
				addTrace("Fire trigger: "+requestName[req]+" "+actionName[act]+" "+o[2]);
				executeTrigger(act, (String)o[2]);
				writeTrace();
			} catch (Throwable t) {
				t.printStackTrace();
			}					
		}
	}
	
	private void executeTrigger(int action,String param) {		
		String p,s;
		TermIndexedRecord tir=null;
		switch(action) {
			case 1:
				addTrace("\t"+"ACTION_SCREEN "+param);
				try {
					tir=(TermIndexedRecord)rf.createIndexedRecord(param);
					try {
						spec.setFunctionName("setForcedValues");
						spec.setInteractionVerb(SynchroInteractionSpec.SYNC_RECEIVE);
						interaction.execute(spec,null,tir);
					} catch (ResourceException e) {
					}
					tir=TerminalRecordUtility.sort(tir);
				} catch (ResourceException re) {
					tir=null;
				} 
				if (tir==null) {
					addTrace("\tTIR "+param+" not found");
				} else {
					s=TerminalRecordUtility.getScreen(tir);
					String sd=getScreenDescription(tir);
					String sd2=getScreenShortDescription(tir);

					setSecondScreen(s,sd,sd2);
					addTrace("\tTRIGGER SCREEN Presentation space : ("+s.length()+")"+newLine+s);
					addTrace("\tTRIGGER SCREEN Pattern Description : "+newLine+"\t"+sd);	
					addTrace("\tTRIGGER SCREEN Pattern Short Description : "+newLine+"\t"+sd2);	
				}
				break;
			case 3:
				p="refresh "+param;
				int pos;
				// "$TK" in the parameter is replaced by the session token
				if ((pos=param.indexOf("$TK"))>0) {
					p="refresh "+param.substring(0,pos)+Token+param.substring(pos+3);
				}
				addTrace("\t"+"ACTION_REFRESH "+p);
	     		setRequestReturn(25,p);									
				break;
			case 4:
				StringParser sp=new StringParser(param,'=');
				p=sp.nextToken();
				if ((pos=p.indexOf("$TK"))>0) {
					p=p.substring(0,pos)+Token+p.substring(pos+3);
				}
				StringBuffer sb=new StringBuffer();	     	
				char sep=28;
				sb.append("localhost").append(sep);
				sb.append("8080").append(sep);
				sb.append(p).append(sep);
				sb.append("localhost").append(sep);
				sb.append("4000").append(sep);
				sb.append("SRV").append(sep);
				if (sp.hasMoreTokens()) {
					sb.append(sp.nextToken());
				} else {
					sb.append("AUTO");
				}				
				addTrace("\t"+"ACTION_REDIRECT "+sb.toString());
     			setRequestReturn(28,sb.toString());									
				break;
			case 2:
				addTrace("\t"+"ACTION_URL "+param);
				setRequestReturn(31,param);
				break;
                        case 0:
                                addTrace("\t"+"ACTION_JAVA "+param);
                                Properties prop=new Properties();
                                prop.put("connector",""+Channel);
                                prop.put("slot",""+Station);
                                prop.put("token",""+Token);
								TermIndexedRecord secondScreen=null;
				                if (tirOut!=null) {
						  			tir=tirOut;
				                } else {
				                        try {
				                                tir=(TermIndexedRecord)rf.createIndexedRecord("");
				                                spec.setFunctionName("extract");
				                                spec.setInteractionVerb(SynchroInteractionSpec.SYNC_RECEIVE);
				                                interaction.execute(spec,null,tir);
				                        } catch (ResourceException rx) {
				                                addTrace("\tException caugth :");
				                                addTrace(rx);
				                        }                                                                                                                                            						                        						  						 
                        		}

                                try {
                                        Class cl=Class.forName(param);
                                        Object obj=cl.newInstance();
                                        Trigger trigger=(Trigger)obj;
                                        IndexedRecord o3;
                                        if (lastTypedIsTir) {
 							  				if (getSecondScreen()!=null) {
                               					secondScreen=(TermIndexedRecord)rf.createIndexedRecord("");
                               					for(int i=0;i<getSecondScreen().length;i++) {
                               						if (getSecondScreen()[i]!=null) {
				                                		secondScreen.add(getSecondScreen()[i]);
                               						}
                           						}
	   								}                                                                                  
                                                o3=lastTirIn;
                                        } else {
 							  				if (getSecondScreen()!=null) {
                               					secondScreen=(TermIndexedRecord)rf.createIndexedRecord("");
                               					for(int i=0;i<getSecondScreen().length;i++) {
                               						if (getSecondScreen()[i]!=null) {
				                                		secondScreen.add(getSecondScreen()[i]);
                               						}
                           						}
	   								}                                                                                  
                                                TermIndexedRecord tir2=(TermIndexedRecord)rf.createIndexedRecord("");
                                                tir2.getMetaData().setKeyTransmit(lastKr);
                                                o3=tir2;
                                        }
                                        trigger.executeTrigger(initialScreen,o3,secondScreen,tir,prop);
                                } catch (Throwable t) {
                            		t.printStackTrace();
                                        addTrace("\tThrowable caugth in trigger "+param+" :");
                                        addTrace(t);
                                } 
                               	break;
		}
								
	}

	private Object[] parseTrigger(String trg) {
		StringParser sp=new StringParser(trg,"\n");
		ArrayList l=new ArrayList();
		int i;
		while (sp.hasMoreTokens()) {
			StringParser sp2=new StringParser(sp.nextToken(),"\t");
			Object o[]=new Object[3];
			for(i=0;sp2.hasMoreTokens() && i<3;i++) {
				switch (i) {
					case 0:
						o[i]=new Integer(sp2.nextToken());
						break;
					case 1:
						o[i]=new Integer(sp2.nextToken());
						break;						
					case 2: 
						o[i]=sp2.nextToken();
						break;						
				}
			}
			l.add(o);
		}
		return l.toArray();
	}

	protected void sendForceError(int num,String str) {
		spec.setInteractionVerb(SynchroInteractionSpec.SYNC_SEND);
		spec.setSynchroConstraint(null);	
		spec.setFunctionName("force-error");
		tirIn.clear();
		tirIn.add(str);
		try {	
			interaction.execute(spec,tirIn);	
			if ((resourceWarning=interaction.getWarnings())!=null) {
				interaction.clearWarnings();				
			}				
			if (num>=0) {
				setRequestReturn(5+num,str);
			}
		} catch (ResourceException re) {
			if (num>=0) {
				setRequestReturn(5+num,"ERP");
			}
		}
	}	

	private String handleArobas(String val) {
		int pos=0;
		while ((pos=val.indexOf("@",pos))>=0) {
			if (pos==val.length()-1) {
				val=val.substring(0,Math.max(0,pos-1));
				break;
			}
			if (val.charAt(pos+1)=='@') {				
				val=val.substring(0,pos)+val.substring(++pos);
			} else {
				val=val.substring(0,Math.max(0,pos-1))+val.substring(pos+1);															
			}
		}	
		return val;					
	}

	protected void initTrace(String trace) {
		if (!flagTrace) {
			return;
		}
		trStr=new StringBuffer("\t");
		trStr.append(trace);
		trStr.append(newLine);		
	}

	protected void addTrace(String trace) {
		if (!flagTrace) {
			return;
		}
		trStr.append("\t");
		trStr.append(trace);		
		trStr.append(newLine);		
	}

	protected void addTrace(Throwable t) {
		if (!flagTrace) {
			return;
		}
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		PrintWriter pw=new PrintWriter(bos,true);
		t.printStackTrace(pw);
		String trace=bos.toString();
		trStr.append("\t");
		trStr.append(trace);		
		trStr.append(newLine);		
	}

	protected void flushTrace(String trace) {
		if (!flagTrace) {
			return;
		}
		addTrace(trace);
		writeTrace();
	}

	protected void setInfo(boolean setDefaultTD) {
		if (setDefaultTD) {
			setRequestReturn(2,psrOut.getMetaData().getLines()+"\t"+psrOut.getMetaData().getColumns());
		}
		setRequestReturn(3,new Integer(psrOut.getMetaData().getCursorPosition()));
		setRequestReturn(29,psrOut.getMetaData().getMode()+" "+psrOut.getMetaData().getLines()+" "+
           	psrOut.getMetaData().getColumns()+" "+psrOut.getMetaData().getCursorPosition());

	} 

	protected void setPrintInfo() {
		if (!enablePrintings) {
			setRequestReturn(27,new Integer(0)); 	        			
		} else {
			if (internalPrinting) {
				setRequestReturn(27,new Integer(printings.size())); 	        							
			} else {
				setRequestReturn(27,new Integer(nbPrintedFiles(Token,cnxProperty))); 	        												
			}
		}
	}

	protected String reserveConnection(String str) {
		spec.setInteractionVerb(SynchroInteractionSpec.SYNC_SEND);
		spec.setSynchroConstraint(null);	
		spec.setFunctionName("set-state-name");
		tirIn.clear();
		tirIn.add(str);
		try {	
			interaction.execute(spec,tirIn);	
			if ((resourceWarning=interaction.getWarnings())!=null) {
				interaction.clearWarnings();				
			}				
			Token=str;				
			return str;
		} catch (ResourceException re) {
			return "ERP";
		}
	}

	protected abstract String getParam(int num);

	protected abstract void traceOn();
	protected abstract void traceOff();
	protected abstract void writeTrace();
	protected abstract void writeTrace(String trace);
	protected abstract void writeTrace(Throwable t);

	protected abstract void sendPrimaryAnswer() throws IOException;
	protected abstract void sendSecondaryAnswer() throws IOException;

	protected abstract void setRequestReturn(int index,Object val);
	protected abstract void setSecondScreen(String s,String sd,String sd2);
	protected abstract String[] getSecondScreen();
	protected abstract void setScreen(String s);
	protected abstract void setScreenDef(String s);
}
