/*
 * Splits HPRIM text into one String field per segment of an indexed record, building the field
 * metadata as it goes. Continuation lines written by HprimFormatter are joined back onto their
 * segment.
 */
package zenvizo.convert;

import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.resource.cci.Record;

import zenvizo.connector.cci.MessageRecordUtility;
import zenvizo.connector.cci.MsgField;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.MsgMetaData;
import zenvizo.util.StringParser;

public class HprimExtractor extends AbstractExtractor {

	public boolean extract(Object data, Record record, Properties prop)
		throws MissingResourceException, ParseException {
		
		MsgIndexedRecord mir = null;
		if (record instanceof MsgMappedRecord) {
			mir = ((MsgMappedRecord)record).getIndexedRecord();
		} else {
			mir = (MsgIndexedRecord)record;
		}
		// Byte input is decoded with the default charset; other data types extract nothing and
		// return false.
		if (data instanceof String)
			return doExtract((String)data, mir, prop);
		else if (data instanceof byte[])
			return doExtract(new String((byte[])data), mir, prop);
		else return false;
	}

	private boolean doExtract(String data, MsgIndexedRecord mir, Properties prop)
		throws MissingResourceException, ParseException {

		boolean extracted = false;
		String separators[] = null;
		try {
			// Characters 1 to 3 of the data supply three separators stored after the ${nl} segment
			// marker; data shorter than four characters falls back to the defaults below.
			String ss = data.substring(1,4);
			separators = new String[ss.length()+1];
			separators[0] = "${nl}";
			for (int i=0; i<ss.length(); i++)
				separators[i+1] = ss.substring(i, i+1);
		} catch (Exception e) {
			e.printStackTrace();
			separators = new String[4];
			separators[0] = "${nl}";
			separators[1] = "|";
			separators[2] = "~";
			separators[3] = "^";
		}

		MsgMetaData mmd = mir.getMetaData();
		MessageRecordUtility.setSeparator(mir, separators);
		StringParser sp = new StringParser(data, "${nl}");
		int idx = 0;
		int i = 1;

		while (sp.hasMoreTokens()) {
			String seg = sp.nextToken();
			String next = sp.viewNextToken(1);
			// A following line that the parser reports as starting with A is a continuation: its
			// first two characters are dropped and the rest is appended, undoing HprimFormatter's
			// 255-character split.
			while ("A".equals(next) && sp.hasMoreTokens()) {
				String x = sp.nextToken();
				seg+=x.substring(2);
				next = sp.viewNextToken(1);
			}
			mir.add(seg);
			MsgField fd = mmd.addField();
			fd.setName("segment_"+i);
			fd.setJavaType("java.lang.String");
			// Fields are named segment_1, segment_2 and so on, positioned at a running offset that
			// advances by the parsed length plus one for the separator.
			fd.setPosition(idx);
			fd.setLength(sp.getLastParsedLength());
			idx+=(sp.getLastParsedLength()+1);
			i++;
			extracted = true;
		}
		return extracted;
	}
}
