/*
 * Holds a reporter definition with input and output Value objects, a transformer name and a schema
 * flag, and deep-copies the Values on clone.
 */
package zenvizo.process.bpel;

public class BiReporter extends ReporterDefinition {
  /**
   * Defaults to true, so a new reporter creates a schema unless told otherwise.
   */
  boolean createSchema=true;
  Value[] input;
  Value output;
  String transformer;

  public void setCreateSchema( boolean val ) { createSchema=val; }
  public boolean getCreateSchema() { return createSchema; }
  public void setInput( Value[] val ) { input=val; }
  public Value[] getInput() { return input; }
  public void setOutput( Value val ) { output=val; }
  public Value getOutput() { return output; }
  public void setTransformer( String val ) { transformer=val; }
  public String getTransformer() { return transformer; }

  public Object clone() {
    BiReporter bir=new BiReporter();
    bir.setName( getName() );
    bir.setDescription( getDescription() );

    bir.setTransformer( getTransformer() );
    bir.setCreateSchema( getCreateSchema() );

    // Output and each input go through Value.clone rather than being shared; a null slot in the
    // input array stays null, so the copy keeps the same length and positions.
    if( getOutput()!=null ) bir.setOutput( (Value) getOutput().clone() );
    if( getInput()!=null ) {
      Value[] val=new Value[getInput().length];
      for( int i=0; i<getInput().length; i++ )
        if( getInput()[i]!=null ) val[i]=(Value) getInput()[i].clone();
    bir.setInput( val );
	}
    
    if( getRole()!=null ) {
      String [] val=new String[ getRole().length];
      for( int i=0; i< getRole().length; i++ )
        val[i]= getRole()[i];
    bir.setRole( val );
	}
    return bir;
  }
}
