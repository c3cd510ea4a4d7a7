package zenvizo.record;

import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMetaData;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Common support for record processors, including the insertion of empty
 * sub records into an indexed record.
 *
 * @see		zenvizo.record.cci.RecordProcessor
 * @see		zenvizo.record.cci.DataEngine
 */
public class ProcessorBase {

	public DomIndexedRecord getEmptySubRecord(DomIndexedRecord rec, String name, String key, DataEngine de) {
		int slash = name.indexOf("/");
		if (slash > 0) {
			key = name.substring(slash + 1);
			name = name.substring(0,slash);
		}
		String		elementName = null;
		int			sz = 0;
		int			lt = 0;
		Element		exists = null;
		int			existsHere = -1;

		DomListIterator 	lit = (DomListIterator)rec.iterator();
		Element		node = null;
		boolean		found = false;

		int i = 0;
		for (; (node = (Element)lit.nextNode()) != null; i++) {
			if (DomElementImpl.getElementType(node) == Node.ELEMENT_NODE) {
				continue;
			}
			boolean touched = "true".equals(node.getAttribute("xmd-touched"));
			if (touched) {
				lt = i;
			}
			if (name.equals(DomRecordImpl.getRecordName(node)) &&
				key.equals(node.getAttribute("xmd-recordKey")))
			{
				elementName = node.getNodeName();
				found = true;
				if (! touched) {	// find first empty
					DomIndexedRecord added = (DomIndexedRecord)DomElementImpl.createDomElement(node,true);
					return added;
				}
				else {
					exists = node;
					existsHere = i;
				}
			}
		}
		sz = i;
		if (found) {	// must be a touched node as only those saved above
			if (lt > existsHere) {		// only able to insert where now
				return null;
			}
			// otherwise insert a new or cloned record
			Node copy = DomRecordImpl.cloneChild(((DomIndexedRecordImpl)rec).getDocument(),null,exists,true,true);
			Node root = (Node)((DomIndexedRecordImpl)rec).getRaw();
			if (existsHere == sz - 1)		// last position ?
			 	root.appendChild(copy);
			else
				root.insertBefore(copy,exists.getNextSibling()); // before next one
			DomIndexedRecord added = (DomIndexedRecord)DomElementImpl.createDomElement(copy,true);
			added.clearValues();
			return added;
		}
		else if (lt < sz - 1) { // asking for something further down that does not exist
			return null;
		}

		// else must be empty so add at end.
		rec.add(de.getIndexedRecord(name,key));
		DomIndexedRecord added = (DomIndexedRecord)rec.get(sz);
		return added;
	}

	public int lastTouchedIndex(DomIndexedRecord rec) {
		int	sz = rec.size();

		for (int i = sz - 1; i >= 0; i--) {
			DomElementImpl el = (DomElementImpl)rec.get(i);
			if ("true".equals(el.getAttribute("xmd-touched")))
				return i;
		}
		return -1;
	}

	boolean checkSkip(DomIndexedRecordImpl xir, int idx, int sz) {
		// Check to see if anything further down the path has a value
			DomListIterator		lit = (DomListIterator)xir.iterator();
			Element			node = null;
			for (int i = idx + 1; i < sz; i++) {
				node = (Element)xir.getNode(i);	// need raw return
				if (DomElementImpl.getElementType(node) == Node.ELEMENT_NODE) {
					if (DomDataImpl.getValue(node) != null)
						return false;
				}
				else if (DomRecordImpl.isTouched(node))
					return false;
			}
			return true;
	}
	static void trace(DomElement el, String indent) {
		if (el instanceof DomData) {
			DomData dd = (DomData)el;
			System.err.println(indent + " " + dd.getName() + " [" + dd.getValue() + "]");
		}
		else if (el instanceof DomIndexedRecord) {
			DomIndexedRecord	rec = (DomIndexedRecord)el;
			int sz = rec.size();
			for (int i = 0; i < sz; i++) {
				DomElement item =(DomElement)rec.get(i);
				if (item instanceof DomIndexedRecord) {
					DomIndexedRecord	sub = (DomIndexedRecord)item;
					String 	delim = null;
					DomMetaData 	dmd = sub.getMetaData();
					String key = "";
					if (dmd != null) {
						String[]		d = (String[])dmd.get("delimiter");
						if (d != null) {
							StringBuffer sb = new StringBuffer();
							for (int j = 0; j < d.length; j++) {
								if (j > 0)
									sb.append(' ');
								sb.append(d[j]);
							}
							delim = sb.toString();
						}
						key = dmd.getRecordKey();
					}
					System.err.println(indent + "SUB-PB " + key + "/" + sub.getRecordName()+ " delim ["+ delim + "] index " + rec.indexOf(sub));
				}
				trace(item,indent + " ");
			}
		}
	}

}  // end of ProcessorBase
