/*
 * Parses a formula string into OCL expressions and checks the first expression against the syntax
 * row that Recognizer.GetOrsSyntax returns for its target, subtarget and name. The constructor
 * drives everything: each parsed expression joins the test list, Integer tokens join the operator
 * list, and only the first token is validated and limited. Validation fills testType, target and
 * nbParam from the syntax row. getWeight then turns testType and the first expression's parameters
 * into one integer rank. The formula "*" becomes an always-true expression with weight 0, and main
 * runs a formula from the command line.
 */
package zenvizo.connector.data;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * This class define a Formula used to select a Message by a Recognizer.
 */

public class Formula implements Cloneable {
	/**
	 * Parameters constant types.
	 */
	//---------------------------------------
	public static final int P_INT = 1;
	/**
	 * Each flag is a separate bit so validateParam can test a mask from the syntax table with &,
	 * but P_INTSTR and P_INTSTR2 are compared with == when walking lists and arrays.
	 */
	public static final int P_INT2 = 2;
	public static final int P_STR = 4;
	public static final int P_STR2 = 8;
	public static final int P_INTSTR = 16;
	public static final int P_NULL = 32;
	public static final int P_INTSTR2 = 64;

	/**
	 * paramTypeName[k] names the flag 1<<(k-1), e.g. index 5 is "int+str" for 16; index 0 is
	 * empty.
	 */
	public static final String[] paramTypeName = {"", "int", "int[2]", "str", "str[2]", "int+str", "none", "int+str[2]"};
	//---------------------------------------

	/**
	 * Constants definitions.
	 * <br>weight = {SyntaxType,Weight}
	 */
	static final int LEFT = 0;
	static final int RIGHT = 1;
	/**
	 * Selector for getCharNumber: SIZE_MAX sums string lengths, any other value keeps the shortest
	 * length.
	 */
	static final int SIZE_MIN = 0;
	static final int SIZE_MAX = 1;

	/**
	 * Each row pairs a test type with its rank; getWeight takes column 1 of the first row whose
	 * column 0 equals testType, so a type not listed ranks 0.
	 */
	public static final int[][] weight =
							{
								{20,12},{ 1,12},{30,12},{29,11},{ 4,10},
								{ 3, 9},{25, 8},{26, 8},{27, 8},{28, 8},
								{21, 7},{22, 7},{23, 7},{24, 7},{ 7, 8},
								{11, 8},{17, 8},{10, 7},{16, 7},{ 9, 6},
								{15, 6},{ 8, 5},{14, 5},{18, 5},{19, 5},
								{13, 4},{12, 3},{ 6, 2},{ 5, 1}
							};

	// Variables Area
	//---------------------------------------
	private int testType;
	/**
	 * Parameter count from validateParam, or 1 when the left side is not syntax type 2; it stays 0
	 * for "*".
	 */
	private int nbParam;
	/**
	 * Taken with testType from the syntax row (indexes 4 and 3); both are 0 for "*".
	 */
	private int target;

	/**
	 * Parsed OclExpression objects in formula order; getParameters, getOperationType and getWeight
	 * read only element 0.
	 */
	private ArrayList test;
	/**
	 * Integer tokens from the parser, in order; null until the first one is seen.
	 */
	private ArrayList testOperator;
	private boolean _debug_	= false;

	/**
	 * Raw input text, returned unchanged by toString.
	 */
	String stringFormula;

	//---------------------------------------
	// main test
	//---------------------------------------
	public
	static
	void main(String[] args)
	{
		// First argument is the formula; an optional second is passed to Recognizer.verify with
		// debug output on stderr.
		if( args.length==0 ) return;

		Formula formula	= new Formula(args[0]);

		System.out.println("TestType="+formula.testType);
		System.out.println("NbParam="+formula.nbParam);
		System.out.println("Target="+formula.target);
		System.out.println("Weight="+formula.getWeight());

		System.out.println(formula.toString());

		if( args.length>1 )
		{
			Recognizer rec = new Recognizer();
			rec.setDebugLevel(4);
			rec.setDebugWriter(new PrintWriter(System.err, true));

			System.out.println("verify="+rec.verify(formula, args[1]));
		}
	}

	

	// Constructor Area
	//---------------------------------------
	/**
	 * Constructor.
	 */
	public
	Formula(String formula)
	{
		if(_debug_) System.err.println("Formula("+formula+") :");
		stringFormula = formula;
		test = new ArrayList();

		// The wildcard is parsed as a constant true expression; any exception on this path is
		// swallowed.
		if((formula != null) && (formula.equals("*")))
		{
			try
			{
				OclParser ocl = new OclParser("true==true");
				Object obj = ocl.nextElement();
				test.add(obj);
				testType = 0;
				target = 0;
			}
			catch(Exception e)
			{
			}
		}
		else
		{
			try
			{
				OclParser ocl = new OclParser(formula);
				// i counts every token, Integer or expression, so validation applies only to the
				// token at position 0.
				int i = 0;
				Object obj;
				while(ocl.hasMoreElements())
				{
					obj = ocl.nextElement();
					if(obj instanceof OclExpression)
					{
						if(i == 0)
						{
							// Missing target and subtarget become empty strings first, so
							// validate's null check can then fail only on a missing name.
							if(((OclExpression) obj).getTarget(0) == null)
								((OclExpression) (obj)).setTarget(0,"");
							if(((OclExpression) obj).getSubTarget(0) == null)
								((OclExpression) (obj)).setSubTarget(0,"");
							// validate must run before limitation: it rejects a null name, which
							// limitation then calls startsWith on.
							validate((OclExpression)obj);
							limitation((OclExpression)obj);
						}
						test.add(obj);
					}
					else if(obj instanceof Integer)
					{
						if(testOperator == null)
							testOperator = new ArrayList();
						testOperator.add(obj);
					}
					i++;
				}
			}
			catch(Exception e)
			{
				// Every parse or validation failure is printed and rethrown as
				// IllegalArgumentException prefixed with the formula text.
				e.printStackTrace();
				throw new IllegalArgumentException(formula+": "+e.toString());
			}
		}
	}

	/**
	 * Validate the formula Objects.
	 * @param OclExpression
	 */
	void validate(OclExpression expression)
	{
		// Looks up the left side in the syntax table: syntax[0] is the required expression type,
		// [1] the parameter mask, [2] a code compared with the right side, [3] the test type and
		// [4] the target.
		int count = 0;
		if(_debug_) System.err.println("VALIDATE "+expression.getTarget(0)+"."+expression.getSubTarget(0)+"."+expression.getName(0));

		if(((expression.getTarget(0)) != null) && ((expression.getSubTarget(0)) != null) && ((expression.getName(0)) != null))
		{
			int[] syntax;
			if((syntax = Recognizer.GetOrsSyntax(expression.getTarget(0),expression.getSubTarget(0),expression.getName(0))) == null)
			{
				if(_debug_) System.err.println(expression.getTarget(0)+"."+expression.getSubTarget(0)+"."+expression.getName(0)+" not found...");
				throw new IllegalArgumentException("parse error (2)");
			}
			// The parsed type must match exactly, e.g. table type 2 against parsed type 1 throws
			// error 3.
			if(syntax[0] != expression.getType(0))
			{
				if(_debug_) System.err.println(expression.getType(0)+": bad type (must be "+syntax[0]+")");
				throw new IllegalArgumentException("parse error (3)");
			}
			// Only type 2 carries parameters, checked against the mask in syntax[1].
			if(syntax[0] == 2)
			{
				count = 0;
				if(_debug_) System.err.println("VALIDATE_PARAM:");
				count = validateParam(expression.getParameters(0),syntax[1],count);
				nbParam = count;
			}
			else
			{
				nbParam = 1;
			}
			// These are set before the right side is checked; a later throw still aborts the
			// constructor.
			testType = syntax[3];
			target = syntax[4];

			// The right side needs no lookup when its type and syntax[2] are both 3 or both 4, or
			// when it is type 1 and testType is 3.
			if( (expression.getType(1)==3) && (syntax[2]==3) )
			{
				return;
			}
			if( (expression.getType(1)==4) && (syntax[2]==4) )
			{
				return;
			}
			if( (expression.getType(1)==1) && (testType==3) )
			{
				return;
			}
			String targetRight = expression.getTarget(1);
			String subTargetRight = expression.getSubTarget(1);
			String nameRight = expression.getName(1);
			int[] syntaxRight;
			// Otherwise the right side must also be a known name and share the left side's
			// syntax[2] code.
			if((syntaxRight = Recognizer.GetOrsSyntax(targetRight,subTargetRight,nameRight)) == null)
			{
				if(_debug_) System.err.println(targetRight+"."+subTargetRight+"."+nameRight+" not found...");
				throw new IllegalArgumentException("parse error (5)");
			}
			if( syntax[2]==syntaxRight[2] )
			{
				return;
			}
			else
			{
				throw new IllegalArgumentException("parse error (6)");
			}
		}
		else
		{
			throw new IllegalArgumentException("parse error (1)");
		}
	}



	/**
	 * limitation.
	 * @param OclExpression
	 */
	void limitation(OclExpression expression)
	{
		// Only type-2 left sides whose name starts with "contains" are restricted: the right value
		// must be the text "0" and the test code 2, 4, 5 or 17.
		if( expression.getType(0) == 2 )
		{
			String name		= expression.getName(0);
			String value	= expression.getName(1);
			int testCode	= expression.getTest();

			if( name.startsWith("contains") )
			{
				if(!value.equals("0"))
				{
		    		throw new IllegalArgumentException(value+": test value not supported");
				}
				if( (testCode!=2) &&
					(testCode!=5) &&
						(testCode!=4) &&
							(testCode!=17) )
				{
					throw new IllegalArgumentException(testCode+": operation not supported");
				}
			}
		}
	}



	/**
	 * Validate the Object Parameters.
	 * @param Object obj
	 * @param int VALIDATE
	 */
	int validateParam(Object obj, int VALIDATE, int count)
	{
		// Walks a parameter value recursively, returning count plus the parameters found and
		// throwing when a value's kind is not in the VALIDATE mask.
		if(_debug_) System.err.println("validateParam("+obj.getClass().getName()+","+VALIDATE+")");
		if(obj == null)
		{
			// A null value passes only when the mask has P_NULL, and adds nothing to the count.
			if((VALIDATE & Formula.P_NULL) == Formula.P_NULL)
			{
				return count;
			}
			else
			{
				throw new IllegalArgumentException("validateParam (1)");
			}
		}
		if(obj instanceof Integer)
		{
			boolean res = (VALIDATE & Formula.P_INT) == Formula.P_INT;
			if(res) count++;
			if(!res)
			{
				throw new IllegalArgumentException("validateParam (2)");
			}
			return count;
		}
		if(obj instanceof String)
		{
			boolean res = (VALIDATE & Formula.P_STR) == Formula.P_STR;
			if(res) count++;
			if(!res)
			{
				throw new IllegalArgumentException("validateParam (3)");
			}
			return count;
		}
		if(obj instanceof int[])
		{
			// An int[] counts as one parameter and must hold exactly two elements.
			boolean res = ((VALIDATE & Formula.P_INT2) == Formula.P_INT2) && (((int[]) obj).length == 2);
			if(res) count++;
			if(!res)
			{
				throw new IllegalArgumentException("validateParam (4)");
			}
			return count;
		}
		// A String[] adds its length, so {"a","b"} counts 2; it is tested before Object[], which a
		// String[] also is.
		if(obj instanceof String[])
		{
			boolean res = (VALIDATE & Formula.P_STR2) == Formula.P_STR2;
			if(res) count+=((String[]) obj).length;
			if(!res)
			{
				throw new IllegalArgumentException("validateParam (5)");
			}
			return count;
		}
		if(obj instanceof ArrayList)
		{
			for(int i = 0; i < ((ArrayList) obj).size(); i++)
			{
				// A nested Object[] is checked with the whole mask, restarting the position rules
				// inside it.
				if(((ArrayList) obj).get(i) instanceof Object[])
					count = validateParam(((ArrayList) obj).get(i),VALIDATE,count);
				else
				{
					// Even positions must be Integer and odd positions String, and the decrement
					// leaves strings out of the count, so [1,"a",2,"b"] adds 2.
					if(VALIDATE == Formula.P_INTSTR)
					{
						if(i % 2 == 0)
							count = validateParam(((ArrayList) obj).get(i),Formula.P_INT,count);
						else
						{
							count = validateParam(((ArrayList) obj).get(i),Formula.P_STR,count);
							count--; // exclude this parameter
						}
					}
					else if(VALIDATE == Formula.P_INTSTR2)
					{
						// Triples: position 0 of each three is an Integer and the next two are
						// Strings, so [1,"a","b"] adds 1.
						if(i % 3 == 0)
							count = validateParam(((ArrayList) obj).get(i),Formula.P_INT,count);
						else
						{
							count = validateParam(((ArrayList) obj).get(i),Formula.P_STR,count);
							count--; // exclude this parameter
						}
					}
					else
						count = validateParam(((ArrayList) obj).get(i),VALIDATE,count);
				}
			}
			return count;
		}
		// Arrays follow the same position rules as lists.
		if(obj instanceof Object[])
		{
			for(int i = 0; i < ((Object[]) obj).length; i++)
			{
				if((VALIDATE == Formula.P_INTSTR) && !(((Object[]) obj)[i] instanceof Object[]))
				{
					if(i % 2 == 0)
						count = validateParam(((Object[]) obj)[i],Formula.P_INT,count);
					else
					{
						count = validateParam(((Object[]) obj)[i],Formula.P_STR,count);
						count--; // exclude this parameter
					}
				}
				else if((VALIDATE == Formula.P_INTSTR2) && !(((Object[]) obj)[i] instanceof Object[]))
				{
					if(i % 3 == 0)
						count = validateParam(((Object[]) obj)[i],Formula.P_INT,count);
					else
					{
						count = validateParam(((Object[]) obj)[i],Formula.P_STR,count);
						count--; // exclude this parameter
					}
				}
				else
					count = validateParam(((Object[]) obj)[i],VALIDATE,count);
			}
		}
		// A value of any other type is neither rejected nor counted.
		return count;
	}



	//---------------------------------------
	// PUBLIC METHOD
	//---------------------------------------
	/**
	 * Get the TestType of the formula.
	 * @return the testType.
	 */
	public int getTestType()
	{
		return testType;
	}

	/**
	 * Get the Target.
	 * @return the Target.
	 */
	public int getTarget()
	{
		return target;
	}

	/**
	 * Get the tests of the formula.
	 * @return the list of tests.
	 */
	public ArrayList getTest()
	{
		// Returns the field itself, so changes through it affect getWeight and getParameters.
		return test;
	}

	/**
	 * Get the parameter of the formula.
	 * @return the Object parameter.
	 */
	public Object getParameters()
	{
		// The left side's parameters of the first expression, the value validateParam checked.
		return ((OclExpression) test.get(0)).getParameters(0);
	}

	public int getOperationType()
	{
		// Test code of the first expression, the code limitation restricts for "contains" names.
		return ((OclExpression) test.get(0)).getTest();
	}

	/**
	 * Get the Weight of the formula.
	 * @return int.
	 */
	public int getWeight()
	{
		//[0] weight of the test type
		//[1], [2] character and parameter counts, depending on the test type
		int res[] = new int[3];
		res[2] = 0;
		res[1] = 0;
		res[0] = 0;
		// A type missing from the table keeps rank 0.
		for(int i = 0; i < weight.length; i++)
		{
			if(testType == weight[i][0])
			{
				res[0] = weight[i][1];
				break;
			}
		}

		// SPECIFIC WEIGHT
		String name = null;
		int min = 0;
		// Only the first expression's parameters feed the finer parts of the weight.
		OclExpression first = (OclExpression) test.get(0);
		Object obj = first.getParameters(0);

		switch(testType)
		{
			case 0:
			{
				// The "*" formula returns 0 outright.
				return 0;
			}
			case 5:
			case 6:
			{
				// res[2] is the number of values, one or the list size, and res[1] is fixed at 1.
				res[2] = 1;
				if(obj instanceof ArrayList)
					res[2] = ((ArrayList) obj).size();
				res[1] = 1;
				break;
			}
			case 7:
			{
				// Parameters are int pairs: res[2] counts pairs and res[1] sums their second
				// elements, e.g. [{5,3},{7,4}] gives 2 and 7.
				if(obj instanceof int[])
					res[2] = 1;
				else if(obj instanceof ArrayList)
					res[2] = ((ArrayList) obj).size();
				else if(obj instanceof Object[])
					res[2] = ((Object[]) obj).length;

				for(int i = 0; i < res[2]; i++)
				{
					if(obj instanceof int[])
						res[1] += ((int[]) obj)[1];
					else if(obj instanceof ArrayList)
						res[1] += ((int[]) ((ArrayList) obj).get(i))[1];
					else if(obj instanceof Object[])
						res[1] += ((int[]) ((Object[]) obj)[i])[1];
				}

				break;
			}
			case 8:
			case 14:
			case 18:
			case 19:
			case 20:
			{

				// res[1] is the summed string length and res[2] the number of values, e.g. "abc"
				// gives 3 and 1.
				res[1] = getCharNumber(obj, Formula.SIZE_MAX);
				if(obj instanceof String)
					res[2] = 1;
				else if(obj instanceof ArrayList)
					res[2] = ((ArrayList) obj).size();
				else if(obj instanceof Object[])
					res[2] = ((Object[]) obj).length;
				break;
			}
			case 9:
			case 15:
			{

				res[1] = getCharNumber(obj, Formula.SIZE_MAX);
				if(obj instanceof String)
					res[2] = 1;
				else if(obj instanceof ArrayList)
					res[2] = ((ArrayList) obj).size();
				else if(obj instanceof Object[])
					res[2] = ((Object[]) obj).length;
				break;
			}
			case 10:
			case 16:
			{
				// Uses the shortest length; a lone String leaves res[2] at 0 since only lists and
				// arrays are counted.
				res[1] = getCharNumber(obj, Formula.SIZE_MIN);
				if(obj instanceof ArrayList)
					res[2] = ((ArrayList) obj).size();
				else if(obj instanceof Object[])
					res[2] = ((Object[]) obj).length;

				break;
			}
			case 11:
			case 17:
			{
				// Summed length, with a count taken from lists or arrays only.
				res[1] = getCharNumber(obj, Formula.SIZE_MAX);
				if(obj instanceof ArrayList)
					res[2] = ((ArrayList) obj).size();
				else if(obj instanceof Object[])
					res[2] = ((Object[]) obj).length;

				break;
			}
			case 12:
			{
				// Same pair rule as case 7.
				if(obj instanceof int[])
					res[2] = 1;
				else if(obj instanceof ArrayList)
					res[2] = ((ArrayList) obj).size();
				else if(obj instanceof Object[])
					res[2] = ((Object[]) obj).length;

				for(int i = 0; i < res[2]; i++)
				{
					if(obj instanceof int[])
						res[1] += ((int[]) obj)[1];
					else if(obj instanceof ArrayList)
						res[1] += ((int[]) ((ArrayList) obj).get(i))[1];
					else if(obj instanceof Object[])
						res[1] += ((int[]) ((Object[]) obj)[i])[1];

				}

				break;
			}
			case 13:
			{
				if(obj instanceof int[])
					res[2] = 1;
				else if(obj instanceof ArrayList)
					res[2] = ((ArrayList) obj).size();
				else if(obj instanceof Object[])
					res[2] = ((Object[]) obj).length;

				for(int i = 0; i < res[2]; i++)
				{
					if(obj instanceof int[])
						res[1] += ((int[]) obj)[1];
					else if(obj instanceof ArrayList)
						res[1] += ((int[]) ((ArrayList) obj).get(i))[1];
					else if(obj instanceof Object[])
						res[1] += ((int[]) ((Object[]) obj)[i])[1];

				}

				break;
			}


			case 21:
			case 22:
			case 23:
			case 24:
			{
				// Roles swap: res[2] takes the shortest length and res[1] the number of values, so
				// the count outweighs the length.
				res[2] = getCharNumber(obj, Formula.SIZE_MIN);

				if(obj instanceof ArrayList)
					res[1] = ((ArrayList) obj).size();
				else if(obj instanceof Object[])
					res[1] = ((Object[]) obj).length;

				break;
			}
			case 25:
			case 26:
			case 27:
			case 28:
			{
				// Swapped as for 21 to 24, with the summed length in res[2].
				res[2] = getCharNumber(obj, Formula.SIZE_MAX);

				if(obj instanceof ArrayList)
					res[1] = ((ArrayList) obj).size();
				else if(obj instanceof Object[])
					res[1] = ((Object[]) obj).length;
				break;
			}
		}
		if(_debug_) System.err.println("getWeight: res[1]="+res[1]+" res[2]="+res[2]);
		// Comparing weights orders by rank, then res[1], then res[2] while res[2] stays below 1000
		// and res[1] below 100000, e.g. type 8 with "abc" gives 5*100000000+3*1000+1 = 500003001.
		return res[0] * 100000000 + res[1] * 1000 + res[2];
	}



	/**
	 * Get the number of char: the sum with SIZE_MAX, the smallest length otherwise.
	 * @param Object obj
	 * @return int, -1 if obj holds no string.
	 */
	private int getCharNumber(Object obj, int how)
	{
		// Lists and arrays recurse and combine non-negative results: SIZE_MAX sums them, otherwise
		// the smallest wins, so ["ab","abcd"] gives 6 or 2.
		if(obj instanceof String)
			return ((String) obj).length();
		if(obj instanceof ArrayList)
		{
			boolean init	= false;
			int total		= 0;
			int len;

			for(int i=0 ; i<((ArrayList) obj).size() ; i++ )
			{
				len = getCharNumber(((ArrayList) obj).get(i), how);

				if( len>=0 )
				{
					if( how== SIZE_MAX )
					{
						total	+= len;
					}
					else
					{
						if( !init )
						{
							total	= len;
							init	= true;
						}
						else if( len<total ) total	= len;
					}
				}
			}
			// A list holding no strings returns 0, not -1.
			return total;
		}
		if(obj instanceof Object[])
		{
			boolean init	= false;
			int total		= 0;
			int len;

			for(int i=0 ; i<((Object[]) obj).length ; i++ )
			{
				len = getCharNumber(((Object[]) obj)[i], how);

				if( len>=0 )
				{
					if( how==Formula.SIZE_MAX )
					{
						total	+= len;
					}
					else
					{
						if( !init )
						{
							total	= len;
							init	= true;
						}
						else if( len<total ) total	= len;
					}
				}
			}
			return total;
		}
		// -1 marks a value that is neither a string nor a list or array; the loops skip it.
		return -1;
	}

	@Override
	public String toString()
	{
		return stringFormula;
	}

	//---------------------------------------
	// END OF PUBLIC METHOD
	//---------------------------------------

}
