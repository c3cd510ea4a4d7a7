package zenvizo.acp.tunneling;

interface AcpConstants {

    final static int DBC_HEAD_SIZE = 12;

  final static char IT_INT = 'I';		/*  Integer  */
  final static char IT_REAL = 'R';		/*  real     */
  final static char IT_STRING = 'C';		/*  character*/
  final static char IT_EDATE = 'E';		/*  Euro     */
  final static char IT_FDATE = 'F';		/*  Julian   */
  final static char IT_SESSID = 'S';		/*  session id */
  final static int IT_NULL = 0x100;		/* NULL datum*/
  final static int IT_ODD = 0x200;		/* ODD length*/
  final static int IT_MASK = 0x0FF;		/* mask for types */
  final static int IT_CURR = 0xFF;
  final static int IT_NEXT = IT_CURR<<8;

/* Dbc frame type */

  final static short DBC_ARGS   =1;		/* tag for trading aguments */

  final static short DBC_NAMECOL=2;		/* column names */

  final static short DBC_VALCOL =3;		/* exported values */

  final static short DBC_STATUS =4;		/* tag for status */
  final static short DBC_END    =5;		/* no more frames */

  final static short DBC_LVALCOL=6;		/* last valori */

  final static short DBC_LSTATUS=7;		/* last status */

  final static short DBC_COMSTAT=8;		/* final status */

  final static short DBC_ARGDESC=9;		/* descriptor */

  final static short DBC_CALL =10;		/* begin a call */

  final static short DBC_CALLARGS =11;		/* descriptor */

  final static short DBC_ERROR =12;		/* error State */


/* flags di AC */
final static short FLGAC_NAMECOL = (short)1;	/* The name of the columns */
                                  /* must be sent with mnemonic*/
final static short FLGAC_DESCRIBE_IN=(short)32;	/* does not use a */
                                  /* descriptor but the tag */
                                  /* name to let it know */
                                  /* what is arriving*/

final static short FLGAC_SPOOL   =(short)4;	/* AC allowed to be in SPOOL */

final static short FLGAC_SECURIZED=(short)8;	/* AC from the
                                 * "sensible" services */

final static short FLGAC_WANT_COMPRESS = (short)128; /*AC wants compression */
final static short FLGAC_WANT_CRYPT = (short)256; /*AC wants encryption */

/* Dbc To deal with */
final static byte EDBC_PROTO = (byte)-6;	/* TCP Communication error */
final static byte EDBC_AUTH =  (byte)-8;	/* Authentication */
final static byte EDBC_CALIC = (byte)-9;	/* Call illcit AC */
final static byte EDBC_OVF =   (byte)-10;	/* Waiting buffer overflow */

final static byte DBC_FATAL  = (byte)-50;	/* Fatal error of system */
final static byte EDBC_SRV   = (byte)-51;	/* error in internal service */
final static byte EDBC_SRVTYPE=(byte)-52;	/* Service error */
final static byte EDBC_PERM  =  (byte)-53;	/* Permission problems */
final static byte EDBC_ROUT  =  (byte)-54;	/* Function error */
final static byte EDBC_SCRIPT=  (byte)-55;	/*pharse error */

final static byte EDBC_USLIC =  (byte)-56;	/* Licensing problems */

/*
** Dbc frame Flags
*/

final static short DATA_REQ	=	1;
final static short CONFIRM_REQ=2;
final static short CONFIRM_REPLY_OK=4;
final static short CONFIRM_REPLY_ERR=8;
final static short COMMIT_REQ=16;
final static short COMMIT_REPLY_OK=32;
final static short COMMIT_REPLY_ERR=64;
final static short COMMIT_REPLY_ROLLBACK=128;
final static short SEND_ERR=256;
final static short AC_DELAY=512; /* message is preceeded by default delay */
final static short FRAME_COMPRESSED=1024;
final static short FRAME_CRYPTED=2048;

final static byte FLD_TYPEAC   = (byte)0;
final static byte FLD_FLGAC    = (byte)1;
final static byte FLD_ADDRAC   = (byte)2;
final static byte FLD_PIDAC    = (byte)3;
final static byte FLD_USER     = (byte)4;
final static byte FLD_PASSWD   = (byte)5;
final static byte FLD_SERVICE  = (byte)6;
final static byte FLD_PU0      = (byte)7;
final static byte FLD_PU1      = (byte)8;
final static byte FLD_PU2      = (byte)9;
final static byte FLD_PU3      = (byte)10;
final static byte FLD_PU4      = (byte)11;
final static byte FLD_PU5      = (byte)12;
final static byte FLD_PU6      = (byte)13;
final static byte FLD_PU7      = (byte)14;
final static byte FLD_PU8      = (byte)15;
final static byte FLD_PU9      = (byte)16;
final static byte FLD_SECPAR   = (byte)17;
final static byte FLD_NOP0     = (byte)18;
/* Field dependent to the version */
final static byte FLD_CHANNEL  =  (byte)19;

}
