/*
 * Emits the Java source of one generated method, execAssign<n>, that carries out an assignment at
 * run time. The method copies a constant, a message or a variable (or a part of one) into a target
 * message or variable, or binds a value to a named port as a provider. generate builds the emitted
 * code from the from and to values and the iterate flag. When a trace session exists, the emitted
 * code also records the inputs and the result in an ExecAssign record. Callers must set to before
 * generate runs, because its part, message, variable and port are read without a null check.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;

/**
 * Represents an &lt;assign&gt; element.
 *
 */
public class Assign extends Activity {
    /**
     * Source side of the assignment; null, or a value whose message, variable and constant are all
     * empty, makes generate emit a clearing or unbinding assignment instead of a copy.
     */
    Value from ;
    /**
     * Target side; its port decides between the context path (no port) and the provider path (port
     * set).
     */
    Value to ;
    /**
     * When true, the emitted code reads successive items through context.getNext instead of
     * reading the whole value once.
     */
    boolean iterate ;

    public void setFrom( Value v ) {
        from = v ;
    }
    public Value getFrom(){
        return from ;
    }

    public void setTo( Value v ) {
        to = v ;
    }
    public Value getTo(){
        return to ;
    }

    public void setIterate( boolean v ){
        iterate = v;
    }
    public boolean getIterate() {
        return iterate ;
    }

    /**
     * Output is written as plain text lines into out in emission order, so the statements must be
     * printed in the order the generated method runs them. The method opened here is closed by the
     * final println, except on the commented-out path, which closes it itself and returns early.
     */
    public void generate( PrintWriter out, Process process ) throws Exception {
        // The sequence number names the generated method and is compared with the runtime
        // sequence, so only the step whose turn it is does any work.
        int sn = getSequenceNumber() ;
        out.println() ;
        out.println( "\t// Assign "+getName() ) ;
        out.println( "\tvoid execAssign"+sn+"() throws Exception {" );
        out.println( "\t\tif(stderrTrace>0)" );
        out.println( "\t\t\tSystem.err.println(\"Execute "+this.getClass().getName()+" seq "+sn+", real seq \"+getSequence());" );
        out.println( "\t\tif(getSequence()!="+sn+")" );
        out.println( "\t\t\treturn;" );
        // A commented-out assign still advances the sequence; without incrementSequence the
        // process would stop at this step.
        if( getCommentOut() ) {
            out.println( "\t\tboolean commentedOut=true;" );
            out.println( "\t\tif(commentedOut) {" );
            out.println( "\t\t\tincrementSequence();");
            out.println( "\t\t\treturn;" );
            out.println( "\t\t}" );
            out.println( "\t}" );
            return ;
        }
        // mini trace
        out.println( "\t\tif(stderrTrace>0)" );
        out.println( "\t\t\tSystem.err.println(\"\tAssign from "+from+" to "+to+"\");" );
        out.println( "\t\tExecAssign exec=null;" );
        out.println( "\t\tif(traceSession!=null) {" );
        out.println( "\t\t\texec=(ExecAssign) traceSession.createExecRecord(ExecAssign.class);" );
        out.println( "\t\t}" );
        // The sequence advances before the assignment runs, so a FaultException thrown later
        // leaves it already moved on.
        out.println( "\t\tincrementSequence();");
        // toNull is true when from is null or its message, variable and constant are all null or
        // empty, e.g. message "" and variable null and constant null.
        boolean toNull = false ;
        if( from==null ||
            (((from.getMessage()==null || from.getMessage().length()==0)
              &&
              (from.getVariable()==null || from.getVariable().length()==0))
              &&
             (from.getConstant()==null || from.getConstant().length()==0))) {
            toNull = true ;
        }
        int parentSeq = getParentActivitySequence() ;
        out.println( "\t\tif(exec!=null) {" );
        out.println( "\t\t\tzenvizo.process.bpel.Value inv=null;");
        // The type codes passed to the trace Value constructor are 0 for message, 1 for variable
        // and 2 for constant, chosen in that order of preference.
        int targType = 0 ;
        String targValue = null ;
        // Both "null" here and the null reference set further down print as the bare literal null
        // in the emitted call, because string concatenation renders a null reference as "null".
        String targXpath = "null" ;
        if( !toNull ) {
            if( from.getPart()!=null ) {
                targXpath = "\""+from.getPart()+"\"";
            }
            if( from.getMessage()!=null && from.getMessage().length()>0 ) {
                targType = 0 ;
                targValue = from.getMessage() ;
            } else if( from.getVariable()!=null && from.getVariable().length()>0 ) {
                targType = 1 ;
                targValue = from.getVariable() ;
            } else {
                targType = 2 ;
                targValue = from.getConstant() ;
            }
            out.println( "\t\t\tinv=new zenvizo.process.bpel.Value("+targType+", \""+zenvizo.process.GenUtility.escapeStringConstant(targValue)+"\", \""+from.getMessageType()+"\", "+targXpath+");" );
        }
        // The target's trace value is built even when toNull, so the record always has an output
        // side while the input side stays null.
        if( to.getPart()!=null ) {
            targXpath = "\""+to.getPart()+"\"" ;
        } else {
            targXpath = null ;
        }
        if( to.getMessage()!=null && to.getMessage().length()>0 ) {
            targType = 0 ;
            targValue = to.getMessage() ;
        } else if( to.getVariable()!=null && to.getVariable().length()>0 ) {
            targType = 1 ;
            targValue = to.getVariable() ;
        } else {
            targType = 2 ;
            targValue = to.getConstant() ;
        }
        out.println( "\t\t\tzenvizo.process.bpel.Value outv=new zenvizo.process.bpel.Value("+targType+", \""+
                     zenvizo.process.GenUtility.escapeStringConstant(targValue)+"\", \""+to.getMessageType()+
                     "\", "+targXpath+");" );
        // Parent sequence, own sequence, name and iterate are baked into the emitted call as
        // literals.
        out.println( "\t\t\texec.fill("+parentSeq+", "+sn+", \""+getName()+"\", "+iterate+", inv,outv);" );
        out.println( "\t\t}" );
        // No port means the target is a message or variable looked up in the context by name. A
        // message name takes precedence over a variable name.
        if( to.getPort()==null ) {
            out.print( "\t\tNormalizedMessage to=context.get" );
            if( to.getMessage()!=null )
                out.println( "Message(\""+to.getMessage()+"\");" );
            else
                if( to.getVariable()!=null )
                    out.println( "Variable(\""+to.getVariable()+"\");" );
            out.println( "\t\tif(exec!=null)" );
            out.println( "\t\t\texec.setOut(to);" );
            // In the emitted code, to and from are local NormalizedMessage variables, separate
            // from this class's fields of the same names.
            if( !toNull ) {
                String toName = null ;
                out.println( "\t\tif(to==null) {" );
                out.println( "\t\t\tto=new NormalizedMessage();" );
                // The target part is passed on only when it is an integer, used as an index into
                // the content. For example "2" emits setContent(x,2), while "body" or null makes
                // toPart null so the whole content is replaced.
                String toPart = to.getPart() ;
                try {
                    Integer.parseInt( toPart ) ;
                } catch( Exception x ) {
                    toPart = null ;
                }
                if( to.getMessage()!=null ) {
                    toName = to.getMessage() ;
                    // The URI is emitted only when the definitions know the message; otherwise the
                    // new message gets a name but no URI.
                    Message msg = process.getDefinitions().getMessage( to.getMessage() ) ;
                    out.println( "\t\t\tto.setName(\""+to.getMessage()+"\");" );
                    if( msg!=null )
                        out.println( "\t\t\tto.setUri(\""+msg.getUri()+"\");" );
                    out.println( "\t\t\tcontext.addMessage(to);" );
                } else {
                    Variable var = process.getDefinitions().getVariable(to.getVariable()) ;
                    String mt = var.getMessageType() ;
                    // A blank message type on the variable counts as none, so no message lookup is
                    // made and no URI is set.
                    if( mt!=null && mt.trim().length()==0 )
                        mt = null ;
                    Message msg = null ;
                    if( mt!=null )
                        msg = process.getDefinitions().getMessage( mt ) ;
                    toName = to.getVariable() ;
                    out.println( "\t\t\tto.setName(\""+to.getVariable()+"\");" );
                    if( msg!=null )
                        out.println( "\t\t\tto.setUri(\""+msg.getUri()+"\");" );
                    out.println( "\t\t\tcontext.addVariable(to);" );
                }
                out.println( "\t\t}" );
                // Constant source: a missing, empty or java.lang.String type emits the constant as
                // a string literal. Any other type emits a call that converts the string at run
                // time to the class GenUtility.getClass gives for that type.
                if( from.getConstant()!=null && from.getConstant().length()>0 ) {
                    String cst = from.getConstant() ;
                    String type = from.getMessageType() ;
                    if( type==null || type.length()==0 || "java.lang.String".equals(type) ) {
                        if( toPart==null ) {
                            out.println( "\t\tto.setContent(\""+zenvizo.process.GenUtility.escapeStringConstant(cst)+"\");" );
                        } else {
                            out.println( "\t\tto.setContent(\""+zenvizo.process.GenUtility.escapeStringConstant(cst)+"\","+toPart+");" );
                        }
                    } else {
                        if( toPart==null ) {
                            out.println( "\t\tto.setContent(zenvizo.transform.BaseTransformer._convertDefault_(\""+zenvizo.process.GenUtility.escapeStringConstant(cst)+"\", "+zenvizo.process.GenUtility.getClass(type)+", null));" );
                        } else {
                            out.println( "\t\tto.setContent(zenvizo.transform.BaseTransformer._convertDefault_(\""+zenvizo.process.GenUtility.escapeStringConstant(cst)+"\", "+zenvizo.process.GenUtility.getClass(type)+", null),"+toPart+");" );
                        }
                    }
                    out.println( "\t\tif((stderrTrace&2)==2)" );
                    out.println( "\t\t\tSystem.err.println(\"\\tAssign const '"+zenvizo.process.GenUtility.escapeStringConstant(cst)+"' to \'"+toName+" \");" );
                } else {
                    // Message or variable source: it is fetched from the context by name, and a
                    // message name takes precedence over a variable name.
                    out.print( "\t\tNormalizedMessage from=" );
                    String fn = null ;
                    if( from.getMessage()!=null ) {
                        fn = from.getMessage() ;
                        out.println( "context.getMessage(\""+fn+"\");" );
                    } else if( from.getVariable()!=null ) {
                        fn = from.getVariable() ;
                        out.println( "context.getVariable(\""+fn+"\");" );
                    } else {
                        out.println( "null;" ) ;
                    }
                    out.println( "\t\tif(exec!=null)" );
                    out.println( "\t\t\texec.setInput(from);" );
                    // Without a source part, the whole content is copied. A missing source at run
                    // time clears the target, iterate takes the next item from the context
                    // iterator keyed by the source name, and otherwise the content is cloned with
                    // NormalizedMessage.cloneObject.
                    if( from.getPart()==null || from.getPart().length()==0 ) {
                        out.println( "\t\tif(from==null) {" );
                        if( toPart==null ) {
                            out.println( "\t\t\tto.setContent(null);" );
                        } else {
                            out.println( "\t\t\tto.setContent(null, "+toPart+");" );
                        }
                        out.println( "\t\t\tif((stderrTrace&2)==2)" );
                        out.println( "\t\t\t\tSystem.err.println(\"\\tAssign null to "+toName+"\");" );
                        out.println( "\t\t}" );
                        out.println( "\t\telse {" );
                        out.println( "\t\t\ttry {" );
                        out.print( "\t\t\t\tto.setContent(");
                        if( iterate ) {
                            if( toPart==null ) {
                                out.println( "context.getNext(\""+fn+"\", from));" );
                            } else {
                                out.println( "context.getNext(\""+fn+"\", from),"+toPart+");" );
                            }
                        } else {
                            if( toPart==null ) {
                                out.println( "NormalizedMessage.cloneObject(from.getContent()));" );
                            } else {
                                out.println( "NormalizedMessage.cloneObject(from.getContent()),"+toPart+");" );
                            }
                            out.println( "\t\t\t\tif((stderrTrace&2)==2)" );
                            out.println( "\t\t\t\t\tSystem.err.println(\"\\tAssign from \"+objectToString(from.getContent()));" );
                        }
                        // Any exception while copying becomes a FaultException named "assign-"
                        // plus this activity's name and carrying its sequence number, with the
                        // original as cause.
                        out.println( "\t\t\t} catch (Exception x) {" );
                        out.println( "\t\t\t\tFaultException fx=new FaultException(\"assign-"+getName()+"\","+getSequenceNumber()+",x.toString());" );
                        out.println( "\t\t\t\tfx.initCause(x);" );
                        out.println( "\t\t\t\tthrow fx;" );
                        out.println( "\t\t\t}" );
                        out.println( "\t\t}" );
                    } else {
                        out.println( "\t\tif(from==null)" );
                        if( toPart==null ) {
                            out.println( "\t\t\tto.setContent(null);" );
                        } else {
                            out.println( "\t\t\tto.setContent(null,"+toPart+");" );
                        }
                        out.println( "\t\telse" );
                        out.print( "\t\t\tto.setContent(" );
                        if( iterate ) {
                            if( from.getMessage()!=null ) {
                                if( toPart==null ) {
                                    out.println( "getMessageValue(context.getNext(\""+fn+"\",from),\""+from.getPart()+"\"));" );
                                } else {
                                    out.println( "getMessageValue(context.getNext(\""+fn+"\",from),\""+from.getPart()+"\"),"+toPart+");" );
                                }
                            } else {
                                if( toPart==null ) {
                                    out.println( "getVariableValue(context.getNext(\""+fn+"\",from),\""+from.getPart()+"\"));" );
                                } else {
                                    out.println( "getVariableValue(context.getNext(\""+fn+"\",from),\""+from.getPart()+"\"),"+toPart+");" );
                                }
                            }
                        } else {
                            String type = from.getMessageType() ;
                            if( from.getMessage()!=null ) {
                                if( !"properties".equals(type) ) {
                                    if( toPart==null ) {
                                        out.println( "getMessageValue(\""+fn+"\",\""+from.getPart()+"\"));" );
                                    } else {
                                        out.println( "getMessageValue(\""+fn+"\",\""+from.getPart()+"\"),"+toPart+");" );
                                    }
                                } else if( "properties".equals(type) ) {
                                    if( toPart==null ) {
                                        out.println( "getMessageProperty(\""+fn+"\",\""+from.getPart()+"\"));" );
                                    } else {
                                        out.println( "getMessageProperty(\""+fn+"\",\""+from.getPart()+"\"),"+toPart+");" );
                                    }
                                }
                            } else {
                                if( !"properties".equals(type) ) {
                                    if( toPart==null ) {
                                        out.println( "getVariableValue(\""+fn+"\",\""+from.getPart()+"\"));" );
                                    } else {
                                        out.println( "getVariableValue(\""+fn+"\",\""+from.getPart()+"\"),"+toPart+");" );
                                    }
                                } else if( "properties".equals(type) ) {
                                    if( toPart==null ) {
                                        out.println( "getVariableProperty(\""+fn+"\",\""+from.getPart()+"\"));" );
                                    } else {
                                        out.println( "getVariableProperty(\""+fn+"\",\""+from.getPart()+"\"),"+toPart+");" );
                                    }
                                }
                            }
                        }
                    }
                }
                // The record is completed with the target after the assignment, so it reflects the
                // new content.
                out.println( "\t\tif(exec!=null) {" );
                out.println( "\t\t\texec.endFill(to);" );
                out.println( "\t\t\texec.toXml();" );
                out.println( "\t\t}" );
            } else {
                out.println( "\t\tif(exec!=null) {" );
                out.println( "\t\t\texec.endFill(null);" );
                out.println( "\t\t\texec.toXml();" );
                out.println( "\t\t}" );
                // The iterator key is the target name followed by the Java form of its part, e.g.
                // variable "order" and part "items" give "order" plus
                // GenUtility.toJavaName("items"). This must match the key used where the iterator
                // is read.
                String fn = null ;
                if( to.getMessage()!=null ) {
                    fn = to.getMessage() ;
                } else {
                    fn = to.getVariable() ;
                }
                String toPart = null ;
                if( to.getPart()!=null && to.getPart().length()>0 ) {
                    fn = fn+zenvizo.process.GenUtility.toJavaName(to.getPart()) ;
                    toPart = to.getPart() ;
                }
                // With iterate, only the iterator is removed and the target content is left
                // unchanged; otherwise the content, or the integer-indexed part, is set to null.
                if( iterate ) {
                    out.println( "\t\tif(context.hasIterator(\""+fn+"\"))" );
                    out.println( "\t\t\tcontext.removeIterator(\""+fn+"\");" );
                } else {
                    out.println( "\t\tif(to!=null)" );
                    if( toPart==null ) {
                        out.println( "\t\t\tto.setContent(null);" );
                    } else {
                        out.println( "\t\t\tto.setContent(null,"+toPart+");" );
                    }
                }
            }
        } else {
            // Written to standard error while the code is being generated, not by the generated
            // method.
            System.err.println( "ASSIGN port "+to.getPort()+" iter "+iterate );
            // A null source unbinds the port's provider instead of binding a null value.
            if( toNull ) {
                out.println( "\t\tcontext.removeProvider(\""+to.getPort()+"\");" );
            } else {
                // The provider is read from the source message or variable; a missing part is
                // passed as an empty string. With iterate, the value is passed through
                // context.getNext under a key built from the source name and part, in the same way
                // as the key above.
                if( iterate ) {
                    String fn = null ;
                    if( from.getMessage()!=null ) {
                        fn = from.getMessage() ;
                    } else {
                        fn = from.getVariable() ;
                    }
                    if( from.getPart()!=null && from.getPart().length()>0 ) {
                        fn = fn+zenvizo.process.GenUtility.toJavaName(from.getPart()) ;
                    }
                    if( from.getMessage()!=null ) {
                        out.print( "\t\tObject provider=context.getNext(\""+fn+"\",getMessageValue(\""+from.getMessage()+"\"," );
                    } else {
                        out.print( "\t\tObject provider=context.getNext(\""+fn+"\",getVariableValue(\""+from.getVariable()+"\"," );
                    }
                    if( from.getPart()!=null && from.getPart().length()>0 ) {
                        out.println( "\""+from.getPart()+"\"));" );
                    } else {
                        out.println( "\"\"));" );
                    }
                } else {
                    if( from.getMessage()!=null ) {
                        out.print( "\t\tObject provider=getMessageValue(\""+from.getMessage()+"\"," );
                    } else {
                        out.print( "\t\tObject provider=getVariableValue(\""+from.getVariable()+"\"," );
                    }
                    if( from.getPart()!=null && from.getPart().length()>0 ) {
                        out.println( "\""+from.getPart()+"\");" );
                    } else {
                        out.println( "\"\");" );
                    }
                }
                String pn = to.getPort() ;
                // A null provider is registered as the string "null", so the port still gets a
                // binding.
                out.println( "\t\tif(provider!=null)" );
                out.println( "\t\t\tcontext.addProvider(\""+pn+"\", provider);" );
                out.println( "\t\telse" );
                out.println( "\t\t\tcontext.addProvider(\""+pn+"\", \"null\");" );
            }
        }
        // Closes the generated method on every path except the commented-out one, which has
        // already closed it.
        out.println( "\t}" );
    }
}
