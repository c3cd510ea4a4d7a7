/*
 * Connects one message definition of a process to a JMS destination, both for receiving and for
 * sending. The setters store the factory, destination, selector, identity and correlation
 * settings. initializeJms then looks up the factory through the naming context and builds the
 * connection, session and either a consumer or a producer, creating each only while its field is
 * null. startListener registers this object as listener for a JmsPicker, and onMessage runs under
 * the picker's monitor: it turns an accepted message into a NormalizedMessage, hands it to the
 * picker and wakes its waiting thread. A message that fails the correlation check is marked with a
 * per-process property and sent back to the destination, and listening restarts with a selector
 * that skips it.
 */
package zenvizo.process;

import java.io.File;
import java.util.ArrayList;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XAQueueSession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;
import javax.jms.XATopicSession;
import javax.naming.Context;
import javax.naming.NamingException;

import zenvizo.jms.StreamMessageBase;
import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.transform.Transformer;
import zenvizo.util.ClassVersion;

/**
 * This is a private object meant to manage JMS communication within a
 * process.
 */
@ClassVersion(date = "19/03/2008", reason = "After sending a blob message, a clearBody() is done to clear the content file before the finalization of the StreamMessege. So if the message is re-sent, the file is re-created from the blob table and the FileNotFoundException is avoided.")
public class JmsMessageContext implements MessageListener {
    // from configuration
    Dispatcher dispatcher;
    ProcessContext processContext;
    String processName;
    String processId;
    String definitionName;
    String factory;
    String destination;
    String key;
    String name;
    String fullName;
    String selector;
    String user;
    String pass;
    String durable;
    boolean transacted;
    /**
     * Applies only to non-XA sessions; XA sessions are created without transacted or acknowledge
     * arguments.
     */
    int ackMode = Session.AUTO_ACKNOWLEDGE;
    Context context;
    DataEngine dataEngine;
    /**
     * correlation and transformer are parallel lists: addCorrelation appends to both, and
     * onMessage pairs the entries by index.
     */
    ArrayList correlation = new ArrayList();
    ArrayList transformer = new ArrayList();

    // jms
    JmsPicker picker;
    Connection connection;
    /**
     * Records whether connection.start() has been called, so createSender does not start a
     * connection that startListener already started.
     */
    boolean started = false;
    Session session;
    MessageConsumer receiver;
    MessageProducer sender;
    /**
     * Last accepted inbound message, which the no-argument sendMessage sends again.
     */
    Message message;

    /**
     * constructor.
     *
     * @param pctx    the process context providing the configuration data.
     * @param defName the message definition name.
     */
    public JmsMessageContext(ProcessContext pctx, String defName)
            throws NamingException {
        processContext = pctx;
        processName = pctx.getName();
        processId = pctx.getProcessId();
        context = pctx.getInitialContext();
        dataEngine = pctx.getDataEngine();
        dispatcher = pctx.getDispatcher();
        definitionName = defName;
    }

    public void setMessageName(String name) {
        // A bare "blob:" name leaves key, name and fullName null, so onMessage parses no record
        // and delivers the payload as a blob or as the raw message.
        if ("blob:".equals(name)) {
            return;
        }
        fullName = name;
        // Example: "ns:orders/Order" keeps fullName as given, drops "ns:" to get "orders/Order",
        // then sets key "orders" and name "Order". A colon at index 0 is not treated as a prefix.
        // After the prefix the name must contain "/", since substring(0, -1) throws.
        int sep = name.indexOf(":");
        if (sep > 0) { // ignore the prefix of the namespace
            name = name.substring(sep + 1);
        }
        sep = name.indexOf("/");
        key = name.substring(0, sep);
        this.name = name.substring(sep + 1);
    }

    public void setFactory(String val) {
        factory = val;
    }

    public void setDestination(String val) {
        // Normalizes to "java:comp/env/jms/<name>". For example, "q1", "jms/q1" and
        // "java:comp/env/jms/q1" all become "java:comp/env/jms/q1".
        if (val.startsWith("java:comp/env/")) {
            val = val.substring("java:comp/env/".length());
        }
        if (!val.startsWith("jms/")) {
            destination = "jms/" + val;
        } else {
            destination = val;
        }
        destination = "java:comp/env/" + destination;
    }

    public void setSelector(String val) {
        selector = val;
    }

    public void setDurable(String val) {
        durable = val;
    }

    public void setJmsParameters(boolean tx, int am) {
        transacted = tx;
        ackMode = am;
    }

    public void setIdentity(String u, String p) {
        user = u;
        pass = p;
    }

    public void addCorrelation(DomMappedRecord cor, Transformer t) {
        correlation.add(cor);
        transformer.add(t);
    }

    /**
     * start listening for messages.
     *
     * @param p the delegate object to set data.
     */
    public void startListener(JmsPicker p) throws Exception {
        // The listener is attached before connection.start(), so no message can be delivered while
        // the listener is still unset.
        picker = p;
        initializeJms(true);
        receiver.setMessageListener(this);
        started = true;
        connection.start();
    }

    /**
     * stop just the JMS messaging, the resources will be kept.
     *
     * @throws Exception jms errors.
     */
    public void stopJmsListener() throws Exception {
        // Stopping the connection halts delivery before the listener is detached; the connection
        // and session stay open for the next startListener.
        connection.stop();
        started = false;
        receiver.setMessageListener(null);
    }

    /**
     * initialize JMS - start the connection, create the sender, not used
     * otherwise.
     *
     * @throws Exception jms errors.
     */
    public void createSender() throws Exception {
        initializeJms(false);
        // Starts the connection only if no listener has started it yet.
        if (!started) {
            started = true;
            connection.start();
        }
    }

    /**
     * close the consumer after the first use.
     */
    public void closeConsumer() {
        // Close errors are ignored, and the field is nulled so the next initializeJms(true) builds
        // a fresh consumer, possibly with an extended selector.
        if (receiver != null) {
            try {
                receiver.close();
            } catch (JMSException x) {
            }
            receiver = null;
        }
    }

    /**
     * release the consumer, session and connection.
     *
     * @throws Exception errors.
     */
    public void closeResources() throws Exception {
        // Closing a JMS connection also closes its sessions, consumers and producers, so the other
        // references only need to be cleared.
        if (connection != null) {
            try {
                connection.close();
            } catch (JMSException x) {
            }
            connection = null;
            session = null;
            receiver = null;
            sender = null;
        }
    }

    /**
     * this is the MessageListener interface implementation.
     *
     * @param msg the JMS message.
     */
    public void onMessage(Message msg) {
        // Locking the picker lets setReceived, setError and notifyAll run under the monitor that
        // JmsPicker.receive waits on; notifyAll requires holding it.
        synchronized (picker) {
            try {
                // Builds "parent/file#destination#definition" for the dispatcher. For example,
                // ParentName "/in", FileName "a.xml", queue "Q1" and definition "d" give
                // "/in/a.xml#Q1#d" where the separator is "/". A missing ParentName makes the
                // StringBuilder throw, and that ends in the error path below.
                String parent = msg.getStringProperty("ParentName");
                String file = msg.getStringProperty("FileName");
                StringBuilder sb = new StringBuilder(parent);
                if (!parent.endsWith(File.separator)) {
                    sb.append(File.separator);
                }
                sb.append(file);
                Object dest = msg.getJMSDestination();
                String destName = null;
                if (dest instanceof Queue) {
                    destName = ((Queue) dest).getQueueName();
                } else if (dest instanceof Topic) {
                    destName = ((Topic) dest).getTopicName();
                } else {
                    destName = dest.toString();
                }
                sb.append('#').append(destName);
                sb.append('#').append(definitionName);
                dispatcher.setLastMessage(sb.toString());
                DomMappedRecord record = null;
                // A record is requested only when setMessageName supplied a name and key.
                if (name != null) {
                    record = (DomMappedRecord) dataEngine.getMappedRecord(name, key);
                }
                if (record != null) {
                    if (msg instanceof TextMessage) {
                        // Only text messages are parsed into the record; for other types the
                        // record stays as the data engine returned it.
                        record.parse(((TextMessage) msg).getText());
                    }
                    // Each transformer maps the parsed record into realCor, and the result must
                    // equal the expected correlation at the same index. The first mismatch rejects
                    // the message. With no correlations registered, sz is 0 and every message is
                    // accepted.
                    DomMappedRecord realCor = DelegateRec.createMappedRecord();
                    int sz = correlation.size();
                    boolean ko = false;
                    for (int i = 0; i < sz; i++) {
                        // set correlation
                        Transformer trans = (Transformer) transformer.get(i);
                        trans.transform(record, realCor);
                        if (!realCor.equals(correlation.get(i))) {
                            ko = true;
                            break; // not a good message
                        }
                    }
                    if (ko) {
                        // put the message back
                        connection.stop();
                        msg.acknowledge();
                        receiver.close();
                        receiver = null;
                        // Example: selector "type='A'" and processId "p1" become "type='A' AND
                        // REJECTED_p1 IS NULL", so this process's new consumer skips the marked
                        // copy. Each further rejection appends another such clause.
                        String extraSel = "REJECTED_" + processId + " IS NULL";
                        if (selector == null) {
                            selector = extraSel;
                        } else {
                            selector += " AND " + extraSel;
                        }
                        msg.setStringProperty("REJECTED_" + processId, "true");
                        // The copy goes out through this object's sender to the same destination,
                        // and startListener then rebuilds the consumer with the extended selector.
                        sendMessage(msg);
                        startListener(picker);
                        return;
                    }
                }
                // Kept so the no-argument sendMessage can forward this message later.
                message = msg;
                NormalizedMessage nm = new NormalizedMessage(name);
                nm.setUri(fullName);
                // Content is the parsed record if there is one. Otherwise a stream message is
                // written to dispatcher storage and wrapped in a BlobContainer, and any other
                // message is passed on as it is.
                if (record != null) {
                    nm.setContent(record);
                } else {
                    if (msg instanceof StreamMessageBase) {
                        BlobContainer bc = new BlobContainer(processName, processId, definitionName);
                        bc.setFile(file);
                        bc.toStorage(dispatcher.getStorage(), (StreamMessageBase) msg);
                        nm.setContent(bc);
                    } else {
                        nm.setContent(msg);
                    }
                }
                // The properties record is named after the parsed record when there is one, and
                // after the definition name otherwise.
                nm.setProperties(dispatcher.getMessageProperties(msg, (record != null) ? record.getRecordName() : definitionName));
                DomMappedRecord prop = nm.getProperties();
                if (prop != null) {
                    prop.put("uri", fullName);
                }
                picker.setReceived(nm);
                // Acknowledged only after the picker holds the message, and before waking the
                // receiving thread.
                msg.acknowledge(); // must be acknowledged in all cases
                picker.notifyAll();
            } catch (Exception x) {
                // The failure is wrapped in a JMSException whose message is the definition name,
                // and the picker is woken so that receive rethrows it.
                x.printStackTrace();
                JMSException jx = new JMSException(definitionName);
                jx.initCause(x);
                picker.setError(jx);
                picker.notifyAll();
            }
        }
    }

    /**
     * send the message that preceded the outbound.
     *
     * @throws Exception jms, record and I/O errors.
     */
    public void sendMessage() throws Exception {
        // Sends the last message onMessage accepted.
        sendMessage(message);
    }

    /**
     * send a new message.
     *
     * @param msg the message to send.
     * @throws Exception jms, record and I/O errors.
     */
    public void sendMessage(Message msg) throws Exception {
        // lazy initialization of the sender
        initializeJms(false);
        // If the factory matched none of the known types, sender stays null and nothing is sent,
        // but clearBody below still runs.
        if (sender instanceof QueueSender) {
            ((QueueSender) sender).send(msg);
        } else if (sender instanceof TopicPublisher) {
            ((TopicPublisher) sender).publish(msg);
        }
        // The message body is cleared after sending, so a blob message has its content file
        // rebuilt from storage if it is sent again.
        msg.clearBody();
    }

    /**
     * obtain the underlying session.
     *
     * @return the session in use
     * @throws Exception jms errors.
     */
    public Session getSession() throws Exception {
        // Besides building the session, this also creates the producer if it does not exist yet.
        initializeJms(false);
        return session;
    }

    /**
     * initialize JMS.
     *
     * @param rcv true for the consumer.
     * @throws Exception jms errors.
     */
    public void initializeJms(boolean rcv) throws Exception {
        // The connection is created once and reused until closeResources. If the looked-up factory
        // is none of the four types, it stays null.
        if (connection == null) {
            // get connection
            ConnectionFactory cf = (ConnectionFactory) context.lookup(factory);
            if (cf instanceof QueueConnectionFactory) {
                QueueConnectionFactory qcf = (QueueConnectionFactory) cf;
                // A null user uses the factory's default identity; otherwise the user and password
                // are passed together.
                if (user == null) {
                    connection = qcf.createQueueConnection();
                } else {
                    connection = qcf.createQueueConnection(user, pass);
                }
            } else if (cf instanceof TopicConnectionFactory) {
                TopicConnectionFactory tcf = (TopicConnectionFactory) cf;
                if (user == null) {
                    connection = tcf.createTopicConnection();
                } else {
                    connection = tcf.createTopicConnection(user, pass);
                }
            } else if (cf instanceof XAQueueConnectionFactory) {
                XAQueueConnectionFactory qcf = (XAQueueConnectionFactory) cf;
                if (user == null) {
                    connection = qcf.createXAQueueConnection();
                } else {
                    connection = qcf.createXAQueueConnection(user, pass);
                }
            } else if (cf instanceof XATopicConnectionFactory) {
                XATopicConnectionFactory tcf = (XATopicConnectionFactory) cf;
                if (user == null) {
                    connection = tcf.createXATopicConnection();
                } else {
                    connection = tcf.createXATopicConnection(user, pass);
                }
            }
        }
        // The session kind follows the connection kind, and only non-XA sessions take transacted
        // and ackMode.
        if (session == null) {
            if (connection instanceof QueueConnection) {
                session = ((QueueConnection) connection).createQueueSession(transacted, ackMode);
            } else if (connection instanceof TopicConnection) {
                session = ((TopicConnection) connection).createTopicSession(transacted, ackMode);
            } else if (connection instanceof XAQueueConnection) {
                session = ((XAQueueConnection) connection).createXAQueueSession();
            } else if (connection instanceof XATopicConnection) {
                session = ((XATopicConnection) connection).createXATopicSession();
            }
        }
        // rcv selects which endpoint to build, and each is built only while its field is null. A
        // consumer and a producer can therefore coexist on the same session.
        if (rcv && receiver == null) {
            if (session instanceof QueueSession) {
                Queue queue = (Queue) context.lookup(destination);
                if (selector != null) {
                    receiver = ((QueueSession) session).createReceiver(queue, selector);
                } else {
                    receiver = ((QueueSession) session).createReceiver(queue);
                }
            } else if (session instanceof TopicSession) {
                Topic topic = (Topic) context.lookup(destination);
                // durable names a durable subscription. With a selector, noLocal is true, so
                // messages published through this same connection, including copies sent back by
                // onMessage, are not delivered to this subscriber.
                if (durable == null) {
                    if (selector == null) {
                        receiver = ((TopicSession) session).createSubscriber(topic);
                    } else {
                        receiver = ((TopicSession) session).createSubscriber(topic, selector, true);
                    }
                } else {
                    if (selector == null) {
                        receiver = ((TopicSession) session).createDurableSubscriber(topic, durable);
                    } else {
                        receiver = ((TopicSession) session).createDurableSubscriber(topic, durable, selector, true);
                    }
                }
            } else if (session instanceof XAQueueSession) {
                // The XA branches build consumers without the selector, so rejected copies are not
                // filtered here.
                QueueSession qs = ((XAQueueSession) session).getQueueSession();
                Queue queue = (Queue) context.lookup(destination);
                receiver = qs.createReceiver(queue);
            } else if (session instanceof XATopicSession) {
                TopicSession ts = ((XATopicSession) session).getTopicSession();
                Topic topic = (Topic) context.lookup(destination);
                if (durable == null) {
                    receiver = ts.createSubscriber(topic);
                } else {
                    receiver = ts.createDurableSubscriber(topic, durable);
                }
            }
        } else if (!rcv && sender == null) {
            // The producer targets the same destination name that the consumer listens on.
            if (session instanceof QueueSession) {
                Queue queue = (Queue) context.lookup(destination);
                sender = ((QueueSession) session).createSender(queue);
            } else if (session instanceof TopicSession) {
                Topic topic = (Topic) context.lookup(destination);
                sender = ((TopicSession) session).createPublisher(topic);
            } else if (session instanceof XAQueueSession) {
                QueueSession qs = ((XAQueueSession) session).getQueueSession();
                Queue queue = (Queue) context.lookup(destination);
                sender = qs.createSender(queue);
            } else if (session instanceof XATopicSession) {
                TopicSession ts = ((XATopicSession) session).getTopicSession();
                Topic topic = (Topic) context.lookup(destination);
                sender = ts.createPublisher(topic);
            }
        }
    }
}
