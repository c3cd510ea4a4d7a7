/*
 * Generates Java source for one invoke activity: a method named execInvoke plus the activity's
 * sequence number, written to a PrintWriter. generate resolves the port and operation from the
 * process definitions, then emits a sequence guard, an optional trace record, input correlation,
 * and a call path chosen by port type (jms, ejb, java or websrv). It follows that with error
 * handling, output correlation, an optional scope timer and a sequence increment. printCall emits
 * the actual method or constructor call and wraps any result in a message, and printSoapHeader
 * adds SOAP header code. Both helpers use local names that generate has already emitted, such as
 * target, pars, exec and stub, so they must run after those declarations are printed.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;
import zenvizo.process.ProcessGenerator;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;

/**
 * Invoke activity
 */
@ClassVersion(date={"02/06/2008","09/10/2008"},reason={"New trace added for an invoke without return.","For TcpIpConnector the timeout property management was added"})
public class Invoke extends Activity {
	// Port name looked up in the process definitions; generate and printCall each resolve it again
	// through getPort.
	String portName;
	String operationName;
	// Each entry's pattern ("in", "out" or "in-out") and initiate flag decide whether the
	// generated code initializes its correlation set from the input message, the output message,
	// or both; null emits no correlation code.
	Correlation[] correlation;
	public Invoke() {
	}
	public void setPortName(String val) {
		portName=val;
	}
	public String getPortName() {
		return portName;
	}
	public void setOperationName(String val) {
		operationName=val;
	}
	public String getOperationName() {
		return operationName;
	}
	public void setCorrelation(Correlation[] val) {
		correlation=val;
	}
	public Correlation[] getCorrelation() {
		return correlation;
	}
	// The emitted method returns at once unless the runtime getSequence() equals this activity's
	// number, so only the activity whose turn it is acts when its method is called.
	public void generate(PrintWriter out, Process process) throws Exception {
		int sn=getSequenceNumber();
		out.println("");
		out.println("	// Invoke "+getName());
		out.println("	void execInvoke"+sn+"() throws FaultException {");
		out.println("		if(stderrTrace>0)");
		out.println("			System.err.println(\"Execute "+this.getClass().getName()+" seq "+sn+", real seq \"+getSequence());");
		out.println("		if(getSequence()!="+sn+")");
		out.println("			return;");
		// A commented-out activity still advances the sequence so the process moves on, and
		// generation stops before any port lookup, so such an activity does not touch the
		// definitions.
		if(getCommentOut()) {
			out.println("		boolean commentedOut=true;");
			out.println("		if(commentedOut) {");
			out.println("			incrementSequence();");
			out.println("			return;");
			out.println("		}");
			out.println("	}");
			return;
		}
		// printCall resolves the same port and operation again by name.
		Port port=process.getDefinitions().getPort(getPortName());
		Operation op=port.getOperation(getOperationName());
		int parentSeq=getParentActivitySequence();
		// create execute record
		out.println("		ExecInvoke exec=null;");
		out.println("		if(traceSession!=null) {");
		out.println("			exec=(ExecInvoke) traceSession.createExecRecord(ExecInvoke.class);");
		// Without an input message, the trace record is filled with null instead of a message.
		if(op.getBestInput()!=null ) {
			out.println("			exec.fill("+parentSeq+", "+sn+", \""+getName()+"\", \""+portName+"\", \""+operationName+"\", context.getMessage(\""+op.getBestInput()+"\"));");
		} else {
			out.println("			exec.fill("+parentSeq+", "+sn+", \""+getName()+"\", \""+portName+"\", \""+operationName+"\", null);");
		}
		out.println("		}");
		out.println("		long start=System.currentTimeMillis();");
		out.println("		try {");
		// A fault already pending on the stack element is rethrown inside the try, so it takes the
		// same catch and processInvokeError path as a failed call.
		out.println("			if(stackElement.getFault()!=null)");
		out.println("				throw stackElement.getFault();");
		// initialize correlation
		if(op.getBestInput()!=null && correlation!=null) {
			Message msg=process.getDefinitions().getMessage(op.getBestInput());
			CorrelationMap[] cm=msg.getCorrelationMap();
			for(int i=0;i<correlation.length;i++) {
				if(("in".equals(correlation[i].getPattern()) ||"in-out".equals(correlation[i].getPattern())) && correlation[i].getInitiate()) {
					String actCor=correlation[i].getCorrelationSetName();
					for(int j=0;j<cm.length;j++) {
						if(cm[j].getCorrelationSetName().equals(actCor)) {
							out.println("			dispatcher.initializeCorrelation(context.getMessage(\""+op.getBestInput()+"\"),\""+actCor+"\",\""+cm[j].getTransformer()+"\",true);");
						}
					}
				}
			}
		}
		// JMS path: the input message is exported to a JMS message through the provider keyed by
		// port name and URI, sent, then added to the history.
		if(port.getType().equals("jms")) {
			// Jms
			out.println("			NormalizedMessage nm=context.getMessage(\""+op.getBestInput()+"\");");
			out.println("			if((stderrTrace&2)==2)");
			out.println("				System.err.println(\"Execute arg \"+nm);");
			// Validate if required
			if(op.getValidate()) {
				out.println("			try {");
				out.println("				nm.validate();");			
				out.println("			} catch (Exception vx) {");	
				// A validation failure becomes a MessageContentException tagged "validate-" plus
				// the input message name and this sequence number.
				out.println("				MessageContentException fx=new MessageContentException(\"validate-"+op.getBestInput()+"\", "+sn+", vx.toString());");	
				out.println("				fx.initCause(vx);");	
				out.println("				if(exec!=null) {");	
				out.println("					exec.endFill(nm,fx);");	
				out.println("					exec.toXml();");
				// exec is cleared before throwing so the enclosing catch does not end and write
				// the same record a second time.
				out.println("					exec=null;");
				out.println("				}");	
				out.println("				throw fx;");	
				out.println("			}");	
			}
			out.println("			JmsMessageContext jms=(JmsMessageContext) context.getProvider(\""+port.getName()+"\",\""+port.getUri()+"\");");
			out.println("			javax.jms.Message msg=(javax.jms.Message) nm.getExportedContent(jms,this);");
			out.println("			jms.sendMessage(msg);");
			out.println("			addHistory(msg);");		
			out.println("			if(exec!=null) {");
			// For the trace record, non-blob content is exported again into a fresh message; blob
			// content keeps the sent message. The body is cleared once the record is written.
			out.println("				if(nm!=null && nm.getContent() instanceof BlobContainer == false)");
			out.println("					msg=(javax.jms.Message) nm.getExportedContent(jms,this);");
			out.println("				exec.endFill(msg);");
			out.println("				msg.clearBody();");
			out.println("				exec.toXml();");
			out.println("				exec=null;");
			out.println("			}");
		} else if (port.getType().equals("ejb")) {
			// ejb
			String homeName=(String) ConfigProperty.getValue("home", port.getConfigProperty());
			String remoteName=(String) ConfigProperty.getValue("remote", port.getConfigProperty());
			String[] parsType=op.getParametersType();
			// Arguments come from the message named by the best input or, when there is none, by
			// the signature. Blob content is exported (as a String when the first parameter type
			// is java.lang.String), and a missing message yields createEmptyArgs.
			if(parsType!=null) {
				String args=op.getBestInput();
				if(args==null) args=op.getSignature();
				out.println("			NormalizedMessage inm=context.getMessage(\""+args+"\");");
				out.println("			Object pars = null;");
				out.println("			if(inm != null) {");
				out.println("				pars=inm.getContent();");
				out.println("				if(pars instanceof BlobContainer)");
				if("java.lang.String".equals(parsType[0])) {
					out.println("					pars=inm.getExportedContent(String.class,this);");
				} else {
					out.println("					pars=inm.getExportedContent(null,this);");
				}
				out.println("			}");
				out.println("			else");
				out.println("				pars=NormalizedMessage.createEmptyArgs(\""+args+"\",context);");
			}
			if("home".equals(op.getIntf())) {
				// Home interface
				String jndi=port.getUri().substring(4);
				if(jndi.indexOf(":")>0)
					jndi=jndi.substring(jndi.indexOf(":")+1);
				// For URIs with these two prefixes the looked-up home is narrowed through
				// PortableRemoteObject, as RMI-IIOP remote references require; other URIs get a
				// plain cast.
				if(port.getUri().startsWith("ejb:ibm")|| port.getUri().startsWith("ejb:bea")) {
					out.println(
					  "			"+homeName+" target = ("+homeName+") javax.rmi.PortableRemoteObject.narrow("
					+ "context.getInitialContext().lookup(\"java:comp/env/"+jndi+"\"), "
					+ homeName+".class);");
				} else {
					out.println("			"+homeName+" target = ("+homeName+") context.getInitialContext().lookup(\"java:comp/env/"+jndi+"\");");
				} 
			} else {
				// remote interface
				out.println("			"+remoteName+" target = ("+remoteName+") context.getProvider(\""+port.getName()+"\",\""+port.getUri()+"\");");
			}
			printCall(out,process,parsType);
		} else if (port.getType().equals("java")) {
			// pure java
			String[] parsType=op.getParametersType();
			if(parsType!=null) {
				String args=op.getBestInput();
				if(args==null) args=op.getSignature();
				out.println("			NormalizedMessage inm=context.getMessage(\""+args+"\");");
				out.println("			Object pars = null;");
				out.println("			if(inm != null) {");
				out.println("				pars=inm.getContent();");
				out.println("				if(pars instanceof BlobContainer)");
				if("java.lang.String".equals(parsType[0])) {
					out.println("					pars=inm.getExportedContent(String.class,this);");
				} else {
					out.println("					pars=inm.getExportedContent(null,this);");
				}
				out.println("			}");
				out.println("			else");
				out.println("				pars=NormalizedMessage.createEmptyArgs(\""+args+"\",context);");
			}
			// Without createInstance the target is an existing provider; with it, printCall
			// constructs the object and no target is declared here.
			if(!op.getCreateInstance()) {
				// instance already created, just get it
				String uri=port.getUri().substring(5);  // java:
				out.println("			"+uri+" target = ("+port.getUri().substring(5)+") context.getProvider(\""+port.getName()+"\", \""+port.getUri()+"\");");
				// get properties to call setters
				if("zenvizo.process.TcpIpConnector".equals(uri)) {
					// special for TcpIpConnector
					out.println("			if(target.isConfigured()==false) {");
					out.println("				target.setPortName(\""+port.getName()+"\");");
					String val=(String) ConfigProperty.getValue("maxExchanges", port.getConfigProperty());
					if(val!=null) 
						out.println("				target.setMaxExchanges("+val+");");
					val=(String) ConfigProperty.getValue("removeHeader", port.getConfigProperty());
					if(val!=null) 
						out.println("				target.setRemoveHeader(\""+GenUtility.escapeStringConstant(val)+"\");");
					val=(String) ConfigProperty.getValue("removeFooter", port.getConfigProperty());
					if(val!=null) 
						out.println("				target.setRemoveFooter(\""+GenUtility.escapeStringConstant(val)+"\");");
					val=(String) ConfigProperty.getValue("characterSet", port.getConfigProperty());
					if(val!=null) 
						out.println("				target.setCharacterSet(\""+GenUtility.escapeStringConstant(val)+"\");");
					val=(String) ConfigProperty.getValue("timeout", port.getConfigProperty());
					// The timeout is emitted only if it parses as an int: "30" gives
					// setTimeout(30), while "30s" is skipped without error.
					if(val!=null) {
						try {
							Integer.parseInt(val);
							out.println("				target.setTimeout("+val+");");
						} catch (Exception x) {};
					}
					out.println("			}");
				} else if("zenvizo.process.eics.EICSConnector".equals(uri)) {
					// special for EICSConnector
					out.println("			if(target.isConfigured()==false) {");
					// The values of the icName and methodName properties are placed in string
					// literals for the setters.
					out.println("				target.setIcName(\""+(String) ConfigProperty.getValue("icName", port.getConfigProperty())+"\");");
					out.println("				target.setMethodName(\""+(String) ConfigProperty.getValue("methodName", port.getConfigProperty())+"\");");
					out.println("			}");
				} else {
					// Other classes get parallel name and value arrays handed to
					// GenUtility.configure. Both loops skip null or blank values the same way, so
					// indexes line up: a="1", b="  ", c="x" give {"a","c"} and {"1","x"}.
					ConfigProperty[] cp=port.getConfigProperty();
					if(cp!=null) {
						boolean coma=false;
						out.print("			String [] cpNames={");
						for(int i=0;i<cp.length;i++) {
							String val=null;
							if(cp[i].getConfigPropertyValue()!=null)
								val=cp[i].getConfigPropertyValue().toString();
							if(val==null || val.trim().length()==0) continue;
							// coma puts a separator before every printed element except the first
							// one printed, which need not be index zero.
							if(!coma) {
								coma=true;
							} else {
								out.print(", ");
							}
							out.print("\""+cp[i].getConfigPropertyName()+"\"");
						}
						out.println("};");
						coma=false;
						out.print("			String [] cpVals={");
						for(int i=0;i<cp.length;i++) {
							String val=null;
							if(cp[i].getConfigPropertyValue()!=null)
								val=cp[i].getConfigPropertyValue().toString();
							if(val==null || val.trim().length()==0) continue;
							if(!coma) {
								coma=true;
							} else {
								out.print(", ");
							}
							out.print("\""+GenUtility.escapeStringConstant(val)+"\"");
						}
						out.println("};");
						out.println("			GenUtility.configure(target,cpNames,cpVals);");
					}
				}
			}
			printCall(out,process,parsType);
		} else if (port.getType().equals("websrv")) {
			// websrv
			String portName=(String) ConfigProperty.getValue("port", port.getConfigProperty());
			String[] parsType=op.getParametersType();
			if(parsType!=null) {
				String args=op.getBestInput();
				if(args==null) args=op.getSignature();
				out.println("			NormalizedMessage inm=context.getMessage(\""+args+"\");");
				out.println("			Object pars = null;");
				out.println("			if(inm != null) {");
				out.println("				pars=inm.getContent();");
				out.println("				if(pars instanceof BlobContainer)");
				if("java.lang.String".equals(parsType[0])) {
					out.println("					pars=inm.getExportedContent(String.class,this);");
				} else {
					out.println("					pars=inm.getExportedContent(null,this);");
				}
				out.println("				if((stderrTrace&2)==2)");
				out.println("					System.err.println(\"invoke-in=[\"+objectToString(pars)+\"]\");");
				out.println("			}");
				out.println("			else");
				out.println("				pars=NormalizedMessage.createEmptyArgs(\""+args+"\",context);");
			}
			// get provider
			Object val=ConfigProperty.getUsefulValue("url", port.getConfigProperty());
			if(val==null) {
				out.println("			"+portName+" target = ("+portName+") context.getProvider(\""+port.getName()+"\",\""+port.getUri()+"\");");
			} else  {
				out.println("			Object [] provArgs=new Object[1];");
				out.println("			provArgs[0]=\""+val+"\";");
				out.println("			"+portName+" target = ("+portName+") context.getProvider(\""+port.getName()+"\",\""+port.getUri()+"\",null,provArgs);");
			}
			// Configure provider
			out.println("			zenvizo.server.resource.AxisStub stub=(zenvizo.server.resource.AxisStub) target;");
			// The block is emitted only if input attachments, a user or a timeout exist; a
			// password is looked at only when a user is set.
			if(op.getInputAttachment()!=null || ConfigProperty.getUsefulValue("user", port.getConfigProperty())!=null 
					|| ConfigProperty.getUsefulValue("timeout", port.getConfigProperty())!=null) {
				val=ConfigProperty.getUsefulValue("user", port.getConfigProperty());
				if(val!=null) {
					out.println("			stub.setUsername(\""+val+"\");");
					// password for authentication
					val=ConfigProperty.getUsefulValue("password", port.getConfigProperty());
					if(val!=null) {
						out.println("			stub.setPassword(\""+val+"\");");
					}
				}
				// timeout
				val=ConfigProperty.getUsefulValue("timeout", port.getConfigProperty());
				if(val!=null) {
					out.println("			stub.setTimeout("+val+");");
				}
				// Attachments
				Attachment[] att=op.getInputAttachment();
				// The first attachment declares anm and later ones reuse it. DomRecord or String
				// content is sent as text/plain, and anything else is treated as a BlobContainer,
				// loaded from storage and sent as a file carrying its name header.
				for(int i=0;att!=null && i<att.length;i++) {
					if(i==0)
						out.print("			NormalizedMessage ");
					else 
						out.print("			");
					out.println("anm=context.getMessage(\""+att[i].getMessageName()+"\");");
					out.println("			if(anm!=null && anm.getContent()!=null) {");
					out.println("				Object content=anm.getContent();");
					out.println("				org.apache.axis.attachments.AttachmentPart ap=null;");
					out.println("				if(content instanceof DomRecord || content instanceof String) {");
					out.println("					String doc=(String) anm.getExportedContent(null,this);");
					out.println("					ap=new org.apache.axis.attachments.AttachmentPart(new javax.activation.DataHandler(doc,\"text/plain\"));");
					out.println("				}");
					out.println("				else {");
					out.println("					BlobContainer bc=(BlobContainer) content;");
					out.println("					bc.fromStorage(this);");
					out.println("					javax.activation.FileDataSource fds=new javax.activation.FileDataSource(new java.io.File(bc.getAbsoluteFile()));");
					out.println("					javax.activation.DataHandler dh=new javax.activation.DataHandler(fds);");
					out.println("					ap=new org.apache.axis.attachments.AttachmentPart();");
					out.println("					ap.setDataHandler(dh);");
					out.println("					ap.setMimeHeader(\"name\",bc.getFileName());");
					out.println("				}");
					out.println("				stub.addAttachment(ap);");
					out.println("			}");
				}
			}
			// Soap header
			printSoapHeader(out,port.getConfigProperty());
			// Call
			printCall(out,process,parsType);
			// attachments from result
			if(op.getOutputAttachment()!=null) {
				Attachment[] att=op.getOutputAttachment();
				out.println("			Object [] aps=stub.getAttachments();");
				out.println("			if(aps!=null && aps.length>0) {");
				for(int i=0;i<att.length;i++) {
					// anm is declared here only if the input attachment code has not already
					// declared it.
					if(i==0 && op.getInputAttachment()==null)
						out.print("				NormalizedMessage ");
					else 
						out.print("				");
					out.println("anm=context.getMessage(\""+att[i].getMessageName()+"\");");
					out.println("				if(anm==null) {");
					out.println("					anm=new NormalizedMessage(\""+att[i].getMessageName()+"\");");
					out.println("					context.addMessage(anm);");
					out.println("				}");
					if(i==0)
						out.print("				org.apache.axis.attachments.AttachmentPart ");
					else {
						out.println("				if(aps.length>"+i+") {");
						out.print("					");
					}
					out.println("ap=(org.apache.axis.attachments.AttachmentPart) aps["+i+"];");
					Message amsg=process.getDefinitions().getMessage(att[i].getMessageName());
					String uri=amsg.getUri();
					if(i>0) 
						out.print("	");
					// Content is built from the URI that the definitions give for the attachment's
					// message.
					out.println("				anm.createContent(\""+uri+"\",context,false,ap);");
					if(i>0) {
						out.println("				}");
					}
				}
				out.println("			}");
			}
		}
		// finish
		out.println("			context.recordInvoke(\""+name+"\", start);" );
		out.println("		} catch (Throwable ex) {" );
		out.println("			if(stderrTrace>0)");
		out.println("				ex.printStackTrace();");
		out.println("			if(exec!=null) {");	
		out.println("				exec.endFill(ex);");	
		out.println("				exec.toXml();");
		out.println("				exec=null;");
		out.println("			}");	
		// processInvokeError also receives the output message name when the operation has a
		// non-empty best output.
		if(op.getBestOutput()!=null && op.getBestOutput().length()>0) {
			out.println(  "			processInvokeError(ex,\""+name+"\", "+sn+",\""+op.getBestOutput()+"\");");
		} else {
			out.println(  "			processInvokeError(ex,\""+name+"\", "+sn+");");
		}
		out.println("		}");
		// Correlation for out message
		if(op.getBestOutput()!=null && correlation!=null) {
			Message msg=process.getDefinitions().getMessage(op.getBestOutput());
			for(int i=0;i<correlation.length;i++) {
				if(("out".equals(correlation[i].getPattern()) || "in-out".equals(correlation[i].getPattern())) && correlation[i].getInitiate()) {
					CorrelationMap[] cm=msg.getCorrelationMap();
					String actCor=correlation[i].getCorrelationSetName();
					for(int j=0;j<cm.length;j++) {
						if(cm[j].getCorrelationSetName().equals(actCor)) {
							out.println("			dispatcher.initializeCorrelation(context.getMessage(\""+op.getBestOutput()+"\"),\""+actCor+"\",\""+cm[j].getTransformer()+"\",true);");
						}
					}
				}
			}
		}
		// When an enclosing scope has a timeout, a timer call for that scope's sequence number is
		// emitted before the increment.
		Scope sc=process.getParentScopeWithTimeout(this);
		if(sc!=null) {
			ProcessGenerator.setTimer(out, sc.getSequenceNumber(), true, false,"		");
		}
		// The sequence is incremented last so the next activity's guard can match.
		out.println("		incrementSequence();");
		out.println("	}");
	}
	/**
	 * Generate call of method
	 */
	void printCall(PrintWriter out,Process process, String[] parsType) throws Exception {
		// The port and operation are resolved again from the definitions using the same names
		// generate used.
		Port port=process.getDefinitions().getPort(getPortName());
		Operation op=port.getOperation(getOperationName());
		// Reflection is chosen when any parameter type counts as primitive for
		// GenUtility.isPrimitive, or always for websrv ports. The call then goes through
		// GenUtility with pars cast to Object[]; otherwise a direct typed call is printed.
		boolean reflect=false;
		if(parsType!=null) {
			for(int i=0;i<parsType.length;i++) {
				if (GenUtility.isPrimitive(parsType[i])) {
					reflect=true;
					break;
				}
			}
			if(port.getType().equals("websrv"))
				reflect=true;
			// With trace bit 2 set, array arguments other than byte[] are printed element by
			// element and anything else as a whole.
			out.println("			if((stderrTrace&2)==2 && pars!=null) {");
			out.println("				if(pars.getClass().isArray() && pars instanceof byte[]==false) {");	
			out.println("					for(int count=0;count<Array.getLength(pars);count++)");
			out.println("						System.err.println(\"arg-invoke-in-\"+count+\"=\"+objectToString(Array.get(pars,count)));");	
			out.println("				}");
		    out.println("				else");
		    out.println("						System.err.println(\"arg-invoke-in=\"+objectToString(pars));");			
			out.println("			}");
		}
		
		if(!reflect) {
			// createInstance on a java: port builds the object through the context class loader
			// instead of calling a target method.
			if(op.getCreateInstance() && port.getUri().startsWith("java:"))
				out.print("Object result=context.getClassLoader().loadClass(\""+port.getUri().substring(5)+"\").newInstance(");
			else {
				// result is declared only when there is an output or a created instance to keep.
				if (op.getBestOutput()==null && !op.getCreateInstance())
					out.print("			target."+op.getMethodName()+"(");
				else
					out.print("			Object result=target."+op.getMethodName()+"(");
			}
			if(parsType!=null) {
				// A single parameter whose input message URI does not start with "args:" receives
				// all of pars cast to its type. Otherwise each parameter i is taken with
				// GenUtility.getAtIndex(pars,i) and cast to its wrapper type.
				if(parsType.length==1 && 
						process.getDefinitions().getMessage(op.getBestInput()).getUri().startsWith("args:")==false)
					out.print("("+parsType[0]+") pars");
				else {
					for(int i=0;i<parsType.length;i++) {
						if(i>0) out.print(", ");
						out.print("("+GenUtility.getWrapType(parsType[i])+") GenUtility.getAtIndex(pars,"+i+")");
					}
				}
			}
			out.println(");");
		} else {
			// On the reflective path a created instance uses GenUtility.getConstructor with the
			// simplified signature, and other calls use GenUtility.invoke with the full signature.
			if (op.getBestOutput()!=null || op.getCreateInstance())
				out.print("			Object result=");
			if(op.getCreateInstance() && port.getUri().startsWith("java:")) {
				out.println("GenUtility.getConstructor(\""+port.getUri()+"\",\""+GenUtility.simplifySignature(op.getSignature())+"\",context.getClassLoader()).newInstance((Object []) pars);");
			} else {
				// invoke by reflection
				out.println("GenUtility.invoke(target, \""+op.getSignature()+"\", (Object []) pars);");
			}
		}
		// The result is wrapped in a new message named after the best output.
		if(op.getBestOutput()!=null) {
			// new message for result
			out.println("			NormalizedMessage nm=new NormalizedMessage(\""+op.getBestOutput()+"\");");
			// Drops the first five characters of the port URI, which matches a class name only for
			// "java:" ports.
			String uri=port.getUri().substring(5);
			// put result to message
			out.println("			nm.setContent(result);");
			
			// For TcpIpConnector the raw result is parsed by the dispatcher using the output
			// message's URI and can then be validated, using the same record-and-throw pattern as
			// the JMS input.
			if("zenvizo.process.TcpIpConnector".equals(uri)) {
				// special for TcpIpConnector
				Message outMsg=process.getDefinitions().getMessage(op.getBestOutput());
				uri=outMsg.getUri();
				out.println("			dispatcher.parse(nm,\""+uri+"\");");
				if(op.getValidate()) {
					out.println("			try {");
					out.println("				nm.validate();");			
					out.println("			} catch (Exception vx) {");	
					out.println("				MessageContentException fx=new MessageContentException(\"validate-"+op.getBestOutput()+"\", "+getSequenceNumber()+", vx.toString());");	
					out.println("				fx.initCause(vx);");	
					out.println("				if(exec!=null) {");	
					out.println("					exec.endFill(nm,fx);");	
					out.println("					exec.toXml();");
					out.println("					exec=null;");
					out.println("				}");	
					out.println("				throw fx; ");	
					out.println("			}");	
				}
			}
			// add message to context
			out.println("			context.addMessage(nm);");
			// add properties to message
			if(process.getDataURI(op.getBestOutput(),false)!=null) {
				out.println("			nm.setUri(\""+process.getDataURI(op.getBestOutput(),false)+"\");");
			}
			out.println("			dispatcher.addExecProperties(nm);");
			out.println("			if((stderrTrace&2)==2)");
			out.println("				System.err.println(\"	Execute result \"+nm);");		
			// end execute record
			out.println("			if(exec!=null) {");
			out.println("				exec.endFill(nm);");	
			out.println("				exec.toXml();");
			out.println("				exec=null;");
			out.println("			}");
		} else if(op.getCreateInstance()) {
			out.println("			context.addProvider(\""+port.getName()+"\",result);");
		} else {
			// end execute record
			out.println("			if(exec!=null) {");
			out.println("				exec.endFill(null);");	
			out.println("				exec.toXml();");
			out.println("				exec=null;");
			out.println("			}");
		}
	}
	/**
	 * Print optional soap header from axis 
	 */
	void printSoapHeader(PrintWriter out, ConfigProperty[] cp) {
		// Headers require a useful "header.namespace". With "header.localname", one header element
		// gets a child per "header.element" property, named by its type and holding its value. For
		// example, type "user" with value "u1" gives the child user containing u1. Without a
		// localname, each such property becomes its own setHeader(namespace, type, value) call.
		String val=(String) ConfigProperty.getUsefulValue("header.namespace", cp);
		if(val!=null) {
			String valn=(String) ConfigProperty.getUsefulValue("header.localname", cp);
			if(valn!=null) {
				// use header element
				out.println("			org.apache.axis.message.SOAPHeaderElement head=new org.apache.axis.message.SOAPHeaderElement(\""+val+"\", \""+valn+"\");");
				int j=0;
				for(int i=0;i<cp.length;i++) {
					if(cp[i].getConfigPropertyName().startsWith("header.element")) {
						val=cp[i].getConfigPropertyType();
						// elem is declared on the first child only and reused for later children.
						if(j==0) out.print("			javax.xml.soap.SOAPElement ");
						else out.print("			");
						j++;
						out.println("elem=head.addChildElement(\""+val+"\");");
						val=cp[i].getConfigPropertyValue();
						out.println("			elem.addTextNode(\""+val+"\");");
					}
				}
				out.println("			stub.setHeader(head);");
			} else {
				int j=0;
				for(int i=0;i<cp.length;i++) {
					if(cp[i].getConfigPropertyName().startsWith("header.element")) {
						String hn=cp[i].getConfigPropertyType();
						String hv=cp[i].getConfigPropertyValue();
						out.println("			stub.setHeader(\""+val+"\", \""+hn+"\", \""+hv+"\");");
					}
				}
			}
		}
	}
}
