package zenvizo.util;

import zenvizo.process.eics.W4Connector;
import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;

/**
 * W4Client implementation.
 * For testing purposes, print out to stderr.
 */
public class W4ClientImpl extends W4Connector {
    public W4ClientImpl() {}
    /**
     * Prints each element of the carrier rec to stderr.
     * @param carrier the data to be processed
     */
    public void execute(DomMappedRecord carrier) {
        DomIndexedRecord dir = DelegateRec.createIndexedRecord(carrier);
        for(int i=0; i<dir.size(); i++) {
            DomElement de = (DomElement)dir.get(i);
            String name = de.getElementName();
            String type = de.getAttribute("type");
            Object o = null;
            if( de instanceof DomData ) {
                o = ((DomData)de).getValue();
            }
            System.err.println( i + " name=[" + name + "] type=[" + type + "] val=[" + o + "]" +
                    (o!=null?"("+o.getClass().getName()+")":"") );
        }
    }
}
