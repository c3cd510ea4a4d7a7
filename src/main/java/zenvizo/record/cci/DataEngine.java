package zenvizo.record.cci;

import java.rmi.RemoteException;
import java.util.MissingResourceException;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;

import zenvizo.transform.Transformer;

public interface DataEngine {

    // Retrieves a configured MappedRecord
    // Throws MissingResourceException if configuration is not found
    public MappedRecord getMappedRecord(String clazz, String identifier) throws MissingResourceException;

    // Retrieves a configured IndexedRecord
    // Throws MissingResourceException if configuration is not found
    public IndexedRecord getIndexedRecord(String clazz, String identifier) throws MissingResourceException;

    // Tries to recognize the input by given tuple recognizers
    public String identify(Object data, String clazz) throws MissingResourceException;

    // Tries to recognize the input by given tuple recognizers
    public String identify(Object data, String[] identifier) throws MissingResourceException;

    // Recognizes duplicates by the candidate data. If
    // the data already exists in the stash, the return value
    // is true, false otherwise. The keepDuplicates argument
    // tells the method to manage duplicates, rather, this argument
    // decides whether or not the method should keep track of duplicates.
    public boolean isDuplicate(Object candidate, String location, long maxDuplicates);
    public boolean isDuplicate(Object candidate, String location, long maxDuplicates, boolean keepDuplicates);

    // Recognizes duplicates by the candidate data, matched on the
    // primary need key and the additional need keys.
    public boolean isDuplicate(Object candidate, String location, long maxDuplicates, String primaryNeedKey, String needKey2, String needKey3, boolean keepDuplicates);

    // Resets the stashed data value for the candidate at the location
    public void resetDuplicate(Object candidate, String location);

    // Retrieves a configured Transformer
    // Throws MissingResourceException if configuration is not found
    public Transformer getTransformer(String name) throws MissingResourceException, RemoteException;

    // Retrieves a configured Transformer
    // Throws MissingResourceException if configuration is not found
    public Transformer getTransformer(String name, String identifier) throws MissingResourceException, RemoteException;

}
