/*
 * Holds a terminal screen's description: its size, mode, type, cursor position, five optional key
 * strings and an ordered list of screen fields addressed by index. Each per-index setter writes
 * into the field at that slot and creates the field on first use, padding the list with null slots
 * when the index is past the end. Per-index getters, resetModify, clone and toString read the same
 * list, with getters and resetModify casting each entry to ScreenField. clear() returns an
 * instance to the exact state that isEmpty() reports as empty, which is also the state of a new
 * instance.
 */
package zenvizo.connector;

import java.io.Serializable;
import java.util.ArrayList;

import zenvizo.connector.cci.TermField;
import zenvizo.connector.cci.TermMetaData;

public class TerminalMetaData implements TermMetaData, Cloneable, Serializable{
    static final long serialVersionUID = -614713304633699203L;

    int lines;
    int columns;
    int mode;
    int type;
    /**
     * -1 means no cursor position; clear() restores it and isEmpty() treats any other value as
     * content.
     */
    int cursorPosition = -1;

    /**
     * Ordered field list that may hold null slots left by index padding; every per-index getter
     * and toString cast entries to ScreenField, so any TermField stored here must be a
     * ScreenField.
     */
    ArrayList fields = new ArrayList();

    String keyTransmit;
    String keyNext;
    String keyEraseScreen;
    String keyEraseField;
    String keyBack;

    public TerminalMetaData(){
    }

    public int getLines(){
        return lines;

    }
    public void setLines(int l){
        lines = l;
    }
    
    public int getColumns(){
        return columns;

    }
    public void setColumns(int c){
        columns = c;
    }
    
    public int getMode(){
        return mode;

    }

    public void setMode(int m){
        mode = m;
    }
  
    
    public int getType(){
        return type;

    }

    public void setType(int t){
        type = t;
    }
    
    public int getCursorPosition(){
        return cursorPosition;

    }
    public void setCursorPosition(int p){
        cursorPosition = p;
    }    

    public String getKeyTransmit(){
        return keyTransmit;

    }
    /**
     * A non-null key is stored as a new String copy and null clears the key; the other four key
     * setters follow the same rule.
     */
    public void setKeyTransmit(String k){
        if (k != null)
            keyTransmit = new String(k);
        else keyTransmit = null;
    }
        
    public String getKeyNext(){
        return keyNext;

    }
    public void setKeyNext(String k){
        if (k != null)
            keyNext = new String(k);
        else keyNext = null;
    }
    public String getKeyBack(){
        return keyBack;

    }
    public void setKeyBack(String k){
        if (k != null)
            keyBack = new String(k);
        else keyBack = null;
    }
    public String getKeyEraseScreen(){
        return keyEraseScreen;

    }
    public void setKeyEraseScreen(String k){
        if (k != null)
            keyEraseScreen = new String(k);
        else keyEraseScreen = null;
    }
    public String getKeyEraseField(){
        return keyEraseField;

    }
    public void setKeyEraseField(String k){
        if (k != null)
            keyEraseField = new String(k);
        else keyEraseField = null;
    }


    /**
     * Throws IndexOutOfBoundsException for an index past the end and NullPointerException for a
     * padded null slot; the other per-index getters behave the same way, except isTransmitable.
     */
    public int getType(int i){
        return ((ScreenField)fields.get(i)).getType();
    }
    /**
     * Past the end, the list is padded and a new field is appended; at a null slot, a new field
     * replaces it. With 2 entries, setType(5, t) adds nulls at 2, 3 and 4 and the new field at 5.
     * Each later per-index setter repeats this pattern.
     */
    public void setType(int i, int t){
        try{
            ((ScreenField)fields.get(i)).setType(t);
        }catch(IndexOutOfBoundsException x){
            ScreenField f = new ScreenField();
            f.setType(t);
            int j, sz = fields.size();
            // Padding stops at i - 1 so that the following add lands exactly at index i.
            for(j=sz; j<i; j++) fields.add(null);
            fields.add(f);
        }catch(java.lang.NullPointerException x){
            ScreenField f = new ScreenField();
            f.setType(t);
            // The slot already exists, so set() replaces the null in place instead of growing the
            // list.
            fields.set(i, f);
        }
    }
    public String getName(int i){
        return ((ScreenField)fields.get(i)).getName();
    }
    public void setName(int i, String n){
        try{
            ((ScreenField)fields.get(i)).setName(n);
        }catch(IndexOutOfBoundsException x){
            ScreenField f = new ScreenField();
            f.setName(n);
            int j, sz = fields.size();
            for(j=sz; j<i; j++) fields.add(null);
            fields.add(f);
        }catch(NullPointerException x){
            ScreenField f = new ScreenField();
            f.setName(n);
            fields.set(i, f);
        }
    }
    public int getPosition(int i){
        return ((ScreenField)fields.get(i)).getPosition();
    }
    public void setPosition(int i, int l){
        try{
            ((ScreenField)fields.get(i)).setPosition(l);
        }catch(IndexOutOfBoundsException x){
            ScreenField f = new ScreenField();
            f.setPosition(l);
            int j, sz = fields.size();
            for(j=sz; j<i; j++) fields.add(null);
            fields.add(f);
        }catch(NullPointerException x){
            ScreenField f = new ScreenField();
            f.setPosition(l);
            fields.set(i, f);
        }
    }
    public int getLength(int i){
        return ((ScreenField)fields.get(i)).getLength();
    }
    public void setLength(int i, int l){
        try{
            ((ScreenField)fields.get(i)).setLength(l);
        }catch(IndexOutOfBoundsException x){
            ScreenField f = new ScreenField();
            f.setLength(l);
            int j, sz = fields.size();
            for(j=sz; j<i; j++) fields.add(null);
            fields.add(f);
        }catch(NullPointerException x){
            ScreenField f = new ScreenField();
            f.setLength(l);
            fields.set(i, f);
        }
    }
    public int getVideo(int i){
        return ((ScreenField)fields.get(i)).getVideo();
    }
    public void setVideo(int i, int val){
        try{
            ((ScreenField)fields.get(i)).setVideo(val);
        }catch(IndexOutOfBoundsException x){
            ScreenField f = new ScreenField();
            f.setVideo(val);
            int j, sz = fields.size();
            for(j=sz; j<i; j++) fields.add(null);
            fields.add(f);
        }catch(NullPointerException x){
            ScreenField f = new ScreenField();
            f.setVideo(val);
            fields.set(i, f);
        }
    }

    public int getAccess(int i){
        return ((ScreenField)fields.get(i)).getAccess();
    }
    public void setAccess(int i, int val){
        try{
            ((ScreenField)fields.get(i)).setAccess(val);
        }catch(IndexOutOfBoundsException x){
            ScreenField f = new ScreenField();
            f.setAccess(val);
            int j, sz = fields.size();
            for(j=sz; j<i; j++) fields.add(null);
            fields.add(f);
        }catch(NullPointerException x){
            ScreenField f = new ScreenField();
            f.setAccess(val);
            fields.set(i, f);
        }
    }
    
    public int getColor(int i){
        return ((ScreenField)fields.get(i)).getColor();
    }
    public void setColor(int i, int val){
        try{
            ((ScreenField)fields.get(i)).setColor(val);
        }catch(IndexOutOfBoundsException x){
            ScreenField f = new ScreenField();
            f.setColor(val);
            int j, sz = fields.size();
            for(j=sz; j<i; j++) fields.add(null);
            fields.add(f);
        }catch(NullPointerException x){
            ScreenField f = new ScreenField();
            f.setColor(val);
            fields.set(i, f);
        }
    }

    public int getBgcolor(int i){
        return ((ScreenField)fields.get(i)).getBgcolor();
    }
    public void setBgcolor(int i, int val){
        try{
            ((ScreenField)fields.get(i)).setBgcolor(val);
        }catch(IndexOutOfBoundsException x){
            ScreenField f = new ScreenField();
            f.setBgcolor(val);
            int j, sz = fields.size();
            for(j=sz; j<i; j++) fields.add(null);
            fields.add(f);
        }catch(NullPointerException x){
            ScreenField f = new ScreenField();
            f.setBgcolor(val);
            fields.set(i, f);
        }
    }

    public int getCharSet(int i){
        return ((ScreenField)fields.get(i)).getCharSet();
    }
    public void setCharSet(int i, int val){
        try{
            ((ScreenField)fields.get(i)).setCharSet(val);
        }catch(IndexOutOfBoundsException x){
            ScreenField f = new ScreenField();
            f.setCharSet(val);
            int j, sz = fields.size();
            for(j=sz; j<i; j++) fields.add(null);
            fields.add(f);
        }catch(NullPointerException x){
            ScreenField f = new ScreenField();
            f.setCharSet(val);
            fields.set(i, f);
        }
    }
    public int getJustify(int i){
        return ((ScreenField)fields.get(i)).getJustify();
    }
    public void setJustify(int i, int val){
        try{
            ((ScreenField)fields.get(i)).setJustify(val);
        }catch(IndexOutOfBoundsException x){
            ScreenField f = new ScreenField();
            f.setJustify(val);
            int j, sz = fields.size();
            for(j=sz; j<i; j++) fields.add(null);
            fields.add(f);
        }catch(NullPointerException x){
            ScreenField f = new ScreenField();
            f.setJustify(val);
            fields.set(i, f);
        }
    }

    public boolean getModify(int i){
        return ((ScreenField)fields.get(i)).getModify();
    }
    public void setModify(int i, boolean mod){
        try{
            ((ScreenField)fields.get(i)).setModify(mod);
        }catch(IndexOutOfBoundsException x){
            ScreenField f = new ScreenField();
            f.setModify(mod);
            int j, sz = fields.size();
            for(j=sz; j<i; j++) fields.add(null);
            fields.add(f);
        }catch(NullPointerException x){
            ScreenField f = new ScreenField();
            f.setModify(mod);
            fields.set(i, f);
        }
    }

    /**
     * Clears the modify flag on every non-null field; null slots left by padding are skipped
     * because the cast-and-call would throw on them.
     */
    public void resetModify(){
        int i, j = fields.size();
        for(i=0;i<j;i++)
            if (fields.get(i) != null) ((ScreenField)fields.get(i)).setModify(false);
    }

    /**
     * Package-private, like setInput, isOutput and setOutput, so only code in this package reads
     * or writes these flags.
     */
    boolean isInput(int i){
        return ((ScreenField)fields.get(i)).isInput();
    }
    void setInput(int i, boolean mod){
        try{
            ((ScreenField)fields.get(i)).setInput(mod);
        }catch(IndexOutOfBoundsException x){
            ScreenField f = new ScreenField();
            f.setInput(mod);
            int j, sz = fields.size();
            for(j=sz; j<i; j++) fields.add(null);
            fields.add(f);
        }catch(NullPointerException x){
            ScreenField f = new ScreenField();
            f.setInput(mod);
            fields.set(i, f);
        }
    }

    boolean isOutput(int i){
        return ((ScreenField)fields.get(i)).isOutput();
    }
    void setOutput(int i, boolean mod){
        try{
            ((ScreenField)fields.get(i)).setOutput(mod);
        }catch(IndexOutOfBoundsException x){
            ScreenField f = new ScreenField();
            f.setOutput(mod);
            int j, sz = fields.size();
            for(j=sz; j<i; j++) fields.add(null);
            fields.add(f);
        }catch(NullPointerException x){
            ScreenField f = new ScreenField();
            f.setOutput(mod);
            fields.set(i, f);
        }
    }

    public TermField getField(int i){

        return (ScreenField)fields.get(i);

    }

    public TermField[] getField(){
        // The target array type is ScreenField[], so an entry of any other TermField type causes
        // toArray to fail; null slots appear as null elements.
        return (ScreenField[])(fields.toArray(new ScreenField[0]));
    }

    /**
     * Replaces the entry at i, or pads with nulls and appends when i is past the end, as the
     * per-index setters do; a null f is stored as a null slot.
     */
    public void setField(int i, TermField f){

        try{
            fields.set(i, f);
        }
        catch(IndexOutOfBoundsException x){
            int j, sz = fields.size();
            for(j=sz; j<i; j++) fields.add(null);
            fields.add(f);
        }

    }

    public void addField(TermField f){

        fields.add(f);

    }
    public TermField addField(){
        ScreenField f = new ScreenField();
        fields.add(f);
        return f;
    }

    public void removeField(int i){

        fields.remove(i);

    }

    /**
     * Discards all current fields, then appends the array's elements in order, null elements
     * included.
     */
    public void setField(TermField[] f){

        fields.clear();

        for(int i=0; i < f.length; i++)
        {
            fields.add(f[i]);}

    }

    public int size(){
        return fields.size();

    }


    /**
     * Unlike the other getters, any failure, such as a missing index or a null slot, yields false
     * instead of an exception.
     */
    public boolean isTransmitable(int i){
        try {
            return ((ScreenField)fields.get(i)).isTransmitable();
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Resets every scalar, key and the field list to the values isEmpty() checks, so isEmpty()
     * returns true right after.
     */
    public void clear(){
        lines = columns = mode = type = 0;
        cursorPosition = -1;
        keyTransmit = keyNext = keyEraseScreen = keyEraseField = keyBack=null;

        fields.clear();
    }

    /**
     * Builds a new instance through the setters, so keys are copied as new Strings and each
     * non-null field is replaced by its own clone().
     */
    public Object clone(){
        TerminalMetaData md = new TerminalMetaData();
        md.setLines(lines);
        md.setColumns(columns);
        md.setMode(mode);
        md.setType(type);
        md.setCursorPosition(cursorPosition);
        if(keyTransmit != null) md.setKeyTransmit(keyTransmit);
        if(keyNext != null) md.setKeyNext(keyNext);
        if(keyEraseScreen != null) md.setKeyEraseScreen(keyEraseScreen);
        if(keyEraseField != null) md.setKeyEraseField(keyEraseField);
        if(keyBack != null) md.setKeyBack(keyBack);

        ArrayList f = new ArrayList();
        ScreenField[] ff = (ScreenField[])getField();

        // Null slots are skipped, and setField pads to keep positions: for [A, null, C], A goes to
        // index 0, index 1 is skipped, then setField(2) fails set() on a list of size 1, adds null
        // at 1 and appends C at 2.
        for (int i=0;i<ff.length;i++)
            if (ff[i] != null) md.setField(i, (ScreenField)(ff[i].clone()));

        return md;
    }

    public String toString(){
        return toString("");
    }

    /**
     * Produces an XML-like dump in which every line starts with prompt, so nested callers can
     * indent it; null keys and null field slots are left out.
     */
    public String toString(String prompt){
        String ret = prompt + "  <TerminalMetaData>\n";

        ret += prompt + "    <lines>"+lines+"</lines>\n";
        ret += prompt + "    <columns>"+columns+"</columns>\n";
        ret += prompt + "    <mode>"+mode+"</mode>\n";
        ret += prompt + "    <cursorPosition>"+cursorPosition+"</cursorPosition>\n";
        ret += prompt + "    <type>"+type+"</type>\n";
        if(keyTransmit != null) ret += prompt + "    <keyTransmit>"+keyTransmit+"</keyTransmit>\n";
        if(keyNext != null) ret += prompt + "    <keyNext>"+keyNext+"</keyNext>\n";
        if(keyEraseScreen != null) ret += prompt + "    <keyEraseScreen>"+keyEraseScreen+"</keyEraseScreen>\n";
        if(keyEraseField != null) ret += prompt + "    <keyEraseField>"+keyEraseField+"</keyEraseField>\n";
        if(keyBack != null) ret += prompt + "    <keyBack>"+keyBack+"</keyBack>\n";

        ret += prompt + "    <fields>\n";

        ScreenField sf;
        for (int i = 0; i < fields.size(); i++)
            if((sf = (ScreenField)fields.get(i)) != null){
                // Field tags are numbered from 1, so the entry at list index 0 prints as
                // ScreenField-1.
                ret += prompt + "      <ScreenField-"+(i+1)+">\n";
                if(sf.getName() != null) ret += prompt + "        <name>"+sf.getName()+"</name>\n";
                ret += prompt + "        <type>" + sf.getType() + "</type>";
                ret += " <!-- " + (sf.isTransmitable() ? "T ":"")+ (sf.isProtected() ? "P ":"") +
                       (sf.isModified() ? "M ":"")+ (sf.isInput() ? "I ":"")+ (sf.isOutput() ? "O ":"") + " -->\n";
                ret += prompt + "        <position>"+sf.getPosition()+"</position>\n";
                ret += prompt + "        <length>"+sf.getLength()+"</length>\n";
                ret += prompt + "        <access>"+sf.getAccess()+"</access>\n";
                ret += prompt + "        <video>"+sf.getVideo()+"</video>\n";
                ret += prompt + "        <color>"+sf.getColor()+"</color>\n";
                ret += prompt + "        <bgcolor>"+sf.getBgcolor()+"</bgcolor>\n";
                ret += prompt + "        <charSet>"+sf.getCharSet()+"</charSet>\n";
                ret += prompt + "        <justify>"+sf.getJustify()+"</justify>\n";
                ret += prompt + "      </ScreenField-"+(i+1)+">\n";

            }

        ret += prompt + "    </fields>\n";

        ret += prompt + "  </TerminalMetaData>";
        return ret;
    }

    /**
     * Returns true only when every value matches what clear() sets: zero scalars, cursor -1, all
     * keys null and no list entries, with null slots counting as entries.
     */
    public boolean isEmpty(){
        if (lines != 0 || columns != 0 || mode != 0 || type != 0 || cursorPosition != -1)
            return false;
        else if ((keyTransmit != null) || (keyNext != null) || keyEraseScreen != null || keyEraseField != null || keyBack != null)
            return false;
        else if (fields != null && !fields.isEmpty())
            return false;
        else return true;
    }
}
