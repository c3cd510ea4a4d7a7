/*
 * Decodes descriptor entries from a binary stream and hands them out as a tree walk, one node per
 * read call. readAcpDataDescription reads each entry as three length-prefixed segments: a name, a
 * maximum size and an ignored third. The name is a whitespace-separated path of class(name)
 * tokens. read compares each new path with the previous one and returns containers while
 * descending, the leaf at the end of the path, and null once for each level it climbs.
 */
package zenvizo.connector;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

class DescriptionReader implements AcpProtocol {
    /**
     * Direction values reported by getDirection: UP while null results close levels, DOWN after a
     * container, HERE after a leaf.
     */
    static final int UP = -1;
    static final int DOWN = 1;
    static final int HERE = 0;
 
    DataInputStream inp;
    AcpDataDescription dd;
    String path;
    int units;
    boolean firstLevel;
    byte[] data;
    StringTokenizer stok;
    int direction = HERE;
    String[] pathElems;
    String[] lastElems;
    int pathCount;
    int lastCount;
    int level = 0;
    int firstDifference = 0;
    int lastRead = 0;
    String sessionId;
    int traceLevel = 0;
    PrintWriter traceWriter;

    DescriptionReader(DataInputStream in) {
        inp = in;
        // Both path arrays start with room for 128 elements and are replaced when a path has more.
        pathElems = new String[128];
        lastElems = new String[128];
    }

    public void setTraceLevel(int l) {
        traceLevel = l;
    }

    public void setTraceWriter(PrintWriter pw) {
        traceWriter = pw;
    }

    AcpDataDescription read() throws IOException {
        units = 0;
        firstLevel = false;

        // While climbing, each call drops one level and returns null until level reaches the depth
        // shared with the pending path.
        if (direction == UP && level > firstDifference) {
            --level;
            return null;
        }

        if (dd == null) {
            dd = new AcpDataDescription();
            lastRead = readAcpDataDescription(dd);
            // A session-id entry yields null with units set to 1 and switches to UP.
            if (lastRead == 1) {
                direction = UP;
                ++units;
                return null;
            }

            stok = new StringTokenizer(dd.name);
            if (level > 0) {
                lastCount = pathCount;
                for (int i=0; i < pathCount; ++i) {
                    lastElems[i] = pathElems[i];
                }
            }
            pathCount = stok.countTokens();
            // Grows both arrays to the new count; lastElems keeps its saved elements, while
            // pathElems is refilled below.
            if (pathCount > pathElems.length) {
                String[] le = new String[pathCount];
                System.arraycopy(lastElems, 0, le, 0, lastElems.length);
                lastElems = le;
                pathElems = new String[pathCount];
            }
            for (int i=0; i < pathCount; ++i) {
                pathElems[i] = stok.nextToken();
            }
        
            if (level > 0) {
                int i = 0;
                // firstDifference is the length of the common prefix. For old path a b c and new
                // path a d it is 1: level drops from 3 to 2, this call returns null, the next call
                // returns null at level 1, and the call after that resumes the pending entry at
                // index 1. Siblings a b c then a b d return no null.
                int limit = lastCount < pathCount ? lastCount : pathCount;
                while (i < limit && lastElems[i].equals(pathElems[i])) {
                    ++i;
                }
                firstDifference = i;
                --level;
                if (lastCount - firstDifference > 1) {
                    direction = UP;
                    return null;
                }
            }
        }
        // A token without both a class and a parenthesised name makes nextToken throw
        // NoSuchElementException.
        StringTokenizer para = new StringTokenizer(pathElems[level],"()");
        String cl = para.nextToken();
        String name = para.nextToken();
        if (name.equals("-")) firstLevel = true;
        // At the last path element the entry itself is returned as the leaf and cleared, so the
        // next call reads a new entry; units reports the 3 segments consumed.
        if (level == pathCount-1) {
            dd.name = name;
            dd.setType(cl);
            direction = HERE;
            AcpDataDescription rdd = dd; 
            dd = null;
            ++level;
            units = lastRead;
            lastRead = 0;
            return rdd;
        } else if (level < pathCount) {
            // Each intermediate element produces a fresh container whose metadata holds only the
            // class; the name "-" leaves it unnamed.
            AcpDataDescription dmd = new AcpDataDescription();
            AcpMetaData md = new AcpMetaData();
            md.dataClass = cl;
            dmd.setType(md);
            if (!(name.equals("-"))) {
                dmd.name = name;
            }
            ++level;
            direction = DOWN;
            return dmd;
        } else {
            return null;
        }
    }

    boolean isFirstLevel() {
        return firstLevel;
    }

    int getUnits() {
        return units;
    }

    int getDirection() {
        return direction;
    }

    /**
     * Reads the three segments of one entry and returns 3. After a session-id name it returns 1 at
     * once, without reading the rest.
     */
    int readAcpDataDescription(AcpDataDescription dd) throws IOException    {
        int dataSize, dataType;
        int skip;

        for (int i=0; i<3; i++) {
            // Each segment starts with an unsigned 16-bit size and an unsigned 16-bit type.
            dataSize = 0xffff & inp.readShort();
            dataType = 0xffff & inp.readShort();

            // read data
            if (this.data == null) {
                int newlen = 1024;
                if (dataSize > 1024) {
                    // A size of 1500 gives a buffer of (11+1)*128 = 1536 bytes; the buffer only
                    // ever grows.
                    newlen = (dataSize/128 + 1)*128;
                } else {
                    newlen = 1024;
                }
                data = new byte[newlen];
            } else if (dataSize > data.length) {
                int newlen = (dataSize/128 + 1)*128;
                data = new byte[newlen];
            }
            skip = 1;
            // The size counts one trailing byte, or two when the 0x200 bit is set. These bytes are
            // skipped rather than stored, and a size too small to cover them is rejected.
            --dataSize;
            if ((dataType&0x200) == 0x200) { // sub-type presence
                --dataSize;
                skip = 2;
            }
            if (dataSize < 0) {
                throw new IOException("invalid data size in descriptor entry");
            }
            inp.readFully(data, 0, dataSize);
            // ignore possible sub-type
            inp.skipBytes(skip);

            // Only the low byte is kept as the type, and only after the flag test.
            dataType &= 0xff;

            switch(i) {
            case 0: // descriptor-name
                dd.name = new String(data, 0, dataSize);
                if (dataType == 83) { // session id instead of a descriptor
                    sessionId = dd.name;
                    return 1;
                } else {
                    dd.acpType = (short)dataType;
                }
                break;
            case 1: // max-size
                // A non-numeric size makes parseInt throw NumberFormatException.
                dd.maxSize = Integer.parseInt(new String(data, 0,dataSize));
                break;
            default:
                break;
            }
        }
        // A positive trace level needs a writer set beforehand.
        if (traceLevel > 0) {
            traceWriter.println("\t\t<entry type="+(char) dd.acpType+" max-size="+dd.maxSize+" name="+dd.name+">");
            traceWriter.flush();
        }
        return 3;
    }
}
