/*
 * Shared fields for trace records that mark the end of a block.
 */
package zenvizo.process.bpel.trace;

public abstract class ExecExitBlock extends Exec {
    boolean async;
    String error;
    int maxSequence;
}
