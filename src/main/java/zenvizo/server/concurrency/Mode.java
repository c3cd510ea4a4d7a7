package zenvizo.server.concurrency;

/** The modes in which a Lock is taken. */
public final class Mode
{
  /** exclusive: one holder at a time */
  public static final Mode Write = new Mode("Write");

  final String name;

  private Mode(String name)
  {
    this.name = name;
  }

  public String toString()
  {
    return name;
  }
}
