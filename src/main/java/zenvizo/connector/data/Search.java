package zenvizo.connector.data;

import java.io.PrintWriter;
import java.util.ArrayList;

import zenvizo.connector.convert.BytesHash;
import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.StringParser;

/**
 * Search objects.
 *
 */
public class Search {

    boolean _debug_ = false;
    boolean _reduceDebug_ = false;
    static final int LEFT = 0;
    static final int RIGHT = 1;
    
    PrintWriter debugWriter;
    PrintWriter logWriter;

    BytesHash bytesHash = new BytesHash();
    
    public void setDebugWriter(PrintWriter pw) {
    	debugWriter = pw;
    }
    
    public void setLogWriter(PrintWriter pw) {
    	logWriter = pw;
    }
    
    public void setDebug(boolean dbg) {
        _debug_ = dbg;
    }

    public void setReduceDebug(boolean b) {
        _reduceDebug_ = b;
    }
    
    public boolean getReduceDebug() {
    	return _reduceDebug_;
    }

    public String computeHash(Object zone,
                            char[] screen,
                            int[][] fld
                            ) {
        String whole;

        if ((_debug_) && (!_reduceDebug_)) {
            whole = new String(screen);
            debugWriter.println("<data-search> computeHash : in :");
            printTrace(whole.replace('\u0000', '.'));
            debugWriter.println("</data-search>");
            
            if (fld != null) {
                for (int i=0;i<fld.length;i++) {
                    debugWriter.println("<data-search>compute hash field "+i+" "+fld[i][0]+":"+fld[i][1]+"</data-search>");
                }
            }
        }

        int iter = 0;
        int pos = 0;
        int len = 0;

        if (zone instanceof int[]) {
            iter = 1;
        } else if (zone instanceof ArrayList) {
            iter = ((ArrayList)zone).size();
        } else if (zone instanceof Object[]) {
            iter = ((Object[])zone).length;
        }
        byte buf[] = new byte[screen.length*2];
        for (int i=0;i<buf.length;i++) buf[i] = 0;
        for (int i=0;i<iter;i++) {
            if (zone instanceof int[]) {
                pos = ((int[])zone)[0];
                len = ((int[])zone)[1];
            } else if (zone instanceof ArrayList) {
                pos = ((int[])(((ArrayList)zone).get(i)))[0];
                len = ((int[])(((ArrayList)zone).get(i)))[1];
            } else if (zone instanceof Object[]) {
                pos = ((int[])(((Object[])zone)[i]))[0];
                len = ((int[])(((Object[])zone)[i]))[1];
            }
            
            if ((_debug_) && (!_reduceDebug_)) {
            	debugWriter.println("<data-search>compute hash zone "+i+" "+pos+":"+len+"</data-search>");
            }
            int l=0;
            for (int k=0;k<len;k++) {
				if ((pos+k)<screen.length) {
					buf[(pos+k)*2] = (byte)(screen[pos+k]>>8);
					buf[(pos+k)*2+1] = (byte)(screen[pos+k]);
				} else {
					// past the end of the screen: wrap around to its start
					buf[(l)*2] = (byte)(screen[l]>>8);
					buf[(l)*2+1] = (byte)(screen[l]);
					l++;
				}
			}
        }
        return (String)bytesHash.convert(buf,null);
    }

    public int searchString(int testType,
                            OclExpression ocl,
                            Object data
                            ) {
        String whole = null;
        if (data instanceof String) {
            whole = (String)data;
        } else if (data instanceof char[]) {
            whole = new String((char[])data);
        } else if (data instanceof byte[]) {
            whole = new String((byte[])data);
        }

        if (_debug_) {
            debugWriter.println("<data-search>searchString in :");
            printTrace(whole.replace('\u0000', '.'));
            debugWriter.println("</data-search>");
        }
        if (whole == null) return -1;
        
        int idx = -1;
        int compte = 0;
        int iter = 0;
        String str = null;
        boolean[] t;
        Object zone = ocl.getParameters(0);
        int testOp = ocl.getTest();
        int testValue;
        try {
			testValue = Integer.parseInt(ocl.getName(1));
		} catch(Exception e) {
			testValue = 0;
		}
        if (zone instanceof String) {
            iter = 1;
        } else if (zone instanceof ArrayList) {
            iter = ((ArrayList)zone).size();
        } else if (zone instanceof Object[]) {
            iter = ((Object[])zone).length;
        }
        t = new boolean[iter];
        for (int i=0;i<iter;i++) {
            t[i] = false;
            if (zone instanceof String) {
                str = (String)zone;
            } else if (zone instanceof ArrayList) {
                str = (String)((ArrayList)zone).get(i);
            } else if (zone instanceof Object[]) {
                str = (String)((Object[])zone)[i];
            }
            if (testType==18) {
				idx = whole.startsWith(str)?0:-1;
            } else if (testType==19) {
				idx = whole.endsWith(str)?0:-1;
            } else if (testType==20) {
				idx = whole.equals(str)?0:-1;
            } else 
				idx = whole.indexOf(str);
            if (_debug_) {
                debugWriter.println("\tsearch string \""+str+"\" : idx="+idx);
            }
            if (idx!=-1) {
                if (testType==8
                	|| testType==14
                	|| testType==18
                	|| testType==19
                	|| testType==20) {
                    if (testOp!=2) return i;
                    else return -1;
                } else {
                    if (testOp!=2) {
						compte++;
					} else {
						t[i] = true;
					}
                }
            } else {
                if ((testType==9)
                	|| (testType==15)) {
                    if (testOp!=2) return -1;
                }
            }
        }
        if (testType==8
        	|| testType==14
        	|| testType==18
        	|| testType==19
        	|| testType==20) {
            return (testOp==2) ? 0 : -1;
        } else {
            if (testOp==2) {
                boolean b=false;
                int j=0;
                for (int i=0;!b && i<iter;i++) {
                    if (t[i]) {
						j++;
					}
                }
                if (j==iter) return 0;// test when all are found
                for (int i=0;!b && i<iter;i++) {
                    if (t[i]==false) {
						return (i+1)*-1; // test when string not found
					}
                }
                return -123456;
            } else {
				return (compte==iter)?0:-1;
			}
        }
    }
	
	public int isXml(int testType,
                            OclExpression ocl,
                            Object data
                            ) {
        String whole = null;
        if (data instanceof String) {
            whole = (String)data;
        } else if (data instanceof char[]) {
            whole = new String((char[])data);
        } else if (data instanceof byte[]) {
            whole = new String((byte[])data);
        }
        if ((_debug_) && (!_reduceDebug_)) {
			debugWriter.println("<data-search>isXml in :");
            debugWriter.println(whole.replace('\u0000', '.'));
            debugWriter.println("</data-search>");
        }
        int testOp = ocl.getTest();
        if (whole == null) {
			return (testOp==2?0:-1);
		}
        try {
			DomMappedRecord xml = DelegateRec.createMappedRecord();
			xml.parse(whole);
			return (testOp==2?-1:0);
		} catch(Throwable t) {
			return (testOp==2?0:-1);
		}
    }

    public int xpath(int testType,
                            OclExpression ocl,
                            Object data
                            ) {
        String whole = null;
        if (data instanceof String) {
            whole = (String)data;
        } else if (data instanceof char[]) {
            whole = new String((char[])data);
        } else if (data instanceof byte[]) {
            whole = new String((byte[])data);
        }
        Object zone = ocl.getParameters(0);
        int testOp = ocl.getTest();
        int testValue;
        try {
			testValue = Integer.parseInt(ocl.getName(1));
		} catch(Exception e) {
			testValue = 0;
		}
        int iter = 0;
        if (zone instanceof String) {
            iter = 1;
        } else if (zone instanceof ArrayList) {
            iter = ((ArrayList)zone).size();
        } else if (zone instanceof Object[]) {
            iter = ((Object[])zone).length;
        }

        if ((_debug_) && (!_reduceDebug_)) {
			debugWriter.println("<data-search>xpath ("+testOp+"/"+testValue+") in :");
            debugWriter.println(whole.replace('\u0000', '.'));
            debugWriter.println("</data-search>");
        }

        if (whole == null) {
			return (testOp==2?0:-1);
		}
        try {
			DomMappedRecord xml = DelegateRec.createMappedRecord();
			xml.parse(whole);
			String str = null;
			boolean[] t = new boolean[iter];
			for (int i=0;i<iter;i++) {
				t[i] = false;
				if (zone instanceof String) {
					str = (String)zone;
				} else if (zone instanceof ArrayList) {
					str = (String)((ArrayList)zone).get(i);
				} else if (zone instanceof Object[]) {
					str = (String)((Object[])zone)[i];
				}
				
				if (_debug_) debugWriter.println("\tsearch xpath \""+str+"\"");
				Object res = xml.get(str);
				if (_debug_) debugWriter.println("\tres xpath="+res);
				if (res!=null) return (testOp==2?-1:i);
			}
			return (testOp==2?0:-1);
		} catch(Throwable t) {
			if (_debug_) t.printStackTrace(debugWriter);
			return (testOp==2?0:-1);
		}
    }
	
    public int searchStringAt(int testType,
                            OclExpression ocl,
                            Object data,
							int cursPos
                            ) {
        String whole = null;
        if (data instanceof String) {
            whole = (String)data;
        } else if (data instanceof char[]) {
            whole = new String((char[])data);
        } else if (data instanceof byte[]) {
            whole = new String((byte[])data);
        }
        if ((_debug_) && (!_reduceDebug_)) {
			debugWriter.println("<data-search>searchStringAt in :");
            printTrace(whole.replace('\u0000', '.'));
            debugWriter.println("</data-search>");
        }
        if (whole == null) return -1;
        
        int idx = -1;
        int iter = 0;
        int pos = 0;
        String str = null;
        boolean[] t;
        Object zone = ocl.getParameters(0);
        int testOp = ocl.getTest();
        int testValue;
        try {
			testValue = Integer.parseInt(ocl.getName(1));
		} catch(Exception e) {
			testValue = 0;
		}
        if (zone instanceof ArrayList) {
        	Object o = ((ArrayList)zone).get(0);
        	if (o instanceof Object[])	iter = ((ArrayList)zone).size();
        	else iter = 1;
        } else if (zone instanceof Object[]) {
        	Object o = ((Object[])zone)[0];
        	if (o instanceof Object[])	iter = ((Object[])zone).length;
        	else iter = 1;
        }
        t = new boolean[iter];
        for (int i=0;i<iter;i++) {
            t[i] = false;
            if (zone instanceof ArrayList) {
            	Object o = ((ArrayList)zone).get(i);
            	if (o instanceof Object[]) {
            		pos = ((Integer)(((Object[])o)[0])).intValue();
            		str = (String)((Object[])o)[1];
            	} else if (o instanceof Integer) {
            		pos = ((Integer)o).intValue();
					str = (String)((ArrayList)zone).get(i+1);
            	}
            } else if (zone instanceof Object[]) {
            	Object o = ((Object[])zone)[i];
            	if (o instanceof Object[]) {
            		pos = ((Integer)(((Object[])o)[0])).intValue();
            		str = (String)((Object[])o)[1];
            	} else if (o instanceof Integer) {
            		pos = ((Integer)o).intValue();
					str = (String)((Object[])zone)[i+1];
            	}
            }
			// an empty string tests the cursor position instead
			if (str.length()!=0) idx = whole.indexOf(str,pos);
			else idx = (cursPos==pos)?pos:-1;

            if (_debug_) {
				if (str.length()!=0) {
					debugWriter.print("\tsearch string \""+str+"\" at "+pos+" : idx="+idx);
					int rp;
					if (idx==-1 && (rp=whole.indexOf(str))!=-1) {
						debugWriter.print(" (found at "+rp+")");
					}

				} else {
					debugWriter.print("\tsearch cursor ("+cursPos+") at "+pos+" : idx="+idx);
				}
				debugWriter.println();
            }
            if (idx==pos) {
                if (testType==10
                	|| testType==16) {
                    if (testOp!=2) return i;
                    else return -1;
                } else {
                	if (testOp==2) {
						t[i] = true;
					}
                }
            } else {
                if ((testType==11)
                	|| (testType==17)) {
                    if (testOp!=2) return (i+1)*-1;
                }
            }
        }
        if (testType==10
        	|| testType==16) {
            return (testOp==2) ? 0 : -1;
        } else {
            if (testOp==2) {
                boolean b=false;
                int j=0;
                for (int i=0;!b && i<iter;i++) {
                    if (t[i]) {
						j++;
					}
                }
                if (j==iter) return 0;// test when all are found
                for (int i=0;!b && i<iter;i++) {
                    if (t[i]==false) {
						return (i+1)*-1; // test when string not found
					}
                }
                return -123456;
            } else {
				return 0;
			}
        }
    }
	
	public int searchStringInFieldAt(int testType,
                            OclExpression ocl,
                            Object data,
							int cursPos
                            ) {
        String whole = null;
        if (data instanceof String) {
            whole = (String)data;
        } else if (data instanceof char[]) {
            whole = new String((char[])data);
        } else if (data instanceof byte[]) {
            whole = new String((byte[])data);
        }
        if ((_debug_) && (!_reduceDebug_)) {
			debugWriter.println("<data-search>searchStringInFieldAt in :");
            debugWriter.println(whole);
            debugWriter.println("</data-search>");
        }
        if (whole == null) return -1;
        
        int idx = -1;
        int iter = 0;
        int pos = 0;
        String str = null;
        String sep = null;
        boolean[] t;
        Object zone = ocl.getParameters(0);
        int testOp = ocl.getTest();
        int testValue;
        try {
			testValue = Integer.parseInt(ocl.getName(1));
		} catch(Exception e) {
			testValue = 0;
		}
        if (zone instanceof ArrayList) {
        	Object o = ((ArrayList)zone).get(0);
        	if (o instanceof Object[])	iter = ((ArrayList)zone).size();
        	else iter = 1;
        } else if (zone instanceof Object[]) {
        	Object o = ((Object[])zone)[0];
        	if (o instanceof Object[])	iter = ((Object[])zone).length;
        	else iter = 1;
        }
        t = new boolean[iter];
        for (int i=0;i<iter;i++) {
			pos = 0;
			idx = -1;
            t[i] = false;
            if (zone instanceof ArrayList) {
            	Object o = ((ArrayList)zone).get(i);
            	if (o instanceof Object[]) {
            		pos = ((Integer)(((Object[])o)[0])).intValue();
            		str = (String)((Object[])o)[1];
            		sep = (String)((Object[])o)[2];
            	} else if (o instanceof Integer) {
            		pos = ((Integer)o).intValue();
					str = (String)((ArrayList)zone).get(i+1);
					sep = (String)((ArrayList)zone).get(i+2);
            	}
            } else if (zone instanceof Object[]) {
            	Object o = ((Object[])zone)[i];
            	if (o instanceof Object[]) {
            		pos = ((Integer)(((Object[])o)[0])).intValue();
            		str = (String)((Object[])o)[1];
            		sep = (String)((Object[])o)[2];
            	} else if (o instanceof Integer) {
            		pos = ((Integer)o).intValue();
					str = (String)((Object[])zone)[i+1];
					sep = (String)((Object[])zone)[i+2];
            	}
            }
			
			if (_debug_) {
				if (pos==0) {
					debugWriter.println("\tsearch string \""+str+"\" in any fields with separator '"+sep+"'");
				} else {
					debugWriter.println("\tsearch string \""+str+"\" in "+pos+"th fields with separator '"+sep+"'");
				}
			}
			// pos 0 searches every field, otherwise only the pos-th one (1-based)
			StringParser sp = new StringParser(whole,sep);
			boolean f=false;
			int j=1;
			while (sp.hasMoreTokens()) {
				String s = sp.nextToken();
				if (_debug_) {
					debugWriter.print("\tfield "+j+" ["+s+"]");
				}
				if (j==pos || pos==0) {
					int x=-1;
					switch (testType) {
					case 21:
					case 25:
						x = s.indexOf(str);
						break;
					case 22:
					case 26:
						x = s.equals(str)?0:-1;
						break;
					case 23:
					case 27:
						x = s.startsWith(str)?0:-1;
						break;
					case 24:
					case 28:
						x = s.endsWith(str)?0:-1;
						break;
					}
					if (_debug_) {
						debugWriter.println(" search="+((x==0)?"found":"not found"));
					}
					if (x>=0) {
						f=true;
						idx = j;
						break;
					}
				}
				if (_debug_) {
					debugWriter.println();
				}
				if (pos!=0 && j>=pos) break;
				j++;
			}
			
			
            if ((pos>0 && idx==pos)||(pos==0 && f==true)) {
                if (testType==21
				 || testType==22
				 || testType==23
				 || testType==24) {
                    if (testOp!=2) return i;
                    else return -1;
                } else {
                	if (testOp==2) {
						t[i] = true;
					}
                }
            } else {
                if ((testType==25)
				 || (testType==26)
				 || (testType==27)
				 || (testType==28)) {
                    if (testOp!=2) return (i+1)*-1;
                }
            }
        }
        if (testType==21
		 || testType==22
		 || testType==23
		 || testType==24) {
            return (testOp==2) ? 0 : -1;
        } else {
            if (testOp==2) {
                boolean b=false;
                int j=0;
                for (int i=0;!b && i<iter;i++) {
                    if (t[i]) {
						j++;
					}
                }
                if (j==iter) return 0;// test when all are found
                for (int i=0;!b && i<iter;i++) {
                    if (t[i]==false) {
						return (i+1)*-1; // test when string not found
					}
                }
                return -123456;
            } else {
				return 0;
			}
        }
    }

	
    public int searchPosition(int testType,
                            Object zone,
							int cursPos
                            ) {
        if (testType==6) {
			if ((_debug_) && (!_reduceDebug_)) {
				debugWriter.println("<data-search> searchPostion at "+cursPos+"</data-search>");
			}
			
			if (zone instanceof Integer) {
				int p = ((Integer)zone).intValue();
				if (p==cursPos) return 0;
			}
			else if (zone instanceof ArrayList) {
				ArrayList al = (ArrayList)zone;
				for (int i=0;i<al.size();i++) {
					int p = ((Integer)al.get(i)).intValue();
					if (p==cursPos) return i;
				}
			}
			return -1;
		} else return 0;
    }
	
	
    public int searchLength(int testType,
                            Object zone,
							int length
                            ) {
        if (testType==5) {
			if ((_debug_) && (!_reduceDebug_)) {
				debugWriter.println("<data-search> searchLength: length="+length+"</data-search>");
			}
			if (zone instanceof Integer) {
				int p = ((Integer)zone).intValue();
				if (p==length) return 0;
			}
			else if (zone instanceof ArrayList) {
				ArrayList al = (ArrayList)zone;
				for (int i=0;i<al.size();i++) {
					int p = ((Integer)al.get(i)).intValue();
					if (p==length) return i;
				}
			}
			return -1;
		} else return 0;
    }
	
    public int searchChanges(int testType,
                            Object zone,
                            char[] screen,
							int cursPos
                            ) {
        if (testType==13
        	|| testType==12) {
			if ((_debug_) && (!_reduceDebug_)) {
				debugWriter.println("<data-search> searchChange in :");
				printTrace(new String(screen).replace('\u0000','.'));
				debugWriter.println("</data-search>");
			}
	        
	        int iter = 0;
	        int pos = 0;
	        int len = 0;
	        if (zone instanceof int[]) {
	            iter = 1;
	        } else if (zone instanceof ArrayList) {
	            iter = ((ArrayList)zone).size();
	        } else if (zone instanceof Object[]) {
	            iter = ((Object[])zone).length;
	        }
	        
			boolean found = false;
			for (int i=0;i<iter;i++) {
	            if (zone instanceof int[]) {
	                pos = ((int[])zone)[0];
	                len = ((int[])zone)[1];
	            } else if (zone instanceof ArrayList) {
	                pos = ((int[])(((ArrayList)zone).get(i)))[0];
	                len = ((int[])(((ArrayList)zone).get(i)))[1];
	            } else if (zone instanceof Object[]) {
	                pos = ((int[])(((Object[])zone)[i]))[0];
	                len = ((int[])(((Object[])zone)[i]))[1];
	            }
				// a zone of length 0 tests whether the cursor has moved away from pos
				if (len!=0) {
					found = false;
					for (int j=0;j<len;j++) if (screen[pos+j]!=0) {
						found=true;
						break;
					}
				} else {
					found = (cursPos!=pos);
				}
				if (_debug_) {
					debugWriter.println("\tsearch changes len="+len+" at "+pos+" found="+found);
				}

				if (found && testType==12) {
					return i+1;
				}

				if (!found && testType==13) {
					return 0;
				}
			}
			if (testType==13) {
				return 1;
			} else {
				return 0;
			}
		} else return 0;
    }

    boolean evaluateObject(Object obj,
                                     OclExpression oe) {
        if (obj instanceof String) {
            if (oe.getTest()==2) return ((String)obj).equals(oe.getName(1));
            else
                if (oe.getTest()==17) return !((String)obj).equals(oe.getName(1));

        } else if (obj instanceof Integer) {
            int res = ((Integer)obj).intValue();
            int x;
            try {
                x = Integer.parseInt(oe.getName(1));
            } catch (NumberFormatException e) {
                x = 0;
            }
            return testOperation(res,x,oe.getTest());

        } else if (obj instanceof Boolean) {
            boolean b = ((Boolean)obj).booleanValue();
            return testOperation(b,oe.getName(1),oe.getTest());

        }
        return false;
    }

    char[] getCharTab(Object obj) {
        if (obj instanceof byte[]) {
            String str = new String((byte[])obj);
            return str.toCharArray();
        } else if (obj instanceof String) {
            return ((String)obj).toCharArray();
        } else if (obj instanceof char[]) {
            return (char[])obj;
        }
        return null;
    }

    int computeLength(Object obj) {
        int len = 0;
        if (obj instanceof byte[]) len = ((byte[])obj).length;
        else if (obj instanceof char[]) len = ((char[])obj).length;
        else if (obj instanceof String) len = ((String)obj).length();
        else if (obj instanceof int[]) len = ((int[])obj).length;
        else if (obj instanceof boolean[]) len = ((boolean[])obj).length;
        else if (obj instanceof long[]) len = ((long[])obj).length;
        else if (obj instanceof float[]) len = ((float[])obj).length;
        else if (obj instanceof double[]) len = ((double[])obj).length;
        else if (obj instanceof Object[]) len = ((Object[])obj).length;
        return len;
    }

    boolean testOperation(int x,int y,int op) {
        switch (op) {
        case 2:
            return x==y;
        case 4:
            return x>y;
        case 5:
            return x>=y;
        case 8:
            return x<y;
        case 9:
            return x<=y;
        case 17:
            return x!=y;
        }
        return false;
    }

    boolean testOperation(boolean x,String str,int op) {
        boolean y = str.equals("true");
        switch (op) {
        case 2:
            return x==y;
        case 17:
            return x!=y;
        }
        return false;
    }

    boolean testOperation(String x,String y,int op) {
        switch (op) {
        case 2:
            return x.equals(y);
        case 17:
            return !x.equals(y);
        }
        return false;
    }
	
    private void printTrace(String s) {
        try {
            for (int i=0;s.length()>0;s=s.substring(80)) {
                debugWriter.println(s.substring(i,i+80));
            }
        } catch (IndexOutOfBoundsException e) {
            if (s.length()>0) debugWriter.println(s);
        }
    }
}
