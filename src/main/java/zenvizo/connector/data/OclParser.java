package zenvizo.connector.data;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * Etapes de parsing :
 * -------------------
 * 
 * Etape   0 : Lecture d'une OclExpression
 * Etape 256 : Lecture d'un ensemble de paramètres entre ( et )
 * Etape 257 : Lecture d'un tableau de paramètres entre { et } dans les paramètres
 * Etape 258 : Lecture d'un tableau entre { et } contenu dans un tableau de paramètres
 * 
 * Particularités du parsing
 * -------------------------
 * Le parsing laisse la possibilité de paramètres avec des méthodes,
 * par exemple : getRotation(0,{45,20}). Les paramètres rencontrés sont
 * enregistrés dans une structure de données. Des tableaux de paramètres dont la
 * taille est inconnue au début de l'interpretation peuvent aussi être rencontrés,
 * ils sont enregistrés dans une autre structure de données.
 * 
 * Matrice de Parsing
 * ------------------
 * Le parsing se fait lexème par lexème. En fonction de son état courant, il traite de manière différente
 * le lexème. Tout lexème non attendu déclenche une ParseException.
 * 
 *  40 : (
 *  41 : )
 *  44 : ,
 *  61 : =
 *  62 : >
 *  60 : <
 *  33 : !
 * 123 : {
 * 125 : }
 * 
 *  word             : mot simple (pas de caractères spéciaux, espaces, etc...)
 *  sword "          : mot pouvant contenir des caractère spéciaux
 *  int              : nombre entier -> converti en String
 *  and ou AND       : opérande logique associant deux OclInstruction
 *  or  ou OR        : opérande logique associant deux OclInstruction
 */

public class OclParser {
    public final static int AND = 1;
	public final static int OR = 2;
	
	private final int ACMASK = 0x000000FF; //0000000011111111
	
	// piece of string to have to test
	private final String strTest = "=><!";
	
	// tokenizer
	private StreamTokenizer stok;
	// OCL command
	private String ocl;
	// internal state of parser
	private boolean eof = false;
	private boolean error = false;
	private int lastElement = 0;
	
	
	// ======================================================
	// Test
	// ======================================================
	public static void main(String[] args) {
		try {
			OclParser ocl = new OclParser(args[0]);
			int i = 0;
			
			while (ocl.hasMoreElements()) {
				Object o = ocl.nextElement();

				if (o instanceof OclExpression) {
					OclExpression oe = (OclExpression)o;

					System.out.println("-- TYPE ----------------");
					System.out.println("type 0 : "+Integer.toString(oe.getType(0)));
					System.out.println("type 1 : "+Integer.toString(oe.getType(1)));
					System.out.println();

					System.out.println("-- NAME ----------------");
					System.out.println("name 0 : "+(oe.getName(0)==null?"NULL":oe.getName(0)));
					System.out.println("name 1 : "+(oe.getName(1)==null?"NULL":oe.getName(1)));
					System.out.println();

					System.out.println("-- PARAMS --------------");
					System.out.println("params 0 :");

					// reconnaissance du type
					ArrayList v = null;
					Object[] obj = null;

					try {
						v = (ArrayList)oe.getParameters(0);
					} catch (ClassCastException ex1) {
						try {
							obj = (Object[])oe.getParameters(0);
						}
						catch (ClassCastException ex2) {
							System.out.println("ClassCastException : "+oe.getParameters(0).getClass().getName());
						}
					}
					if (v != null) {
						for (int k = 0 ; k < v.size() ; k++) {
							System.out.print("\tparams 0["+k+"] (");
							try {
								System.out.println(v.get(k).getClass().getName()+") : "+v.get(k).toString());
								Object[] oo = (Object[])v.get(k);
								try {
									System.out.println("\t\tstring : "+(String)oo[0]);
								}
								catch (ClassCastException ex1) {
									System.out.println("\t\tpos : "+((Integer)oo[0]).intValue());
								}
								try {
									System.out.println("\t\tpos : "+((Integer)oo[1]).intValue());
								}
								catch (ClassCastException ex1) {
									System.out.println("\t\tstring : "+(String)oo[1]);
								}
							} catch (NullPointerException ex) {
								System.out.println("NULL) : NULL");
							}
						}
					}
					else if (obj != null) {
						for (int k = 0 ; k < obj.length ; k++) {
							Object oo = obj[k];
							try {
								System.out.println("\t\tstring : "+(String)oo);
							}
							catch (ClassCastException ex1) {
								try {
									System.out.println("\t\tinteger : "+((Integer)oo).intValue());
								}
								catch (ClassCastException ex2) {
									System.out.println("\t\tobject ("+oo.getClass().getName()+") : "+oo.toString());
								}
							}
						}
					}
					else
						System.out.println("\tNULL");
					System.out.println("params 1 :");
					v = (ArrayList)oe.getParameters(1);
					if (v != null) {
						for (int k = 0 ; k < v.size() ; k++) {
							System.out.print("\tparams 1["+k+"] (");
							try {
								System.out.println(v.get(k).getClass().getName()+") : "+v.get(k).toString());
							} catch (NullPointerException ex) {
								System.out.println("NULL) : NULL");
							}
						}
					}
					else
						System.out.println("\tNULL");
					System.out.println();
					System.out.println("-- TEST ---------------");
					System.out.println("test : "+Integer.toString(oe.getTest()));
					System.out.println();
					System.out.println("-- OE    --------------");
					System.out.println("OE : "+oe.toString());
				}
				else {
					System.out.println(o.getClass().getName()+" "+o);
				}
				i++;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	// ======================================================
	// Constructeur
	// ======================================================


	/** initialize the tokenizer
	 */

	public OclParser(String text) {
		ocl = text;
		stok = new StreamTokenizer(new StringReader(ocl));
	}


	// ======================================================
	// Interface
	// ======================================================


	/** Indique s'il reste une instruction Ocl à traiter.
	 *
	 */

	public boolean hasMoreElements() {
		return !eof;
	}


	/** Retourne la prochaine instruction Ocl.
	 * Le parsing commence au sein de cette méthode.
	 * Renvoie soit une OclExpression, soit un Integer (operateur AND ou OR entre 2 OclExpression).
	 *
	 * @return OclExpression or Integer value
	 */

	public Object nextElement() throws NoSuchElementException, ParseException {

		// init
		int opnum = -1;
		int test = 0;
		int stage = 0;
		int last = 0;

		// init des parametres
		// intermediate buffer
		OclExpression expr = null;
		ArrayList param = null;
		ArrayList paramOfArray = null; // array of param in parameters
		ArrayList arrayMember = null;
		boolean arrayOfNum = false;
		boolean arrayOfStr = false;

		boolean paramNum = false;
		boolean paramStr = false;


		// --- POSSIBLES ERREURS
		// ---------------------
		if (eof) {
			throw new NoSuchElementException();
		}
		if (error) {
			throw new ParseException(ocl, stok.lineno());
		}

		// traitement
		// -----------
		try {
			while (stok.nextToken() != StreamTokenizer.TT_EOF) {
				switch (stok.ttype) {
					// --- MOT(S) RESERVE(S)
					// -----------------------
					case StreamTokenizer.TT_WORD :

						if ((stage == 0) && (opnum != 1) && (test != 1)) {
							// and
							if ((stok.sval.equals("and")) || (stok.sval.equals("AND"))) {
								if ((opnum == -1) && (lastElement != 2)) {
									lastElement = 2;
									return new Integer(AND);
								}
								else throw new ParseException(stok.sval,0);
							// or
							} else if ((stok.sval.equals("or")) || (stok.sval.equals("OR"))) {
								if ((opnum == -1) && (lastElement != 2)) {
									lastElement = 2;
									return new Integer(OR);
								}
								else throw new ParseException(stok.sval,0);	
							} else {
								// on incrémente opnum
								opnum++;
								
								if (opnum == 0) {
									// si le dernier élément sauvegardé vaut 1 -> erreur
									if (lastElement == 1) 
										throw new ParseException(stok.sval,0);
									else
										expr = new OclExpression();
								}
								int point = stok.sval.indexOf('.');
								if (point < 0) {
									expr.name[opnum] = stok.sval;
								}
								else {
									expr.target[opnum] = stok.sval.substring(0,point);
									int start = ++point;
									try {
										point = stok.sval.indexOf('.',start);
										expr.subTarget[opnum] = stok.sval.substring(start, point);
										point++;
										expr.name[opnum] = stok.sval.substring(point);
									}
									catch (Throwable t) {
										expr.name[opnum] = stok.sval.substring(start);
									}
								}
								expr.type[opnum] = 1;
	
								// OclInstruction complète + nouvelle OclInstruction (ou pas) ?
								if ((opnum == 1) && (isComplete() == true)) {
									if (expr.isValid() == true) {
										expr.test = test;
										lastElement = 1;
										return expr;
	
									} else {
										throw new ParseException(expr.toString(),0);
									}
								}
							}
						} 
						else {
							throw new ParseException(stok.sval,0);
						}
						break;
	
	
					// --- NOMBRE
					// --------------------
					case StreamTokenizer.TT_NUMBER :
						stok.sval = Integer.toString((int)stok.nval); // no break !!!
					case '\"' : // --- MOT/TEXTE
						if (test == 1) throw new ParseException(stok.sval,0);
	
						if ((stage/256) == 0) {
							// l'étape 0 est le seul endroit où peut se trouver un nom
	
							if (opnum == 1) {
								throw new ParseException(stok.sval,0);
							} else {
								opnum++;
	
								if (opnum == 0) {
									// si le dernier élément sauvegardé était une OclExpression -> erreur
									if (lastElement == 1)
										throw new ParseException(stok.sval,0);
									else
										expr = new OclExpression();
								}
								if (stok.ttype == StreamTokenizer.TT_NUMBER) {
									expr.name[opnum] = Integer.toString((int)stok.nval);
									expr.type[opnum] = 4;
	
								} else {
									expr.name[opnum] = stok.sval;
									expr.type[opnum] = 3;
								}
	
								// OclInstruction complète + nouvelle OclInstruction (ou pas) ?
								if ((opnum == 1) && (isComplete() == true)) {
									//  teste la validité de la OclExpression
									expr.test = test;
									if (expr.isValid() == true) {
										lastElement = 1;
										return expr;
									} else {
										throw new ParseException(expr.toString(),0);
									}
								}
							}
						} else {
							switch (stage&0x000000FF) {
	
							// ---------------------------------
							// --- Stage de type PARAMETRE ( ) ---
							// ---------------------------------
							case 0 :
							case 1 :
	
								if (stok.ttype == StreamTokenizer.TT_NUMBER) {
									if (paramOfArray != null && (stage&0x000000FF) == 0) {
										paramOfArray.add(new Integer((int)stok.nval));
									}
									else {
										param.add(new Integer((int)stok.nval));
										paramNum = true;
									}
								}
								else {
									if (paramOfArray != null && (stage&0x000000FF) == 0) {
										paramOfArray.add(stok.sval);
									}
									else {
										param.add(stok.sval);
										paramStr = true;
									}
								}
								break;
		
							// ---------------------------------
							// --- Stage de type TABLEAU { } ---
							// ---------------------------------
							default :
								if (stok.ttype == StreamTokenizer.TT_NUMBER) {
									arrayMember.add(new Integer((int)stok.nval));
									arrayOfNum = true;
								}
								else {
									arrayMember.add(stok.sval);
									arrayOfStr = true;
								}
							}
						}
						break;
	
					// --- PARENTHESE
					// --------------------
					case '(' :
						if ((stage != 0) || (expr == null) || (test == 1))
							throw new ParseException("(",0);
						
						if ((opnum == 0) && (expr.type[opnum] == 2)) {
							throw new ParseException("(",0);
						}

						// entree stage = PARAMETRE
						stage+=256;
						param = new ArrayList(); // use array as temporary stokage

						// Mise à jour du type
						expr.type[opnum] = 2;
						break;
					case ')' :
						if ((stage/256) == 0) throw new ParseException(")",0);
						if (last == ',') throw new ParseException(")",0);
						
						// sortie de stage
						if (paramOfArray != null) {
							expr.params[opnum] = paramOfArray;
						}
						else if (expr.params[opnum] == null && param.size() > 0) {
							if (param.size() == 1) {
								expr.params[opnum] = param.get(0);
							}
							else {
								expr.params[opnum] = param;
							}
						}

						// check si la OclExpression est complète
						if (expr.name[1] != null) {
							expr.test = test;
							if (expr.isValid() == true) {
								lastElement = 1;
								isComplete();
								return expr;
							} else throw new ParseException(expr.toString(),0);
						}

						// réinitialisation, toute donnée a été récupérée
						paramNum = false;
						paramStr = false;
						param = null;
						paramOfArray = null;
						stage-=256;
						break;
	
					// --- CROCHET
					// -------------
					case '{' :
						if (((stage/256) == 0)||(stage&0x000000FF) == 2) throw new ParseException("{",0);
						if (!(last == ',' || last == '(' || last== '{'))
							throw new ParseException("{",0);
	
						stage++;
	
						if ((stage&0x000000FF) == 1) {
							if (param.size() > 0 && paramOfArray == null) {
								// transfert des anciens param dans leur nouvelle destination
								paramOfArray = (ArrayList)param.clone();
								param.clear();

							}
							paramNum = false;
							paramStr = false;
						}
						else {
							arrayMember = new ArrayList();
							arrayOfNum = false;
							arrayOfStr = false;
						}
						break;
					case '}' :
						// array receiving parameters
						if ((stage&0x000000FF) == 0) {
							throw new ParseException("}",0);
						}
						if (last == ',' || last == '{') {
							throw new ParseException("}",0);
						}

						if ((stage&0x000000FF) == 2) {
							// array of array
							int size = 0;
							if (arrayMember == null || (size = arrayMember.size()) == 0) {
								throw new ParseException("}",0);
							}
							int[] iar = null;
							String[] sar = null;
							Object[] mix = null;
							Object par = null;

							if (arrayOfNum) {
								if (arrayOfStr) {
									mix = new Object[size];
									par = mix;
								}
								else {
									iar = new int[size];
									par = iar;
								}
							}
							else if (arrayOfStr) {
									sar = new String[size];
									par = sar;
							}
							else  // array must be not empty
								throw new ParseException("}",0);
							for (int i = 0 ; i < size ; i++) {
								if (iar != null) {
									iar[i] = ((Integer)arrayMember.get(i)).intValue();
								}
								else {
									if (sar != null) {
										sar[i] = (String)arrayMember.get(i);
									}
									else {
										if (mix != null) {
											mix[i] = arrayMember.get(i);
										}
									}
								}
							}
							param.add(par);
							arrayMember = null;
							arrayOfNum = false;
							arrayOfStr = false;
						}
						else {
							// array normal
							int size = param.size();
							if (paramNum) {
								if (paramStr) {
									expr.params[opnum] = new Object[size];
									for (int i = 0 ; i < size ; i++) {
										((Object[])expr.params[opnum])[i] = param.get(i);
									}
								}
								else {
									expr.params[opnum] = new int[size];
									for (int i = 0 ; i < size ; i++) {
										((int[])expr.params[opnum])[i] = ((Integer)param.get(i)).intValue();
									}
								}
							}
							else {
								if (paramStr) {
									expr.params[opnum] = new String[size];
									for (int i = 0 ; i < size ; i++) {
										((String[])expr.params[opnum])[i] = (String)param.get(i);
									}
								}
								else {
									expr.params[opnum] = new Object[size];
									for (int i = 0 ; i < size ; i++) {
										((Object[])expr.params[opnum])[i] = param.get(i);
									}
								}
							}
							if (paramOfArray != null) {
								paramOfArray.add(expr.params[opnum]);
								expr.params[opnum] = null;
								param.clear();
							}
						}
						stage--;
						break;
	
					// --- SEPARATEUR
					// ----------------
					case ',' :
						if (stage == 0) throw new ParseException(",",0);
						if (last == ',' || last == '(' || last == '{' )
							throw new ParseException(",",0);
						if (last == '}' && (stage&0x000000FF) == 0) {
							if (paramOfArray == null) paramOfArray = new ArrayList();
							if (expr.params[opnum] != null) {
								paramOfArray.add(expr.params[opnum]);
								param.clear();
							}
							
						}
						break;
	
					// --- CARACTERE SPECIAUX EN PARAMETRES
					// ---------------------------------------
					case '=' :
						if (stage != 0) throw new ParseException("=",0);
						else if ((test != 0) && (strTest.indexOf(last) < 0))
							throw new ParseException("=",0);
						else if ((test != 1) && ((test % 2) > 0))
							throw new ParseException("=",0);
	
						test++;
						break;
	
					case '>' :
						if ((stage == 0) && (opnum == 0) && (test == 0)) {
							test = 4;
						} else {
							throw new ParseException(">",0);
						}
						break;
	
					case '<' :
						if ((stage == 0) && (opnum == 0) && (test == 0)) {
							test = 8;	
						} else {
							throw new ParseException("<",0);
						}
						break;
	
					case '!' :
						if ((stage == 0) && (opnum == 0) && (test == 0)) {
							test = 16;
						} else {
							throw new ParseException("!",0);
						}
						break;
	
					default:
						throw new ParseException(ocl,0);
				}
	
				last = stok.ttype;
			}
	
			// --- Fin de la ligne
			if ((stage != 0) || (opnum == 0) || (expr == null))
				throw new ParseException(ocl,-1);
			eof = true;
		}
		catch (ParseException p) {
			error = true;
			throw p;
		}
		catch (Throwable t) {
			error = true;
			throw new ParseException(t.getMessage(),0);
		}
		
		
	
	
		// OclInstruction complète
		if (expr != null) {
			expr.test = test;
			if (expr.isValid() != true) {
				throw new ParseException(expr.toString(),-1);
			}
		}
		lastElement = 1;
		return expr;
	}


	// ======================================================
	// Methodes privees
	// ======================================================


	/** Indique si on a fini de contruire la OclInstruction.
	 *
	 * <p><b>Explication :</b></p>
	 * Lors de la lecture du second &quot;nom&quot; il n'est pas possible d'affirmer
	 * que la OclInstruction est complete, des parametres peuvent encore suivre.
	 * Le lexeme suivant est lu puis remis en place : la OclInstruction est
	 * complete sauf s'il s'agit du caractere '('. En fin de texte, eof est positionne.
	 *
	 * @return true si la OclInstruction est complete
	 */

	private boolean isComplete() throws ParseException {
		try {
			// lecture du lexeme suivant
			stok.nextToken();

			// conclusion
			if (stok.ttype == StreamTokenizer.TT_EOF) {
				eof = true;
				return true;
			} else if (stok.ttype == '(') {
				// la suite sera des parametres
				stok.pushBack();
				return false;
			} 
			else {
				// remise en position et conclusion sur l'existence d'une autre OclExpression
				stok.pushBack();
				return true;
			}
		} catch (IOException iox) {
			throw new ParseException(stok.sval,-1);
		}
	}
}
