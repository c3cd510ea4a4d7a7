/*
 * Writes into the given writer the source text of one generated method, execTransform<sn>, for a
 * transform activity. generate reads the activity's inputs, output and transformer name plus the
 * process definitions, and writes statements that run later inside the generated class. At run
 * time that method does nothing unless the shared sequence counter equals sn. It then gathers the
 * input messages or variables into an Object array, fetches the named transformer from the context
 * and hands it the output's content or properties. Finally it stores the result and advances the
 * sequence, with trace records and stderr output alongside, and any exception leaves as a
 * FaultException.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;
import zenvizo.util.ClassVersion;

@ClassVersion(date="23/04/2008",reason="For outputs of BlobType added the database storage")
public class Transform extends Activity {
    /**
     * Sources read in declared order. A single source whose content is an Object array is spread
     * into the transformer's arguments; with several sources each takes one slot.
     */
    Value [] input;
    /**
     * Must be set before generate, which dereferences it without a null check.
     */
    Value   output;
    String  transformer;
    
    public Transform() {
    }
    
    public void setInput(Value [] val) { input=val; }
    public Value [] getInput() { return input; }
    
    public void setOutput(Value val) { output=val; }
    public Value getOutput() { return output; }
    
    public void setTransformer(String val) { transformer=val; }
    public String getTransformer() { return transformer; }
    
    /**
     * Emits, in fixed order: the sequence guard, trace setup, and a try block that builds in,
     * prepares the output, calls the transformer and stores the result. After that come the catch
     * and the final incrementSequence. sn both names the method and is the sequence value it waits
     * for.
     */
    public void generate(PrintWriter out,Process process)throws Exception {
        int sn=getSequenceNumber();
        out.println();
        out.println("\t// "+getName());
        out.println("\tvoid execTransform"+sn+"() throws Exception {");
        out.println("\t\tif(stderrTrace>0)");
        out.println("\t\t\tSystem.err.println(\"Execute "+getClass().getName()+" seq "+sn+", real seq \"+getSequence());");
        // With sn 7 and a current sequence of 5, the generated method returns at once without
        // advancing anything, so only the activity whose turn it is runs.
        out.println("\t\tif(getSequence()!="+sn+")");
        out.println("\t\t\treturn;");
        
        // A commented-out activity gets a body that only advances the sequence, so later
        // activities still run. Generation stops here and no transform code is written.
        if(getCommentOut()) {
            out.println("\t\tboolean commentedOut=true;");     
            out.println("\t\tif(commentedOut) {");
            out.println("\t\t\tincrementSequence();");
            out.println("\t\t\treturn;");
            out.println("\t\t}");
            out.println("\t}");
            return;
        }
        
        int parentSeq=getParentActivitySequence();
        out.println("\t\tExecTransform exec=null;");
        out.println("\t\tif(traceSession!=null) {");
        out.println("\t\t\texec=(ExecTransform) traceSession.createExecRecord(ExecTransform.class);");
        out.println("\t\t\texec.fill("+parentSeq+", "+sn+", \""+getName()+"\", \""+GenUtility.escapeStringConstant(getTransformer())+"\");");
        out.println("\t\t}");
        out.println("\t\ttry {");
        // A fault already pending on the stack element is thrown inside the try, so the catch
        // below passes it on unchanged and the transform is skipped.
        out.println("\t\t\tif(stackElement.getFault()!=null)");
        out.println("\t\t\t\tthrow stackElement.getFault();");
        out.println("\t\t\tTransformer transformer=context.getTransformer(\""+getTransformer()+"\");");
        out.println("\t\t\ttransformer.setDataEngine(context.getDataEngine());");
        out.println("\t\t\tif((stderrTrace&2)==2)");
        out.println("\t\t\t\tSystem.err.println(\"transformer=\"+transformer.toString());");
        
        boolean didit=false;
        Definitions def=process.getDefinitions();
        
        // in starts null. The single-input block may fill it, and the general block only acts at
        // run time while it is still null, so with no inputs at all the transformer receives null.
        out.println("\t\t\tObject [] in=null;");
           
         // With exactly one source, Object array content becomes the whole argument list: a
         // variable holding {a, b} gives in of length 2, while a plain String gives length 1.
         if(getInput()!=null && getInput().length==1) {
              boolean variable=getInput()[0].getVariable()!=null;
              String mt=getInput()[0].getMessageType();
              
              if(!variable) {
                  String in=getInput()[0].getMessage();
                  // A null or "content" message type reads the message body. Any other type reads
                  // the message properties, always wrapped as the single argument.
                  if(mt==null || mt.equals("content")) {
                        out.println("\t\t\tif(context.getMessage(\""+in+"\")==null)");
                        out.println("\t\t\t\tthrow new FaultException(\"transform-"+name+"\", "+sn+", \"message "+in+" is null\");");
                        out.println("\t\t\tif(context.getMessage(\""+in+"\").getContent() instanceof Object []) {");
                        out.println("\t\t\t\tin=(Object []) context.getMessage(\""+in+"\").getContent();");
                        out.println("\t\t\t\tif(exec!=null)");
                        out.println("\t\t\t\t\texec.addInput(\""+in+"\", \"message\", in);");
                        out.println("\t\t\t}");
                        out.println("\t\t\telse {");
                        out.println("\t\t\t\tin=new Object[1];");
                        out.println("\t\t\t\tin[0]=context.getMessage(\""+in+"\").getContent();");
                        out.println("\t\t\t\tif(exec!=null)");
                        out.println("\t\t\t\t\texec.addInput(\""+in+"\", \"message\", in[0]);");
                        out.println("\t\t\t}");
                   } else {
                        out.println("\t\t\tif(context.getMessage(\""+in+"\")==null)");
                        out.println("\t\t\t\tthrow new FaultException(\"transform-"+name+"\", "+sn+", \"message "+in+" is null\");");
                        out.println("\t\t\tin=new Object[1];");
                        out.println("\t\t\tin[0]=context.getMessage(\""+in+"\").getProperties();");
                        out.println("\t\t\tif(exec!=null)");
                        out.println("\t\t\t\texec.addInput(\""+in+"\", \"properties\", in[0]);");
                   }
               } else {
                    // Variables follow the content-message rule (an Object array is spread) and
                    // their message type is not consulted.
                    String in=getInput()[0].getVariable();
                    out.println("\t\t\tif(context.getVariable(\""+in+"\")==null)");
                    out.println("\t\t\t\tthrow new FaultException(\"transform-"+name+"\", "+sn+", \"variable "+in+" is null\");");
                    out.println("\t\t\tif(context.getVariable(\""+in+"\").getContent() instanceof Object []) {");
                    out.println("\t\t\t\tin=(Object []) context.getVariable(\""+in+"\").getContent();");
                    out.println("\t\t\t\tif(exec!=null)");
                    out.println("\t\t\t\t\texec.addInput(\""+in+"\", \"variable\", in);");               
                    out.println("\t\t\t}");
                    out.println("\t\t\telse {");
                    out.println("\t\t\t\tin=new Object[1];");
                    out.println("\t\t\t\tin[0] = context.getVariable(\""+in+"\").getContent();");
                    out.println("\t\t\t\tif(exec!=null)");
                    out.println("\t\t\t\t\texec.addInput(\""+in+"\", \"variable\", in[0]);");
                    out.println("\t\t\t}");
               }
           }
          
         Value [] mn=getInput();
         
         out.println("\t\t\tif(in==null) {");
         // Also emitted for a single source but then skipped at run time because in is already
         // set. Each source j fills slot j with no spreading, so messages m1 and m2 give in of
         // length 2.
         if(mn!=null && mn.length>0) {
             // Prefixed names (mess:, prop:, vari:) used only for the stderr argument listing.
             String [] argNames=new String[mn.length];
             out.println("\t\t\t\tin=new Object["+mn.length+"];");
             for(int j=0;j<mn.length;j++) {
                 String mt=mn[j].getMessageType();
                 boolean variable=mn[j].getVariable()!=null;

                 if(!variable) {
                      out.println("\t\t\t\tif(context.getMessage(\""+mn[j].getMessage()+"\")==null)");
                      out.println("\t\t\t\tthrow new FaultException(\"transform-"+name+"\", "+sn+", \"message "+mn[j].getMessage()+" is null\");");
                      if(mt==null || mt.equals("content")) {
                         out.println("\t\t\t\tin["+j+"]=context.getMessage(\""+mn[j].getMessage()+"\").getContent();");
                         argNames[j]="mess:"+mn[j].getMessage();
                      } else {
                          argNames[j]="prop:"+mn[j].getMessage();
                          out.println("\t\t\t\tin["+j+"]=context.getMessage(\""+mn[j].getMessage()+"\").getProperties();");  
                      }
                      out.println("\t\t\t\tif(exec!=null)");
                      out.println("\t\t\t\t\texec.addInput(\""+mn[j].getMessage()+"\", \"message\", in["+j+"]);");
                 } else {
                      argNames[j]="vari:"+mn[j].getVariable();
                      out.println("\t\t\t\tif(context.getVariable(\""+mn[j].getVariable()+"\")==null)");
                      out.println("\t\t\t\tthrow new FaultException(\"transform-"+name+"\", "+sn+", \"variable "+mn[j].getVariable()+" is null\");");
                      out.println("\t\t\t\t\tin["+j+"]=context.getVariable(\""+mn[j].getVariable()+"\").getContent();");
                      out.println("\t\t\t\tif(exec!=null)");
                      out.println("\t\t\t\t\texec.addInput(\""+mn[j].getVariable()+"\", \"variable\", in["+j+"]);");
                 }
             }
             out.println("\t\t\t\tif((stderrTrace&2)==2) {");
             for(int i=0;i<argNames.length;i++)
                out.println("\t\t\t\t\tSystem.err.println(\"arg-in["+i+"]="+argNames[i]+"\");");
                out.println("\t\t\t\t}");
            }
         out.println("\t\t\t}");
         
         boolean variable=getOutput().getVariable()!=null;
         String ret=null;

         if(!variable) {
               ret=getOutput().getMessage();
                out.println("\t\t\tNormalizedMessage nm=context.getMessage(\""+ret+"\");");
                out.println("\t\t\t\tif((stderrTrace&2)==2)");
                out.println("\t\t\t\t\tSystem.err.println(\"arg-out=mess:"+ret+"\");");
          } else {
                ret=getOutput().getVariable();
                out.println("\t\t\tNormalizedMessage nm=context.getVariable(\""+ret+"\");");
                out.println("\t\t\t\tif((stderrTrace&2)==2)");
                out.println("\t\t\t\t\tSystem.err.println(\"arg-out=mess:"+ret+"\");");
            }

            // When the output is not yet in the context at run time, a NormalizedMessage named
            // after it is created and registered. A message output gets the definition's URI and
            // dispatcher exec properties; a variable output gets the process data URI when one
            // exists.
            out.println("\t\t\tif(nm==null) {");
            out.println("\t\t\t\tnm=new NormalizedMessage();");
            out.println("\t\t\t\tnm.setName(\""+ret+"\");");
            if(!variable) {
                Message msg=def.getMessage(getOutput().getMessage());
                out.println("\t\t\t\tcontext.addMessage(nm);");
                out.println("\t\t\t\tnm.setUri(\""+msg.getUri()+"\");");
                out.println("\t\t\t\tdispatcher.addExecProperties(nm);");
            } else {
                 if(process.getDataURI(ret, true)!=null) {
                     out.println("\t\t\t\tnm.setUri(\""+process.getDataURI(ret, true)+"\");"); 
                 }
                 out.println("\t\t\t\tcontext.addVariable(nm);");
            }
            out.println("\t\t\t}");
            // Empty output content is initialised before the call where the definitions allow it;
            // otherwise nm's content stays null.
            out.println("\t\t\tif(nm.getContent()==null) {");

            if(!variable) {
                 Message msg=def.getMessage(getOutput().getMessage());
                 out.println("\t\t\t\tnm.createContent(\""+msg.getUri()+"\",context);");
              } else {
                  // For a variable declared with message type "content", its type names a message,
                  // optionally followed by '#' and a part. "order#line" creates content for part
                  // "line" of message "order", and "order" alone creates the whole content. An
                  // unknown message or null type emits nothing.
                  Variable var=def.getVariable(getOutput().getVariable());
                  if("content".equals(var.getMessageType())) {
                      String vmn=var.getType();
                 
                      if(vmn!=null) {
                          int part=vmn.indexOf("#");
                          Message msg=null;
                          if(part!=-1)
                              msg=def.getMessage(vmn.substring(0,part));
                          else
                              msg=def.getMessage(vmn);
                          if(msg!=null) {
                              if(part==-1)
                                  out.println("\t\t\t\tnm.createContent(\""+msg.getUri()+"\", context);");
                              else 
                                  out.println("\t\t\t\tnm.createContentPart(\""+msg.getUri()+"\", \""+vmn.substring(part+1)+"\", context);");
                          }
                      }
                  }
              }
            out.println("\t\t\t}");
            
            // The output's message type decides what the transformer gets as out: null or
            // "content" passes the body, anything else passes the properties object.
            String mt=getOutput().getMessageType();
            if(mt==null || mt.equals("content"))
               out.println("\t\t\tObject out=nm.getContent();");
            else
               out.println("\t\t\tObject out=nm.getProperties();");
            // The input dump is emitted only when sources exist, since otherwise in is null at run
            // time and in.length would throw.
            if(getInput()!=null && getInput().length>0) {
                out.println("\t\t\tif((stderrTrace&2)==2) {");
                out.println("\t\t\t\tfor(int count=0;count<in.length;count++)");
                out.println("\t\t\t\t\tSystem.err.println(\"arg-transfo-in-\"+count+\"=\"+objectToString(in[count]));");
                out.println("\t\t\t}");
            }
            out.println("\t\t\tif((stderrTrace&2)==2)");
            out.println("\t\t\t\tSystem.err.println(\"arg-transfo-out=\"+objectToString(out));");
            String type=null;
            if(!variable) {
                type="message";
            } else {
                 type="variable";
            }
            // The trace gets the output as it was before the call; endFill records the result
            // afterwards.
            out.println("\t\t\tif(exec!=null)");
            out.println("\t\t\t\texec.setOut(\""+ret+"\", \""+type+"\", out);");
            out.println("\t\t\tout=transformer.transform(in,out);");
            // Only a content output has the transformer's return value stored back in nm. For a
            // properties output the returned object reaches only the blob and trace steps below.
            if(mt==null || mt.equals("content"))
               out.println("\t\t\tnm.setContent(out);");
            // A BlobContainer result is written to the dispatcher's storage whatever the output's
            // message type.
            out.println("\t\t\tif(out !=null && out instanceof BlobContainer)");
            out.println("\t\t\t\t((BlobContainer) out).toStorage(getDispatcher().getStorage());");
            out.println("\t\t\tif((stderrTrace&2)==2)");
            out.println("\t\t\t\tSystem.err.println(\"res-transfo-out=\"+objectToString(out));");
            out.println("\t\t\tif(exec!=null) {");
            out.println("\t\t\t\texec.endFill(\""+ret+"\", \""+type+"\", out);");
            out.println("\t\t\t\texec.toXml();");
            out.println("\t\t\t}");

            // A FaultException, including a pending or missing-input fault, is rethrown as is. Any
            // other exception is wrapped with the "transform-" code and sn, keeps the original as
            // cause, and sets the trace output to null.
            out.println("\t\t} catch (Exception ex) {");
            out.println("\t\t\tFaultException fx=null;");
            out.println("\t\t\tif(ex instanceof FaultException)");
            out.println("\t\t\t\tfx=(FaultException) ex;");
            out.println("\t\t\telse {");
            out.println("\t\t\t\tfx=new FaultException(\"transform-"+name+"\", "+sn+", ex.toString());");
            out.println("\t\t\tif(exec!=null)");
            out.println("\t\t\t\texec.setOut(\""+ret+"\", \""+type+"\", null);");
            out.println("\t\t\t\tfx.initCause(ex);");
            out.println("\t\t\t}");
            out.println("\t\t\tthrow fx;");
            out.println("\t\t}");
        
        
       // Reached only without an exception, so a failing transform leaves the sequence unchanged.
       out.println("\t\tincrementSequence();");
       out.println("\t}");
    }
}
