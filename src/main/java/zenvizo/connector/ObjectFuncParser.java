/*
 * Parses a one-line function string for the object adapter in a single constructor pass, filling
 * an operation code, a variable, a name, an optional result name and a parameter array. toString
 * prints those parts, and main prints the parse of its first argument to standard error. Tokens
 * are counted by i, and the position of a token decides its role.
 */
package zenvizo.connector;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Parse function string for Object Adapter
 */
public class ObjectFuncParser {

    public static final int EXTRACT         = 0;
    public static final int NEW             = 1;
    public static final int CALL_METHOD     = 2;
    public static final int DELETE          = 3;
    public static final int UPDATE          = 4;

    /**
     * Indexed by oper in toString, so its order must match the values of the constants above.
     */
    public static final String[] operName = {
        "EXTRACT",
        "NEW",
        "CALL_METHOD",
        "DELETE",
        "UPDATE"
    };

    int oper = EXTRACT;
    String var = null;
    String name = null;
    String resName = null;
    String[] param;

    public ObjectFuncParser(String fn) {

        // Accepted forms:
        //    extract variable
        //    var = new
        //    var = new name
        //    var = name
        //    var = name(param1, param2, ...)
        //    var.type.name(param1, param2, ...)
        //    delete var
        StringTokenizer st = new StringTokenizer(fn, "=. \t(,)", true);
        ArrayList l = new ArrayList();
        boolean inParam = false;
        boolean equalFlag = false;
        String p = "";
        int i = 0;

        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            if (" ".equals(s) || "\t".equals(s))
                continue;
            if ("(".equals(s)) {
                inParam = true;
                p = "";
                continue;
            }
            // The first ')' ends parsing, so any text after it is ignored; the last parameter is
            // added only if it is non-empty.
            if (")".equals(s)) {
                if (p.length() != 0) {
                    l.add(p);
                    p = "";
                }
                inParam = false;
                break;
            }
            if (i == 0) {
                // Leading keywords do not count as a token position
                if ("delete".equalsIgnoreCase(s)) {
                    oper = DELETE;
                    continue;
                } else if ("extract".equalsIgnoreCase(s)) {
                    oper = EXTRACT;
                    continue;
                } else if ("update".equalsIgnoreCase(s)) {
                    oper = UPDATE;
                    continue;
                } else
                    var = s;
            } else if (i == 1) {
                // For delete and update every later token lands here with i still 1, because
                // continue skips the increment, so only var is captured: 'delete x.y' yields Var=x
                // and no name.
                if (oper != EXTRACT)
                    continue;
                if ("=".equals(s)) {
                    equalFlag = true;
                    continue;
                } else if (equalFlag) {
                    equalFlag = false;
                    if ("new".equalsIgnoreCase(s))
                        oper = NEW;
                    else {
                        resName = var;
                        var = s;
                        oper = CALL_METHOD;
                    }
                } else
                    oper = CALL_METHOD;
            } else if (!inParam) {
                if (oper == NEW && s.equalsIgnoreCase("new"))
                    continue;
                // Later tokens outside parentheses, dots included, are joined into name, so
                // 'obj.type.meth(x)' gives Var=obj Name=type.meth P1=x.
                if (name == null) {
                    name = s;
                } else {
                    name = name+s;
                }
            } else if (",".equals(s)) {
                // An empty parameter before a comma, as in 'f(a,,b)', is rejected.
                if (p.length() == 0)
                    throw new IllegalArgumentException("bad parameter format");
                l.add(p);
                p = "";
            } else {
                p = p+s;
            }

            i++;
        }

        // A leading dot comes from a form such as 'x = y.z', where name collects '.z'; stripping
        // it gives ResName=x Var=y Name=z.
        if (name != null && name.startsWith("."))
            name = name.substring(1);

        if (l.size() != 0) {
            param = (String[])l.toArray(new String[l.size()]);
        }

        // Reached only when a '(' was never closed, since ')' resets inParam before breaking.
        if (inParam)
            throw new IllegalArgumentException("unbalanced parenthesis");
    }

    public String toString() {
        String ret = "Oper="+operName[oper]+" Var="+var;
        if (name != null)
            ret +=" Name="+name;
        if (resName != null)
            ret +=" ResName="+resName;
        if (param != null) {
            for (int i = 0; i < param.length; i++)
                ret += " P"+(i+1)+"="+param[i];
        }
        return ret;
    }

    public static final void main(String[] args) throws Exception {
        ObjectFuncParser p = new ObjectFuncParser(args[0]);
        System.err.println(p.toString());
    }
}
