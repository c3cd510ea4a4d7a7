/*
 * Holds a two-sided comparison, with slot 0 as the left side and slot 1 as the right side of
 * parallel arrays, joined by a single test code. Each side has a kind (field, method, literal
 * string or number), an optional target and sub-target prefix, a name and, for methods, a
 * parameter object. whichIs and whichIsPeer find a side by its name, and toString renders side 0,
 * then the operator, then side 1.
 */
package zenvizo.connector.data;

import java.util.ArrayList;

/**
 * A method or field, more or less resolved
 *
*/
public class OclExpression
{
	/**
	 * Kind codes stored in type[side]; typeName is indexed by the same code, so index 0 ("?")
	 * labels an unset side.
	 */
	public final static int T_FIELD	 = 1;
	public final static int T_METHOD = 2;
	public final static int T_STRING = 3;
	public final static int T_NUM	 = 4;
	public final static String typeName[] = {"?","T_FIELD","T_METHOD","T_STRING","T_NUM"};

	/**
	 * GE and LE are GT and LT with the SEQ bit added (4+1=5, 8+1=9), and NE is NOT plus SEQ
	 * (16+1=17); EQ is 2, distinct from SEQ.
	 */
	public final static int SEQ=1;
	public final static int EQ=2;
	public final static int GT=4;
	public final static int GE=5;
	public final static int LT=8;
	public final static int LE=9;
	public final static int NOT=(1<<4); // =16
	public final static int NE=(NOT+SEQ); // =17

	/**
	 * toString has no case for EXIST or SEQ alone, so such a test prints "??".
	 */
	public final static int EXIST=(1<<5); // =32

	/**
	 * Each array has exactly two slots, one per side, left at 0 or null until set.
	 */
	int type[] ;
	int test;
	String target[] ;
	String name[] ;
	String subTarget[];
	/**
	 * For a method side this may be an int[], String[], Object[], ArrayList, String or Integer;
	 * any other type renders as empty parentheses.
	 */
	Object params[] ;

	public OclExpression() {
		type = new int[2];
		target = new String[2];
		name = new String[2];
		subTarget = new String[2];
		params = new Object[2];
		}
	//side 0 or 1
	public int getType(int side) { return type[side]; }
	public int getTest() { return test; }
	public String getTarget(int side) { return target[side]; }
	void setTarget(int side, String val) { target[side]=val; }

	public String getSubTarget(int side) { return subTarget[side]; }
	void setSubTarget(int side, String val) { subTarget[side]=val; }

	public String getName(int side) { return name[side]; }
	public Object getParameters(int s) { return params[s]; }

	/* Convenience function
	*/
	public int whichIs(String searchName)
	{
	// Throws if name[0] is null; when both sides share the name, side 0 wins. With names
	// {"a","b"}, whichIs("b") gives 1 and an unknown name gives -1.
	if (name[0].equals(searchName)) return 0;
	if (name[1].equals(searchName)) return 1;
	return -1;
	}

	// returns the index of the other side than the one named searchName
	public int whichIsPeer(String searchName)
	{
	// With names {"a","a"} this returns 1, the peer of the first match.
	if (name[0].equals(searchName)) return 1;
	if (name[1].equals(searchName)) return 0;
	return -1;
	}

	// not valid when the first side is a literal string or number
	public boolean isValid()
	{
	// Only side 0 is inspected, so a literal on side 1 or an unset type still counts as valid.
	if (type[0]==T_STRING || type[0]==T_NUM) if (type[0]==T_STRING || type[0]==T_NUM) return false;
	return true;
	}

	/**
	 * Example: side 0 field "age" with target "p", test GT, side 1 T_NUM "18" gives "p.age>18I".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<2; i++) {
			if (target[i]!=null) sb.append(target[i]).append(".");
			if (subTarget[i]!=null) sb.append(subTarget[i]).append(".");
			switch (type[i]) {
				case T_METHOD:
					sb.append(name[i]).append("(");
					if (params[i]!=null) {
						// String[] is tested before the Object[] branch because a String[] is also
						// an instance of Object[].
						if (params[i] instanceof int[]) appendArray(sb, params[i]);
						else if (params[i] instanceof String[]) appendArray(sb, params[i]);
						else if (params[i] instanceof Object[]) {
							sb.append("{");
							int size= ((Object[]) params[i]).length;
							for (int j=0;j<size;j++) {
								Object[] one=(Object[]) params[i];
								if (j!=0) sb.append(",");
								// Elements that are none of these types add nothing, but their
								// separating comma is still written.
								if (one[j] instanceof Integer) sb.append((one[j]).toString());
								else if (one[j] instanceof String) {
									String val = (String) one[j];
									sb.append("\"").append(val).append("\"");
									}
								else if (one[j] instanceof int[]) appendArray(sb, one[j]);
								else if (one[j] instanceof Object[]) appendArray(sb, one[j]);
									
								}
							sb.append("}");
							}
						else if (params[i] instanceof ArrayList) {
							// A list is written without braces, so a method m with list ["x",3]
							// renders as m("x",3).
							int size = ((ArrayList) params[i]).size();
							for (int j=0;j<size;j++) {
								Object el = ((ArrayList) params[i]).get(j);
								if (j!=0) sb.append(",");
								if (el instanceof String) sb.append("\"").append((String) el).append("\"");
								else if (el instanceof Integer) sb.append(((Integer) el).toString());
								else if (el instanceof int[]) appendArray(sb, el);
								else if (el instanceof Object[]) appendArray(sb, el);
								}
							}
						else if (params[i] instanceof String) sb.append("\"").append((String) params[i]).append("\"");
						else if (params[i] instanceof Integer) sb.append(((Integer) params[i]).toString());
						}
					// Always closed, so a method with null params renders as name().
					sb.append(")"); 
					break;
				case T_FIELD:
					sb.append(name[i]);
					break;
				case T_STRING:
					sb.append("\"").append(name[i]).append("\"");
					break;
				case T_NUM:
					// Numeric literals carry an "I" suffix.
					sb.append(name[i]).append("I");
					break;
				}
			// The operator is written only between the two sides, after side 0.
			if (i==0) {
				switch (test) {
					case EQ:sb.append("=="); break;
					case NE:sb.append("!="); break;
					case GT:sb.append(">"); break;
					case GE:sb.append(">="); break;
					case LT:sb.append("<"); break;
					case LE:sb.append("<="); break;
					default:sb.append("??");
					}
				}
			}
		return sb.toString();
		}

	/**
	 * Renders one array level in braces, e.g. int[]{1,2} as {1,2}; inside an Object[] only Integer
	 * and String elements print, and nested arrays leave just their comma.
	 */
	private void appendArray(StringBuffer sb, Object array)  {
		if (array instanceof int[]) {
			sb.append("{");
			int size=((int[]) array).length;
			for (int j=0;j<size;j++) {
				int val= ((int[]) array)[j];
				if (j!=0) sb.append(",");
				sb.append(Integer.toString(val));
				}
			sb.append("}");
			}
		else if (array instanceof String[]) {
			sb.append("{");
			int size = ((String[]) array).length;
			for (int j=0;j<size;j++) {
				String val = ((String[]) array)[j];
				if (j!=0) sb.append(",");
				sb.append("\"").append(val).append("\"");
				}
			sb.append("}");
			}
		else if (array instanceof Object[]) {
			sb.append("{");
			Object[] values=(Object[]) array;
			int size= values.length;
			for (int j=0; j<size;j++) {
				if (j!=0) sb.append(",");
				if (values[j] instanceof Integer) sb.append(((Integer) values[j]).toString());
				else if (values[j] instanceof String)  sb.append("\"").append((String) values[j]).append("\"");
				}
			sb.append("}");
			}
		}
	}
