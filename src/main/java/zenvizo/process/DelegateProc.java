/*
 * Static helpers that create a ProcessRuntime and give one a ProcessContext.
 */
package zenvizo.process;

public class DelegateProc {
    public static ProcessRuntime createProcessRuntime() {
        return new ProcessRuntime();
    }
    
    public static void setProcessContext(ProcessRuntime r, ProcessContext c) {
        r.setProcessContext(c);
    }
}
