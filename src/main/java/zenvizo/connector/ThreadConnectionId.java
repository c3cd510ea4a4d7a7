/*
 * Keeps a connection id string per thread in an InheritableThreadLocal. Threads created after
 * set() start with the creating thread's id, and get() returns null where no id was set or
 * inherited.
 */
package zenvizo.connector;

class ThreadConnectionId{
    private static InheritableThreadLocal connectionId = new InheritableThreadLocal();
    
    static void set(String id){
        connectionId.set(id);
    }
    
    static String get(){
        return (String)connectionId.get();
    }
}
