/*
 * Parses a duration pattern of the form P[n]Y[n]M[n]DT[n]H[n]M[n]S into a millisecond total,
 * computed once in the constructor and returned by parse. The pattern is read left to right. Each
 * designator takes the digits before it and then cuts the string past itself. Years count as 365
 * days and months as 30. A separate static helper turns a short number-plus-unit string into
 * milliseconds.
 */
package zenvizo.util;

/**
 * Example: P[n]Y[n]M[n]DT[n]H[n]M[n]S where
 *
 * P = period, Y = year, M = month, D = day, T = time
 * H = hour, M = minute, S= second
 *
 */
public class DurationFormat {

    /**
     * The full pattern as given, kept for error messages.
     */
    String format;
    /**
     * Total milliseconds, starting at zero, so "P" or "PT" alone yields 0.
     */
    long duration;
    
    public DurationFormat(String f) throws IllegalArgumentException {
    
	int idx;
	int n;
	    
	if (f == null || !f.startsWith("P")) {
	    throw new IllegalArgumentException("invalid pattern: "+f);
	}
	
	format = f;
	f = f.substring(1);
	
	if ((idx = f.indexOf('Y')) != -1) {
	    try {
	        // Integer.parseInt accepts a leading sign, so "P-1Y" gives a negative total. A blank
	        // or non-numeric prefix becomes an IllegalArgumentException.
	        n = Integer.parseInt(f.substring(0,idx));
	        // Assigned rather than added because years are always read first.
	        duration = 365L * 86400000L * n;
	        f = f.substring(idx+1);
	    } catch (NumberFormatException nfe) {
	        throw new IllegalArgumentException("invalid pattern (Y): "+format);
	    }
	}
	
	// an 'M' after the 'T' means minutes, not months
	if ((idx = f.indexOf('M')) != -1 && (f.indexOf('T') == -1 || idx < f.indexOf('T'))) {
	    try {
	        n = Integer.parseInt(f.substring(0,idx));
	        duration += 30L * 86400000L * n;
	        f = f.substring(idx+1);
	    } catch (NumberFormatException nfe) {
	        throw new IllegalArgumentException("invalid pattern (M): "+format);
	    }
	}
	
	// For "P1DT2H": the remainder "1DT2H" has no Y or M, D adds 86400000 and leaves "T2H", then H
	// adds 7200000, for 93600000.
	if ((idx = f.indexOf('D')) != -1) {
	    try {
	        n = Integer.parseInt(f.substring(0,idx));
	        duration += 86400000L * n;
	        f = f.substring(idx+1);
	    } catch (NumberFormatException nfe) {
	        throw new IllegalArgumentException("invalid pattern (D): "+format);
	    }
	}
	
	// Any text left after the date part must open with T. The time designators must then follow in
	// H, M, S order, because each search only sees text after the previous match.
	if (f.length() > 0) {
	    if (!f.startsWith("T")) {
	        throw new IllegalArgumentException("invalid pattern (T missing): "+format);
	    }
	    f = f.substring(1);
	    
	    if ((idx = f.indexOf('H')) != -1) {
	        try {
	            n = Integer.parseInt(f.substring(0,idx));
	            duration += 3600000L *  n;
	            f = f.substring(idx+1);
	        } catch (NumberFormatException nfe) {
	            throw new IllegalArgumentException("invalid pattern (T:H): "+format);
	        }
	    }
	    
	    if ((idx = f.indexOf('M')) != -1) {
	        try {
	            n = Integer.parseInt(f.substring(0,idx));
	            duration += 60000L * n;
	            f = f.substring(idx+1);
	        } catch (NumberFormatException nfe) {
	            throw new IllegalArgumentException("invalid pattern (T:M): "+format);
	        }
	    }
	    
	    if ((idx = f.indexOf('S')) != -1) {
	        try {
	            n = Integer.parseInt(f.substring(0,idx));
	            duration += 1000L * n;
	            f = f.substring(idx+1);
	        } catch (NumberFormatException nfe) {
	            throw new IllegalArgumentException("invalid pattern (T:S): "+format);
	        }
	    }
	    
	    // Text left after the last matched designator is rejected.
	    if (f.length() > 0) {
	        throw new IllegalArgumentException("invalid pattern (too long): "+format);
	    }
	}   
    }

    public long parse() {
        return duration;
    }
    
    public String format(long t) {
        return null;
    }

    public static final void main(String[] args) throws Exception {
        
        DurationFormat df = new DurationFormat(args[0]);
        // With only a pattern argument this prints its milliseconds; a second argument is passed
        // to format instead.
        if (args.length == 1) {
            // parse
            long t = df.parse();
            System.out.println("T="+t);
        
        } else {
            String s = df.format(Long.parseLong(args[1]));
            System.out.println("F="+s);
        }
    
    }
    
    /** Utility function **/
    
    public static long getDuration(String x){
       // Takes a number with an optional suffix: d or j for days, h, m or s. With no suffix the
       // number is taken as milliseconds, so "2h" gives 7200000. Suffixes are checked on x as
       // given, so an upper-case suffix leaves s unparseable.
       String s=x.toLowerCase();
       if(x.endsWith("d") || x.endsWith("j")){
          s=x.substring(0,x.length()-1);
       }else if(x.endsWith("h")){
          s=x.substring(0,x.length()-1);
       }else if(x.endsWith("m")){
          s=x.substring(0,x.length()-1);
       }else if(x.endsWith("s")){
          s=x.substring(0,x.length()-1);
       }
       try{
          long max=Long.parseLong(s);
          if(x.endsWith("d") || x.endsWith("j")){
             max=max*1000*60*60*24;
          }else if(x.endsWith("h")){
             max=max*1000*60*60;
          }else if(x.endsWith("m")){
             max=max*1000*60;
          }else if(x.endsWith("s")){
             max=max*1000;
          }
          return max;
       }catch(Exception ignore){
       }
       // Unparseable input gives 0 instead of an exception.
       return 0;
    }
    
}
