/*
 * Static helpers that give outside callers one public entry point to connector classes and their
 * package-level members. Most record methods test the concrete record type: an indexed terminal
 * record is handled directly, and a mapped terminal record is handled through its sir field.
 * Records of any other kind get null, false or no effect. The remaining methods pass one value
 * straight to a connection, factory, spec, field or metadata object, or construct a record or node
 * of a given kind. sort is the one method that builds new content, rebuilding a terminal record
 * with its fields in screen-position order.
 */
package zenvizo.connector;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Record;

import zenvizo.connector.cci.SessInteractionSpec;
import zenvizo.connector.cci.StateConnectionSpec;
import zenvizo.connector.data.ScreenQualifier;
import zenvizo.connector.manager.AbstractResourceSecurity;
import zenvizo.connector.manager.Slots;
import zenvizo.data.NDList;

public class DelegateCon {

    /**
     * Returns null for any record that is not a terminal record, so callers must handle a null
     * result.
     */
    public static String toString(Record r,boolean showTransmit) {
        if (r instanceof TerminalIndexedRecord) {
            return((TerminalIndexedRecord)r).toString(showTransmit);
        } else if (r instanceof TerminalMappedRecord) {
            return((TerminalMappedRecord)r).sir.toString(showTransmit);
        }
        return null;
    }

    /**
     * Same dispatch as the two-argument form, with lineSep passed through unchanged.
     */
    public static String toString(Record r,boolean showTransmit,String lineSep) {
        if (r instanceof TerminalIndexedRecord) {
            return((TerminalIndexedRecord)r).toString(showTransmit,lineSep);
        } else if (r instanceof TerminalMappedRecord) {
            return((TerminalMappedRecord)r).sir.toString(showTransmit,lineSep);
        }
        return null;
    }

    /**
     * Covers five record kinds. The transmitted flag reaches only the terminal records, message
     * records take just lineSep, and a keys record ignores both arguments; any other record gives
     * null.
     */
    public static String simpleDisplay(Record r,boolean transmitted,String lineSep) {
        if (r instanceof TerminalIndexedRecord) {
            return((TerminalIndexedRecord)r).simpleDisplay(transmitted,lineSep);
        } else if (r instanceof TerminalMappedRecord) {
            return((TerminalMappedRecord)r).sir.simpleDisplay(transmitted,lineSep);
        } else if (r instanceof MessageIndexedRecord) {
            return((MessageIndexedRecord)r).simpleDisplay(lineSep);
        } else if (r instanceof MessageMappedRecord) {
            return((MessageMappedRecord)r).simpleDisplay(lineSep);
        } else if (r instanceof KeysRecord) {
            return((KeysRecord)r).display();
        }
        return null;
    }

    /**
     * Shortcut with transmitted set to false.
     */
    public static String simpleDisplay(Record r,String lineSep) {
        return simpleDisplay(r,false,lineSep);
    }

    /**
     * Unlike simpleDisplay, message records are not handled here and give null.
     */
    public static String displayTransmitable(Record r,String lineSep) {
        if (r instanceof TerminalIndexedRecord) {
            return((TerminalIndexedRecord)r).displayTransmitable(lineSep);
        } else if (r instanceof TerminalMappedRecord) {
            return((TerminalMappedRecord)r).sir.displayTransmitable(lineSep);
        } else if (r instanceof KeysRecord) {
            return((KeysRecord)r).display();
        }
        return null;
    }

    public static String getRecordRealName(Record r) {
        if (r instanceof TerminalIndexedRecord) {
            return((TerminalIndexedRecord)r).getRecordRealName();
        } else if (r instanceof TerminalMappedRecord) {
            return((TerminalMappedRecord)r).sir.getRecordRealName();
        }
        return null;
    }

    /**
     * Non-terminal records report false rather than throwing.
     */
    public static boolean getRecordRuntimeValues(Record r) {
        if (r instanceof TerminalIndexedRecord) {
            return((TerminalIndexedRecord)r).getRecordRuntimeValues();
        } else if (r instanceof TerminalMappedRecord) {
            return((TerminalMappedRecord)r).sir.getRecordRuntimeValues();
        }
        return false;
    }

    /**
     * Like the other setters that follow, this leaves a non-terminal record untouched and raises
     * no error.
     */
    public static void setRecordRuntimeValues(Record r,boolean rv) {
        if (r instanceof TerminalIndexedRecord) {
            ((TerminalIndexedRecord)r).setRecordRuntimeValues(rv);
        } else if (r instanceof TerminalMappedRecord) {
            ((TerminalMappedRecord)r).sir.setRecordRuntimeValues(rv);
        }
    }

    public static void setRecordRealName(Record r,String rn) {
        if (r instanceof TerminalIndexedRecord) {
            ((TerminalIndexedRecord)r).setRecordRealName(rn);
        } else if (r instanceof TerminalMappedRecord) {
            ((TerminalMappedRecord)r).sir.setRecordRealName(rn);
        }
    }

    public static void setMetaData(Record r,TerminalMetaData md) {
        if (r instanceof TerminalIndexedRecord) {
            ((TerminalIndexedRecord)r).setMetaData(md);
        } else if (r instanceof TerminalMappedRecord) {
            ((TerminalMappedRecord)r).sir.setMetaData(md);
        }
    }

    public static void setAbstractManagedConnection(Record r,AbstractManagedConnection mc) {
        if (r instanceof TerminalIndexedRecord) {
            ((TerminalIndexedRecord)r).setAbstractManagedConnection(mc);
        } else if (r instanceof TerminalMappedRecord) {
            ((TerminalMappedRecord)r).sir.setAbstractManagedConnection(mc);
        }
    }

    /**
     * Returns a new record whose values and field definitions follow ascending screen position.
     * The source comes back unchanged when it has no metadata, or when the metadata count differs
     * from the value count, because values and fields must pair up by index. The name,
     * description, attachment, runtime flag, connection and screen-wide metadata are carried over.
     */
    public static TerminalIndexedRecord sort(TerminalIndexedRecord src) {
        if (src.getMetaData() == null || src.getMetaData().size() != src.size()) {
            return src;
        }
        // Collects each field's position so that positions, not indices, get sorted; positions 42,
        // 3 and 17 at indices 0, 1 and 2 sort to 3, 17, 42.
        int[] idx = new int[src.size()];
        for (int i=0; i < idx.length; ++i) {
            idx[i] = ((TerminalMetaData)src.getMetaData()).getPosition(i);
        }
        Arrays.sort(idx);
        TerminalIndexedRecord tir = new TerminalIndexedRecord();
        tir.setAbstractManagedConnection(src.getAbstractManagedConnection());
        tir.setRecordName(src.getRecordName());
        tir.setRecordShortDescription(src.getRecordShortDescription());
        tir.setRecordAttachment(src.getRecordAttachment());
        tir.setRecordRuntimeValues(src.getRecordRuntimeValues());
        TerminalMetaData md = new TerminalMetaData();
        md.setLines(src.getMetaData().getLines());
        md.setColumns(src.getMetaData().getColumns());
        md.setMode(src.getMetaData().getMode());
        md.setType(src.getMetaData().getType());
        md.setCursorPosition(src.getMetaData().getCursorPosition());
        // Only keys set on the source are copied, so a null key leaves whatever the new metadata
        // already holds for it.
        if (src.getMetaData().getKeyTransmit() != null) md.setKeyTransmit(src.getMetaData().getKeyTransmit());
        if (src.getMetaData().getKeyNext() != null) md.setKeyNext(src.getMetaData().getKeyNext());
        if (src.getMetaData().getKeyEraseScreen() != null) md.setKeyEraseScreen(src.getMetaData().getKeyEraseScreen());
        if (src.getMetaData().getKeyEraseField() != null) md.setKeyEraseField(src.getMetaData().getKeyEraseField());
        if (src.getMetaData().getKeyBack() != null) md.setKeyBack(src.getMetaData().getKeyBack());
        tir.setMetaData(md);
        // Maps each sorted position back to its source index. In the example, 3, 17 and 42 give
        // indices 1, 2 and 0, so the new record holds src.get(1), src.get(2), src.get(0). Every
        // position came from the same metadata, so the lookup never yields -1. If two fields share
        // a position, the first one's index is returned both times, so its value appears twice and
        // the other field's value is left out.
        for (int i=0, p=0; i < idx.length; ++i) {
            p = getFieldByPos((TerminalMetaData)src.getMetaData(),idx[i]);
            tir.add(src.get(p));
            // Each field definition is added in the same step as its value, so the new record's
            // values and fields keep matching indices.
            tir.getMetaData().addField((ScreenField)src.getMetaData().getField(p).clone());
        }
        return tir;
    }

    /**
     * Linear search for the first field whose position equals pos; returns -1 when no field
     * matches.
     */
    private static int getFieldByPos(TerminalMetaData md,int pos) {
        for (int i=0; i < md.size(); ++i) {
            if (md.getPosition(i) == pos) return i;
        }
        return -1;
    }

    public static String getDeviceName(TerminalConnection con) {
        return con.getDeviceName();
    }

    public static void setApplicationDataReceived(SessInteractionSpec sp,boolean how) {
        sp.setApplicationDataReceived(how);
    }

    public static void setControlDataReceived(SessInteractionSpec sp,boolean how) {
        sp.setControlDataReceived(how);
    }

    public static void setAssociatedDataReceived(SessInteractionSpec sp,boolean how) {
        sp.setAssociatedDataReceived(how);
    }

    /**
     * The Print is stored as the spec's associated data; no received flag is changed here.
     */
    public static void setPrint(SessInteractionSpec sp,Print pr) {
        sp.setAssociatedData(pr);
    }

    public static void setConstraintResult(SessInteractionSpec sp,int r) {
        sp.setConstraintResult(r);
    }

    public static void setCycle(TerminalRecordFactory trf,int c) {
        trf.setCycle(c);
    }

    /**
     * Hands back the factory's own slots field.
     */
    public static Slots getSlots(AbstractManagedConnectionFactory mcf) {
        return mcf.slots;
    }

    public static void setForceStop(AbstractManagedConnection mc,boolean how) {
        mc.setForceStop(how);
    }

    public static void setRawData(MessageIndexedRecord mir,Object d) {
        mir.setRaw(d);
    }

    public static Object getRawData(MessageIndexedRecord mir) {
        return mir.getRaw();
    }

    public static AbstractManagedConnectionFactory getAbstractManagedConnectionFactory(AbstractConnectionFactory acf) {
        return acf.mcf;
    }

    /**
     * Any exception, including a ClassCastException when the managed connection is not a terminal
     * one, becomes null, so a null result can mean failure or a null from the connection.
     */
    public static ScreenQualifier getScreenQualifier(AbstractConnection cnx,int cycle,String depend) {
        try {
            return ((TerminalManagedConnection)cnx.getManagedConnection()).getScreenQualifier(cycle,depend);
        }
        catch (Exception x) { return null; }
    }

    /**
     * Any exception from the connection is swallowed and reported as null.
     */
    public static PrintWriter getDebugWriter(AbstractConnection cnx) {
        try {
            return cnx.getDebugWriter();
        }
        catch (Exception x) { return null; }
    }

    /**
     * The factory methods below let code outside this package create records and nodes; each
     * mapped record is built around the indexed record passed in.
     */
    public static TerminalIndexedRecord createTerminalIndexedRecord() {
        return new TerminalIndexedRecord();
    }

    public static TerminalMappedRecord createTerminalMappedRecord(TerminalIndexedRecord i) {
        return new TerminalMappedRecord(i);
    }

    public static MessageIndexedRecord createMessageIndexedRecord() {
        return new MessageIndexedRecord();
    }

    public static MessageMappedRecord createMessageMappedRecord(MessageIndexedRecord i) {
        return new MessageMappedRecord(i);
    }


    public static XMLIndexedRecord createXMLIndexedRecord() {
        return new XMLIndexedRecord();
    }

    public static XMLIndexedRecord createXMLIndexedRecord(NDList n) {
        return new XMLIndexedRecord(n);
    }

    public static XMLMappedRecord createXMLMappedRecord() {
        return new XMLMappedRecord();
    }

    public static XMLNode createXMLNode() {
        return new XMLNode();
    }

    /**
     * Builds a node with the given name and a null second argument.
     */
    public static XMLNode createXMLNode(String name) {
        return new XMLNode(name,null);
    }

    public static XMLMappedRecord createXMLMappedRecord(XMLIndexedRecord i) {
        return new XMLMappedRecord(i);
    }

    public static ObjectIndexedRecordImpl createObjectIndexedRecord() {
        return new ObjectIndexedRecordImpl();
    }

    public static ObjectMappedRecordImpl createObjectMappedRecord(ObjectIndexedRecordImpl i) {
        return new ObjectMappedRecordImpl(i);
    }

    public static PropertyIndexedRecordImpl createPropertyIndexedRecord() {
        return new PropertyIndexedRecordImpl();
    }

    public static PropertyMappedRecordImpl createPropertyMappedRecord(PropertyIndexedRecordImpl i) {
        return new PropertyMappedRecordImpl(i);
    }

    /**
     * Three record kinds supply their own realClone. Any other indexed record falls back to the
     * clone declared on Record, and a CloneNotSupportedException becomes null.
     */
    public static IndexedRecord realClone(IndexedRecord ir) {
        if (ir instanceof MessageIndexedRecord) {
            return((MessageIndexedRecord)ir).realClone();
        } else if (ir instanceof ObjectIndexedRecordImpl) {
            return((ObjectIndexedRecordImpl)ir).realClone();
        } else if (ir instanceof PropertyIndexedRecordImpl) {
            return((PropertyIndexedRecordImpl)ir).realClone();
        }
        try {
            return (IndexedRecord)ir.clone();
        }
        catch (CloneNotSupportedException x) { return null; }
    }

    public static void setInput(ScreenField sf,boolean in) {
        sf.setInput(in);
    }

    public static boolean isInput(ScreenField sf) {
        return sf.isInput();
    }

    public static void setOutput(ScreenField sf,boolean out) {
        sf.setOutput(out);
    }

    public static boolean isOutput(ScreenField sf) {
        return sf.isOutput();
    }

    /**
     * These position-based variants act on the field at pos within the metadata rather than on a
     * ScreenField.
     */
    public static void setInput(TerminalMetaData md,int pos,boolean in) {
        md.setInput(pos,in);
    }

    public static boolean isInput(TerminalMetaData md,int pos) {
        return md.isInput(pos);
    }

    public static void setOutput(TerminalMetaData md,int pos,boolean out) {
        md.setOutput(pos,out);
    }

    public static boolean isOutput(TerminalMetaData md,int pos) {
        return md.isOutput(pos);
    }

    /**
     * Uses a cycle of 8 when none is given.
     */
    public static ArrayList getScreenQualifiers(TerminalManagedConnectionFactory tmcf) {
        return getScreenQualifiers(tmcf,8);
    }

    public static ArrayList getScreenQualifiers(TerminalManagedConnectionFactory tmcf,int cycle) {
        // Returns null without further calls when the factory has no screen manager.
        if (tmcf.getScreenManager() == null) return null;
        return tmcf.getScreenManager().getScreenQualifiers(cycle);
    }

    public static void setAllocationTimeout(StateConnectionSpec s,int to) {
        s.setAllocationTimeout(to);
    }

    /**
     * Lets the factory's ResourceException propagate unchanged.
     */
    public static AbstractResourceSecurity getAbstractResourceSecurity(AbstractManagedConnectionFactory fact) throws ResourceException {
        return fact.getAbstractResourceSecurity();
    }

    private static boolean setWithDiffClassLoaders(Object target,String mn,Object arg) {
        System.err.println("SET-WITH_DIFF-CL "+mn+" "+target.getClass().getClassLoader()+"|||"+DelegateCon.class.getClassLoader()+" "+target.getClass().getClassLoader().equals(DelegateCon.class.getClassLoader()));
        try {
            if (target.getClass().getClassLoader().equals(DelegateCon.class.getClassLoader())) return false;
            Method mets[] = target.getClass().getDeclaredMethods();
            for (int i=0; i < mets.length; ++i) {
                if (mets[i].getName().equals(mn)) {
                    mets[i].setAccessible(true);
                    System.err.println("IS-ACCESSIBLE "+mets[i].isAccessible());
                    Object[] args = new Object[1];
                    args[0] = arg;
                    mets[i].invoke(target,args);
                    System.err.println("INVOKE "+mn);
                    return true;
                }
            }
            return false;
        }
        catch (Throwable x) { x.printStackTrace(); }
        return false;
    }
}
