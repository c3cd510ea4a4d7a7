package zenvizo.process;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

/**
 * delegates the JMS listening to an object not necessarily derived from
 * <code>MessageListener</code>.
 */
public class JmsPicker {
    /**
     * list of JmsMessageContext.
     */
    List msgCtx = new ArrayList();
    /**
     * the received message.
     */
    NormalizedMessage received;
    /**
     * error upon receiving.
     */
    JMSException error;

    /**
     * constructor.
     */
    public JmsPicker() {
    }

    /**
     * add a JMS message source.
     * @param mctx the message source as configuration object.
     */
    public void addJmsMessageContext(JmsMessageContext mctx) {
        msgCtx.add(mctx);
    }

    /**
     * receive a message.
     * @param to timeout in milliseconds, zero or negative means the default of 5 minutes.
     * @return the received message, null if time-out.
     * @throws Exception JMS, locking or I/O errors.
     */
    public NormalizedMessage receive(int to) throws Exception {
        if (to <= 0) {
            to = 300000; // 5 minutes
        }
        long start = System.currentTimeMillis();
        // set the listeners
        int sz = msgCtx.size();
        try {
            for (int i = 0; i < sz; i++) {
                JmsMessageContext mc = (JmsMessageContext) msgCtx.get(i);
                mc.startListener(this);
            }
        } catch (Exception x) {
            x.printStackTrace();
            for (int i = 0; i < sz; i++) {
                ((JmsMessageContext) msgCtx.get(i)).closeResources();
            }
            throw x;
        }
        // wait for the messages to come or time out
        synchronized (this) {
            while (received == null && error == null && (to - (int) (System.currentTimeMillis() - start) > 0)) {
                try {
                    wait(to - (int) (System.currentTimeMillis() - start));
                } catch (InterruptedException x) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // release the listener
            for (int i = 0; i < sz; i++) {
                try {
                    ((JmsMessageContext) msgCtx.get(i)).stopJmsListener();
                } catch (Exception sx) {
                    System.err.println(sx);
                }
                try {
                    ((JmsMessageContext) msgCtx.get(i)).closeConsumer();
                } catch (Exception sx) {
                    System.err.println(sx);
                }
            }
        }
        if (error != null) {
            throw error;
        }
        return received;
    }

    /**
     * set the received message.
     * @param nm the received message.
     */
    void setReceived(NormalizedMessage nm) {
        received = nm;
    }

    /**
     * set an error as cause of not receiving a message.
     *
     * @param x the throwable as error.
     */
    void setError(JMSException x) {
        error = x;
    }
}
