package zenvizo.connector.convert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.connector.ConnectionInfo;
import zenvizo.connector.io.ExternalClient;
import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;
import zenvizo.record.cci.RecordParser;
import zenvizo.util.FileContent;
import zenvizo.util.URLParser;

public
class HprimNativeProcessor implements RecordAssembler, RecordParser
{
	/**
	 * Adds the URL-encoded content of the referenced files to the outgoing
	 * request, then assembles the record with its original assembler.
	 *
	 * @param in		The record to assemble.
	 *
	 * @return			The assembled record.
	 */
	public
	Object assemble(DomRecord in, Properties properties, Object metadata) throws IllegalArgumentException
	{
        DomMetaData dmd = in.getMetaData();
        ConnectionInfo ci = (ConnectionInfo)dmd.remove("xmd-connection-info");

		URLParser parsed = (URLParser)ci.getExtraProperty("parsedURL");
		if (parsed != null)
		{
			// Local address: no file content is added
			if ("127.0.0.1".equals(ExternalClient.getDotAddress(parsed)))
				parsed = null;
		}

		if (parsed != null)
		{
            DomMappedRecord msg = null;
            if (in instanceof DomIndexedRecord)
                msg = DelegateRec.createMappedRecord(DelegateRec.getRaw(in));
            else
                msg = (DomMappedRecord)in;

			DomRecord fun = null;
			String ruleName = null;
			String attachName = null;
			String fileName = null, email = null, innerFile = null;

			if ( (fun = (DomRecord)msg.getFirst("Requete/Envoi")) != null && DelegateRec.isTouched(fun))
			{
				ruleName = "Envoi";
				attachName = "/Fichier";
				fileName = "NomFichier";
				email = "/EMailDest";
			}
			else
			if ( (fun = (DomRecord)msg.getFirst("Requete/EnvoiCertificat")) != null && DelegateRec.isTouched(fun))
			{
				ruleName = "EnvoiCertificat";
				attachName = "/Fichier";
				fileName = "NomFichierCertificat";
				innerFile = "NomFichierClePrivee";
				email = "/EMailDest";
			}
			else
			if ( (fun = (DomRecord)msg.getFirst("Requete/StockeCertificat")) != null && DelegateRec.isTouched(fun))
			{
				ruleName = "StockeCertificat";
				attachName = "";
				fileName = "NomFichierCertificat";
				innerFile = "NomFichierClePrivee";
				email = "/EMailDest";
			}

			if (ruleName != null)
			{
				// Set the Email destination to the connection end point...
				msg.put("Requete/"+ruleName+email, ci.getProperty("endPoint"));

				// Walk the file list, and add the file content after the fileName element.
				// A second pass handles the private key file when there is one.
				for (int loop = 0; loop < 2; loop++)
				{
					if (loop > 0)
					{
						if (innerFile == null)
							break;

						fileName = innerFile;
						innerFile = null;
					}

					DomElement[] file = null;
					if ((file = (DomElement[]) msg.get("Requete/"+ruleName+attachName)) != null)
					{
						int i = 0;
						try
						{
		 					for (i = 0; i < file.length; i++)
							{
								file = (DomElement[]) msg.get("Requete/"+ruleName+attachName);
								if (DelegateRec.isTouched((DomRecord)file[i]))
								{
									DomMappedRecord mfr = (DomMappedRecord)file[i];
									DomIndexedRecord ifr = DelegateRec.createIndexedRecord(DelegateRec.getRaw(mfr));

									for (int isz = ifr.size(), j = 0; j < isz; j++)
									{
										DomData fdd = (DomData)ifr.get(j);

										if (fileName.equals(fdd.getElementName()))
										{
											// Load the file content...
											String name = (String)fdd.getValue();
											if ( name != null && name.trim().length() != 0)
											{
												String content = new String(FileContent.getContent(name), "ISO-8859-1");

												// URL-encode the content...
												content = URLEncoder.encode(content, "ISO-8859-1");

												// Insert the content right after the fileName element,
												// or append it when the fileName element is the last one.
												DomData cf = null;
												if (j == (isz-1))
													cf = mfr.addData("ContenuFichier");
												else
													cf = ifr.addData(j+1, "ContenuFichier");
												cf.setValue(content);

												// In case we produce an empty file, signal it with an attribute..
												if (content.length() == 0)
												cf.setAttribute("vide", "true");
											}
											break;
										}
									}
								}
							}
						}
						catch (Throwable x)
						{
							x.printStackTrace();
							IllegalArgumentException iax = new IllegalArgumentException(x.toString());
							iax.initCause(x);
							throw iax;
						}
					}
				}
			}
		}

        dmd.setAssembler((String)dmd.remove("xmd-original-assembler"));
        Object result = in.assemble();
        dmd.put("xmd-connection-info", ci);
		return result;
	}

	/**
	 * Writes the file contents received in the response to the tmp folder,
	 * then parses the data with the original parser.
	 *
	 * @param in		The data to parse (byte[] or String).
	 *
	 * @param out		The record to fill from <i>in</i>.
	 *
	 * @return		Always true.
	 */
	public
	boolean parse(Object in, DomRecord out, Properties rdrProperties) throws MissingResourceException, ParseException
	{
        DomMetaData dmd = out.getMetaData();
        ConnectionInfo ci = (ConnectionInfo)dmd.get("xmd-connection-info");

        DomMappedRecord msg = null;
        if (out instanceof DomIndexedRecord)
            msg = DelegateRec.createMappedRecord(DelegateRec.getRaw(out));
        else
            msg = (DomMappedRecord)out;

		// Do the file extraction...
		DomElement[] file = (DomElement[])msg.get("Reponse/ResultatReception/Fichier");
		if (file != null)
		{
			int i = 0;
			while (i < file.length)
				try
				{
					DomMappedRecord mfr = (DomMappedRecord)file[i];
					String content = (String)mfr.getFirstValue("ContenuFichier");
					if (content == null)
						break;

					String name = (String)mfr.getFirstValue("NomFichier");
					File dir = new File(System.getProperty("zenvizo.base") + File.separator +"tmp");
					File f = new File(System.getProperty("zenvizo.base") + File.separator +"tmp"+ File.separator + name);
					if (!isInside(dir, f))
						throw new IOException("Invalid file name: " + name);

					// Remove the content from the record
					mfr.remove("ContenuFichier");

					// Decode the URL-encoded content and write it to the file...
					content = URLDecoder.decode(content, "ISO-8859-1");
					byte[] fc = content.getBytes("ISO-8859-1");
					FileOutputStream out1 = new FileOutputStream(f);
					out1.write(fc);
					out1.close();

					i++;
				}
				catch (Exception x)
				{
					throw (ParseException)(new ParseException(x.toString(), i)).initCause(x);
				}
		}

        dmd.setParser((String)dmd.remove("xmd-original-parser"));
        if (in instanceof byte[])
            out.parse((byte[])in);
        else
            out.parse((String)in);
        return true;
	}

	private static boolean isInside(File dir, File f) throws IOException
	{
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		return f.getCanonicalPath().startsWith(base);
	}
}
