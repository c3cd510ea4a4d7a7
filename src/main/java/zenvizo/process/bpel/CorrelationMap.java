package zenvizo.process.bpel;

import zenvizo.transform.TransformerDefinition;

/**
 * Correlation map, binding a correlation set to a transformer
 */

public class CorrelationMap extends NamedDescription {

  /**
   * Refers to the correlation set by name, as a string rather than a CorrelationSet reference.
   */
  String correlationSetName;
  String transformer;

  /**
   * Not copied by clone below, so a copy starts with this null until it is set again.
   */
  TransformerDefinition transformerDefinition;

  public void setCorrelationSetName( String val ) { correlationSetName=val; }
  public String getCorrelationSetName() { return correlationSetName; }

  public void setTransformer( String val ) { transformer=val; }
  public String getTransformer() { return transformer; }

  public void setTransformerDefinition( TransformerDefinition val ) {
    transformerDefinition=val;
  }
  public TransformerDefinition getTransformerDefinition() {
    return transformerDefinition;
  }

  /**
   * Copies the name, description, set name and transformer name into a new instance.
   */
  public Object clone() {
    CorrelationMap cm=new CorrelationMap();
    cm.setName( getName() );
    cm.setDescription( getDescription() );

    cm.setCorrelationSetName( getCorrelationSetName() );
    cm.setTransformer( getTransformer() );

    return cm;
  }

}
