package zenvizo.connector;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.resource.ResourceException;

import zenvizo.acp.client.AplkException;
import zenvizo.acp.client.AplkMess;
import zenvizo.acp.client.AplkService;
import zenvizo.acp.client.AplkSession;
import zenvizo.connector.cci.TerminalDefine;
import zenvizo.util.URLParser;

/** This class is used to build JB3 Records by getting a screen
 * description from a Terminal Gateway.
 * It uses the AplkSession to perform the action.
 **/
class TerminalGatewayRecordDescription implements TerminalDefine, Cloneable
{
	// constants used by GateWay content
	private static final String BLINK = "BLINK";
	private static final String REVERSE = "REVERSE";
	private static final String UNDERLINE = "UNDERLINE";
	private static final String INVISIBLE = "INVISIBLE";
	private static final String BLUE = "BLUE";
	private static final String RED = "RED";
	private static final String PINK = "PINK";
	private static final String GREEN = "GREEN";
	private static final String TURQUOISE = "TURQUOISE";
	private static final String YELLOW = "YELLOW";
	private static final String WHITE = "WHITE";
	private static final String DIM = "DIM";
	private static final String BRIGHT = "BRIGHT";
	private static final String BLACK = "BLACK";
	private static final String BG_BLACK = "BG_black";
	private static final String BG_BLUE = "BG_blue";
	private static final String BG_RED = "BG_red";
	private static final String BG_PINK = "BG_pink";
	private static final String BG_GREEN = "BG_green";
	private static final String BG_TURQUOISE = "BG_turquoise";
	private static final String BG_YELLOW = "BG_yellow";
	private static final String BG_WHITE = "BG_white";
	private static final String ALPHA = "ALPHA";
	private static final String ALPHANUM = "ALPHANUM";
	private static final String NUM = "NUM";
	private static final String SIGNED = "SIGNED";
	private static final String PROTECTED = "PROTECTED";
	private static final String AUTOSKIP = "AUTOSKIP";
	private static final String MANDATORY = "MANDATORY";
	private static final String FILLED = "FILLED";
	private static final String R_JUSTIFIED = "R_JUSTIFIED";
	private static final String L_JUSTIFIED = "L_JUSTIFIED";

	// variables
	AplkSession aplkSess = null;
	String channel = null;
	
	/** Constructor: a specific AplkSession is used.
	 **/
	TerminalGatewayRecordDescription(AplkSession sess)
		throws ResourceException
	{
		if(sess != null)
			aplkSess = sess;
		else
			throw new IllegalArgumentException("AplkSession must be not null");
	}
	
	/** Constructor used by the record factory.
	 **/
	TerminalGatewayRecordDescription(String url)
		throws ResourceException
	{
		try {
			String user;
			String passwd;
			String conUrl;
			// parsing
			URLParser parser = new URLParser(url);
			if(!parser.getProtocol().equals("acp")) {
				ResourceException rex =
					new ResourceException(
						parser.getProtocol()+":Illegal protocol","-500");
				rex.setLinkedException(null);
				throw rex;
			}
			
			int i = url.lastIndexOf('/');
			try { // cutting of filename
				conUrl = url.substring(0,i);
			} catch(IndexOutOfBoundsException ex) {
				ResourceException rex = new ResourceException(
					url+":Illegal URL","-500");
				rex.setLinkedException(ex);
				throw rex;
			}
			// storage of the filename, for channel
			try {
				channel = url.substring(i+1);
			} catch(IndexOutOfBoundsException ex) {
				// nothing to do
			}
			
			// getting user identity
			user = parser.getUser();
			if(user == null || user.equals("")) {
				user = "anonymous";
				passwd = "";
			} else {
				passwd = parser.getPassword();
			}
			
			// unparsing
			parser = new URLParser(conUrl);
			StringBuffer buff = new StringBuffer();
			buff.append((parser.getProtocol())+"://"+(parser.getHost()));
			if(parser.getPort() != -1) {
				buff.append(":"+parser.getPort());
			}
			buff.append("/");
			if(parser.getFile() != null)
				buff.append(parser.getFile());
			
			aplkSess = new AplkSession(new String(buff), user, passwd);
		} catch(MalformedURLException ex) {
			ResourceException rex =
				new ResourceException(ex.getMessage(),"-500");
			rex.setLinkedException(ex);
			throw rex;
		} catch(FileNotFoundException ex) {
			ResourceException rex = 
				new ResourceException(ex.getMessage(),"-500");
			rex.setLinkedException(ex);
			throw rex;
		} catch(AplkException ex) {
			aplkSess = null;
			ResourceException rex = 
				new ResourceException(ex.getMessage(),
					Integer.toString(ex.getAplkErrno()));
			rex.setLinkedException(ex);
			throw rex;
		} catch(IOException ex) {
			aplkSess = null;
			ResourceException rex = 
				new ResourceException(ex.getMessage(),"-500");
			rex.setLinkedException(ex);
			throw rex;
		}
	}

	/** Entry point for the JB3 screen link.
	 * It is the normal entry for the normal case, i.e. unique record.
	 **/
	void fillIndexedRecord(TerminalIndexedRecord record)
		throws ResourceException
	{
		fillIndexedRecord(record,"");
	}
	
	/** Fills the record with the screen pattern read from the gateway.
	 * record cannot be null.
	 **/
	void fillIndexedRecord(
		TerminalIndexedRecord record,String pattern)
		throws ResourceException
	{
		AplkService aplkSrv = null;
		AplkMess aplkMsg = null;
		// receiving data
		String hams = null;
		String format = null;
		String screenMode = null;

		if (record == null) {
			throw new ResourceException("Can't fill a null record", "-500");
		}
		if (aplkSess == null) {
			return;
		}
		try {
			aplkMsg = new AplkMess(aplkSess);
			aplkSrv = new AplkService(aplkSess, "eam_access");
			// sending request
			aplkMsg.reset();
			if(channel == null)
				channel = "";
			aplkMsg.putData(channel, 0);
			aplkMsg.putData("TRACE_ON toto", 5);
			aplkMsg.putData("GET_PATTERN " + pattern, 6);
			aplkSrv.sendMessage(aplkMsg);
			aplkMsg.reset();

			// receiving request
			aplkSrv.receiveMessage(aplkMsg);
			// test if it a error message
			if (aplkMsg.getType() == 4) {
				throw new ResourceException((String) aplkMsg.Value(1),
					((Integer) aplkMsg.Value(0)).toString());
			}
			if (aplkMsg.getType() != 3) // don't know what to do
				return;
			// test if transfer result is ok
			if (((String) aplkMsg.Value(6)).equals("NOP"))
				return;
			if (!((String) aplkMsg.Value(6)).equals("OKS"))
				throw new ResourceException(
					"GET_PATTERN returned " + (String) aplkMsg.Value(6),
					"-500");
			// getting informations
			hams = (String) aplkMsg.Value(0);
			format = (String) aplkMsg.Value(2);
			int cursor = ((Integer) aplkMsg.Value(3)).intValue();
			screenMode = (String) aplkMsg.Value(29);
			if (screenMode != null) {
				// keep only the first word
				StringTokenizer tok = new StringTokenizer(screenMode);
				screenMode = tok.nextToken();
			}
			
			fillRecord(hams, format, cursor, screenMode, false, record);
		} catch (AplkException ex) {
			aplkSess = null;
			ResourceException rex =
				new ResourceException(
						ex.getMessage(), "" + ex.getAplkErrno());
			rex.setLinkedException(ex);
			throw rex;
		} catch (IOException ex) {
			aplkSess = null;
			ResourceException rex =
				new ResourceException(ex.getMessage(), "-500");
			rex.setLinkedException(ex);
			throw rex;
		} 
		record = null;
	}
	
	/**
	 ** fillRecord used by Link and RecordFactory
	 * @param hams
	 * @param format
	 * @param cursor
	 * @param screenMode
	 * @param fullscreen
	 * @param rout
	 ******************************************************************************/
	static void fillRecord(
		String hams, String format, int cursor,
		String screenMode, boolean fullscreen, TerminalIndexedRecord rout)
	{
		fillRecord(hams, format, cursor, screenMode, fullscreen, false, rout);
	}
	
	/**
	 ** fillRecord used to create record or update sub record
	 * @param hams
	 * @param format
	 * @param cursor
	 * @param screenMode
	 * @param fullscreen
	 * @param increase
	 * @param rout
	 ******************************************************************************/
	static void fillRecord(
		String hams, String format, int cursor,
		String screenMode, boolean fullscreen,
		boolean increase, TerminalIndexedRecord rout)
	{
		int nbFields = 0;
		int firstScreenLen = 0; // taille premier ecran, si increase = true
		int firstNbFields = 0; // nombre de champs premier ecran, si increase
		TerminalMetaData smd = null;
		if(increase) {
			// on va incrementer une section de la metadata deja existantes
			smd = (TerminalMetaData)rout.getMetaData();
		}
		if(smd == null) {
			smd = new TerminalMetaData();
			rout.setMetaData(smd);
		}

		int fldNum = 0; // peut etre different de i en cas de trou ou partiellement
						// au dessus de fullscreen
		int fldLen = 0; // length of the field, in characters
		int fldPos = 0; // position of the next field
		int nbCols = 0; // nombre de colonnes (provisoires) pour conversion
		int expectedNextPos = 0; // en mode fullscreen, prochaine position si pas
								 // de trou entre les champs

		// parsing of the format string :
		// tab separator between field description,
		// field attributes separated by "|"
		// idx:0 Number of lines
		// idx:1 Number of columns
		// idx:2 Current line (ignore)
		// idx:3 Number of fields

		// cursor position in Metadata
		if(cursor > 0)
			smd.setCursorPosition(cursor);
		
		StringTokenizer tok = new StringTokenizer(format, "\t");
		try {
			if(increase) {
				firstNbFields = smd.size();
				firstScreenLen = smd.getLines() * smd.getColumns();
				// ici, nombre de lignes a ajouter au nb deja existant
				smd.setLines(Integer.parseInt(tok.nextToken()) + smd.getLines());
				nbCols = Integer.parseInt(tok.nextToken());
			} else {
				smd.setLines(Integer.parseInt(tok.nextToken()));
				smd.setColumns(Integer.parseInt(tok.nextToken()));
				nbCols = smd.getColumns();
			}
			tok.nextToken();
			nbFields = Integer.parseInt(tok.nextToken());
		} catch(NoSuchElementException ex) { }

		// if no field, a unique one is defined, all the screen is in it.
		if(nbFields == 0)
		{
			int len = (cursor > 0) ? cursor :smd.getLines() * smd.getColumns() - firstScreenLen;
			if(hams != null && len > hams.length())
				len  = hams.length();
			int access = 1;
			// virtual field (no real screen field)
			ScreenField scfld =
				// off, type, len, access, video, bitmap
				new ScreenField(firstScreenLen, 8193, len,
					access, 0, 0);

				if(rout.size() > 0  && (!increase)) {
					rout.set(0, (hams == null) ? null : hams.substring(0, len));
					smd.setField(0, scfld);
				} else {
					rout.add((hams == null) ? null : hams.substring(0, len));
					smd.setField(firstNbFields, scfld);
				}
			if(increase)
				scfld.setCharSet(1);
			fldNum++;
			// sets its mode
				smd.setMode(0);
		}
		else
		{
			String sep = "|";
			int i = 0;
			if("1".equals(screenMode))
				smd.setMode(1);
			else
				smd.setMode(0);
			
			// get fields
			while(tok.hasMoreTokens())
			{
				// begin of variable
				int video = 0;
				int color = -1;
				int bgcolor = -1;
				int access = 1;
				/* Be carefull, access mode values are numbered in a wrong way
				 * 0 : NOT_CONTROLED_READ
				 * 1 : CONTROLED_READ
				 * 2 : CONTROLED_READ_WRITE
				 * 3 : CONTROLED_WRITE
				 */
				int type = 1; // SCREEN_FIELD
				int justify = 0;
				// end of variable
	
				// On determine l'espace entre le champ precedent et celui-ci.
				expectedNextPos = fldPos + fldLen;
				
				// description de champ
				String cfld = tok.nextToken();
				StringTokenizer ftok = new StringTokenizer(cfld, sep, true);
				String tmp = ftok.nextToken();
				if(!tmp.equals(sep)) {
					fldNum = Integer.parseInt(tmp);
					tmp = ftok.nextToken();
				}
				tmp = ftok.nextToken();
				if(!tmp.equals(sep))
					tmp = ftok.nextToken();
				int fldLine;
				tmp = ftok.nextToken();
				if(!tmp.equals(sep)) {
					fldLine = Integer.parseInt(tmp);
					tmp = ftok.nextToken();
				} else
					fldLine = 0;
				int fldCol;
				tmp = ftok.nextToken();
				if(!tmp.equals(sep)) {
					fldCol = Integer.parseInt(tmp);
					tmp = ftok.nextToken();
				} else
					fldCol = 0;
				tmp = ftok.nextToken();
				if(!tmp.equals(sep)) {
					fldLen = Integer.parseInt(tmp);
					tmp = ftok.nextToken();
				} else
					fldLen = 0;
				String fldType;
				tmp = ftok.nextToken();
				if(!tmp.equals(sep)) {
					fldType = new String(tmp);
					tmp = ftok.nextToken();
				} else
					fldType = new String();
				String fldVType;
				tmp = ftok.nextToken();
				if(!tmp.equals(sep)) {
					fldVType = new String(tmp);
					tmp = ftok.nextToken();
				} else {
					fldVType = new String();
				}
				String fldAttr;
				tmp = ftok.nextToken();
				if(!tmp.equals(sep)) {
					fldAttr = new String(tmp);
					tmp = ftok.nextToken();
				} else {
					fldAttr = new String();
				}
				String fldColor;
				tmp = ftok.nextToken();
				if(!tmp.equals(sep)) {
					fldColor = new String(tmp);
					tmp = ftok.nextToken();
				} else {
					fldColor = new String();
				}

				fldPos = (((fldLine-1)*nbCols)+fldCol) - 1;
				// Si mode fullscreen appele et que le champ n'est pas juste apres
				// le precedent, on cree un champ protege avec les caracteres "inter-champ",
				// et on incremente le nombre de champs.
				if(fullscreen) {
					if(fldPos > expectedNextPos) {
						type |= 0x2000;
						ScreenField scfld;
						scfld = new ScreenField(
							expectedNextPos + firstScreenLen, type,
							(fldPos - expectedNextPos), access, video, 0);
						scfld.setColor(color);
						scfld.setBgcolor(bgcolor);
						// pour modif
						if(increase)
							scfld.setCharSet(1);
						String str;
						// si hams vaut null ...
						if(hams == null)
							str = null;
						else
							if(hams.equals("")) str="";
							else {
							try { str = hams.substring(expectedNextPos, fldPos); } 
							catch(IndexOutOfBoundsException ex) { str = ""; }
						}
						// pour modif
						if((i < rout.size()) && !increase) {
							rout.set(i, str);
							smd.setField(i, scfld);
						} else {
							rout.add(str);
							smd.setField(i + firstNbFields, scfld);
						}
						fldNum++;
						i++;
					}
				}
				// copie dans le screenField si la longueur n'est pas nulle
				if(fldLen != 0)
				{
					// initialise le video.
					if(fldColor.indexOf(BLINK) != -1)
						video |= 1;
					if(fldColor.indexOf(UNDERLINE) != -1)
						video |= 4;
					if(fldColor.indexOf(INVISIBLE) != -1)
						video |= 0x20;
					if(fldColor.indexOf(REVERSE) != -1)
						video |= 2;
					if(fldColor.indexOf(DIM) != -1)
						video |= 8;
					if(fldColor.indexOf(BRIGHT) != -1)
						video |= 0x10;

					// initialise les couleurs.
					if(fldColor.indexOf(BLUE) != -1)
						color = 1;
					else if(fldColor.indexOf(RED) != -1)
						color = 2;
					else if(fldColor.indexOf(PINK) != -1)
						color = 3;
					else if(fldColor.indexOf(GREEN) != -1)
						color = 4;
					else if(fldColor.indexOf(TURQUOISE) != -1)
						color = 5;
					else if(fldColor.indexOf(YELLOW) != -1)
						color = 6;
					else if(fldColor.indexOf(WHITE) != -1)
						color = 15;

					// initialise les background color
					if(fldColor.indexOf(BG_BLUE) != -1)
						bgcolor = 1;
					else if(fldColor.indexOf(BG_RED) != -1)
						bgcolor = 2;
					else if(fldColor.indexOf(BG_PINK) != -1)
						bgcolor = 3;
					else if(fldColor.indexOf(BG_GREEN) != -1)
						bgcolor = 4;
					else if(fldColor.indexOf(BG_TURQUOISE) != -1)
						bgcolor = 5;
					else if(fldColor.indexOf(BG_YELLOW) != -1)
						bgcolor = 6;
					else if(fldColor.indexOf(BG_WHITE) != -1)
						bgcolor = 15;

					// calculates the field type
					type = 0;
					if(fldType.equals("F")) {
						type |= 0x100;
						if(fldAttr.indexOf(PROTECTED) == -1)
							access |= 2;
					}
					if(fldVType.indexOf(ALPHANUM) != -1) 
						type |= 1;
					else if(fldVType.indexOf(SIGNED) != -1)
						type |= 4;
					else if(fldVType.indexOf(NUM) != -1) 
						type |= 2;
					if(fldAttr.indexOf(PROTECTED) != -1) {
						type |= 0x2000;
					}
					if(fldAttr.indexOf(AUTOSKIP) != -1) 
						type |= 8;
					if(fldAttr.indexOf(MANDATORY) != -1) 
						type |= 0x10;
					// justification du champ a droite ou a gauche.
					if(fldAttr.indexOf(R_JUSTIFIED) != -1) 
						justify = 2;
					else if(fldAttr.indexOf(L_JUSTIFIED) != -1) 
						justify = 4;
					if(fldAttr.indexOf(FILLED) != -1)
						justify |= 1;

					ScreenField scfld =
						new ScreenField(
							fldPos + firstScreenLen,
							type, fldLen, access, video,0);
					if(justify != 0)
						scfld.setJustify(justify);
					scfld.setColor(color);
					scfld.setBgcolor(bgcolor);

					// pour modif
					if(increase)
						scfld.setCharSet(1);

					String str;
					if(hams == null) str = null;
					else if(hams.equals("")) str = ""; else
					{
						try { str = hams.substring(fldPos, fldPos + fldLen); } 
						catch(IndexOutOfBoundsException ex) { str = ""; }
					}
					// pour modif
					if((i < rout.size()) && !increase) {
						// replaces actual record
						rout.set(i, str);
						smd.setField(i, scfld);
					} else {
						// adds a new field
						rout.add(str);
						// pour modif
						smd.setField(i + firstNbFields, scfld);
					}
					i++;
				}
			}
			
			// pour modif
			// ici, dernier champ apres mode fullscreen si incomplet
			expectedNextPos = fldPos + fldLen;
			// l'ensemble de l'ecran (toute la zone de donnees...)
			fldPos = smd.getLines() * smd.getColumns() - firstScreenLen;
			
			if(fullscreen) {
				if(fldPos > expectedNextPos) {
					// creation du champ
					int video = 0;
					int color = -1;
					int bgcolor = -1;
					int type = 1;
					int access;
					if(smd.getMode() == 1) {
						type |= 0x2000;
						access = 1;
					} else {
						access = 3;
					}
					int justify = 0;
					ScreenField scfld =
						new ScreenField(
							expectedNextPos + firstScreenLen,
							type, fldPos - expectedNextPos, access, video, 0);
					scfld.setColor(color);
					scfld.setBgcolor(bgcolor);

					// pour modif
					if(increase)
						scfld.setCharSet(1);
	
					String str;
					// si hams vaut null ...
					if(hams == null)
						str = null;
					else if(hams.equals(""))
						str = "";
					else {
						try { str = hams.substring(expectedNextPos, fldPos); } 
						catch(IndexOutOfBoundsException ex) { str = ""; }
					}
					// pour modif
					if((i < rout.size()) && !increase) {
						rout.set(i, str);
						smd.setField(i, scfld);
					} else {
						rout.add(str);
						// pour modif
						smd.setField(i + firstNbFields, scfld);
					}
					fldNum++;
				}
			}
		}
	}
}
