package zenvizo.connector.convert;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;
import javax.resource.spi.CommException;
import javax.resource.spi.ResourceAllocationException;

import zenvizo.connector.DebugLevel;
import zenvizo.connector.DelegateCon;
import zenvizo.connector.FieldDescription;
import zenvizo.connector.MessageIndexedRecord;
import zenvizo.connector.MessageMappedRecord;
import zenvizo.connector.ObjectIndexedRecordImpl;
import zenvizo.connector.PropertyIndexedRecordImpl;
import zenvizo.connector.XMLIndexedRecord;
import zenvizo.connector.XMLMappedRecord;
import zenvizo.connector.cci.PropertyIndexedRecord;
import zenvizo.connector.cci.SessInteractionSpec;
import zenvizo.connector.data.Formula;
import zenvizo.connector.data.MessageManager;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.connector.data.Recognizer;
import zenvizo.connector.io.StreamComm;
import zenvizo.convert.CharacterSetMap;
import zenvizo.convert.Extractor;
import zenvizo.convert.Formatter;
import zenvizo.convert.MessageUtility;
import zenvizo.record.Updater;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.util.BinaryTrace;
import zenvizo.util.StringUtility;

/**
* Implements zenvizo.connector.convert.StreamCoder 
*/

public class MessageCoder
	implements StreamCoder, DebugLevel{
	
	// Recognizer used for decoding
	public Recognizer recognizer = new Recognizer();

	String name;
	StreamComm streamComm;
	InputStream inStream;
	OutputStream outStream;
	CharacterSetMap mapper;
	byte[] readBuffer;
	byte[] message;
	int msgLength;
	
	java.io.PrintWriter logWriter;
	java.io.PrintWriter debugWriter;
	int debugLevel = 0;
	boolean _debug_ = false;
	int defaultTimeout = 0;

	MessageManager messageManager;

	byte[] header;
	byte[] footer;


	public MessageCoder() {
		// TODO - init from deployment params
		readBuffer = new byte[4096];
	}

	
	/* (non-Javadoc)
	 * @see zenvizo.connector.convert.StreamCoder#setName(java.lang.String)
	 */
	public void setName(String type) throws ResourceAllocationException{
		this.name = type;
	}
	
	/* (non-Javadoc)
	 * @see zenvizo.connector.convert.StreamCoder#getName()
	 */
	public String getName() {
		return this.name;
	}


	/* (non-Javadoc)
	 * @see zenvizo.connector.convert.StreamCoder#setStreamComm(zenvizo.connector.io.StreamComm)
	 */
	public void setStreamComm(StreamComm sc){
		streamComm = sc;
	}

	/* (non-Javadoc)
	 * @see zenvizo.connector.convert.StreamCoder#setInputStream(java.io.InputStream)
	 */
	public void setInputStream(InputStream in){
		this.inStream = in;
	}

	/* (non-Javadoc)
	 * @see zenvizo.connector.convert.StreamCoder#setOutputStream(java.io.OutputStream)
	 */
	public void setOutputStream(OutputStream out){
		this.outStream = out;
	}
	
	public void setMessageManager(MessageManager mm){
		this.messageManager = mm;
	}

	/**
	 * Get the CharacterSetMap to use
	 * @param cs the name of the <code>CharacterSetMap</code> implementation
	 * @throws ResourceAllocationException if the class cannot be instantiated
	 * @see zenvizo.convert.CharacterSetMap
	 */
	public void setCharacterSet(String cs)
		throws ResourceAllocationException{
		if (cs != null){
			try {
				mapper = (CharacterSetMap)Class.forName(cs).newInstance();
			} catch (Exception e) {
				ResourceAllocationException rae = new ResourceAllocationException("CharacterSet " + cs + " error");
				rae.setLinkedException(e);
				throw rae;
			}
		}
	}

	/**
	 * Get a header to add at the beginning of a message
	 * @param s the header
	 */
	public void setAddHeader(String s){
		if (s != null){
			header = StringUtility.unescapeXml(s).getBytes();
		}
	}

	/**
	 * Get a footer to add at the end of a message
	 * @param s the footer
	 */
	public void setAddFooter(String s){
		if (s != null){
			footer = StringUtility.unescapeXml(s).getBytes();
		}
	}

	public byte[] format(Object in, String format)
			throws ResourceException {
		// TODO : formattage en se basant sur l'introspection
		String fclass = null; // interface zenvizo.convert.MessageFormatter
		String key = null;
		String type = null;
		byte[] toHost = null;

		Object res = null;

		// quel format (fclass) utiliser ?
		if (in instanceof MessageMappedRecord){
			// utiliser directement son IndexedReccord
			in = ((MessageMappedRecord)in).getIndexedRecord();
		}else if (in instanceof XMLMappedRecord){
			// idem
			in = ((XMLMappedRecord)in).getIndexedRecord();
		}
		if (in instanceof MessageIndexedRecord
				&& (((MessageIndexedRecord)in).getMetaData() != null
					&& ((MessageIndexedRecord)in).getMetaData().getFormatter() != null)){
			// Utiliser le formatteur associ aux meta-donnes du msessage
			fclass =((MessageIndexedRecord)in).getMetaData().getFormatter();
			key =((MessageIndexedRecord)in).getMetaData().getKey();
			type = "MessageIndexedRecord";

		}else if (in instanceof XMLIndexedRecord
				&& ((XMLIndexedRecord)in).getMetaData() != null){
			// Utiliser le formatter XMLFormatter
			fclass ="zenvizo.convert.XMLFormatter"; // instance de MessageFormatter (requis !)
			key =((XMLIndexedRecord)in).getMetaData().getKey();
			type = "XMLIndexedRecord";

		}

		if (fclass != null){
			if (_debug_) debugWriter.println("<convert-message-coder> format "+type+" '"+((IndexedRecord)in).getRecordName()+"' using its formatter "+fclass+" </convert-message-coder>");
			if (_debug_) debugWriter.println("<cmc>");
			if (_debug_) debugWriter.println(in.toString());
			if (_debug_) debugWriter.println("</cmc>");
			try {
				Formatter formatter = (Formatter) Class.forName(fclass).newInstance();
				res = formatter.format(
						(IndexedRecord)in // message contenant tout (mtadonnes, donnes...)
						, null // donnes  formatter
						, null // paramtres de formattage
					);
				if (res instanceof byte[]){
					toHost = (byte[])res;
				}else{
					if (mapper != null) {
						try{
							toHost = res.toString().getBytes(mapper.getCharsetName());
						}catch (UnsupportedEncodingException e){
							// Hmmm.... use default
							toHost = res.toString().getBytes();
						}
					} else {
						toHost = res.toString().getBytes();
					}
				}
			} catch (ClassNotFoundException e) {
				throw new MissingResourceException(e.toString(), fclass, key );
			} catch (IllegalAccessException e) {
				throw new MissingResourceException(e.toString(), fclass, key );
			} catch (InstantiationException e) {
				throw new MissingResourceException(e.toString(), fclass, key );
			}
			if (_debug_) debugWriter.println("<convert-message-coder> format XMLIndexedRecord using XMLFormatter ("+res.getClass().getName()+")");
			if (_debug_) debugWriter.println(res.toString());
			if (_debug_) debugWriter.println("</convert-message-coder>");
		}else{
			if (_debug_)
				debugWriter.println("<convert-message-coder> format "+(in==null?"null object":in.getClass().getName())+"</convert-message-coder>");
			for (int i=0; i<((IndexedRecord)in).size();i++){
				Object o = ((IndexedRecord)in).get(i);
				if (o instanceof String){
					if (toHost == null) toHost = ((String)o).getBytes();
					else {
						byte[] s = ((String)o).getBytes(); // TODO : encodage ???
						byte[] tmp = new byte[toHost.length+s.length];
						System.arraycopy(toHost,0,tmp,0,toHost.length);
						System.arraycopy(s,0,tmp,toHost.length,s.length);
						toHost = tmp;
					}
				}else if (o instanceof byte[]){
					if (toHost == null) toHost = (byte[])o;
					else {
						byte[] s = (byte[])o;
						byte[] tmp = new byte[toHost.length+s.length];
						System.arraycopy(toHost,0,tmp,0,toHost.length);
						System.arraycopy(s,0,tmp,toHost.length,s.length);
						toHost = tmp;
					}
				}
			}
		}

		if (toHost == null && (header != null || footer != null)) toHost = new byte[0];
		if (header != null){
			byte[] tmp = new byte[toHost.length+header.length];
			System.arraycopy(header,0,tmp,0,header.length);
			System.arraycopy(toHost,0,tmp,header.length,toHost.length);
			toHost = tmp;
		}
		if (footer != null){
			byte[] tmp = new byte[toHost.length+footer.length];
			System.arraycopy(toHost,0,tmp,0,toHost.length);
			System.arraycopy(footer,0,tmp,toHost.length,footer.length);
			toHost = tmp;
		}

		return toHost;
	}

	/**
	 * Formats the object and writes it to the output stream
	 * @param in The object to format
	 * @param format The format to use
	 * @return true if data were encoded
	 */
	public boolean encode(Object in, String format)
		 throws ResourceException {
		byte[] toHost = format(in, format);

		// 2) encodage sur le canal de communication

		if (toHost != null && toHost.length>0){
			if (_debug_) debugWriter.println("<convert-message-coder> OUTPUT ["+(new String(toHost))+"] len:"+toHost.length+"</convert-message-coder>");
			if (mapper != null) {
				try{
					toHost = (byte[])mapper.toExternal(toHost);
				}catch (UnsupportedEncodingException uee){
					CommException ex = new CommException(uee.toString());
					ex.setLinkedException(uee);
					throw ex;
				}
			}
			try {
				outStream.write(toHost);
			} catch (IOException iox){
				CommException ex = new CommException(iox.toString());
				ex.setLinkedException(iox);
				throw ex;
			}
		}

		if (_debug_) debugWriter.println("<convert-message-coder>encode ends here</convert-message-coder>");
		return true;

	}

	/**
	 * Réception du message sur le canal de communication.
	 * @param is The interaction spec with timeout and synchro constraint
	 * @param container The container for extacted data
	 * @param format The format to extract
	 * @return true if data were received
	 * @throws ResourceException Any trouble with the resource
	 */
	public boolean decode(InteractionSpec is, Object container, String format)
		throws ResourceException
	{
		int rc;
		int proc = 0;
		int again = 0;
		boolean something = false;
		boolean doExtract = false;
		boolean triedAgain = false;
		
		// Recognizer in MessageCoder for the constraint
		Object constraint = null;

		SessInteractionSpec ispec = (SessInteractionSpec)is; // TODO and this ?
		String scon = ispec.getSynchroConstraint();
		if (scon == null || scon.equals("tryRecognize") || scon.startsWith("doRecognize")){
			// leave it as is (String still)
			constraint = scon;
		}else{
			// compile formula for later use
			constraint = new Formula(scon);
		}
		long startTime = System.currentTimeMillis();

		/*
		 *  Manage timeouts ourselves:
		 *    - count time spent here
		 *    - exceed timeout => stop
		 */
		ispec.setConstraintResult(-1);
		msgLength = 0;

		int timeout = ispec.getExecutionTimeout();
		if (_debug_) debugWriter.println("<convert-message-coder> decode begins here: constraint="+(constraint==null?"null":constraint.toString())+" timeout="+timeout+" </convert-message-coder>");
		long timeBeforeRead = 0;

		// TODO : all that stuff should be managed by a specific configuration MessageRecognizer
		
		while (true){
			int rd = 0;
			try {
				if (_debug_) debugWriter.println("<convert-message-coder> decode : before read</convert-message-coder>");
				timeBeforeRead = System.currentTimeMillis();
				if (again == readBuffer.length){
					readBuffer = Arrays.copyOf(readBuffer,readBuffer.length*2);
				}
				rd = inStream.read(readBuffer, again, readBuffer.length - again);
				if (_debug_)
					debugWriter.println("<convert-message-coder> decode : after read : read "+rd+" bytes in "
							+(System.currentTimeMillis()-timeBeforeRead)
							+" ms. </convert-message-coder>");
				if (rd <= 0) {
					if (! something) {
						if (_debug_) debugWriter.println("<convert-message-coder> decode : read 0 and something false => timeout</convert-message-coder>");
						throw new InterruptedIOException();
					} // else consider it OK ? (socket read until close)
				}else{
					again += rd;
				}
				something = true;
				// must be like this (i know, maybe 10 chars, remaining OK, next one much bigger...)
				if (inStream.available() > 0) {
					if (_debug_) debugWriter.println("<convert-message-coder> decode : available="+inStream.available()+" => continue </convert-message-coder>");
					continue;
				}
				// got consecutive reads => must have something to test
				// don't test if nothing happened => this avoids spurious bad return at timeout
				if (constraint != null && msgLength != again){
					msgLength = again;
					if (_debug_) debugWriter.println("<convert-message-coder> decode : Check constraint "+constraint.toString()+"</convert-message-coder>");
					// Ping constraint as an "isReceived" recognizer
					// test using External encoding if defined
					byte[] tmp = new byte[msgLength];
					System.arraycopy(readBuffer,0,tmp,0,msgLength);
					if (mapper != null){
						try{
							tmp = (byte[])mapper.fromExternal(tmp);
						}catch (UnsupportedEncodingException uee){
							// keep the raw bytes
						}
					}
					if ((rc=recognizer.verify(constraint, tmp)) == -1){
						int to = timeout - (int)(System.currentTimeMillis() - startTime);
						if (to <=0 ) throw new InterruptedIOException();
						streamComm.setReadTo(to);
						continue;// next msg part TODO avoid endless loop ??
					} else {
						ispec.setConstraintResult(rc);
					}
				}else if (constraint != null && msgLength == again){
					// advance timeout                          
					// ???  can happen if nothing received at all
					int to = timeout - (int)(System.currentTimeMillis() - startTime);
					if (to <=0 ) throw new InterruptedIOException();
					continue;// next msg part TODO avoid endless loop ??
				}else if (! triedAgain){
					// try again just to see remaining data
					triedAgain = true;
					streamComm.setReadTo(0);
					msgLength = again;
					continue;
				}else{
					// dont update nor use "again" yet ...(not tested)
					msgLength = again;
					// ... but exit !!! (received at least on buffer (see above), so go and return
				}
			}catch (ArrayIndexOutOfBoundsException ex){
				if (_debug_) {
					debugWriter.println("<convert-message-coder> decode : Receive : J'ai catché "+ex+":");
					ex.printStackTrace(debugWriter);
					debugWriter.println("</convert-message-coder>");
				}
				readBuffer = new byte[readBuffer.length*2];
				continue;
			}catch (InterruptedIOException th){
				// case something == false must be adressed too, to set the expectedSize e.g.
				//    (throw ex)
				if (_debug_) debugWriter.println("<convert-message-coder> decode : Receive InterruptedIOException ("+th.getMessage()+") - time="+(System.currentTimeMillis() - timeBeforeRead)+"</convert-message-coder>");
			}catch (IOException th){
				// once data has been received, the IOException only ends the read
				if (! something){
					CommException ex = new CommException(th.toString());
					ex.setLinkedException(th);
					if (_debug_) debugWriter.println("<convert-message-coder> decode : Receive IOException ("+th.getMessage()+") - time="+(System.currentTimeMillis() - timeBeforeRead)+"</convert-message-coder>");
					throw ex;
				}
			}catch (IllegalArgumentException th){
				// envoyer le record d'erreur comme disant "message non reconnu, voici le blanchiment"
				if(_debug_) th.printStackTrace(debugWriter); else th.printStackTrace();
				message = new byte[again];
				System.arraycopy(readBuffer,0,message,0,again);
				if (mapper != null){
					try{
						message = (byte[])mapper.fromExternal(message);
					}catch (UnsupportedEncodingException uee){
						// keep the raw bytes
					}
				}
				container = extract((IndexedRecord)container); // returns itself anyway
				throw new ResourceWarning(th.getMessage());
			}
			// exit any case
			if (something){
				// TODO : verify it has no collateral
				ispec.setApplicationDataReceived(true);
				doExtract = true;
			}
			break;
		}
		if (_debug_) debugWriter.println("<convert-message-coder> decode ends here - doExtract="+doExtract+" msgLength="+msgLength+" </convert-message-coder>");

		// get message
		if (doExtract){
			message = new byte[msgLength];
			System.arraycopy(readBuffer,0,message,0,msgLength);
			if (mapper != null) {
				try{
					message = (byte[])mapper.fromExternal(message);
				}catch (UnsupportedEncodingException uee){
					CommException ex = new CommException(uee.toString());
					ex.setLinkedException(uee);
					throw ex;
				}
			}
		}
		return doExtract;
	}


	public byte[] getRawData(){
		return message;
	}


	public IndexedRecord extract(IndexedRecord rec){
		// TODO : externaliser l'interface MessageParser
		// cette interface dispose d'une méthode extract( messageRecord, ims, ids, externalData )
		// appeler l'extractImpl appropriée:
		// . utiliser celle associée aux métadonnées si elle existe
		// . XMLParser si le ContainerRecord n'a pas de métadonnées
		// . une appelée classe de défaut
		// Le MessageCoder (ou le ResourceAdapteur) doit pouvoir déduire le choix en fonction
		//  des paramètres passés dans son XML de configuration d'exécution wave.xml

		// TODO la gestion de l'encodage

		// TODO Ceci doit maintenant se faire au moins parfois avec le XMLParser et non dans l'extracteur
		// XML

		String eClass = null; // interface zenvizo.convert.MessageExtractor
		String key = null;
		String type = null;
		if (rec instanceof MessageIndexedRecord
				&& (((MessageIndexedRecord)rec).getMetaData() != null
					&& ((MessageIndexedRecord)rec).getMetaData().getExtractor() != null)){
			// Utiliser l'extractor associ aux meta-donnes du msessage
			eClass =((MessageIndexedRecord)rec).getMetaData().getExtractor();
			key =((MessageIndexedRecord)rec).getMetaData().getKey();
			type = "MessageIndexedRecord";
	
		}else if (rec instanceof XMLIndexedRecord
				&& ((XMLIndexedRecord)rec).getMetaData() != null){
			eClass ="zenvizo.convert.XMLExtractor"; // instance de MessageExtractor (requis !)
			key =((XMLIndexedRecord)rec).getMetaData().getKey();
			type = "XMLIndexedRecord";

		}

		if (eClass != null){
			if (_debug_) debugWriter.println("<convert-message-coder> extract in "+type+" '"+rec.getRecordName()+"' using its extractor "+eClass+" message ["+(new String(message))+"] </convert-message-coder>");
			try {
				Extractor extractor = (Extractor) Class.forName(eClass).newInstance();
				Properties p = new Properties();
				p.put("validator", "null"); // no validation
				extractor.extract(
						message // message  analyser TODO issetting the charset encoding when not using AsciiCharSetMap
						, rec // conteneur  remplir contenu par dfaut
						, p); // paramtres d'extraction
				// TODO aprs extraction, vrifier les mtadonnes
				// si besoin
				// lancer le reconnaisseur pour paramtrer les bons formats
				// sur les champs csp
				if (messageManager != null && rec instanceof MessageIndexedRecord){
					// METTRE dans un mthode recursiveParse(IndexedRecord rec)
					MessageIndexedRecord mir =  (MessageIndexedRecord)rec;
					if (mir.getMetaData().getRecognizeFields()){
						for (int i=0; i<mir.size(); i++){
							Object rawData = mir.get(i);
							Record r =null;
							try{
								r = recognizeAndExtract(rawData, mir.getMetaData().getKey());
								if (r!=null) {
									mir.set(i, r);
									((FieldDescription)mir.getMetaData().get(i)).setJavaType(r.getClass().getName());
									((FieldDescription)mir.getMetaData().get(i)).setName(r.getRecordName());
								}
							}catch (Exception e){
								Object o1;
								if (rawData instanceof byte[]){
									o1 = new String((byte[])rawData);
								}else{
									o1 = rawData;
								}
								System.err.println("MessageCoder: raw "+i+" data=["+o1+"] : "+e.getMessage());
								// keep org data and their org FieldDescription (should have set the scalar java class properly)
							}
						}
						mir.getMetaData().setRecognizeFields(false);
						
					}
				}
			} catch (ClassNotFoundException e) {
				throw new MissingResourceException(e.toString(), eClass, key );
			} catch (IllegalAccessException e) {
				throw new MissingResourceException(e.toString(), eClass, key );
			} catch (InstantiationException e) {
				throw new MissingResourceException(e.toString(), eClass, key );
			} catch (ParseException e) {
				throw new MissingResourceException(e.toString(), eClass, key );
			}
		}else{
			if (_debug_){
				debugWriter.println("<convert-message-coder> extract in "+(rec==null?"null":rec.getClass().getName())+" </convert-message-coder>");
				debugWriter.println("<convert-message-coder> extract msg ["+(new String(message))+"] </convert-message-coder>");
			}
			if (rec.size() == 0) rec.add(message);
			else rec.set(0,message);
			// TODO if rec is MessageIndexedRecord, try to ids bytes with defined
			// extractors
		}
		if (_debug_) debugWriter.println("<convert-message-coder> extract done. </convert-message-coder>");

		return rec;
	}

	Record recognizeAndExtract(Object rawData, String key){
		// find the message matching the raw data, then extract the data into a copy of its record
		MessageQualifier mq;
		if ((mq = messageManager.verify(rawData, key)) != null){
			if (mq.getRecord() instanceof DomIndexedRecord){
				try {
					mq =  Updater.regress(mq);
				} catch (Exception re) {
					re.printStackTrace();
				}
			}
			IndexedRecord ir = mq.getRecord();
			try {
				IndexedRecord record = (IndexedRecord)ir.clone();
				for (int i=0;i<ir.size(); i++){
					Object o = ir.get(i);
					if (o instanceof MessageIndexedRecord){
						record.set(i, DelegateCon.realClone((MessageIndexedRecord)o));
					}else if (o instanceof ObjectIndexedRecordImpl){
						record.set(i, DelegateCon.realClone((ObjectIndexedRecordImpl)o));
					}else if (o instanceof PropertyIndexedRecord){
						record.set(i, DelegateCon.realClone((PropertyIndexedRecordImpl)o));
					}
				}
				Properties p = new Properties();
				p.put("validator", "null");
				MessageUtility.extract(rawData, record, p);
				return record;
			} catch (CloneNotSupportedException e) {
				return null;
			} catch (UnsupportedEncodingException e) {
				return null;
			} catch (ParseException e) {
				return null;
			}
			
		}
		return null;
	}
	
	public int verify(String formula){
		return recognizer.verify(formula, message);
	}


	public void printData(int level){
		if (_debug_) debugWriter.println("<convert-message-coder> message length="+message.length+"=[" + BinaryTrace.trace(message, 0, message.length, false)+"] </convert-message-coder>");
	}

	public void printData(StringBuffer sb){
		if (message != null && message.length >0 ){
			String tr = BinaryTrace.trace(message, 0, message.length, false);
			sb.append(tr);
		}
	}


	/* (non-Javadoc)
	 * @see zenvizo.connector.convert.StreamCoder#hasChanged()
	 */
	public boolean hasChanged(){
		 // always reports a change
		 return true;
	}

	public void getData(IndexedRecord rec){
		if (_debug_ && debugWriter != null)  debugWriter.println("<convert-socket-coder>getData() begins here</convert-socket-coder>");
		extract(rec);
		if (_debug_ && debugWriter != null)  debugWriter.println("<convert-socket-coder>getData() ends here</convert-socket-coder>");
	}


	/* (non-Javadoc)
	 * @see zenvizo.connector.convert.StreamCoder#getMetaData()
	 */
	public Object getMetaData(){
		// no metadata is kept here
		return null;
	}

	public void setMetaData(Object md){
		// Undefined, here !
	}


	/* (non-Javadoc)
	 * @see zenvizo.connector.convert.StreamCoder#setLogWriter(java.io.PrintWriter)
	 */
	public void setLogWriter(java.io.PrintWriter pw) {
		recognizer.setLogWriter(pw);
		logWriter= pw;
	}

	/**
	 * Set the debug writer for formatting and extracting subprocesses
	 * @param pw The debugWriter
	 */
	public void setDebugWriter(java.io.PrintWriter pw) {
		recognizer.setDebugWriter(pw);
		debugWriter= pw;
	}


	/**
	 * Set the debug level on this coder and its recognizer
	 * @param l The debug level (OR-ed flags)
	 */
	public void setDebugLevel(int l) {
		debugLevel = l;
		_debug_ = (debugLevel & 0x10) == 16;
		recognizer.setDebugLevel(l);
	}

	public void setDefaultTimeout(int t){
		defaultTimeout = t;
	}
	public int getDefaultTimeout(){
		return defaultTimeout;
	}
}
