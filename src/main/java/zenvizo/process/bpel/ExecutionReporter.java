/*
 * A reporter definition that adds only an alert flag to ReporterDefinition.
 */
package zenvizo.process.bpel;

public class ExecutionReporter extends ReporterDefinition {

  boolean generateAlert;
  public void setGenerateAlert( boolean val ) { generateAlert=val; }
  public boolean getGenerateAlert() { return generateAlert; }

  /**
   * Copies the name, description and flag, and gives the copy a fresh role array so that changing
   * a slot in one role array never reaches the other.
   */
  public Object clone() {
    ExecutionReporter exec=new ExecutionReporter();
    exec.setName( getName() );
    exec.setDescription( getDescription() );

    exec.setGenerateAlert( getGenerateAlert() );

    if( getRole()!=null ) {
      String [] val=new String[ getRole().length];
      for( int i=0; i< getRole().length; i++ )
        val[i]= getRole()[i];
    exec.setRole( val );
	}
    return exec;
  }

}
