/*
 * Removes bracketed markup such as [x]...[/x] from text. setParagraph first cuts out every section
 * of the delete tag along with its content, then strips the keep tag's markers while leaving what
 * they enclose. A null tag leaves the text unchanged in either step.
 */
package zenvizo.util;

public class TextUtil {

    public static
    String setParagraph(String str, String keep, String delete) {
        str = deleteText(str, delete);
        str = deleteTag(str, keep);
        return str;
    }

    public static
    String deleteText(String str, String tag) {
        // Each pass takes the first opening marker and the first closing marker after it, and cuts
        // both with everything between. It then searches again from the start, so "a[x]b[/x]c"
        // with tag x becomes "ac". An opening marker with no later closing one ends the loop and
        // stays.
        if (tag != null) {
            String t1 = "[" + tag + "]";
            String t2 = "[/" + tag + "]";
            int begin = str.indexOf(t1);
            int end = str.indexOf(t2, begin);
            while (begin != -1 && end != -1) {
                str = str.substring(0, begin) + str.substring(end + t2.length());
                begin = str.indexOf(t1);
                end = str.indexOf(t2, begin);
            }
        }
        return str;
    }

    public static
    String deleteTag(String str, String tag) {
        // Opening and closing markers are removed independently, so unmatched ones go too, while
        // the enclosed text stays.
        if (tag != null) {
            String t1 = "[" + tag + "]";
            String t2 = "[/" + tag + "]";
            for (int begin = str.indexOf(t1); begin != -1; begin = str.indexOf(t1)) {
                str = str.substring(0, begin) + str.substring(begin + t1.length());
            }
            for (int end = str.indexOf(t2); end != -1; end = str.indexOf(t2)) {
                str = str.substring(0, end) + str.substring(end + t2.length());
            }
        }
        return str;
    }

    public static
    void main(String[] args) throws Exception {
        // The arguments are a file path, the keep tag and the delete tag.
        String text = new String(zenvizo.util.FileContent.getContent(args[0]));
        text = setParagraph(text, args[1], args[2]);
        System.out.println(text);
    }

}
