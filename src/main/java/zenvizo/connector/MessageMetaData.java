/*
 * Describes the layout of a message: the list itself holds one FieldDescription per field,
 * appended in order through addField, while the fields hold message-wide parsing settings such as
 * separator, quote, escape and repetitor strings, a fixed position and length with a padding
 * character, and the names of the extractor, formatter, validator and character-set map. clone
 * builds a new instance that copies the separator array into a fresh array and clones each field
 * description. The other strings and the ConfigProperty array are shared by reference.
 */
package zenvizo.connector;

import java.io.Serializable;
import java.util.ArrayList;

import zenvizo.connector.cci.MsgField;
import zenvizo.connector.cci.MsgMetaData;
import zenvizo.server.deploy.ConfigProperty;

public class MessageMetaData extends ArrayList implements MsgMetaData,Serializable{
  static final long serialVersionUID=7017529371693440414L;
  String[] separator;
  String repetitor,escape,quote,extractor,formatter,
    characterSetMap,validator,key,recordKey;
  /**
   * position and length start at -1 and javaType at 1; clone carries these values over, so an
   * unset position stays -1 in copies.
   */
  int type,javaType=1,position=-1,length=-1;
  char padding=' ';
  boolean recognizeFields;
  ConfigProperty[] configProperty;
  public void setSeparator(String[] s){ separator=s;}
  /**
   * Wraps one separator in a one-element array so getSeparator returns the same array form whether
   * one or many separators were set; a null argument stores an array holding null, not a null
   * array.
   */
  public void setSeparator(String s){ separator=new String[1];
    separator[0]=s;
  }
  public String[] getSeparator() { return separator;}
  public void setQuote(String s){ quote=s;}
  public String getQuote() { return quote;}
  public void setRepetitor(String s){ repetitor=s;}
  public String getRepetitor() { return repetitor;}
  public void setEscape(String s){ escape=s;}
  public String getEscape() { return escape;}
  public void setExtractor(String s){ extractor=s;}
  public String getExtractor() { return extractor;}
  public void setFormatter(String s){ formatter=s;}
  public String getFormatter() { return formatter;}
  public void setConfigProperty(ConfigProperty[] cp){ configProperty=cp;}
  public ConfigProperty[] getConfigProperty() { return configProperty;}
  public String getCharacterSetMap() { return characterSetMap;}
  public void setCharacterSetMap(String s) { characterSetMap=s;}
  public String getValidator() { return validator;}
  public void setValidator(String s) { validator=s;}
  public void setKey(String s){ key=s;}
  public String getKey() { return key;}
  public void setRecordKey(String s){ recordKey=s;}
  public String getRecordKey() { return recordKey;}
  public void setType(int t){ type=t;}
  public int getType() { return type;}
  public void setJavaType(int t){ javaType=t;}
  public int getJavaType() { return javaType;}
  public void setPosition(int p){ position=p;}
  public int getPosition() { return position;}
  public void setLength(int l){ length=l;}
  public int getLength() { return length;}
  public void setPadding(char c){ padding=c;}
  public char getPadding() { return padding;}
  public void setRecognizeFields(boolean b){ recognizeFields=b;}
  public boolean getRecognizeFields(){ return recognizeFields;}
  /**
   * Casts the element to FieldDescription, so every list entry must be one; n follows the order in
   * which fields were added, and an out-of-range n makes ArrayList.get throw.
   */
  public String getName(int n){    return ((FieldDescription)get(n)).getName();}
  /**
   * Appends a new empty FieldDescription and returns it for the caller to fill in, so field order
   * equals call order.
   */
  public MsgField addField(){    MsgField fld=new FieldDescription(); add(fld);    return fld;  }
  /**
   * Edits to the copy's fields or separator entries leave this instance unchanged, but
   * configProperty is shared, so changing its elements affects both.
   */
  public Object clone() {
    MessageMetaData mmd=new MessageMetaData();
    if(separator!=null){
      mmd.separator=new String[separator.length];
      for(int i=0;i<separator.length;i++){
	mmd.separator[i]=separator[i];
      }
    }
    mmd.repetitor=repetitor;   mmd.escape=escape;    mmd.quote=quote;
    mmd.extractor=extractor;   mmd.formatter=formatter;
    mmd.characterSetMap=characterSetMap;    mmd.validator=validator;
    mmd.key=key;   mmd.type=type;   mmd.position=position;
    mmd.recordKey=recordKey;   mmd.javaType=javaType;   mmd.configProperty=configProperty;
    mmd.length=length;   mmd.padding=padding;    mmd.recognizeFields=recognizeFields;
    // Each field description is cloned and appended in the same order, so getName(n) on the copy
    // matches the original.
    for(int i=0;i<size();i++){
      mmd.add(((FieldDescription)get(i)).clone());
    }
    return mmd;
  }
}
