package zenvizo.web2host;

import java.util.Properties;

import javax.resource.cci.IndexedRecord;

import zenvizo.connector.cci.TerminalRecordUtility;

/**
 * Sample Trigger that displays map as it is sent by clients
 *
 */
public class SampleTrigger implements Trigger {

    /**
     * @param pIr Previous AM state
     * @param dIr Data sent by Client
     * @param eIr Extra AM (can be null)
     * @param cIr Current Screen
     * @param prop Properties to identify
     */
    @Override
    public void executeTrigger(IndexedRecord pIr, IndexedRecord dIr, IndexedRecord eIr, IndexedRecord cIr, Properties prop) {
        try {
            System.err.println("SampleTrigger called =================");
            if(pIr != null) {
                System.err.println("Tir Previous Screen (previous values)");
                System.err.println(TerminalRecordUtility.simpleDisplay(pIr,true,""));
                System.err.println("======================================");
            }
            if(dIr != null) {
                System.err.println("Tir sent by Client (contains data typed)");
                System.err.println(TerminalRecordUtility.displayTransmitable(dIr,""));
                System.err.println("======================================");
            }
            if(eIr != null) {
                System.err.println("Tir Extra Screen");
                System.err.println(TerminalRecordUtility.displayTransmitable(eIr,""));
                System.err.println("======================================");
            }
            if(cIr != null) {
                System.err.println("Tir Current Screen");
                System.err.println(TerminalRecordUtility.simpleDisplay(cIr,true,""));
                System.err.println("======================================");
            }
            if(prop != null) {
                System.err.println("Properties = " + prop);
                System.err.println("======================================");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
