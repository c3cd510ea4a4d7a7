package zenvizo.record;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;

import org.w3c.dom.Node;

/**
 * This class works in conjunction with meta data that is used to parse and
 * validate a record. The errors found are collected into a string array
 * describing all of them.
 *
 * @see		RecordValidatorImpl
 */
public class PropertyValidator {
	ArrayList			error;
	ByteArrayOutputStream output = new ByteArrayOutputStream();
	PrintWriter			printWriter = new PrintWriter(output, true);

	public PropertyValidator() {
		error = new ArrayList();
	}

	public void init() {
		error = new ArrayList();
		output = new ByteArrayOutputStream();
		printWriter = new PrintWriter(output, true);
	}

	/**
	 * @return true if the validation succeeded, false otherwise
	 */
	public boolean validate(DomMappedRecord record) {
		return validate(new DomIndexedRecordImpl((Node)((DomMappedRecordImpl)record).getRaw()),"/");
	}
	/**
	 * @return true if the validation succeeded, false otherwise
	 */
	public boolean validate(DomIndexedRecord record, String root) {
		for (int i = 0; i < record.size(); i++) {
			Properties 		prop = record.getXml(i).getAttributes();
			if (prop != null) {				// if it is null we have no specifications.
				String 		val = null;
				Object o = record.get(i);
				if (o instanceof DomIndexedRecord) {
					String 	raw = (String)((DomIndexedRecord)o).assemble();
					if (raw != null && raw.length() > 0)
						validate((DomIndexedRecord)o,record.getRecordName());
					// only go deeper when the sub record is not blank
				}
				else {

					if (o instanceof DomData)
						val = (String)((DomData)o).getValue();
					else
						val = o.toString();
					String mess = root + "/" + record.getRecordName() + "/" + record.getXml(i).getElementName() + " (" + (i + 1) + ") [" +
						(val == null ? "NULL" : val	) + "]";
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					PrintWriter pw = new PrintWriter(baos,true);
					RecordValidatorImpl.checkProperty(prop,val,mess,true,pw);
					if (baos.toString().length() > 0)
						error.add(baos.toString());
				}
			}
		}
		return error.size() == 0;
	}
	/**
	 * @return a String array representing the values in the error ArrayList
	 */
	public String[] getErrors() {
		if (error != null && error.size() != 0) {
			return (String[])error.toArray(new String[error.size()]);
		}
		else
			return null;
	}
	public String getError() {
		return output.toString();
	}
}
