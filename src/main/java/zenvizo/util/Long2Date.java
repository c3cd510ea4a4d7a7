package zenvizo.util;

import java.util.Date;

/**
 * a little class to translate long to date when arg given
 */
public class Long2Date
{
  /* used in main(String[]args) :
   * try and convert a long to a date
   * @param args the args, first one must be the long
  */
  public static void main(String[] args)
  {
    System.err.println(new java.util.Date(Long.parseLong(args[0])));
  }
}
