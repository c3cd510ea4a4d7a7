package zenvizo.connector;

import java.io.Serializable;
import java.util.ArrayList;

import zenvizo.connector.cci.TermIndexedRecord;
import zenvizo.connector.cci.TermMetaData;

/**
 * The IndexedRecord implementation for the Terminal JCA.
 * A TerminalIndexedRecord is a specialisation of the ArrayList.  Each entry
 * represents a field of an interactive display (the one obtained by or sent back
 * to the host).
 * Associated to a TerminalIndexedRecord (usually from a Display or a Print) one
 * can find a TerminalMetaData (that stores information about the fields, see
 * {@link TerminalMetaData}).  A TerminalIndexedRecord also stores information
 * about the record themselves: record name, description, display attachment, and if the
 * record embedds runtime values or not.  A TerminalIndexedRecord has a reference to
 * the managed connection it is dependent on.
 */
public class TerminalIndexedRecord extends ArrayList implements TermIndexedRecord, Cloneable, Serializable {

  //--------------------------------------------------------------------------------------------
  // variables
  //--------------------------------------------------------------------------------------------
  static final long serialVersionUID = -8941096202490110680L;
  transient AbstractTerminalManagedConnection abstractManagedConnection;
  String realName;
  String recordName;
  String recordShortDescription;
  TerminalMetaData metaData;
  String recordAttachment;
  boolean recordRuntimeValues = false;
  String newLine = System.getProperty("line.separator");

  //--------------------------------------------------------------------------------------------
  // methods
  //--------------------------------------------------------------------------------------------

  /**
   * Create a new TerminalIndexedRecord
   */
  public TerminalIndexedRecord() {
    metaData = new TerminalMetaData();
  }

  /**
   * Create a new TerminalIndexedRecord from a given managed connection
   */
  TerminalIndexedRecord(AbstractManagedConnection mc) {
    metaData = new TerminalMetaData();
    abstractManagedConnection = (AbstractTerminalManagedConnection) mc;
  }


  /**
   * Generates a new instance of a TerminalIndexedRecord
   * @return The new and empty indexed record
   */
  public TermIndexedRecord newInstance() {
    return new TerminalIndexedRecord();
  }

  /**
   * If the metaData is associated to the record and covers the given index, the
   * field is flagged as modified.  This allows a display modified in the
   * java application to be sent back to the host in scenarii where strictly
   * modified fields are sent back to the host.
   * @param index The index to be modified in the fields array
   * @param element The new content for the field
   * @return The previous content of the field
   */
  public Object set(int index, Object element) {
    Object o = get(index);
    super.set(index, element);
    if(metaData!=null && metaData.size()>index) {
      metaData.setModify(index, true);
    }
    return o;
  }

  /**
   * The clone of a TerminalIndexedRecord is a regular new TerminalIndexedRecord with
   * all information (record name, records attachment, meta data and the managed
   * connection)
   */
  public Object clone() {
    TerminalIndexedRecord clone = new TerminalIndexedRecord(abstractManagedConnection);
    clone.setRecordName(getRecordName());
    clone.setRecordShortDescription(getRecordShortDescription());
    clone.setRecordAttachment(getRecordAttachment());
    clone.setRecordRuntimeValues(getRecordRuntimeValues());
    clone.setAbstractManagedConnection(getAbstractManagedConnection());
    try {
      clone.setMetaData((TerminalMetaData)((TerminalMetaData)getMetaData()).clone());
    }catch(NullPointerException ex) {
    }
    clone.addAll(this);
    return clone;
  }

  /**
   * Get the hashcode of the record content
   */
  public int hashCode() {
    return super.hashCode();
  }

  /**
   * Compare two records with their content
   */
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  /**
   * Retrieves the real name of the record
   */
  public String getRecordRealName() {
    return realName;
  }

  void setRecordRealName(String name) {
    realName = name;
  }

  /**
   * Retrieves the recordname name
   */
  public String getRecordName() {
    return recordName;
  }

  /**
   * Associates a record name to the record
   * @param recordName The unique name for the indexed record
   */
  public void setRecordName(String recordName) {
    try {
      this.recordName = new String(recordName);
    }catch(NullPointerException x) {
    }
  }

  /**
   * Set a short description for the record
   */
  public void setRecordShortDescription(String recordShortDescription) {
    try {
      this.recordShortDescription = new String(recordShortDescription);
    }catch(NullPointerException x) {
    }
  }

  /**
   * Retrieves the record short description
   */
  public String getRecordShortDescription() {
    return recordShortDescription;
  }

  /**
   * Set the attachment to be associated to this record
   * @param recordAttachment The name of the attachment to associate with this
   * record, a null value leaves the current attachment unchanged
   */
  public void setRecordAttachment(String recordAttachment) {
    try {
      this.recordAttachment = new String(recordAttachment);
    }catch(NullPointerException x) {
    }
  }

  /**
   * Retrieves the attachment that should be associated with this record
   */
  public String getRecordAttachment() {
    return recordAttachment;
  }

  /**
   * When True the fields of the record should be considered at runtime.
   * @return True if fields are running field stored
   */
  public boolean getRecordRuntimeValues() {
    return recordRuntimeValues;
  }

  /**
   * To indicate when the fields of the record contain runtime values
   * @param recordRuntimeValues True if the fields contain runtime values
   */
  public void setRecordRuntimeValues(boolean recordRuntimeValues) {
    this.recordRuntimeValues = recordRuntimeValues;
  }

  /**
   * Implementation of the removal method of the
   * java.util.ArrayList<br>
   * This will result in a record without name, without attachment and without any
   * meta data.
   */
  public void clear() {
    super.clear();
    recordName = null;
    recordShortDescription = null;
    recordAttachment = null;
    recordRuntimeValues = false;
    try {
      metaData.clear();
    }catch(NullPointerException nex) {
    }
  }

  void clearValues() {
    recordName = null;
    recordShortDescription = null;
    recordAttachment = null;
    recordRuntimeValues = false;
    for(int i=0; i<size(); i++) {
      set(i,"");
    }
  }

  /**
   * Replaces the content of this record with everything contained in the record
   * given as a parameter, including a copy of its meta data.
   * @param oldContent The 'old' record to '<i>clone</i>' into this record
   */
  public void fill(TerminalIndexedRecord oldContent) {
    super.clear();
    addAll(oldContent);
    setRecordName(oldContent.getRecordName());
    setRecordShortDescription(oldContent.getRecordShortDescription());
    setRecordAttachment(oldContent.getRecordAttachment());
    setRecordRuntimeValues(oldContent.getRecordRuntimeValues());
    try {
      setMetaData((TerminalMetaData)((TerminalMetaData)oldContent.getMetaData()).clone());
    }catch(NullPointerException ex) {
    }
  }

  void setMetaData(Object metaData) {
    this.metaData = (TerminalMetaData)metaData;
  }

  /**
   * Retrieves the meta data of the TerminalIndexedRecord.  If the meta data do not
   * exist this will result in the retrieval of the connection current meta data.
   */
  public TermMetaData getMetaData() {
    if(metaData==null || metaData.isEmpty()) {
      try {
        if(abstractManagedConnection!=null) {
          TerminalMetaData mdat = abstractManagedConnection.getTerminalMetaData();
          if(mdat!=null) {
            metaData = mdat;
          }
        }
      }catch(Exception ex) {
      }
    }
    return metaData;
  }

  /**
   * Indicates if the record has some meta data associated or not
   * @return True if the record has meta data
   */
  public boolean hasMetaData() {
    if(metaData==null || metaData.isEmpty()) {
      return false;
    }
    return true;
  }

  /**
   * Write the record in xml format including the meta data.
   */
  public String toString() {
    return toString(true, "");
  }

  String toString(boolean dispmetadata) {
    return toString(dispmetadata, "");
  }

  String displayTransmitable(String sep) {
    if(metaData==null || metaData.size()==0 || metaData.size()!=size()) {
      return toString(false, sep);
    }else{
      String st = sep + "<TerminalIndexedRecord>" + newLine;
      if(recordName!=null) st += sep + "  <recordName>" + recordName + "</recordName>" + newLine;
      if(recordShortDescription!=null) st += sep + "  <recordShortDescription>" + recordShortDescription + "</recordShortDescription>" + newLine;
      if(recordAttachment!=null) st += sep + "  <recordAttachment>" + recordAttachment + "</recordAttachment>" + newLine;
      st += sep + "  <recordRuntimeValues>" + recordRuntimeValues + "</recordRuntimeValues>" + newLine;
      st += sep + "  <TerminalMetaData>" + newLine;

      TerminalMetaData mda = metaData;
      st += sep + "    <lines>" + mda.lines + "</lines>" + newLine;
      st += sep + "    <columns>" + mda.columns + "</columns>" + newLine;
      st += sep + "    <mode>" + mda.mode + "</mode>" + newLine;
      st += sep + "    <cursorPosition>" + mda.cursorPosition + "</cursorPosition>" + newLine;
      st += sep + "    <type>" + mda.type + "</type>" + newLine;
      if(mda.keyTransmit!=null) st += sep + "    <keyTransmit>" + mda.keyTransmit + "</keyTransmit>" + newLine;
      if(mda.keyNext!=null) st += sep + "    <keyNext>" + mda.keyNext + "</keyNext>" + newLine;
      if(mda.keyEraseScreen!=null) st += sep + "    <keyEraseScreen>" + mda.keyEraseScreen + "</keyEraseScreen>" + newLine;
      if(mda.keyEraseField!=null) st += sep + "    <keyEraseField>" + mda.keyEraseField + "</keyEraseField>" + newLine;
      if(mda.keyBack!=null) st += sep + "    <keyBack>" + mda.keyBack + "</keyBack>" + newLine;
      st += sep + "  </TerminalMetaData>" + newLine;

      for(int i=0; i<size(); i++) {
        try {
          if(mda.isTransmitable(i)) {
            st += sep + "  <field-" + (i+1) + " pos=" + mda.getPosition(i) + " len=" + mda.getLength(i) + " name=" + mda.getName(i) + " modified=" + mda.getField(i).isModified() + ">" + ((get(i)!=null) ? ((String)get(i)) : "") + "</field-" + (i+1) + ">" + newLine;
          }
        }catch(Exception e) {
          st += sep + "  " + i + ":" + e.getMessage() + "" + newLine;
        }
      }
      st += sep + "</TerminalIndexedRecord>";
      return st;
    }
  }

  String simpleDisplay(String sep) {
    return simpleDisplay(false, sep);
  }
  String simpleDisplay(boolean disphidden, String sep) {
    String st = sep + "size=" + size() + " metaData.size=" + ((metaData!=null) ? (metaData.size()+"") : "null") + newLine;
    if(metaData!=null && metaData.keyTransmit!=null) {
      st += sep + "<keyTransmit>" + metaData.keyTransmit + "</keyTransmit>" + newLine;
    }
    if(recordName!=null) st += sep + "<recordName>" + recordName + "</recordName>" + newLine;
    for(int i=0; i<size(); i++) {
      try {
        if(metaData!=null && metaData.size()==size()) {
          boolean disp = true;
          // unless hidden fields are wanted, skip fields named P<number> or U<number>
          if(!disphidden) {
            if(metaData.getName(i).startsWith("P") || metaData.getName(i).startsWith("U")) {
              try {
                Integer.parseInt(metaData.getName(i).substring(1));
                disp=false;
              }catch(NumberFormatException e) {
                disp=true;
              }
            }
          }
          if(disp) st += sep + "<field-" + i + " pos=" + metaData.getPosition(i) + " len=" + metaData.getLength(i) + " name=" + metaData.getName(i) + " modified=" + metaData.getField(i).isModified() + ">" + ((get(i)!=null) ? ((String)get(i)).trim() : "") + "</field-" + i + ">" + newLine;
        }else{
          st += sep + "<field-" + i + ">" + ((get(i)!=null) ? ((String)get(i)).trim() : "") + "</field-" + i + ">" + newLine;
        }
      }catch(Exception e) {
        st += sep + i + ":" + e.getMessage() + "" + newLine;
      }
    }
    if(metaData!=null) {
      st += sep + "<cursorPosition>" + metaData.cursorPosition + "</cursorPosition>" + newLine;
    }

    return st;
  }


  /**
   * Displays the TerminalIndexedRecord in an xml format.  The display of the
   * meta data of the record is an option; when the meta data are not displayed,
   * the transmit key is still shown if it is set.  All fields are displayed.
   * @param dispmd True if the meta data should be displayed
   * @param sep The prefix put before each line
   * @return A representation of the indexed record
   */
  String toString(boolean dispmd, String sep) {
    String st = sep + "<TerminalIndexedRecord>" + newLine;
    if(recordName!=null) st += sep + "  <recordName>" + recordName + "</recordName>" + newLine;
    if(recordShortDescription!=null) st += sep + "  <recordShortDescription>" + recordShortDescription + "</recordShortDescription>" + newLine;
    if(recordAttachment!=null) st += sep + "  <recordAttachment>" + recordAttachment + "</recordAttachment>" + newLine;
    st += sep + "  <recordRuntimeValues>" + recordRuntimeValues + "</recordRuntimeValues>" + newLine;
    for(int i=0; i<size(); i++) {
      st += sep + "  <field-" + (i+1) + ">" + ((get(i)!=null) ? ((String)get(i)) : "") + "</field-" + (i+1) + ">" + newLine;
    }
    if(metaData!=null) {
      if(dispmd) {
        st += metaData.toString(sep) + "" + newLine;
      }else if(metaData.keyTransmit!=null) {
        st += sep + "  <keyTransmit>" + metaData.keyTransmit + "</keyTransmit>" + newLine;
      }
    }
    st += sep + "</TerminalIndexedRecord>";
    return st;
  }

  /**
   * Associates the record to the given managed connection if it has none yet
   * @param mc The managed connection to use
   */
  void setAbstractManagedConnection(AbstractManagedConnection mc) {
    if(abstractManagedConnection==null) {
      this.abstractManagedConnection = (AbstractTerminalManagedConnection)mc;
    }
  }

  /**
   * Retrieves the managed connection associated to this record
   */
  AbstractManagedConnection getAbstractManagedConnection() {
    return abstractManagedConnection;
  }

  void trim() {
    for(int i=0; i<size(); i++) {
      try {
        if(get(i)!=null) {
          set(i, ((String)get(i)).trim());
        }
      }catch(Exception e) {
      }
    }
  }

  void setKeyTransmit(String key) {
    ((TerminalMetaData)getMetaData()).setKeyTransmit(key);
  }

}
