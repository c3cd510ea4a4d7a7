/*
 * Holds a tree of name-to-value bindings whose values may themselves be Directory objects, so
 * slash-separated paths address nested entries. Binding a path creates any missing intermediate
 * directories. Looking a path up walks only existing directories and throws
 * IllegalArgumentException naming the segment when a non-final segment is absent or not a
 * directory.
 */
package zenvizo.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public class Directory {
        
    String name;
    HashMap content;

    public Directory(String dirName) {
        name = new String(dirName);
        content = new HashMap();
    }

    public Directory createSubdirectory(String dirName) {
        Directory sub = new Directory(dirName);
        content.put(dirName, sub);
        return sub;
    }
    
    static void addBinding(Directory dir, String path, Object value) {
        StringTokenizer st = new StringTokenizer(path,"/");
        bind(dir,st,value);
    }
       
    static void bind(Directory dir, StringTokenizer path, Object value) {
        String comp = null;
        do {
            comp = path.nextToken();
        } while (comp.length() == 0);
        // The last path component is bound in dir itself; each earlier component names a
        // subdirectory, which is created when absent.
        if (!path.hasMoreElements()) {
            dir.bind(comp, value);
            return;
        }
        Directory sub = (Directory) dir.lookup(comp);
        if (sub == null) {
            sub = dir.createSubdirectory(comp);
        }
        bind(sub,path,value);
    }
    
    // a name containing '/' is bound through intermediate subdirectories
    public void bind(String name, Object o) {
        if (name.indexOf('/') == -1) {
            content.put(name,o);
        } else {
            bind(this, new StringTokenizer(name, "/"), o);
        }
    }

    public Object lookup(String path) {
        // An empty path returns this directory, and a path without '/' is a direct lookup that
        // yields null when the name is absent.
        if (path.length() == 0) {
            return this;
        }
        if (path.indexOf('/') == -1) {
            return content.get(path);
        } else {
            return lookup(this, new StringTokenizer(path, "/"));
        }
    }
    
    public String toString() {
        return name+Integer.toString(hashCode());
    }
        
    private Object lookup(Directory dir, StringTokenizer path) {
        String comp = path.nextToken();
        Object o = dir.content.get( comp );
        // For "a/b/c", this reads "a" here, then "b" one level down, and returns whatever "c" maps
        // to there, which may be null.
        if (!path.hasMoreElements()) {
            return o;
        }
        if (!(o instanceof Directory)) {
            throw new IllegalArgumentException(comp);
        }
        return lookup( (Directory) o, path);
    }
    
    public Iterator listBindings() {
        return content.entrySet().iterator();
    }
}
