/*
 * Turns period keywords into millisecond time ranges and converts durations between text like 5m
 * and milliseconds. getDate fills a two-slot array with a start and an end, using the default time
 * zone. For keywords that only fix a start, the end slot stays 0. getDuration parses or formats a
 * single unit, while getPeriod writes out every unit.
 */
package zenvizo.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil
{
  public static final void main(String[] args)
  throws Exception
  {
    SimpleDateFormat s = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    long[] ret = getDate(args[0]);
    System.err.println("From  " + s.format(new Date(ret[0])));
    System.err.println("To    " + s.format(new Date(ret[1])));
  }

  public static long[] getDate(String date)
  {
    return getDate(date, System.currentTimeMillis());
  }

  /**
   * The order of tests matters. today and yesterday end in day, and the dayago suffix ends in day
   * too, so all of them are checked before the plain day suffix. An unknown word leaves both slots
   * 0, and a non-numeric prefix throws NumberFormatException.
   */
  public static long[] getDate(String date, long t)
  {
    long[] tab = new long[2];
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(t);
    if ("today".equals(date))
    {
      cal.set(Calendar.MILLISECOND, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      tab[0] = cal.getTimeInMillis();
    } else if ("yesterday".equals(date))
    {
      cal.set(Calendar.MILLISECOND, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      tab[1] = cal.getTimeInMillis();
      cal.add(Calendar.DAY_OF_YEAR, -1);
      tab[0] = cal.getTimeInMillis();
    } else if (date.endsWith("dayago"))
    {
      // NdayAgo names one whole day. For example, 1dayago runs from yesterday's midnight to
      // today's midnight, and 3dayago runs from midnight three days back to midnight two days
      // back.
      int nb = Integer.parseInt(date.substring(0, date.length() - 6)) - 1;
      cal.set(Calendar.MILLISECOND, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      if (nb != 0)
        cal.add(Calendar.DAY_OF_YEAR, -1 * nb);
      tab[1] = cal.getTimeInMillis();
      cal.add(Calendar.DAY_OF_YEAR, -1);
      tab[0] = cal.getTimeInMillis();
    } else if (date.endsWith("hour"))
    {
      // Example: 3hour at 14:25 starts at 11:00. 0hour and 1hour both start at the top of the
      // current hour.
      int hour = Integer.parseInt(date.substring(0, date.length() - 4));
      cal.set(Calendar.MILLISECOND, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MINUTE, 0);
      tab[0] = cal.getTimeInMillis();
      if (hour > 1)
        tab[0] -= 3600L * 1000L * hour;
    } else if (date.endsWith("day"))
    {
      // nday starts at midnight n days ago and has no end, so 0day gives the same result as today.
      int day = Integer.parseInt(date.substring(0, date.length() - 3));
      cal.set(Calendar.MILLISECOND, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.add(Calendar.DAY_OF_YEAR, day * -1);
      tab[0] = cal.getTimeInMillis();
    } else if ("week".equals(date))
    {
      cal.set(Calendar.MILLISECOND, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.add(Calendar.DATE, -7);
      tab[0] = cal.getTimeInMillis();
    } else if ("month".equals(date))
    {
      cal.set(Calendar.MILLISECOND, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.add(Calendar.MONTH, -1);
      tab[0] = cal.getTimeInMillis();
    } else if (date.length() == 10)
    {
      // A day-first date has its slash at index 2 and a year-first date at index 4; the range
      // covers that whole day. Any other layout returns zeros, and a parse error is printed and
      // leaves the slots at 0.
      int slash = date.indexOf('/');
      SimpleDateFormat sdf;
      if (slash == 2)
        sdf = new SimpleDateFormat("dd/MM/yyyy");
      else if (slash == 4)
        sdf = new SimpleDateFormat("yyyy/MM/dd");
      else
        return tab;
      try
      {
        tab[0] = sdf.parse(date).getTime();
        cal.setTimeInMillis(tab[0]);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        tab[1] = cal.getTimeInMillis();
      } catch (Exception e)
      {
        e.printStackTrace();
      }
    } else if (date.length() == 14)
    {
      // The range starts at that exact second and ends exactly one day later.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
      try
      {
        tab[0] = sdf.parse(date).getTime();
        cal.setTimeInMillis(tab[0]);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        tab[1] = cal.getTimeInMillis();
      } catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return tab;
  }

  /**
   * Suffix d or j means days, h hours, m minutes and s seconds; no suffix means milliseconds. For
   * example, 2h gives 7200000. Suffixes are matched case-sensitively, so 2H fails to parse and
   * returns 0, as does null or any other bad input.
   */
  public static long getDuration(String x)
  {
    if (x == null)
      return 0;
    String s = x.toLowerCase();
    if (x.endsWith("d") || x.endsWith("j"))
      s = x.substring(0, x.length() - 1);
    else if (x.endsWith("h"))
      s = x.substring(0, x.length() - 1);
    else if (x.endsWith("m"))
      s = x.substring(0, x.length() - 1);
    else if (x.endsWith("s"))
      s = x.substring(0, x.length() - 1);
    try
    {
      long max = Long.parseLong(s);
      if (x.endsWith("d") || x.endsWith("j"))
        max *= 86400000L;
      else if (x.endsWith("h"))
        max *= 3600000L;
      else if (x.endsWith("m"))
        max *= 60000L;
      else if (x.endsWith("s"))
        max *= 1000L;
      return max;


    } catch (Exception e)
    {
      return 0;
    }
  }

  /**
   * Shows only the largest whole unit and drops the rest. For example, 90061000 gives 1d and
   * 5400000 gives 1h. Anything under one second comes back as a bare number of milliseconds.
   */
  public static String getDuration(long t)
  {
    long d;
    d = 86400000L;
    int x = (int) (t / d);
    if (x > 0)
      return x + "d";
    d = 3600000L;
    x = (int) (t / d);
    if (x > 0)
      return x + "h";
    d = 60000L;
    x = (int) (t / d);
    if (x > 0)
      return x + "m";
    d = 1000L;
    x = (int) (t / d);
    if (x > 0)
      return x + "s";
    return "" + t;
  }

  /**
   * Each part is subtracted before the next smaller unit is computed. Zero parts are left out
   * unless full is set, which also pads each part to two digits (three for milliseconds). Example:
   * 3723004 gives 1h 2m 3s 4ms, or 00d 01h 02m 03s 004ms when full is set.
   */
  public static String getPeriod(long t, boolean full)
  {
    StringBuilder sb = new StringBuilder("");
    long d;
    d = 86400000L;
    int x = (int) (t / d);
    if (x > 0)
    {
      if (full && x < 10)
        sb.append("0");
      sb.append(x).append("d");
      t -= x * d;
    } else if (full)
    {
      sb.append("00d");
    }

    d = 3600000L;
    x = (int) (t / d);
    if (x > 0)
    {
      if (sb.length() > 0)
        sb.append(" ");
      if (full && x < 10)
        sb.append("0");
      sb.append(x).append("h");
      t -= x * d;
    } else if (full)
    {
      if (sb.length() > 0)
        sb.append(" ");
      sb.append("00h");
    }

    d = 60000L;
    x = (int) (t / d);
    if (x > 0)
    {
      if (sb.length() > 0)
        sb.append(" ");
      if (full && x < 10)
        sb.append("0");
      sb.append(x).append("m");
      t -= x * d;
    } else if (full)
    {
      if (sb.length() > 0)
        sb.append(" ");
      sb.append("00m");
    }

    d = 1000L;
    x = (int) (t / d);
    if (x > 0)
    {
      if (sb.length() > 0)
        sb.append(" ");
      if (full && x < 10)
        sb.append("0");
      sb.append(x).append("s");
      t -= x * d;
    } else if (full)
    {
      if (sb.length() > 0)
        sb.append(" ");
      sb.append("00s");
    }

    if (t > 0)
    {
      if (sb.length() > 0)
        sb.append(" ");
      if (full && t < 10)
        sb.append("0");
      if (full && t < 100)
        sb.append("0");
      sb.append(t).append("ms");
    } else if (full)
    {
      if (sb.length() > 0)
        sb.append(" ");
      sb.append("000ms");
    }

    return sb.toString();
  }

  /**
   * An unparsable duration counts as 0, so the current time is returned.
   */
  public static long getDelay(String x)
  {
    return System.currentTimeMillis() - getDuration(x);
  }

  public static String printDate(long t)
  {
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    return sdf.format(new Date(t));
  }

  /**
   * A zero slot is printed as 0 instead of being formatted as the epoch.
   */
  public static void print(long[] ret)
  {
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    System.err.println("Start " + (ret[0] == 0 ? "0" : sdf.format(new Date(ret[0]))));
    System.err.println("End   " + (ret[1] == 0 ? "0" : sdf.format(new Date(ret[1]))));
  }
}
