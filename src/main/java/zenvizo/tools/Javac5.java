package zenvizo.tools;

import java.io.IOException;

/**
 * The Javac of the generators, with the destination given per compilation.
 */
public class Javac5 extends Javac
{
  public boolean compile(String source, String destination)
    throws IOException
  {
    return super.compile(source, destination);
  }
}
