package zenvizo.connector;

import java.io.Serializable;

/**
 * One ACP datum on its way to or from the wire: its ACP type code ('C', 'I',
 * 'R', 'F'... with the IT_NULL and IT_ODD bits), its text and its bytes.
 */
class DataWrap implements Serializable
{
  short type;
  String sval;
  byte[] bval;

  void clear()
  {
    type = 0;
    sval = null;
    bval = null;
  }
}
