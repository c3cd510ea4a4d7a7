/*
 * Static pass-throughs that apply trace settings, serialization, unit counting and filling to a
 * given AcpMetaData by calling the matching method on it.
 */
package zenvizo.connector;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class AcpDelegate {	
		public static void setTraceLevel(AcpMetaData amd,int l)
		{
				amd.setTraceLevel(l);
		}

		public static void setTraceWriter(AcpMetaData amd,PrintWriter p)
		{
				amd.setTraceWriter(p);
		}

		public static void write(AcpMetaData amd,DataOutputStream o) 
			throws IOException
		{
			amd.write(o);
		}

		public static int getUnits(AcpMetaData amd)
		{
				return amd.getUnits();
		}

		public static void fill(AcpMetaData amd,Object o)
		{
				amd.fill(o);
		}


}
