/*
 * Orders mapping strings by a normalized form and then by String.compareTo: everything from the
 * first tab on is dropped, and one leading slash right after the first colon is removed, so "a:/b"
 * and "a:b\tx" both become "a:b" and compare equal.
 */
package zenvizo.transform;

import java.util.Comparator;

public class MappingComparator implements Comparator
{
    /**
     * tab减去之后，'/'自动去掉
     */

    public int compare(Object o1, Object o2)
    {
        String so1 = normalize((String) o1);
        String so2 = normalize((String) o2);

        int ret = so1.compareTo(so2);

        return ret;

    }

    static String normalize(String so)
    {
        int tab = so.indexOf("\t");
        if (tab != -1)
            so = so.substring(0, tab);
        int col = so.indexOf(":");
        // A colon at index 0 or as the last character leaves the string as it is, so ":/x" and
        // "a:" are compared unchanged.
        if (col > 0 && so.length() > col + 1)
        {
            String name = so.substring(0, col);
            String path = so.substring(col + 1);
            if (path.startsWith("/"))
            {
                path = path.substring(1);
                so = name + ":" + path;
            }
        }
        return so;
    }

}
