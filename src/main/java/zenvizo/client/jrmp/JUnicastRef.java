package zenvizo.client.jrmp;

import java.io.IOException;
import java.io.ObjectOutput;

import zenvizo.transaction.TxContext;
import zenvizo.transaction.TxId;

import sun.rmi.server.UnicastRef;
import sun.rmi.transport.LiveRef;

public class JUnicastRef extends UnicastRef {
    /**
     * explicit over-ride of implicit constructor
     */
    public JUnicastRef() {
        super();
    }

    public JUnicastRef(LiveRef ref) {
        super(ref);
    }

    /**
     * returns null: no marshalled ref class name is written
     */
    public String getRefClass(ObjectOutput out) {
        return null;
    }

    /**
     * marshal CallData object in custom format.
     * - In our case we only set user name, password, global transactioId and session id.
     */
    protected void marshalCustomCallData(ObjectOutput out)
        throws IOException {

        // User name
        String name = TxContext.getUser();
        if (name == null)
            name = "anonymous";
        // Password
        String pwd = TxContext.getPassword();
        if (pwd == null)
            pwd = "";
        // Transaction id
        TxId txid = TxContext.get();
        // Session id
        String sid = TxContext.getSessId();
        if (sid == null)
           sid = "";

        // serialize transaction for header
        out.writeShort(0x01); // version number
        out.writeByte(0xC0);
        out.writeByte(0x01 ); // block len
        out.writeUTF (name  );
        out.writeUTF (pwd   );
        out.writeObject (txid  );
        out.writeUTF (sid  );
    }
}
