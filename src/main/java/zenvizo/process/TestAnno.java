/*
 * Exercises the parameter restriction annotations. main builds an instance and calls test with 3,
 * "Hello" and the current date. test prints to standard error what
 * RestrictionsValidator.getXmlSchema returns for this class and a method signature string, then
 * hands the arguments to RestrictionsValidator.validate.
 */
package zenvizo.process;

import java.util.Date;

import zenvizo.util.ClassVersion;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.ParameterRestriction;

@ClassVersion(date={"10/10/1990", "12/12/2007"}, reason={"Just for fun", "Again for fun"})
public class TestAnno {
	
	@MethodParameterNames("index value birthDate")
	public void test(	
			@ParameterRestriction(type={"minInclusive", "required"}, value={"2", "true"}) 
			int idx,
			@ParameterRestriction(type={"minLength", "enumeration"}, value={"5", "Hello;World"}) 
			String val,
			Date birth) {
		System.err.println(
				RestrictionsValidator.getXmlSchema(
						getClass(), 
						"test(int, java.lang.String, java.util.Date)"));
		
		// The int is boxed so that all three arguments fit in one Object array, in the order the
		// signature string lists them.
		RestrictionsValidator.validate(this, 
				"test(int,java.lang.String,java.util.Date)", 
				new Object[] {new Integer(idx), val, birth});
	}
	
	public static void main(String[] arg) throws Exception {
		TestAnno ta = new TestAnno();
		ta.test(3, "Hello", new Date());
	}
	
}
