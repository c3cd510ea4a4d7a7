package zenvizo.record.cci;

import java.util.Properties;

    /**
     *  An encapsulation of the assemble handle
     */
    public interface RecordAssembler {
        public Object assemble(DomRecord r, Properties in, Object props) throws IllegalArgumentException;
    }
