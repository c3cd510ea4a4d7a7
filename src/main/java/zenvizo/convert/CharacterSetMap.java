/*
 * Two-way conversion to and from an external character form, reporting the charset it uses.
 */
package zenvizo.convert;

import java.io.UnsupportedEncodingException;

public interface CharacterSetMap {
    public Object toExternal(Object in) throws UnsupportedEncodingException;
    public Object fromExternal(Object in) throws UnsupportedEncodingException;

    public String getCharsetName();
}
