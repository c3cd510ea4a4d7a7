/*
 * Wraps a NormalizedMessage with its kind (MESSAGE or VARIABLE), the owning ProcessContext and a
 * created flag, and classifies the content by URI prefix. Name, content and properties are read
 * through to the wrapped message on each call.
 */
package zenvizo.process;

import zenvizo.record.cci.DomMappedRecord;

/** An instance of ProcessMessage is not to be deserialized.
 */
public class ProcessMessage {
  public static final int MESSAGE=0;
  public static final int VARIABLE=1;
  
  /**
   * Results of getContentType; each value is the index of its name in contNames, so BLOB_CONTENT
   * (5) maps to "blob".
   */
  public static final int UNKNOWN_CONTENT=0;
  public static final int RECORD_CONTENT=1;
  public static final int JAVA_BEAN_CONTENT=2;
  public static final int ARGS_CONTENT=3;
  public static final int MAIL_CONTENT=4;
  public static final int BLOB_CONTENT=5;   // BlobMessage
  
  final static String []contNames={
    "unknown","record","java-bean","method-args","mail","blob"
  };
  
  NormalizedMessage message;
  int type;
  ProcessContext context;
  boolean created=false;
  
  /**
   * Package-private, so messages are built only inside this package; mt is one of MESSAGE or
   * VARIABLE.
   */
  ProcessMessage(NormalizedMessage nm,int mt, ProcessContext ctx,boolean cr) {
    message = nm;
    type=mt;
    this.context = ctx;
    this.created = cr;
  }

  public String getName() {
    return message.getName();
  }
   
  public int getType() {
    return type;
  }
      
  /**
   * Only a case-sensitive prefix is checked: "blob:x" gives BLOB_CONTENT, while "Blob:x", an
   * unmatched prefix or a null URI gives UNKNOWN_CONTENT.
   */
  public int getContentType() {
    String uri = message.getUri();
    if (uri == null) {
      return UNKNOWN_CONTENT;
    }
    if (uri.startsWith("record:")) {
      return RECORD_CONTENT;
    }
    else if (uri.startsWith("java:")) {
      return JAVA_BEAN_CONTENT;
    }
    else if (uri.startsWith("args:")) {
      return ARGS_CONTENT;
    }
    else if (uri.startsWith("mail:")) {
      return MAIL_CONTENT;
    }
    else if (uri.startsWith("blob:")) {
      return BLOB_CONTENT;
    }
    else {
      return UNKNOWN_CONTENT;
    }
  }
  
  public Object getContent() {
    Object content = message.getContent();
    // Blob content must be a BlobContainer, and each call wraps it in a new BlobMessage carrying
    // this message's context and created flag; other content is returned as stored.
    if (getContentType() == BLOB_CONTENT) {
      content = new BlobMessage((BlobContainer)content,context,created);
    }
    return content;
  }
  
  public DomMappedRecord getProperties(){
    return message.getProperties();
  }
}
