/*
 * Contract for objects that turn a source object into a result within a context, set up from a
 * TransformerDefinition and given a DataEngine.
 */
package zenvizo.transform;

import zenvizo.record.cci.DataEngine;

public interface Transformer
{
    public Object transform(Object src, Object ctx);

    public void configure(TransformerDefinition def);

    public void setDataEngine(DataEngine dao);
}
