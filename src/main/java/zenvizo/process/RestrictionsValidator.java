/*
 * Checks method arguments against the ParameterRestriction annotations on the matching method's
 * parameters, and writes the same annotations out as XML Schema text. validate resolves the Method
 * through GenUtility, walks each annotated parameter and each type/value pair of its restriction,
 * and throws IllegalArgumentException as soon as a pair is broken. getXmlSchema resolves the
 * Method the same way, or takes it directly, and writes one sequence element per parameter, naming
 * Java types through the two parallel static arrays. Both use getAcceptedValues to split
 * enumeration lists, so a list means the same thing in checks and in schemas.
 */
package zenvizo.process;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import zenvizo.util.MethodParameterNames;
import zenvizo.util.ParameterRestriction;

public class RestrictionsValidator {

    /**
     * Line separator of the running platform, appended after each generated schema line, so the
     * output's line endings follow the host.
     */
    static final String nl = System.getProperty("line.separator");
    /**
     * Java types the schema writer can name; index j here pairs with index j of typeName, so both
     * arrays must be edited together and kept the same length. Boxed and primitive forms sit side
     * by side so either one maps to the same schema name.
     */
    static final Class[] typeClass = new Class[] {
        String.class,       Integer.class, int.class, Short.class, short.class, 
        Long.class, long.class, Float.class, float.class,
        Double.class, double.class, Date.class
    };
    /**
     * Schema type names for typeClass by position, e.g. int.class at index 2 yields "int" and
     * Date.class at index 11 yields "dateTime".
     */
    static final String[] typeName = new String[] {
        "string", "int", "int", "short", "short",
        "long", "long", "float", "float",
        "double", "double", "dateTime"
    };


    /**
     * Returning normally means every restriction pair held. For each annotated parameter i,
     * args[i] is read by position, so args must reach that index. Restriction values are parsed on
     * every call, so a non-numeric bound on a numeric parameter throws NumberFormatException,
     * itself an IllegalArgumentException, when that check runs.
     */
    public static void validate(Object target, String signature, Object[] args)
            throws IllegalArgumentException {
        // Any null input skips validation entirely rather than failing.
        if (target == null || signature == null || args == null) return;
        // The returned Method supplies the annotations, so the signature must name the method
        // whose parameters carry them.
        Method met = GenUtility.getMethod(target, GenUtility.simplifySignature(signature));
        // One annotation array per declared parameter, in declaration order; a parameter with no
        // annotations has an empty inner array.
        Annotation[][] anno = met.getParameterAnnotations();
        for (int i=0; i<anno.length; i++) {
            // Error messages identify a parameter by its zero-based position, e.g. "1 required"
            // for the second parameter.
            String parName = Integer.toString(i);
            ParameterRestriction pr = null;
            // Only the first ParameterRestriction on a parameter is used; any later one is
            // ignored.
            for (int j=0; j<anno[i].length; j++) {
                if (anno[i][j] instanceof ParameterRestriction) {
                    pr = (ParameterRestriction) anno[i][j];
                    break;
                }
            }
            // Parameters without the annotation are not checked at all.
            if (pr != null) {
                // types and vals are parallel: types[j] names a check and vals[j] is its text
                // argument, e.g. types {"minLength","maxLength"} with vals {"2","5"}; vals must be
                // at least as long as types.
                String[] types = pr.type();
                String[] vals = pr.value();
                // Holds the value under test: args[i] for a scalar, or each array element in turn.
                Object argument = null;
                // Each pair is applied to the whole argument before the next pair, so with two
                // pairs an array is walked twice.
                for (int j=0; j<types.length; j++) {
                    // array arguments are checked element by element
                    int size = 1;
                    // An array is checked element by element, so each pair applies to every
                    // element; an empty array has no elements and no pair, not even required, is
                    // tested against it.
                    if (args[i] != null && args[i].getClass().isArray()) {
                        if (args[i] != null && args[i].getClass().isArray())
                            size = Array.getLength(args[i]);
                    } else {
                        argument = args[i];
                    }
                    // size stays 1 for a scalar or a null argument, so the body runs once.
                    for (int k=0; k<size; k++) {
                        if (args[i] != null && args[i].getClass().isArray())
                            argument = Array.get(args[i], k);
                        // Only a null value with required=true fails here. A null value matches
                        // none of the instanceof branches below, so a null that is not required,
                        // or a null array element, passes every other check.
                        if ("required".equals(types[j]) && "true".equals(vals[j]) && argument == null)
                            throw new IllegalArgumentException(parName+" required");
                        // The check set is chosen by the value's runtime class, not the declared
                        // parameter type; a value of a class not tested below, or a pair name its
                        // branch does not list (e.g. length on an Integer), passes unchecked.
                        if (argument instanceof String) {
                            String sval = (String) argument;
                            // length demands an exact char count: length=3 accepts "abc" and
                            // rejects "ab".
                            if ("length".equals(types[j])) {
                                int ival = Integer.parseInt(vals[j]);
                                if (sval == null || sval.length() != ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+sval+")");
                            } else if ("minLength".equals(types[j])) {
                                int ival = Integer.parseInt(vals[j]);
                                if (sval == null || sval.length() < ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+sval+")");
                            } else if ("maxLength".equals(types[j])) {
                                int ival = Integer.parseInt(vals[j]);
                                // maxLength is inclusive: maxLength=5 accepts a 5-char string and
                                // rejects a 6-char one.
                                if (sval != null && sval.length() > ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+sval+")");
                            } else if ("pattern".equals(types[j])) {
                                if (sval == null)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+sval+")");
                                Pattern pattern = null;
                                try {
                                    // The pattern is compiled anew for each value checked; a
                                    // syntax error is reported as an IllegalArgumentException
                                    // naming the pattern text.
                                    pattern = Pattern.compile(vals[j]);
                                } catch (PatternSyntaxException x) {
                                    throw new IllegalArgumentException(parName+"bad pattern "+vals[j]);
                                }
                                Matcher pm = pattern.matcher(sval);
                                // The first match found must start at 0 and end at the string's
                                // end, so the whole value must be covered: "[0-9]+" accepts "123",
                                // but for "12a" the first match ends at 2, not 3, and the value
                                // fails.
                                if (!pm.find() || pm.start() != 0 || pm.end() != sval.length())
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+sval+")");
                            } else if ("enumeration".equals(types[j])) {
                                if (sval == null)
                                    throw new IllegalArgumentException(parName+" enumeration!="+types[j]+" (null)");
                                // Accepted values come from the same ';' list parser the schema
                                // writer uses; comparison is exact and case-sensitive, so "Red"
                                // does not match "red".
                                String[] av = getAcceptedValues(vals[j]);
                                boolean ok = false;
                                for (int l=0; l<av.length; l++) {
                                    if (sval.equals(av[l])) {
                                        ok = true;
                                        break;
                                    }
                                }
                                if (!ok)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+sval+")");
                            }
                        } else if (argument instanceof Short) {
                            // Shorts are compared after widening to int; each bound is parsed with
                            // parseShort, so a bound outside -32768..32767 throws
                            // NumberFormatException instead of being compared.
                            short aval = 0;
                            short ival = 0;
                            if (argument != null)
                                aval = (Short)argument;
                            if ("maxInclusive".equals(types[j])) {
                                ival = Short.parseShort(vals[j]);
                                if (aval > ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("maxExclusive".equals(types[j])) {
                                ival = Short.parseShort(vals[j]);
                                if (aval >= ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("minInclusive".equals(types[j])) {
                                ival = Short.parseShort(vals[j]);
                                if (aval < ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("minExclusive".equals(types[j])) {
                                ival = Short.parseShort(vals[j]);
                                if (aval <= ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("totalDigits".equals(types[j])) {
                                // Digit counts use the decimal text of the value, which includes a
                                // minus sign: -42 gives "-42", counted as 3, so totalDigits=2
                                // rejects it while 42 passes.
                                ival = Short.parseShort(vals[j]);
                                String sval = Short.toString(aval);
                                if (sval.length() != ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("maxDigits".equals(types[j])) {
                                ival = Short.parseShort(vals[j]);
                                String sval = Short.toString(aval);
                                if (sval.length() > ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("minDigits".equals(types[j])) {
                                ival = Short.parseShort(vals[j]);
                                String sval = Short.toString(aval);
                                if (sval.length() < ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("enumeration".equals(types[j])) {
                                String[] av = getAcceptedValues(vals[j]);
                                boolean ok = false;
                                for (int l=0; l<av.length; l++) {
                                    // Listed values are parsed only until one matches, so a
                                    // non-numeric entry after the match is never read, while one
                                    // before it throws NumberFormatException.
                                    if (aval == Short.parseShort(av[l])) {
                                        ok = true;
                                        break;
                                    }
                                }
                                if (!ok)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            }
                        } else if (argument instanceof Integer) {
                            // Same checks as the Short branch with int parsing, e.g.
                            // minExclusive=0 rejects 0 and accepts 1, maxExclusive=10 accepts 9
                            // and rejects 10.
                            int aval = 0;
                            if (argument != null)
                                aval = (Integer) argument;
                            int ival = 0;
                            if ("maxInclusive".equals(types[j])) {
                                ival = Integer.parseInt(vals[j]);
                                if (aval > ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("maxExclusive".equals(types[j])) {
                                ival = Integer.parseInt(vals[j]);
                                if (aval >= ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("minInclusive".equals(types[j])) {
                                ival = Integer.parseInt(vals[j]);
                                if (aval < ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("minExclusive".equals(types[j])) {
                                ival = Integer.parseInt(vals[j]);
                                if (aval <= ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("totalDigits".equals(types[j])) {
                                ival = Integer.parseInt(vals[j]);
                                String sval = Integer.toString(aval);
                                if (sval.length() != ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("maxDigits".equals(types[j])) {
                                ival = Integer.parseInt(vals[j]);
                                String sval = Integer.toString(aval);
                                if (sval.length() > ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("minDigits".equals(types[j])) {
                                ival = Integer.parseInt(vals[j]);
                                String sval = Integer.toString(aval);
                                if (sval.length() < ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("enumeration".equals(types[j])) {
                                String[] av = getAcceptedValues(vals[j]);
                                boolean ok = false;
                                for (int l=0; l<av.length; l++) {
                                    if (aval == Integer.parseInt(av[l])) {
                                        ok = true;
                                        break;
                                    }
                                }
                                if (!ok)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            }
                        } else if (argument instanceof Long) {
                            // Same checks with long parsing, so bounds beyond int range, e.g.
                            // 10000000000, can be stated here.
                            long aval = 0l;
                            if (argument != null)
                                aval = (Long) argument;
                            long ival = 0l;
                            if ("maxInclusive".equals(types[j])) {
                                ival = Long.parseLong(vals[j]);
                                if (aval > ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("maxExclusive".equals(types[j])) {
                                ival = Long.parseLong(vals[j]);
                                if (aval >= ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("minInclusive".equals(types[j])) {
                                ival = Long.parseLong(vals[j]);
                                if (aval < ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("minExclusive".equals(types[j])) {
                                ival = Long.parseLong(vals[j]);
                                if (aval <= ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("totalDigits".equals(types[j])) {
                                ival = Long.parseLong(vals[j]);
                                String sval = Long.toString(aval);
                                if (sval.length() != ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("maxDigits".equals(types[j])) {
                                ival = Long.parseLong(vals[j]);
                                String sval = Long.toString(aval);
                                if (sval.length() > ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("minDigits".equals(types[j])) {
                                ival = Long.parseLong(vals[j]);
                                String sval = Long.toString(aval);
                                if (sval.length() < ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("enumeration".equals(types[j])) {
                                String[] av = getAcceptedValues(vals[j]);
                                boolean ok = false;
                                for (int l=0; l<av.length; l++) {
                                    if (aval == Long.parseLong(av[l])) {
                                        ok = true;
                                        break;
                                    }
                                }
                                if (!ok)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            }
                        } else if (argument instanceof Float) {
                            // Float bounds are parsed as float, so a bound like 0.1 is rounded to
                            // the nearest float before comparison.
                            float aval = 0f;
                            if (argument != null)
                                aval = (Float) argument;
                            float ival = 0f;
                            if ("maxInclusive".equals(types[j])) {
                                ival = Float.parseFloat(vals[j]);
                                if (aval > ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("maxExclusive".equals(types[j])) {
                                ival = Float.parseFloat(vals[j]);
                                if (aval >= ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("minInclusive".equals(types[j])) {
                                ival = Float.parseFloat(vals[j]);
                                if (aval < ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("minExclusive".equals(types[j])) {
                                ival = Float.parseFloat(vals[j]);
                                if (aval <= ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("totalDigits".equals(types[j])) {
                                // For floats the digit checks measure the whole Float.toString
                                // text, counting sign, point and any exponent: 12.5f gives "12.5",
                                // length 4.
                                int digits = Integer.parseInt(vals[j]);
                                String sval = Float.toString(aval);
                                if (sval.length() != digits)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("maxDigits".equals(types[j])) {
                                int digits = Integer.parseInt(vals[j]);
                                String sval = Float.toString(aval);
                                if (sval.length() > digits)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("minDigits".equals(types[j])) {
                                int digits = Integer.parseInt(vals[j]);
                                String sval = Float.toString(aval);
                                if (sval.length() < digits)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("fractionDigits".equals(types[j])) {
                                int digits = Integer.parseInt(vals[j]);
                                String sval = Float.toString(aval);
                                // Fraction digits are the chars after the first '.': in "12.5" the
                                // point is at 2 and 4-2-1 gives 1. A whole value such as 3f prints
                                // as "3.0" and counts 1, and an exponent form like "1.0E10" counts
                                // the exponent chars too, giving 4.
                                int point = sval.indexOf(".");
                                if (sval.length()-point-1 != digits)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("enumeration".equals(types[j])) {
                                String[] av = getAcceptedValues(vals[j]);
                                boolean ok = false;
                                for (int l=0; l<av.length; l++) {
                                    // Membership uses == after parsing each listed value as float,
                                    // so NaN never matches and the listed text must parse to
                                    // exactly the same float.
                                    if (aval == Float.parseFloat(av[l])) {
                                        ok = true;
                                        break;
                                    }
                                }
                                if (!ok)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            }
                        } else if (argument instanceof Double) {
                            // Repeats the Float checks with double precision and Double.toString
                            // text; e.g. fractionDigits=2 accepts 1.25 ("1.25", 4-1-1=2) and
                            // rejects 1.5.
                            double aval = 0.0;
                            if (argument != null)
                                aval = (Double) argument;
                            double ival = 0d;
                            if ("maxInclusive".equals(types[j])) {
                                ival = Double.parseDouble(vals[j]);
                                if (aval > ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("maxExclusive".equals(types[j])) {
                                ival = Double.parseDouble(vals[j]);
                                if (aval >= ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("minInclusive".equals(types[j])) {
                                ival = Double.parseDouble(vals[j]);
                                if (aval < ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("minExclusive".equals(types[j])) {
                                ival = Double.parseDouble(vals[j]);
                                if (aval <= ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("totalDigits".equals(types[j])) {
                                int digits = Integer.parseInt(vals[j]);
                                String sval = Double.toString(aval);
                                if (sval.length() != digits)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("maxDigits".equals(types[j])) {
                                int digits = Integer.parseInt(vals[j]);
                                String sval = Double.toString(aval);
                                if (sval.length() > digits)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("minDigits".equals(types[j])) {
                                int digits = Integer.parseInt(vals[j]);
                                String sval = Double.toString(aval);
                                if (sval.length() < digits)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("fractionDigits".equals(types[j])) {
                                int digits = Integer.parseInt(vals[j]);
                                String sval = Double.toString(aval);
                                int point = sval.indexOf(".");
                                if (sval.length()-point-1 != digits)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            } else if ("enumeration".equals(types[j])) {
                                String[] av = getAcceptedValues(vals[j]);
                                boolean ok = false;
                                for (int l=0; l<av.length; l++) {
                                    if (aval == Double.parseDouble(av[l])) {
                                        ok = true;
                                        break;
                                    }
                                }
                                if (!ok)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+aval+")");
                            }
                        } else if (argument instanceof Date) {
                            // Dates are compared as milliseconds since the epoch; only the four
                            // bounds and enumeration apply, so length and digit pairs are ignored
                            // for them.
                            long aval = ((Date)argument).getTime();
                            // The formatted time appears only in error messages.
                            String sval = GenUtility.formatTime(aval);
                            long ival = 0l;
                            if ("maxInclusive".equals(types[j])) {
                                // Each bound text goes through GenUtility.parseTime and its result
                                // is compared with the value's milliseconds.
                                ival = GenUtility.parseTime(vals[j]);
                                if (aval > ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+sval+")");
                            } else if ("maxExclusive".equals(types[j])) {
                                ival = GenUtility.parseTime(vals[j]);
                                if (aval >= ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+sval+")");
                            } else if ("minInclusive".equals(types[j])) {
                                ival = GenUtility.parseTime(vals[j]);
                                if (aval < ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+sval+")");
                            } else if ("minExclusive".equals(types[j])) {
                                ival = GenUtility.parseTime(vals[j]);
                                if (aval <= ival)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+sval+")");
                            } else if ("enumeration".equals(types[j])) {
                                String[] av = getAcceptedValues(vals[j]);
                                boolean ok = false;
                                for (int l=0; l<av.length; l++) {
                                    // An enumerated date must equal the value to the millisecond.
                                    if (aval == GenUtility.parseTime(av[l])) {
                                        ok = true;
                                        break;
                                    }
                                }
                                if (!ok)
                                    throw new IllegalArgumentException(parName+" "+types[j]+"="+vals[j]+" ("+sval+")");
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns null when either input is null or no method matches the simplified signature;
     * otherwise delegates to the Method overload.
     */
    public static String getXmlSchema(Class target, String signature) {
        if (target == null || signature == null) return null;
        Method met = GenUtility.getMethod(target, GenUtility.simplifySignature(signature));
        if (met == null) return null;
        return getXmlSchema(met);
    }


    /**
     * Builds the schema in one StringBuilder: a documentation block with the method's toString, a
     * top-level element named after the method typed as a complexType named method plus "Type",
     * and a sequence holding one element per parameter in declaration order. A restricted
     * parameter gets a nested restriction; an unrestricted one gets only a type attribute.
     */
    public static String getXmlSchema(Method met) {
        Class[] pt = met.getParameterTypes();
        MethodParameterNames mpn = met.getAnnotation(MethodParameterNames.class);
        String[] params = new String[pt.length];
        // Array parameters are described by their component type, in line with validate checking
        // arrays element by element; e.g. String[] is looked up as String and named "string".
        for (int i=0; i<pt.length; i++)
            if (pt[i].isArray())
                pt[i] = pt[i].getComponentType();
        if (mpn != null) {
            // Names come from the annotation text split on whitespace, one token per parameter in
            // order; fewer tokens than parameters makes nextToken throw NoSuchElementException,
            // and extra tokens are ignored.
            StringTokenizer st = new StringTokenizer(mpn.value());
            for (int i=0; i<pt.length; i++)
                params[i] = st.nextToken();
        } else {
            // Without the annotation, names are positional: param-0, param-1 and so on.
            for (int i=0; i<pt.length; i++)
                params[i] = "param-"+i;
        }
        // One entry per parameter, so index i lines up with params and pt.
        Annotation[][] restrict = met.getParameterAnnotations();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" ?>");
        sb.append(nl);
        sb.append("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
        sb.append(nl);
        sb.append(" <xsd:annotation>").append(nl);
        sb.append("  <xsd:documentation xml:lang=\"en\">").append(nl);
        // Method.toString gives the full Java declaration, including return type, declaring class
        // and parameter types.
        sb.append("   ").append(met.toString()).append(nl);
        sb.append("  </xsd:documentation>").append(nl);
        sb.append(" </xsd:annotation>").append(nl);
        // E.g. a method named save yields an element save of type saveType, followed by the
        // complexType saveType.
        sb.append(" <xsd:element name=\"").append(met.getName());
        sb.append("\" type=\"").append(met.getName()).append("Type\"/>");
        sb.append(nl);
        sb.append(" <xsd:complexType name=\"").append(met.getName());
        sb.append("Type\">").append(nl);
        sb.append("  <xsd:sequence>").append(nl);
        for (int i=0; i<restrict.length; i++) {
            // The name attribute is left open here; how the tag closes depends on whether a
            // restriction follows.
            sb.append("   <xsd:element name=\"").append(params[i]);
            ParameterRestriction pr = null;
            for (int j=0; j<restrict[i].length; j++) {
                if (restrict[i][j] instanceof ParameterRestriction) {
                    pr = (ParameterRestriction) restrict[i][j];
                    break;
                }
            }
            // A parameter type absent from typeClass leaves parType null, which string
            // concatenation writes as "null".
            String parType = null;
            for (int j=0; j<typeClass.length; j++) {
                if (typeClass[j].equals(pt[i])) {
                    parType = typeName[j];
                    break;
                }
            }
            if (pr != null) {
                sb.append("\">").append(nl);
                // With a restriction, the base is the schema type name with the xsd: prefix.
                sb.append("    <xsd:restriction base=\"xsd:");
                sb.append(parType);
                sb.append("\">").append(nl);
                String[] types = pr.type();
                String[] vals = pr.value();
                for (int j=0; j<types.length; j++) {
                    // required with the exact value "true" becomes minOccurs 1; required with any
                    // other value falls to the general case below.
                    if ("required".equals(types[j]) && "true".equals(vals[j])) {
                        sb.append("     <xsd:minOccurs value=\"1\"/>").append(nl);
                    } else if ("enumeration".equals(types[j])) {
                        // An enumeration pair expands to one enumeration element per accepted
                        // value, so "a;b" gives two.
                        String[] av = getAcceptedValues(vals[j]);
                        for (int k=0; k<av.length; k++) {
                            sb.append("     <xsd:enumeration value=\"");
                            sb.append(av[k]).append("\"/>").append(nl);
                        }
                    } else {
                        // Any other pair is written with its name as the tag and its text
                        // unchanged as the value, e.g. maxLength with "5" becomes an xsd:maxLength
                        // element with value 5.
                        sb.append("     <xsd:").append(types[j]);
                        sb.append(" value=\"");
                        sb.append(vals[j]).append("\"/>").append(nl);
                    }
                }
                sb.append("    </xsd:restriction>").append(nl);
                sb.append("   </xsd:element>").append(nl);
            } else {
                // Unrestricted parameter: a self-closing element carrying the typeName entry as
                // its type.
                sb.append("\" type=\"").append(parType).append("\"/>").append(nl);
            }
        }
        sb.append("  </xsd:sequence>").append(nl);
        sb.append(" </xsd:complexType>").append(nl);
        sb.append("</xsd:schema>").append(nl);
        return sb.toString();
    }


    /**
     * Splits a ';'-separated list of values; a doubled ';;' stands for a
     * literal ';' inside a value.
     */
    public static String[] getAcceptedValues(String vals) {
        // returnDelims=true makes each ';' arrive as its own token, so runs of separators can be
        // counted; without it ';;' could not be told apart from ';'.
        StringTokenizer st = new StringTokenizer(vals, ";", true);
        ArrayList list = new ArrayList();
        // State of the previous token: 0 at start, 1 after a value, 2 after a single ';' acting as
        // a separator, 4 after a ';;' pair that became a literal.
        int lastVal = 0;
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            if (";".equals(tok)) {
                // A first ';' at the start or after a value is just a separator.
                if (lastVal == 0 || lastVal == 1) {
                    lastVal = 2;
                } else if (lastVal == 2) {
                    lastVal = 4;
                    int sz = list.size();
                    // With nothing collected yet, the literal starts a new value: ";;x" yields
                    // ";x".
                    if (sz == 0) {
                        list.add(";");
                    } else {
                        String chunk = (String)list.get(sz-1);
                        list.set(sz-1, chunk+";");
                    }
                } else if (lastVal == 4) {
                    lastVal = 2;
                }
            } else {
                // Text right after a literal ';' continues that value instead of starting a new
                // one.
                if (lastVal == 4) {
                    int sz = list.size();
                    String chunk = (String)list.get(sz-1);
                    list.set(sz-1, chunk+tok);
                } else {
                    // Otherwise the text starts a new value; a lone leading or trailing ';' adds
                    // nothing, so ";a;" yields just "a".
                    list.add(tok);
                }
                // Any text token resets the state, so a following ';' is again a separator.
                lastVal = 1;
            }
        }
        // An empty input gives an empty array, so an enumeration with an empty list accepts no
        // value in validate.
        return (String[])list.toArray(new String[0]);
    }


}
