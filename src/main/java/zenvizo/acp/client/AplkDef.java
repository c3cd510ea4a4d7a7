/*
 * Shared constants for the client: one-letter value type tags with flag bits for null and padding,
 * message type codes, service state bits, option bits with two group masks, negative error codes,
 * and transaction and frame control bits. Classes extend it to use the names unqualified.
 */
package zenvizo.acp.client;

public class AplkDef {

static final char IT_INT = 'I';
static final char IT_REAL = 'R';
static final char IT_STRING = 'C';
static final char IT_EDATE = 'E';
static final char IT_FDATE = 'F';
static final char IT_SESSID = 'S';
/**
 * IT_NULL and IT_ODD sit above the low byte, so they can be OR'd with a type letter and stripped
 * with IT_MASK, as the AplkData flag constructor does.
 */
static final int IT_NULL = 0x100;
static final int IT_ODD = 0x200;
static final int IT_MASK = 0xff;
/**
 * IT_CURR and IT_NEXT mask the low and high byte of a value.
 */
static final int IT_CURR = 0xff;
static final int IT_NEXT = 0xff00;

static final short AplkInputMsg = 1;
static final short AplkOutDescMsg = 2;
public static final short AplkDataMsg = 3;
public static final short AplkStatusMsg = 4;
public static final short AplkEndMsg = 5;
static final short AplkDataEndMsg = 6;
static final short AplkStatusEndMsg = 7;
public static final short AplkControlMsg = 8;
static final short AplkInDescMsg = 9;
static final short AplkCallMsg = 10;
static final short AplkCallInputMsg = 11;
static final short AplkErrorMsg = 12;
/**
 * 0x40 lies above every other message code listed here, so it can be OR'd with one of them.
 */
public static final short AplkConfirmMsg = 0x40;

// Service running status flags
public static final short AplkDataRequest = 1;
/**
 * These states are single bits; the directory and interface queries compare the state with one of
 * them exactly.
 */
public static final short AplkConfirmRequest = 2;
public static final short AplkReceiveRequest = 4;
public static final short AplkServiceEnded = 8;

// Option flags
static final short AplkSolvOpt = 0xff;
/**
 * AplkSolvOpt covers the low byte and AplkLocalOpt the next four bits; AplkOptCompress at 0x1000
 * falls outside both.
 */
static final short AplkLocalOpt = 0xf00;

public static final short AplkOptOutDesc = 1;
public static final short AplkOptInputDesc = 32;
public static final short AplkOptBatch = 4;
public static final short AplkOptGuaranted = 8;
static final short AplkOptAsync = 16;
public static final short AplkOptFlush = 0x100;
public static final short AplkOptManualConfirm = 0x200;
static final short AplkOptManualCommit = 0x0400;
public static final short AplkOptEncrypt = 0x800;
public static final short AplkOptCompress = 0x1000;

// Error codes

public static final byte AplkErrFrame = -0x6;
/**
 * The codes are negative so they fit a signed byte.
 */
public static final byte AplkErrAuth = -0x8;
public static final byte AplkErrLicense = -0x9;
public static final byte AplkErrOverflow = -0xa;
public static final byte AplkErrFatal = -0x32;
public static final byte AplkErrService = -0x33;
static final byte AplkErrProto = -0x34;
public static final byte AplkErrPermission = -0x35;
public static final byte AplkErrRouting = -0x36;
public static final byte AplkErrScript = -0x37;

// Transaction control codes

static final short DATA_REQ = 0x0001;
static final short CONFIRM_REQ = 0x0002;
static final short CONFIRM_REPLY_OK = 0x0004;
static final short CONFIRM_REPLY_ERR = 0x0008;
static final short COMMIT_REQ = 0x0010;
static final short COMMIT_REPLY_OK = 0x0020;
static final short COMMIT_REPLY_ERR = 0x0040;
static final short COMMIT_REPLY_ROLLBACK = 0x0080;
static final short SEND_ERR = 0x0100;
static final short AC_DELAY = 0x0200;

// Frame options
static final short FRAME_COMPRESSED = 0x0400;
/**
 * The frame bits follow AC_DELAY in the same bit sequence, so all control and frame bits can share
 * one short without overlap.
 */
static final short FRAME_CRYPTED = 0x0800;
}


//vim:ts=4:sw=4
