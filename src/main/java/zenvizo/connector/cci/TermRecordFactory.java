package zenvizo.connector.cci;

import javax.resource.cci.RecordFactory;

/**
 * The record factory of the terminal connector.
 */
public interface TermRecordFactory extends RecordFactory
{
}
