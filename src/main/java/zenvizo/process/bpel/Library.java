/*
 * Named library entry whose type may only be "class" or "jar".
 */
package zenvizo.process.bpel;

public class Library extends NamedDescription {
    public final static String [] types= { "class" , "jar" };
    String libraryType;
    public String getLibraryType() {
	return libraryType;
    }
    public void setLibraryType(String t) {
	// Any other value, null included, is ignored and the previous type is kept.
	if( types[0].equals(t) || types[1].equals(t) ) libraryType=t;
    }
}
