/*
 * Wraps a BlobContainer and its ProcessContext to read, describe and store one blob for a process.
 * extractToFile fetches the content into the container's local path. setFilePath names a local
 * file whose content commit then writes to the process's storage. Storage failures in both are
 * rethrown as a FaultException named message-creation, with the context's sequence and the
 * original cause.
 */
package zenvizo.process;

import java.io.File;

public class BlobMessage {
    BlobContainer blob;
    ProcessContext context;
    boolean exists;
    String filePath;

    BlobMessage(BlobContainer bc, ProcessContext ctx, boolean ex) {
        blob=bc;
        context=ctx;
        exists=ex;
    }

    /** extract blob content to a file and return its path */
    public String extractToFile() throws FaultException {
        try {
            blob.fromStorage(context);
        } catch(Exception x) {
            FaultException fex = new FaultException("message-creation", context.getSequence(), x.toString());
            fex.initCause(x);
            throw fex;
        }

        return blob.getAbsoluteFile();
    }

    public long getSize() {
        return blob.getSize();
    }

    public void setLastModified(long time) {
        blob.setModifiedTime(time);
    }

    public long getLastModified() {
        return blob.getModifiedTime();
    }

    public void setMimeType(String v) {
        blob.setType(v);
    }

    public String getMimeType() {
        return blob.getType();
    }

    public void setComment(String v) {
        blob.setComment(v);
    }

    public String getComment() {
        return blob.getComment();
    }

    public void setUser(String v) {
        blob.setUser(v);
    }

    public String getUser() {
        return blob.getUser();
    }

    public void setFilePath(String path) {
        blob.setRemoteFile(path);
        filePath = path;
    }

    /** created message needs to be commited to storage */
    public void commit(boolean remove) throws FaultException {

        // There is nothing to store until setFilePath has been called.
        if(filePath == null)
            return;

        try {
            // A blob already in storage is updated from the container, and a new one is uploaded
            // from the file. After either, exists is true, so later commits take the update path.
            if(exists)
                context.getDispatcher().getStorage().addBlob(context.getName(), context.getProcessId(), blob.getName(), blob);
            else
                context.getDispatcher().getStorage().setBlob(context.getName(), context.getProcessId(), blob.getName(), filePath, new File(filePath));
            exists=true;
        } catch(Exception x) {
            FaultException fex = new FaultException("message-creation", context.getSequence(), x.toString());
            fex.initCause(x);
            throw fex;
        }

        // The local file is deleted only after storage succeeded, because a failure throws before
        // this point.
        if(remove)
            new File(filePath).delete();
    }
}
