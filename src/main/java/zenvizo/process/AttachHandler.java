/*
 * A JAX-RPC handler that, on the response path only, turns message context properties whose names
 * start with attachment into SOAP attachment parts on the outgoing message. handleResponse scans
 * every property, takes the content kind and MIME type from the property name, and hands each
 * value to addAttachmentPart, which builds a DataHandler and appends the part. handleRequest and
 * handleFault do nothing and return true. init stores the configured header names that getHeaders
 * later returns.
 */
package zenvizo.process;

import java.io.File;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.namespace.QName;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

public class AttachHandler implements javax.xml.rpc.handler.Handler {
    QName[] headers;

    /**
     * @see javax.xml.rpc.handler.Handler#handleRequest(MessageContext)
     */
    public boolean handleRequest(MessageContext context) {
        // Returning true lets the handler chain continue, so requests pass through unchanged.
        return true;
    }

    public boolean handleFault(MessageContext context) {
        return true;
    }

    public boolean handleResponse(MessageContext context) {
        //
        // attachments are passed as message context properties:
        // attachmentString.<x>=text           - string content, mime type text/plain
        // attachmentFile.<x>:<mime>=/tmp/a.txt - file content, mime type from property name
        // attachmentFile.<x>=/tmp/a.txt         - file content, mime type null
        //
        Iterator it = context.getPropertyNames();
        String pn, val;
        while(it.hasNext()) {
            pn = (String)it.next();
            // Properties with the attachment prefix but neither known sub-prefix fall through both
            // branches below and are ignored.
            if(!pn.startsWith("attachment"))
                continue;
            
            val = (String)context.getProperty(pn); 
            if(pn.startsWith("attachmentString.")) {
                addAttachmentPart(context, val, "text/plain");
            } else if(pn.startsWith("attachmentFile.")) {
                int sep = pn.indexOf(":");
                String type=null;
                // Only a colon after the first character counts, and the MIME type is everything
                // after the first colon: attachmentFile.a:application/pdf gives application/pdf,
                // while attachmentFile.a:null or a blank suffix gives null.
                if(sep > 0) {
                    type = pn.substring(sep+1);
                    if("null".equals(type) || type.trim().length()==0)
                        type=null;
                }

                addAttachmentPart(context, new File(val), type);
            }
        }
        return true;
    }

    void addAttachmentPart(MessageContext context, Object att, String type) {
        // The context must be a SOAPMessageContext, otherwise the cast throws ClassCastException.
        SOAPMessage msg = ((SOAPMessageContext)context).getMessage();
        AttachmentPart sap = msg.createAttachmentPart();
        DataHandler dh = null;
        if(att instanceof File) {
            FileDataSource fds = new FileDataSource((File)att);
            if(type==null)
                dh = new DataHandler(fds);
            else
                dh = new DataHandler(fds, type);
            // The part gets a name header from the file's last path element, and it gets a
            // Content-type header only when a type is known.
            sap.setMimeHeader("name", ((File)att).getName());
            if(type != null)
                sap.setMimeHeader("Content-type", type);
        } else {
            dh = new DataHandler((String)att, type);
        }
                
        sap.setDataHandler(dh);
        msg.addAttachmentPart(sap);
    }

    /**
     * @see javax.xml.rpc.handler.Handler#getHeaders()
     */
    public QName[] getHeaders() {
        return headers;
    }

    /**
     * @see javax.xml.rpc.handler.Handler#init(HandlerInfo)
     */
    public void init(HandlerInfo config) {
        headers = config.getHeaders();
    }

    /**
     * @see javax.xml.rpc.handler.Handler#destroy()
     */
    public void destroy() {
    }

}
