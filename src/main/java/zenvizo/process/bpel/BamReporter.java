/*
 * Holds a reporter definition with two string arrays, a global flag and an alert flag, and can
 * clone itself into a copy whose arrays are independent of the original's.
 */
package zenvizo.process.bpel;

public class BamReporter extends ReporterDefinition {

  String valueName[];
  String value[];
  boolean global;

  boolean generateAlert;
  public void setValueName( String [] val ) { valueName=val; }
  public String [] getValueName() { return valueName; }
  public void setValue( String [] val ) { value=val; }
  public String [] getValue() { return value; }
  public void setGenerateAlert( boolean val ) { generateAlert=val; }
  public boolean getGenerateAlert() { return generateAlert; }
  public void setGlobal( boolean val ) { global=val; }
  public boolean getGlobal() { return global; }

  /**
   * Builds the copy field by field instead of calling super.clone, so any field added here or in
   * ReporterDefinition must also be copied below. Each non-null array (value, valueName, role) is
   * copied into a fresh array of the same length, so resizing or reassigning slots in the copy
   * never touches the original; null arrays stay null on the copy.
   */
  public Object clone() {
    BamReporter bam=new BamReporter();
    bam.setName( getName() );
    bam.setDescription( getDescription() );
    bam.setGenerateAlert( getGenerateAlert() );
    bam.setGlobal( getGlobal() );

    if( getValue()!=null ) {
      String [] val=new String[getValue().length];
      for( int i=0; i<getValue().length; i++ )
        val[i]=getValue()[i];
    bam.setValue( val );
	}
    
    if( getValueName()!=null ) {
      String [] val=new String[getValueName().length];
      for( int i=0; i<getValueName().length; i++ )
        val[i]=getValueName()[i];
    bam.setValueName( val );
	}
    
    if( getRole()!=null ) {
      String [] val=new String[ getRole().length];
      for( int i=0; i< getRole().length; i++ )
        val[i]= getRole()[i];
    bam.setRole( val );
	}

    return bam;
  }

}
