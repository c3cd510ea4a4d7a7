package zenvizo.process;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;

import zenvizo.jms.StreamMessageBase;

public class BlobContainer implements java.io.Serializable, Cloneable  {
    static final long serialVersionUID = 5411626113649203480L;
    /**
     * Read once at class load, so later changes to the zenvizo.base property do not affect derived
     * paths.
     */
    static final String WORK = System.getProperty("zenvizo.base")+"/bpm/";

    String processName;
    String processId;
    String comment;
    String type;
    String charset="ISO-8859-1";
    String name;     // name, used as filename if file not set
    String file;     // process repository relative file path, if not set name is used
    String remoteFile;
    long size;       // file size
    long modifiedTime;
    String user;

    /**
     * Transient: the stream and the on-disk flag are not serialized, so a deserialized copy starts
     * with no stream and onDisk false, which forces a fresh fetch.
     */
    transient InputStream inputStream;
    transient boolean onDisk;


    public BlobContainer() {
    }

    public BlobContainer(String pn, String pid, String n) {
        processName=pn;
        processId=pid;
        name=n;
    }

    public void setProcessId(String v) {
        processId = v;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessName(String v) {
        processName = v;
    }

    public String getProcessName() {
        return processName;
    }

    public void setName(String v) {
        name = v;
    }

    public String getName() {
        return name;
    }

    public void setComment(String v) {
        comment = v;
    }

    public String getComment() {
        return comment;
    }

    public void setUser(String v) {
        user = v;
    }

    public String getUser() {
        return user;
    }

    public void setType(String v) {
        type = v;
    }

    public String getType() {
        return type;
    }

    public void setCharset(String v) {
        charset = v;
    }

    public String getCharset() {
        return charset;
    }

    public void setRemoteFile(String val) {
        remoteFile = val;
    }

    public String getRemoteFile() {
        return remoteFile;
    }

    void setFile(String f) {
        file = f;
    }

    public String getFile() {
        // Lazily copies name into file, so after the first call the field itself also holds the
        // name.
        if(file == null) // file not set, name is used
            file = name;
        return file;
    }

    public void setModifiedTime(long val) {
        modifiedTime = val;
    }

    public long getModifiedTime() {
        // A zero time is replaced by the current time on first read and then kept.
        if(modifiedTime == 0)
            modifiedTime=System.currentTimeMillis();
        return modifiedTime;
    }

    public void setSize(long val) {
        size = val;
    }

    public long getSize() {
        return size;
    }
    
    public String getAbsoluteFile() {
        // Absolute paths are used as they stand. Otherwise processName p, processId 42 and file
        // in/a.txt give <zenvizo.base>/bpm/p/42/in/a.txt, with slashes turned into the platform
        // separator.
        if(new File(getFile()).isAbsolute())
            return file;
        String fn = WORK+processName+"/"+processId+"/"+getFile();
        fn = fn.replace('/', File.separatorChar);
        return fn;
    }

    public String getFileName() {
        File fp = new File(getFile());
        return fp.getName();
    }

    public void setInputStream(InputStream is) {
        inputStream = is;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void toStorage(Storage storage, StreamMessageBase msg) throws Exception {
        storage.addBlob(processName, processId, name, file, msg);
        // The stream is dropped after storing so this container no longer holds it.
        inputStream = null;
    }

    public void toStorage(Storage storage) throws Exception {
        storage.addBlob(processName, processId, name, this);
        inputStream = null;
    }

    public void fromStorage(ProcessContext context) throws Exception {
        fromStorage(context.getDispatcher().storage);
    }

    public void fromStorage(Storage storage) throws Exception {
        // Skips the fetch when the local copy is still valid.
        if(checkOnDisk())
            return;

        String fn = getAbsoluteFile();
        storage.getBlob(processName, processId, name, fn);

        onDisk = true;

        File f = new File(getAbsoluteFile());
        // Records the fetched length so checkOnDisk can later detect a missing or changed file.
        size = f.length();
    }

    public void fromStorage(ProcessEngine engine) throws Exception {
        fromStorage(engine.getProcessContext());
    }

    void markOnDisk() {
        onDisk = true;
    }

    void resetOnDisk() {
        onDisk = false;
    }

    boolean checkOnDisk() {
        if(!onDisk)
            return false;

        File f = new File(getAbsoluteFile());
        // A missing file, or a length that differs from size, clears the mark and resets size to
        // 0, so the next fromStorage fetches again.
        if(!f.exists() || f.length() != size) {
            size = 0;
            onDisk = false;
        }

        return onDisk;
    }

    public Object clone() {
        // Copies every field except inputStream, so the clone starts without a stream.
        BlobContainer bc = new BlobContainer();
        bc.setProcessName(getProcessName());
        bc.setProcessId(getProcessId());
        bc.setName(getName());

        bc.file=file;
        bc.comment=comment;
        bc.type=type;
        bc.charset=charset;
        bc.remoteFile=remoteFile;
        bc.size=size;
        bc.modifiedTime=modifiedTime;
        bc.user=user;
        bc.onDisk=onDisk;

        return bc;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(" name ").append(name);
        sb.append(" file ").append(getAbsoluteFile());
        if(getAbsoluteFile() != null)
            sb.append(" exists "+new File(getAbsoluteFile()).exists());
        sb.append(" remote ").append(remoteFile);
        sb.append(" onDisk ").append(onDisk);
        return sb.toString();
    }
}
