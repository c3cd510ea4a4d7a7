/*
 * Converts between a TN3270/TN3270E host data stream and a VirtualScreen, in both directions.
 * preProcess strips the optional 5-byte TN3270E header, dispatches on its data type, then applies
 * the 3270 command byte and its write control character; order methods such as sf, sba, ra and sfe
 * consume their operand bytes by moving offlen[0], and postProcess finishes the screen and sends
 * any requested TN3270E response. format moves a caller's TerminalIndexedRecord or KeysRecord into
 * the screen and chooses the transmit key, after which getEncodeStreamSize and encode build the
 * inbound reply. Host-triggered replies, the read buffer image and query replies, are assembled in
 * the shared outBuf through the write index obptr and written straight to outputStream. The
 * header, func and currentMessageNumber saved from the last inbound message are reused in outbound
 * headers.
 */
package zenvizo.connector.convert;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.resource.ResourceException;
import javax.resource.cci.ResourceWarning;
import javax.resource.spi.CommException;

import zenvizo.connector.KeysRecord;
import zenvizo.connector.ScreenField;
import zenvizo.connector.TerminalIndexedRecord;
import zenvizo.connector.TerminalMetaData;

/**
 * This is the internal class for TN3270/TN3270E data stream processing.
 */
class Process3270 extends AbstractProcess 
{
  /**
   * 3270 command codes; each SNA_ code shares a case with its short form in preProcess, so both
   * byte values select identical handling.
   */
  private static final int CMD_W      = 0x01;
  private static final int CMD_RB     = 0x02;
  private static final int CMD_NOP    = 0x03;
  private static final int CMD_EW     = 0x05;
  private static final int CMD_RM     = 0x06;
  private static final int CMD_EWA    = 0x0D;
  private static final int CMD_RMA    = 0x0E;
  private static final int CMD_EAU    = 0x0F;
  private static final int CMD_WSF    = 0x11;
  private static final int SNA_CMD_RMA = 0x6E;
  private static final int SNA_CMD_EAU = 0x6F;
  private static final int SNA_CMD_EWA = 0x7E;
  private static final int SNA_CMD_W   = 0xF1;
  private static final int SNA_CMD_RB  = 0xF2;
  private static final int SNA_CMD_WSF = 0xF3;
  private static final int SNA_CMD_EW  = 0xF5;
  private static final int SNA_CMD_RM  = 0xF6;

  /**
   * Order byte values found in a write stream; ORDER_SF and ORDER_SFE are also written by
   * readBuffer when it rebuilds the screen image, and encode writes the ORDER_SBA value before
   * each modified field's address.
   */
  private static final int ORDER_PT   = 0x05;
  private static final int ORDER_GE   = 0x08;
  private static final int ORDER_SBA  = 0x11;
  private static final int ORDER_EUA  = 0x12;
  private static final int ORDER_IC   = 0x13;
  private static final int ORDER_SF   = 0x1D;
  private static final int ORDER_SA   = 0x28;
  private static final int ORDER_SFE  = 0x29;
  private static final int ORDER_YALE = 0x2B;
  private static final int ORDER_MF   = 0x2C;
  private static final int ORDER_RA   = 0x3C;

  private static final int FCORDER_NULL = 0x00;
  private static final int FCORDER_FF   = 0x0C;
  private static final int FCORDER_CR   = 0x0D;
  private static final int FCORDER_NL   = 0x15;
  private static final int FCORDER_EM   = 0x19;
  private static final int FCORDER_DUP  = 0x1C;
  private static final int FCORDER_FM   = 0x1E;
  private static final int FCORDER_SUB  = 0x3F;
  private static final int FCORDER_EO   = 0xFF;

  private static final int SCS_BS  = 0x16;
  private static final int SCS_BEL = 0x2F;
  private static final int SCS_CR  = 0x0D;
  private static final int SCS_ENP = 0x14;
  private static final int SCS_FF  = 0x0C;
  private static final int SCS_GE  = 0x08;
  private static final int SCS_HT  = 0x05;
  private static final int SCS_INP = 0x24;
  private static final int SCS_IRS = 0x1E;
  private static final int SCS_LF  = 0x25;
  private static final int SCS_NL  = 0x15;
  private static final int SCS_SA  = 0x28;
  private static final int SCS_SET = 0x2B;
  private static final int SCS_SHF = 0xC1;
  private static final int SCS_SLD = 0xC6;
  private static final int SCS_SVF = 0xC2;
  private static final int SCS_TRN = 0x35;
  private static final int SCS_VCS = 0x04;
  private static final int SCS_VT  = 0x0B;

  /**
   * Parallel to allCmdString: the debug trace in preProcess scans this array for the command byte
   * and prints the name at the matching index.
   */
  private int allCmd[] = {
      CMD_W, CMD_RB, CMD_NOP,
      CMD_EW, CMD_RM, CMD_EWA, CMD_RMA, CMD_EAU,
      CMD_WSF,
      SNA_CMD_RMA,
      SNA_CMD_EAU,
      SNA_CMD_EWA,
      SNA_CMD_W,  SNA_CMD_RB,
      SNA_CMD_WSF, SNA_CMD_EW,
      SNA_CMD_RM
  };

  /**
   * One entry longer than allCmd; when the scan finds no match its index stops at allCmd.length,
   * 17, which selects the trailing "???".
   */
  private String allCmdString[]={
        "CMD_W"     , "CMD_RB"    , "CMD_NOP", 
        "CMD_EW"    , "CMD_RM"    , "CMD_EWA", "CMD_RMA" , "CMD_EAU",
        "CMD_WSF",
        "SNA_CMD_RMA",
        "SNA_CMD_EAU",
        "SNA_CMD_EWA",
        "SNA_CMD_W" , "SNA_CMD_RB",
        "SNA_CMD_WSF" , "SNA_CMD_EW",
        "SNA_CMD_RM",
        "???"
  };

  /**
   * Structured-field identifiers with their sub-codes indented under them; writeStructuredField
   * switches on the byte at pt+2, sfReadPartition on pt+4 and pt+5, sfEraseReset on pt+3 and
   * sfSetReplyMode on pt+4.
   */
  private static final int SF_READ_PART    = 0x01;
  private static final int   SF_RP_QUERY   = 0x02;
  private static final int   SF_RP_QLIST   = 0x03;
  private static final int     SF_RPQ_LIST  = 0x00;
  private static final int     SF_RPQ_EQUIV = 0x40;
  private static final int     SF_RPQ_ALL   = 0x80;
  private static final int SF_ERASE_RESET  = 0x03;
  private static final int   SF_ER_DEFAULT  = 0x00;
  private static final int   SF_ER_ALT      = 0x80;
  private static final int SF_SET_REPLY_MODE = 0x09;
  private static final int   SF_SRM_FIELD   = 0x00;
  private static final int   SF_SRM_XFIELD  = 0x01;
  private static final int   SF_SRM_CHAR    = 0x02;
  private static final int SF_OUTBOUND_DS = 0x40;

  /**
   * Query reply codes, written after the length and SFID_QREPLY in each doQueryReply record;
   * QR_NULL is used when a list query carries no codes or only unsupported ones.
   */
  private static final int QR_SUMMARY         = 0x80;
  private static final int QR_USABLE_AREA     = 0x81;
  private static final int QR_ALPHA_PART      = 0x84;
  private static final int QR_CHARSETS        = 0x85;
  private static final int QR_COLOR           = 0x86;
  private static final int QR_HIGHLIGHTING    = 0x87;
  private static final int QR_REPLY_MODES     = 0x88;
  private static final int QR_PC3270          = 0x88;
  private static final int QR_DDM             = 0x88;
  private static final int QR_IMP_PART        = 0xA6;
  private static final int QR_NULL            = 0xFF;

  /**
   * Byte masks used by SET32 to split a 32-bit value into four bytes, most significant first;
   * MINUS1 is the all-ones value written twice in the usable-area reply.
   */
  private static final int MASK32 = 0xFF000000;
  private static final int MASK24 = 0x00FF0000;
  private static final int MASK16 = 0x0000FF00;
  private static final int MASK08 = 0x000000FF;
  private static final int MINUS1 = 0xFFFFFFFF;

  /**
   * Query codes this emulation answers; the order here sets both the order of replies to a full
   * query and the list of codes inside the summary reply.
   */
  private static final int supported_replies[] = {
        QR_SUMMARY,
        QR_USABLE_AREA,
        QR_ALPHA_PART,
        QR_CHARSETS,
        QR_COLOR,
        QR_HIGHLIGHTING,
        QR_REPLY_MODES,
        QR_IMP_PART
  };
  /**
   * NSR is 8, the count of supported_replies, and bounds every loop over that array.
   */
  private static final int NSR = supported_replies.length;

  /**
   * AID_SF is the first byte of an inbound query reply (see queryReplyStart) and SFID_QREPLY the
   * identifier written before each reply code.
   */
  private static final int AID_SF       = 0x88;
  private static final int SFID_QREPLY  = 0x81;

  /**
   * Write control character bits tested in preProcess after Write, Erase/Write and Erase/Write
   * Alternate; only KEYBOARD_RESTORE, SOUND_ALARM and RESET_MDT change the screen, the other two
   * are only traced.
   */
  private static final int WCC_RESET_MDT        = 0x01;
  private static final int WCC_KEYBOARD_RESTORE = 0x02;
  private static final int WCC_SOUND_ALARM      = 0x04;
  private static final int WCC_START_PRINTER    = 0x08;
  private static final int WCC_RESET            = 0x40;

  /**
   * Field attribute bits. FA_NON_DISPLAY and FA_AUTO_SKIP are two-bit values and the helpers test
   * them with (type & mask) == mask, which needs both bits set; a lone 0x08 counts as high
   * intensity but not as non-display.
   */
  private static final int FA_MODIFIED        = 0x01;
  private static final int FA_HI_INTENSITY    = 0x08;
  private static final int FA_NON_DISPLAY     = 0x0C;
  private static final int FA_NUMERIC         = 0x10;
  private static final int FA_PROTECTED       = 0x20;
  private static final int FA_AUTO_SKIP       = 0x30;

  /**
   * Type bytes of the type/value pairs read by setAttribute for Start Field Extended and Modify
   * Field; readBuffer writes SFE_FA and SFE_ATTR when it answers in a reply mode other than 0.
   */
  private static final int SFE_FA     = 0xC0;
  private static final int SFE_ATTR   = 0x41;
  private static final int SFE_COLOR  = 0x42;
  private static final int SFE_CHARSET= 0x43;

  /**
   * Extended highlighting values; getFieldExtendedAttributes tests them as bit masks, so 0xF2
   * matches reverse, while 0xF8 matches none of blink, reverse or underscore.
   */
  private static final int EFV_DEFAULT        = 0x00;
  private static final int EFV_NORMAL         = 0xF0;
  private static final int EFV_BLINK          = 0xF1;
  private static final int EFV_REVERSE        = 0xF2;
  private static final int EFV_UNDERSCORE     = 0xF4;
  private static final int EFV_INTENSIFY      = 0xF8;

  /**
   * Color values; getDefaultFieldColor returns one of four of them and its callers keep only the
   * low nibble, so EFV_GREEN becomes 4 and EFV_NEUTRAL_WHITE becomes 7.
   */
  private static final int EFV_BLUE           = 0xF1;
  private static final int EFV_RED            = 0xF2;
  private static final int EFV_PINK           = 0xF3;
  private static final int EFV_GREEN          = 0xF4;
  private static final int EFV_TURQUOISE      = 0xF5;
  private static final int EFV_YELLOW         = 0xF6;
  private static final int EFV_NEUTRAL_WHITE  = 0xF7;
  private static final int EFV_BLACK          = 0xF8;

  private static final int EFV_DEEP_BLUE      = 0xF9;
  private static final int EFV_ORANGE         = 0xFA;
  private static final int EFV_PURPLE         = 0xFB;
  private static final int EFV_PALE_GREEN     = 0xFC;
  private static final int EFV_PALE_TURQUOISE = 0xFD;
  private static final int EFV_GREY           = 0xFE;
  private static final int EFV_WHITE          = 0xFF;

  /**
   * Key labels accepted as a record's transmit key, parallel to AID_CODE; index 0 supplies the AID
   * for host read commands when no key is pending and index 1 the AID for read-partition replies.
   */
  private static final String AID_LABEL[] = {
        "[no]", "[qrep]",
        "[enter]",
        "[pf1]" , "[pf2]" , "[pf3]" , "[pf4]" , "[pf5]" , "[pf6]" ,
        "[pf7]" , "[pf8]" , "[pf9]" , "[pf10]", "[pf11]", "[pf12]",
        "[pf13]", "[pf14]", "[pf15]", "[pf16]", "[pf17]", "[pf18]",
        "[pf19]", "[pf20]", "[pf21]", "[pf22]", "[pf23]", "[pf24]",
        "[oicr]", "[msr]" , "[slt]" , 
        "[pa1]" , "[pa2]" , "[pa3]" , "[clear]", "[sysreq]", "[sf]"
  };

  /**
   * AID byte sent for the label at the same index of AID_LABEL; getAID returns it, so "[pf12]"
   * gives 0x7C and "[clear]" gives 0x6D.
   */
  private static final int AID_CODE[] = {
        0x60, 0x61,
        0x7D,
        0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C,
        0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C,
        0xE6, 0xE7, 0x7E, 
        0x6C, 0x6E, 0x6B, 0x6D, 0xF0, 0x88
  };

  /**
   * 64 entries, one per 6-bit value; encodeCba replaces each 6-bit half of a position up to 4095
   * with the entry at that index.
   */
  private static final int BA_CODE_TABLE[] = {
        0x40, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7,
        0xC8, 0xC9, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F,
        0x50, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7,
        0xD8, 0xD9, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E, 0x5F,
        0x60, 0x61, 0xE2, 0xE3, 0xE4, 0xE5, 0xE6, 0xE7,
        0xE8, 0xE9, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F,
        0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7,
        0xF8, 0xF9, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F
  };

  /**
   * Local key labels mapped to the name of a no-argument VirtualScreen method; format looks a
   * transmit key up here when getAID does not know it, then invokes the named method by
   * reflection.
   */
  private static HashMap localKey = new HashMap();
  static {
    localKey.put("[tab]", "moveNextUnprotectedField");
    localKey.put("[backtab]", "movePreviousUnprotectedField");
    localKey.put("[home]", "moveFirstUnprotectedField");
    localKey.put("[up]", "cursorUp");
    localKey.put("[down]", "cursorDown");
    localKey.put("[left]", "cursorLeft");
    localKey.put("[right]", "cursorRight");
    localKey.put("[bof]", "moveBeginOfField");
    localKey.put("[eof]", "moveEndOfField");
    localKey.put("[erasefld]", "eraseUnprotectedField");
    localKey.put("[eraseeof]", "eraseEndOfField");
    localKey.put("[reset]", "reset");
    localKey.put("[print]", "print");
  }
  /**
   * TN3270E data-type values compared with header[0] in preProcess; TN3270E_DT_RESPONSE is also
   * the first byte of the acknowledgement built by sendResponse.
   */
  private static final int TN3270E_DT_3270_DATA       = 0x00;
  private static final int TN3270E_DT_SCS_DATA        = 0x01;
  private static final int TN3270E_DT_RESPONSE        = 0x02;
  private static final int TN3270E_DT_BIND_IMAGE	     = 0x03;
  private static final int TN3270E_DT_UNBIND          = 0x04;
  private static final int TN3270E_DT_NVT_DATA        = 0x05;
  private static final int TN3270E_DT_REQUEST         = 0x06;
  private static final int TN3270E_DT_SSCP_LU_DATA    = 0x07;
  private static final int TN3270E_DT_PRINT_EOJ       = 0x08;

  /**
   * Labels for the negotiated-function flags in func, printed by index in the first preProcess
   * debug trace; func[2], labelled RESPONSES, gates response handling and the sequence number
   * copied into replies.
   */
  final String dbgProto[]={"BIND_IMAGE", "DATA_STREAM_CTL", "RESPONSES", "SCS_CTL_CODES", "SYSREQ"};

  /**
   * Two-byte scratch buffer filled by encodeCba; its bytes are copied into the outgoing stream
   * right after each call.
   */
  private byte cba[] = null;
  /**
   * Reply buffer shared by readBuffer, the query-reply methods and readModified; obptr is its
   * write index, reset to 0 at the start of each reply, and space3270out grows the buffer before
   * writes.
   */
  private byte outBuf[] = null;
  private int obptr = 0;

  /**
   * Set by preProcess after a read command has answered the host and reported by isInputNeeded;
   * cleared before each command byte is handled.
   */
  boolean inputNeeded = false;
  /**
   * Fixed on the first feed from the connection's TN3270E state; decides whether a 5-byte header
   * is stripped from input and written on output.
   */
  boolean isExtended = false;
  /**
   * func holds the negotiated function flags, 1 meaning enabled; header holds the five unsigned
   * bytes of the last TN3270E header received.
   */
  byte func[];
  int header[];

  /**
   * True after SSCP-LU or NVT data; postProcess then skips field setup and the encoded reply omits
   * the AID and cursor address.
   */
  boolean sscpLuData=false;
  /**
   * Payload copies kept from the last SCS, response, bind and unbind messages; each is null when
   * that message carried no bytes after its header.
   */
  byte scsData[];
  byte deviceStatusInfo[];
  byte bindData[];
  byte unbindData[];
  /**
   * responseMessage records whether the last 3270 or SCS message asked for a response;
   * currentMessageNumber is that message's sequence number, echoed in replies.
   */
  boolean responseMessage=false;
  short currentMessageNumber=(short)1;
  /**
   * Set when format performs a local clear; the next preProcess consumes it and forces a screen
   * update.
   */
  boolean hasClearedScreen = false;

  public Process3270 ()
  {
    // The reply buffer starts at 512 bytes and grows on demand; the header array and the 6-byte
    // acknowledgement buffer are allocated once and reused for every message.
    super();
    outBuf = new byte[512];
    cba = new byte[2];
    header = new int[5];
    akMessBuff = new byte[6];
  }

  /**
   * Initialize Screen
   *
   * @param vs virtual screen
   */  
  public void initializeScreen(VirtualScreen vs)
  {
        // The keyboard starts locked until a host write or erase clears inputInhibited;
        // defaultColor 4 is the low nibble of EFV_GREEN, the color for unprotected normal fields.
        vs.replyMode = 0;
        vs.inputInhibited = true;
        vs.defaultColor=4;
  }
  /**
   * Pre Processing of input Message for 3270
   *
   * @param vs the virtual screen
   * @param buffer an array with the 3270 datastream
   * @param offlen offset (index 0) and remaining length (index 1) in the array
   * @exception ResourceException if problems occur
   */  
  void preProcess(VirtualScreen vs, byte buffer[], int offlen[]) throws ResourceException
  {
      // Only the write-type commands set processWcc, so the WCC bits below are applied only for
      // them.
      boolean processWcc = false;

      int wcc = 0;

      // Reset for every message; set below only when nothing follows the header.
      emptyFrame = false;

      // TN3270E negotiation is read once, on the first feed call; isExtended and func then persist
      // for later messages.
      if ( tdf.firstFeedCall == true ) {
         if ( isExtended = tdf.tnc.isTn3270e() ) {
              func = tdf.tnc.getFunctions();
                  if (_debug_) {
                      debugWriter.print("<convert-PROCESS> Supported extensions : ");
                      for (int i = 0; i < func.length; i++) {
                           if ( func[i] == 1 ) {
                                debugWriter.print(dbgProto[i] + " " );
                           }
                      }
                      debugWriter.println("</convert-PROCESS>");
                  }
         } else {
                  if (_debug_) 
                      debugWriter.println("<convert-PROCESS>3270 IS NOT EXTENDED</convert-PROCESS>");
         }
      }
      if (_debug_) {
          debugWriter.print("<convert-PROCESS> preProcess : ");
      }

      // Header layout as used here: byte 0 data type, byte 2 response flag, bytes 3 and 4 the
      // sequence number; offlen moves past all five bytes before the payload is examined.
      if ( isExtended == true ) {
           for (int x = 0 ; x < 5 ; x++)
                header[x] = (int)buffer[offlen[0]+x]&0xFF;
           offlen[0] += 5;
           offlen[1] -= 5;

           // Big-endian sequence number: header bytes 0x01 and 0x2C give 256 + 44 = 300.
           currentMessageNumber=(short)(header[4] + ((header[3]<<8)));
           if (_debug_) {
               debugWriter.print("3270E header= ");
               for (int i = 0; i < 5; i++)
                       debugWriter.print(header[i] + " ");
               debugWriter.print("Msg#="+currentMessageNumber+" ");
           }
 
           // Data types whose payload is not a 3270 stream are stored or acted on and return
           // early; only 3270 data, and unknown types after a trace, fall through to command
           // processing.
           switch ( header[0] ) {
                   case TN3270E_DT_UNBIND:
                                    sscpLuData = false;
                                    // The whole remaining payload is copied out and offlen is set
                                    // to consume it, so nothing is left for the command parser.
                                    if ( offlen[1] != 0 ) {
                                       unbindData = new byte[offlen[1]];
                                       System.arraycopy(buffer, offlen[0], unbindData, 0, offlen[1]);
                                       offlen[0] += offlen[1];
                                       offlen[1] = 0;
                                    } else
                                       unbindData = null;                                 
                                    if (_debug_) {
                                        debugWriter.print(" unbind [");
                                        int x = 0;
                                        for (int i = 0; unbindData != null && i < unbindData.length; i++)  {
                                             x = (int)unbindData[i]&0xFF;
                                             String s = Integer.toString(x,16);
                                             if ( s.length()==1)
                                                  s = "0" + s;
                                             debugWriter.print(" " + s + " ");
                                        }
                                        debugWriter.println("] </convert-PROCESS>");
                                    }
                                    return;
                   case TN3270E_DT_BIND_IMAGE:
                                    sscpLuData = false;
                                    if ( offlen[1] != 0 ) {
                                       bindData = new byte[offlen[1]];
                                       System.arraycopy(buffer, offlen[0], bindData, 0, offlen[1]);
                                       offlen[0] += offlen[1];
                                       offlen[1] = 0;
                                    } else
                                       bindData = null;                                 
                                    if (_debug_) {
                                        debugWriter.print(" bind [");
                                        int x = 0;
                                        for (int i = 0; i < bindData.length; i++)  {
                                             x = (int)bindData[i]&0xFF;
                                             String s = Integer.toString(x,16);
                                             if ( s.length()==1)
                                                  s = "0" + s;
                                             debugWriter.print(" " + s + " ");
                                        }
                                        debugWriter.println("] </convert-PROCESS>");
                                    }
                                    return;
                   case TN3270E_DT_SCS_DATA:
                                    sscpLuData = false;
                                    // Reads the response flag from header[2] so that a later
                                    // sendResponse acknowledges this message.
                                    processResponse();
                                    if ( offlen[1] != 0 ) {
                                       scsData = new byte[offlen[1]];
                                       System.arraycopy(buffer, offlen[0], scsData, 0, offlen[1]);
                                       offlen[0] += offlen[1];
                                       offlen[1] = 0;
                                    } else
                                       scsData = null;
                                    if (_debug_) {
                                        debugWriter.println(" SCS [" + (scsData != null ? new String(scsData) : "NULL") + "] </convert-PROCESS>");
                                    }
                                    return;
                   case TN3270E_DT_3270_DATA:
                                    sscpLuData = false;
                                    processResponse();
                                    break;
                   case TN3270E_DT_RESPONSE:
                                    sscpLuData = false;
                                    if ( offlen[1] != 0 ) {
                                       deviceStatusInfo = new byte[offlen[1]];
                                       System.arraycopy(buffer, offlen[0], deviceStatusInfo, 0, offlen[1]);
                                       offlen[0] += offlen[1];
                                       offlen[1] = 0;
                                    } else
                                       deviceStatusInfo = null;
                                    if (_debug_) {
                                        debugWriter.println(" Device Status Info [" + (deviceStatusInfo != null ? new String(deviceStatusInfo) : "NULL") + "] </convert-PROCESS>");
                                    }
                                    return;
                   case TN3270E_DT_PRINT_EOJ:
                                    // End of a print job: the printer warning is raised, fields
                                    // are removed, the cursor is homed and endOfJob is set before
                                    // the screen is erased.
                                    tdf.setPrinterWarning();
                                    vs.screenUpdate = true;
                                    vs.deleteAllFields();
                                    vs.moveCursor(0,0);
                                    vs.curPos = 0;
                                    vs.endOfJob = true;
                                    if (_debug_) {
                                        debugWriter.println(" End Of Job</convert-PROCESS>");
                                    }
                                    vs.eraseScreen(0, 1);
                                    return;
                   case TN3270E_DT_SSCP_LU_DATA:
                   case TN3270E_DT_NVT_DATA:
                                    // SSCP-LU and NVT data switch to unformatted mode: the
                                    // keyboard is unlocked and, if fields exist, the screen is
                                    // erased and homed so the text lands on a clean screen.
                                    sscpLuData = true;
                                    vs.inputInhibited = false;
                                    if ( vs.getFieldsNumber() != 0 ) {
                                         vs.eraseScreen(0, 1);
                                         vs.deleteAllFields();
                                         vs.moveCursor(0, 0);
                                         vs.curPos = 0;
                                    }
                                    if (_debug_) {
                                        debugWriter.println(" </convert-PROCESS>");
                                    }
                                    return;
                   // Request messages end processing here; offlen has only moved past the header.
                   case TN3270E_DT_REQUEST:
                                    return;
                   default:
                         if (_debug_) {
                             debugWriter.println(" unknown Header(" + header[0] + ")</convert-PROCESS>");
                         }
           }
      }
      // From here on buffer[offlen[0]] is the 3270 command byte.
      inputNeeded = false;
      int command = (int)buffer[offlen[0]] & 0xFF;
      if (_debug_) {
          int i;
          for(i=0; (i<allCmd.length)&&(allCmd[i]!=command); i++) ;
          debugWriter.println(" offlen=["+offlen[0]+","+offlen[1]+"] - CMD = " + allCmdString[i] +" (" + command + ") </convert-PROCESS>");
      }
      // A message with no bytes after its header is an empty frame: any pending response is sent
      // and the command switch is skipped.
      if ( offlen[1] == 0 ) {
           sendResponse();
           emptyFrame=true;
           return;
      }
      switch (command)
      {
          // Write: the byte after the command is the WCC; both bytes are skipped so offlen[0]
          // lands on the first order or data byte.
          case CMD_W:
          case SNA_CMD_W:
              processWcc = true;
              wcc = (int)buffer[offlen[0]+1]&0xFF;
              vs.inputInhibited = false;
              offlen[0] += 2;
              break;

          // Erase/Write clears the screen and fields, homes the cursor and returns to the default
          // size before the WCC is applied.
          case CMD_EW:
          case SNA_CMD_EW:
              processWcc = true;
              wcc = (int)buffer[offlen[0]+1]&0xFF;
              vs.inputInhibited = false;
              vs.eraseScreen(0, 1);
              vs.deleteAllFields();
              vs.moveCursor(0, 0);
              setAlternateSize(vs,false);
              offlen[0] += 2;
              break;

          // Erase/Write Alternate does the same but switches to the alternate size chosen by
          // setAlternateSize.
          case CMD_EWA:
          case SNA_CMD_EWA:
              processWcc = true;
              wcc = (int)buffer[offlen[0]+1]&0xFF;
              vs.inputInhibited = false;
              vs.eraseScreen(0, 1);
              vs.deleteAllFields();
              vs.moveCursor(0, 0);
              setAlternateSize(vs,true);
              offlen[0] += 2;
              break;

          // Erase All Unprotected carries no WCC, so only the command byte is skipped.
          case CMD_EAU:
          case SNA_CMD_EAU:
                vs.eraseUnprotectedField();
                vs.inputInhibited = false;
                offlen[0]++;
              break;

          // Read Buffer answers at once with the full screen image, using the pending transmit key
          // or, when none is set, the first AID_CODE entry.
          case CMD_RB:
          case SNA_CMD_RB:
              offlen[0]++;
              readBuffer(vs, vs.transmitKey==0 ? AID_CODE[0] : vs.transmitKey);
              inputNeeded = true;
              break;

          // Read Modified and Read Modified All reply through readModified; all is true only for
          // the RMA forms.
          case CMD_RM:
          case SNA_CMD_RM:
              offlen[0]++;
              readModified(vs, vs.transmitKey==0 ? AID_CODE[0] : vs.transmitKey, false);
              inputNeeded = true;
              break;

          case CMD_RMA:
          case SNA_CMD_RMA:
              offlen[0]++;
              readModified(vs, vs.transmitKey==0 ? AID_CODE[0] : vs.transmitKey, true);
              inputNeeded = true;
              break;

          case CMD_NOP:
              offlen[0]++;
              break;

          // Structured fields parse their own length-prefixed records and update offlen
          // themselves.
          case CMD_WSF:
          case SNA_CMD_WSF:
              writeStructuredField(vs, buffer, offlen);
              break;

          // Unknown commands skip one byte and are logged; the WCC step below then does nothing
          // because processWcc stays false.
          default:
              offlen[0]++;
              if (_debug_) {
                  debugWriter.println("<convert-PROCESS> preProcess : Unknown 3270 Data Stream command: " + command + 
                                      "</convert-PROCESS>");
              }
              log("error", "connector.process", "connector.convert-3270-unknown-command", command + "", null);
      }
      if (processWcc)
      { 
              if (_debug_) {
                  debugWriter.print("<convert-PROCESS> preProcess : WCC=" + wcc);
              }
              if((wcc&WCC_KEYBOARD_RESTORE)!=0) {
                 if (_debug_) {
                     debugWriter.print( " KEYBOARD_RESTORE");
                 }
                  vs.inputInhibited = false;
              }
              // soundAlarm reflects only the latest write: set when the bit is present and cleared
              // otherwise.
              if((wcc&WCC_SOUND_ALARM)!=0) {
                 if (_debug_) {
                     debugWriter.print(" SOUND_ALARM");
                 }
                 vs.soundAlarm = true;
              } else
                 vs.soundAlarm = false;
              if((wcc&WCC_START_PRINTER)!=0) {
                 if (_debug_) {
                     debugWriter.print( " START_PRINTER");
                 }
              }
              if((wcc&WCC_RESET)!=0)
              {
                 if (_debug_) {
                     debugWriter.print(" RESET");
                 }
              }
              // The RESET_MDT bit is passed on to the screen through
              // resetModifiedUnprotectedField.
              if((wcc&WCC_RESET_MDT)!=0)
              {
                 if (_debug_) {
                     debugWriter.print(" RESET_MDT");
                 }
                 vs.resetModifiedUnprotectedField();
              }
              if (_debug_) {
                  debugWriter.println("</convert-PROCESS>");
              }
      }
      // A local clear done by format changed the screen without host data; the first message
      // afterwards marks the screen as updated.
      if ( hasClearedScreen == true ) {
           hasClearedScreen = false;
           vs.screenUpdate = true;
      }
  }
  /**
   * Post Processing of input Message for 3270
   *
   * @param vs the virtual screen
   * @return always 0
   * @exception ResourceException if problems occur
   */  
  int postProcess(VirtualScreen vs) throws ResourceException {

       if (_debug_) {
           debugWriter.println("<convert-PROCESS> postProcess begins here : inputInhibited=" + vs.inputInhibited + 
                                " inputNeeded=" + inputNeeded + "</convert-PROCESS>");
       }

       // Field lengths and the insert-cursor position apply only to formatted data; after SSCP-LU
       // or NVT data they are skipped.
       if ( sscpLuData != true ) {
            vs.setFieldLength();
            // cursorPosition comes from an Insert Cursor order; -1 leaves the write position where
            // it is.
            if (vs.cursorPosition != -1 ) {
                vs.curPos = vs.cursorPosition;
                vs.moveToField();
            }
       }
       // Acknowledges the message when its header asked for a response; does nothing otherwise.
       sendResponse();
       // screenMode is 0 when the screen has no field list and 2 when it has one.
       vs.screenMode = (vs.fields==null) ? (byte)0 : (byte)2;
       if (_debug_) {
            debugWriter.println("<convert-PROCESS>postProcess end here : inputInhibited=" + vs.inputInhibited + 
                                 "</convert-PROCESS>");
       }

       return(0);
  }
  /**
   * Only when the RESPONSES function is negotiated: a header[2] of 2 requests a response, 0 or 1
   * clears the request, and any other value keeps the previous setting.
   */
  void processResponse() {
       if ( func[2] == 1 ) {
            switch (header[2]) {
                    case 0 : responseMessage = false;
                             break;
                    case 1 : responseMessage = false;
                             break;
                    case 2 : responseMessage = true;
                             break;
            }
       }
  }
  /**
   * Resizes only on a real switch, so repeated Erase/Write commands at the same size keep the
   * screen. Terminal types 1 to 5 give default sizes 12x40, 24x80, 24x80, 24x80, 24x132 and
   * alternate sizes 24x40, 24x80, 32x80, 43x80, 27x132.
   */
  void setAlternateSize(VirtualScreen vs,boolean state) {
        int lines,cols;
        lines = cols = 0;
        if (_debug_) {
            debugWriter.print("<convert-PROCESS> setAlternateSize(" + state + ")</convert-PROCESS>");
        }
        if ( state == false ) {
                if ( vs.inAlternateSize == true ) {
                     int type = vs.getTerminalType();
                     switch (type) {
                             case 1 : lines = 12; cols = 40; break;
                             case 2 :
                             case 3 :
                             case 4 : lines = 24; cols = 80; break;
                             case 5 : lines = 24; cols = 132;break;
                     }
                     vs.initScreen(lines,cols);
                     vs.inAlternateSize = false;
                 }
        } else {
                if (vs.inAlternateSize == false ) {
                    int type = vs.getTerminalType();
                    switch (type) {
                            case 1 : lines = 24; cols = 40; break;
                            case 2 : lines = 24; cols = 80; break;
                            case 3 : lines = 32; cols = 80; break;
                            case 4 : lines = 43; cols = 80; break;
                            case 5 : lines = 27; cols = 132;break;
                    }
                    vs.initScreen(lines,cols);
                    vs.inAlternateSize = true;
                }
        }
       if (_debug_) {
            debugWriter.println("<convert-PROCESS> setAlternateSize : lines=" + lines + " cols=" + cols + " inAlternateSize=" + vs.inAlternateSize+ "</convert-PROCESS>");
       }
  }
  /**
   * Alternate line count for the terminal type, the same values as the alternate table in
   * setAlternateSize, or 0 for an unknown type; used in the implicit-partition query reply.
   */
  int getAlternateLines(VirtualScreen vs) {
           switch (vs.getTerminalType()) {
                   case 1 : return(24);
                   case 2 : return(24);
                   case 3 : return(32);
                   case 4 : return(43);
                   case 5 : return(27);
           }
           return(0);
  }
  /**
   * Alternate column count for the terminal type, matching setAlternateSize, or 0 for an unknown
   * type; used with getAlternateLines in the implicit-partition query reply.
   */
  int getAlternateCols(VirtualScreen vs) {
           switch (vs.getTerminalType()) {
                   case 1 : return(40);
                   case 2 : return(80);
                   case 3 : return(80);
                   case 4 : return(80);
                   case 5 : return(132);
           }
           return(0);
  }
  /**
   * Chooses a color from the protected and high-intensity bits alone: unprotected normal green,
   * unprotected bright red, protected normal blue, protected bright neutral white. A non-display
   * attribute 0x0C includes the 0x08 bit, so it is colored as bright.
   */
  int getDefaultFieldColor(int type) {
      if((type&FA_PROTECTED)==0 && (type&FA_HI_INTENSITY)==0)
          return(EFV_GREEN);
      if((type&FA_PROTECTED)==0 && (type&FA_HI_INTENSITY)!=0)
          return(EFV_RED);
      if((type&FA_PROTECTED)!=0 && (type&FA_HI_INTENSITY)==0)
          return(EFV_BLUE);
      if((type&FA_PROTECTED)!=0 && (type&FA_HI_INTENSITY)!=0)
          return(EFV_NEUTRAL_WHITE);
      return(EFV_DEFAULT);
  }
  /**
   * Maps a field attribute byte to the screen's field-type flags: 0x02 numeric or 0x01 otherwise,
   * 0x40 modified, 0x08 auto-skip, 0x2000 protected or 0x100 unprotected. For 0x30 the result is
   * 0x02|0x08|0x2000 = 0x200A; for 0 it is 0x101, 257.
   */
  int getFieldType(int type) {
      int ret = 0;
      if( (type&FA_NUMERIC)==FA_NUMERIC )
          ret |= 0x02;
      else
          ret |= 0x01;
      if( (type & FA_MODIFIED)==FA_MODIFIED )
          ret |= 0x40;
      if( (type & FA_AUTO_SKIP)==FA_AUTO_SKIP )
          ret |= 0x08;
      if( (type & FA_PROTECTED)==FA_PROTECTED )
          ret |= 0x2000;
      else
          ret |= 0x100;
      return(ret);
  }
  /**
   * Bit 0x01 is always set and 0x02 is added for unprotected fields, so unprotected gives 3 and
   * protected 1.
   */
  int getFieldAccess(int type) {
      int access = 0;
      access |= 0x01;
      if( (type & FA_PROTECTED)==0 )
          access |= 0x02;
      return(access);
  }
  /**
   * High intensity adds 0x10 and non-display, both bits of 0x0C, adds 0x20; attribute 0x0C
   * therefore gives 0x30 and 0x08 alone gives 0x10.
   */
  int getFieldAttributes(int type) {
      int ret = 0;
      if( (type & FA_HI_INTENSITY)==FA_HI_INTENSITY )
          ret |= 0x10;
      if( (type & FA_NON_DISPLAY)==FA_NON_DISPLAY )
          ret |= 0x20;
      return(ret);
  }
  /**
   * Tests the highlighting value as masks: 0xF1 gives 0x01, 0xF2 gives 0x02, 0xF4 gives 0x04,
   * while 0xF0 and 0xF8 give 0. A sign-extended byte keeps its low eight bits, so the tests match
   * the same way.
   */
  int getFieldExtendedAttributes(int attr) {
      int ret = 0;
      if((attr&EFV_BLINK) == EFV_BLINK)
          ret |= 0x01;
      if((attr&EFV_REVERSE) == EFV_REVERSE)
          ret |= 0x02;
      if((attr&EFV_UNDERSCORE) == EFV_UNDERSCORE)
          ret |= 0x04;
      return(ret);
  }
  /**
   * Decodes a two-byte buffer address. With the top two bits of the first byte clear it is a
   * 14-bit binary address, e.g. 0x01,0x2C gives 300; otherwise each byte contributes its low six
   * bits, e.g. 0xC1,0xE4 gives 1*64 + 36 = 100, the pair encodeCba produces for 100.
   */
  int calcSba(int first, int second) {
           int ret;
           if((first&0xC0)==0)
               ret = ((first&0x3F) << 8) | second;
           else
               ret = ((first&0x3F)<<6)|(second&0x3F);
           return(ret);
  }
  /**
   * Start Field: offlen[0] points at the attribute byte. The attribute position is written as an
   * erase character with attribute 1024, then a new field takes its type, video, access and
   * default color from that byte, and the one operand byte is consumed.
   */
  public void sf(VirtualScreen vs, byte[] buffer, int offlen[])
  {
      int type = (int)buffer[offlen[0]]&0xFF;
      if (_debug_) {
          debugWriter.print("<convert-PROCESS> StartField(" + (vs.getLine()+1) + "," +
              (vs.getCol()+1) + ")" + " [" + type +"]");
          if((type&FA_MODIFIED)==FA_MODIFIED) {
               debugWriter.print(" MODIFIED");
          }
          if((type&FA_HI_INTENSITY)==FA_HI_INTENSITY) {
               debugWriter.print(" HI_INTENSITY");
          }
          if((type&FA_NON_DISPLAY)==FA_NON_DISPLAY) {
               debugWriter.print(" NON_DISPLAY");
          }
          if((type&FA_NUMERIC)==FA_NUMERIC) {
               debugWriter.print(" NUMERIC");
          }
          if((type&FA_PROTECTED)==FA_PROTECTED) {
               debugWriter.print(" PROTECTED");
          }
          if((type&FA_AUTO_SKIP)==FA_AUTO_SKIP) {
               debugWriter.print(" AUTO_SKIP");
          }
          debugWriter.println("</convert-PROCESS>");
      }
      vs.attrSet(1024);
      vs.putChar(vs.ERASE_CHAR,false);
      vs.addField(getFieldType(type));
      vs.setFieldVideo(getFieldAttributes(type));
      vs.setFieldAccess(getFieldAccess(type));
      vs.setFieldColor((getDefaultFieldColor(type)&0x0F));
      // pt reads this flag to decide whether eraseField runs before tabbing.
      vs.lastActionWasOrder = true;
      offlen[0] ++;
  }
  /**
   * Set Buffer Address: the two operand bytes become curPos through calcSba, so the next character
   * or order lands there; both bytes are consumed.
   */
  public void sba(VirtualScreen vs, byte[] buffer, int offlen[]) {
           if (_debug_) {
               debugWriter.print("<convert-PROCESS> set buffer address [");

               for (int i = 0; i < offlen[1]; i++) {
                    int x = buffer[offlen[0] + i];

                    if (x < 0)
                        x = x & 0xFF;
                    debugWriter.print(" " + x);
               }
               debugWriter.print("]");
           }
           vs.curPos = calcSba((int)buffer[offlen[0]]&0xFF, (int)buffer[offlen[0]+1]&0xFF);
           if (_debug_) {
               debugWriter.println(" : " + vs.curPos + " L:" + (vs.getLine()+1) + " C:" + (vs.getCol()+1) + "</convert-PROCESS>");
           }
           vs.lastActionWasOrder = true;
           offlen[0] += 2;
  }

  /**
   * Insert Cursor records the current write position, which postProcess later turns into the
   * cursor position; it has no operand, so offlen is untouched.
   */
  public void ic(VirtualScreen vs) {
      if (_debug_) {
          debugWriter.println("<convert-PROCESS> insert cursor " + vs.curPos + " (L:" + (vs.getLine()+1) + " C:" + (vs.getCol()+1) + ")</convert-PROCESS>");
      }
      vs.cursorPosition = vs.curPos;
      vs.lastActionWasOrder = true;
  }

  /**
   * Program Tab: when the previous step was not an order, eraseField(6, 5) runs first, then the
   * position moves to the next unprotected field. It consumes no operand bytes.
   */
  public void pt(VirtualScreen vs) {
      if (_debug_) {
          debugWriter.println("<convert-PROCESS> program tab</convert-PROCESS>");
      }
      if ( ! vs.lastActionWasOrder )
         vs.eraseField(6, 5);
      vs.moveNextUnprotectedField();
  }
  
  /**
   * Repeat to Address: operands are a two-byte address and one character, written from curPos up
   * to but not including the target. A target before curPos wraps past the screen end: with 1920
   * cells, curPos 1900 and target 10 it writes 20 + 10 = 30 characters; equal positions write
   * nothing.
   */
  public void ra(VirtualScreen vs, byte buffer[], int offlen[]) {
           char ch=' ';
           int pos;

           if (_debug_) {
               debugWriter.print("<convert-PROCESS> repeat to address [");

               for (int i = 0; i < offlen[1]; i++) {
                    int x = buffer[offlen[0] + i];

                    if (x < 0)
                        x = x & 0xFF;
                    debugWriter.print(" " + x);
               }
               debugWriter.print("]");
           }
           pos = calcSba((int)buffer[offlen[0]]&0xFF, (int)buffer[offlen[0]+1]&0xFF);
           // An unmappable character leaves ch as a space.
           try { ch = mapper.fromExternal(buffer[offlen[0] + 2]); } catch (UnsupportedEncodingException e) {
              if (_debug_) {
                  debugWriter.print(buffer[offlen[0] + 2] + " : " + e.getMessage());
              }
           }
           if (_debug_) {
               debugWriter.println(" [" + ch + "] (" + vs.curPos + "," + pos+ ")</convert-PROCESS>");
           }
           if (pos < vs.curPos) {
               for (int i = vs.curPos; i < vs.screenSize; i++) {
                   vs.putChar(ch,true);
               }
               for (int i = 0; i < pos; i++) {
                   vs.putChar(ch,true);
               }
           }
           else
           {
               for (int i = vs.curPos; i < pos; i++) {
                   vs.putChar(ch,true);
               }
           }
           // curPos ends on the target address and the three operand bytes are consumed.
           vs.curPos = pos;
           vs.lastActionWasOrder = true;
           offlen[0] += 3;
  }
  /**
   * Erase Unprotected to Address: the two operand bytes give the end address passed to
   * eraseUnprotectedField(pos); both are consumed.
   */
  public void eua(VirtualScreen vs, byte[] buffer, int offlen[]) {
           int pos;
           if (_debug_) {
               debugWriter.print("<convert-PROCESS> erase unprotected to address [");

               for (int i = 0; i < offlen[1]; i++) {
                    int x = buffer[offlen[0] + i];

                    if (x < 0)
                        x = x & 0xFF;
                    debugWriter.print(" " + x);
               }
               debugWriter.print("]");
           }
           pos = calcSba((int)buffer[offlen[0]]&0xFF, (int)buffer[offlen[0]+1]&0xFF);
           if (_debug_) {
               debugWriter.println(" pos=" + pos+ "</convert-PROCESS>");
           }
           vs.eraseUnprotectedField(pos);
           vs.lastActionWasOrder = true;
           offlen[0] += 2;
  }
  /**
   * Set Attribute: the first operand byte selects the kind and the second is its value. 'A', 'B'
   * and 'C' are 0x41, 0x42 and 0x43, the values of SFE_ATTR, SFE_COLOR and SFE_CHARSET; a color
   * keeps only its low nibble, and unknown kinds are ignored but still consume two bytes.
   */
  public void sa(VirtualScreen vs, byte[] buffer, int offlen[]) {
         if (_debug_) {
             debugWriter.print("<convert-PROCESS> set attribute [");

             for (int i = 0; i < offlen[1]; i++) {
                  int x = buffer[offlen[0] + i];
                  if (x < 0)
                       x = x & 0xFF;
                  debugWriter.print(" " + x);
             }
             debugWriter.println("]</convert-PROCESS>");
         }
         switch((int)buffer[offlen[0]]&0xFF) {
                 case 'A' : // Attribute
                            vs.attrSet(getFieldExtendedAttributes((int)buffer[offlen[0]+1]));
                            break;
                 case 'B' : // Color
                            vs.setFgColor((int)buffer[offlen[0]+1]&0x0F);
                            break;
                 case 'C' : // CharSet
                            vs.setCharSet((int)buffer[offlen[0]+1]&0xFF);
                            break;
                  default : break;
         }
         vs.lastActionWasOrder = true;
         offlen[0] += 2;
  }
  /**
   * Start Field Extended: like sf it writes the attribute position and adds a field, but the
   * field's properties come from setAttribute, which also consumes the pair count and pairs.
   */
  public void sfe(VirtualScreen vs, byte[] buffer, int offlen[]) {
         if (_debug_) {
             debugWriter.print("<convert-PROCESS> start field extended [");

             for (int i = 0; i < offlen[1]; i++) {
                  debugWriter.print((" " + ((int)buffer[offlen[0]+i]&0xFF)));
             }
             debugWriter.println("]</convert-PROCESS>");
         }
         vs.attrSet(1024);
         vs.putChar(vs.ERASE_CHAR,false);
         vs.addField();
         setAttribute(vs,buffer,offlen);
         vs.lastActionWasOrder = true;
  }

  /**
   * Modify Field: reapplies setAttribute to the current field without writing an attribute
   * position or adding a field.
   */
  public void mf(VirtualScreen vs, byte[] buffer, int offlen[]) {
         int type =0;
         int color=0;
         int attr =0;
         int chs=0;
         if (_debug_) {
             debugWriter.print("<convert-PROCESS> modify field [");

             for (int i = 0; i < offlen[1]; i++) {
                  int x = buffer[offlen[0] + i];
                  if (x < 0)
                       x = x & 0xFF;
                  debugWriter.print(" " + x);
             }
             debugWriter.println("]</convert-PROCESS>");
         }
         setAttribute(vs,buffer,offlen);
         vs.lastActionWasOrder = true;
  }
  /**
   * Graphic Escape: skips the byte at offlen[0] and maps the one after it, writing a space if the
   * mapper rejects it; two bytes are consumed.
   */
  public void ge(VirtualScreen vs, byte[] buffer, int offlen[]) {
      char ch;
      if (_debug_) {
          debugWriter.print("<convert-PROCESS> graphic escape</convert-PROCESS>");
      }
      try { ch = mapper.fromExternal(buffer[offlen[0] + 1]); } catch (UnsupportedEncodingException e) {
         if (_debug_) {
             debugWriter.print(buffer[offlen[0] + 1] + " : " + e.getMessage());
         }
         ch=' ';
      }
      vs.putChar(ch,true);
      offlen[0] += 2;
  }
  /**
   * Only traces in debug mode; it neither changes the screen nor consumes bytes.
   */
  public void yale(VirtualScreen vs, byte[] buffer, int offlen[]) {
      if (_debug_) {
          debugWriter.print("<convert-PROCESS> yale</convert-PROCESS>");
      }
  }
  public void ff(VirtualScreen vs) {
      if (_debug_) {
          debugWriter.println("<convert-PROCESS>ff</convert-PROCESS>");
      }
      vs.putChar('\f');
  }
  /**
   * Returns to column 0 of the current line and marks the screen updated.
   */
  public void cr(VirtualScreen vs) {
      if (_debug_) {
          debugWriter.println("<convert-PROCESS>cr</convert-PROCESS>");
      }
      vs.moveCursor(vs.getLine(),0);
      vs.screenUpdate = true;
  }
  /**
   * Moves down one line before moving to column 0, so getLine already reports the new line; the
   * screen is marked updated.
   */
  public void newl(VirtualScreen vs) {
      if (_debug_) {
          debugWriter.println("<convert-PROCESS>newl</convert-PROCESS>");
      }
      vs.cursorDown(false);
      vs.moveCursor(vs.getLine(),0);
      vs.screenUpdate = true;
  }
  public void em(VirtualScreen vs) {
      vs.forceLineNumber = vs.getLine();
      if ( vs.getCol() > 0 )
           vs.forceLineNumber++;
      if (_debug_) {
          debugWriter.println("<convert-PROCESS>em (" + vs.forceLineNumber + ") </convert-PROCESS>");
      }
  }
  /**
   * dup, fm, subs, eo, bell, ep, ip, lf, tr, vcs and vt only trace in debug mode and leave the
   * screen unchanged.
   */
  public void dup(VirtualScreen vs) {
      if (_debug_) {
          debugWriter.println("<convert-PROCESS>dup</convert-PROCESS>");
      }
   }
  public void fm(VirtualScreen vs) {
      if (_debug_) {
          debugWriter.println("<convert-PROCESS>fm</convert-PROCESS>");
      }
  }
  public void subs(VirtualScreen vs) {
      if (_debug_) {
          debugWriter.println("<convert-PROCESS>subs</convert-PROCESS>");
      }
  }
  public void eo(VirtualScreen vs) {
      if (_debug_) {
          debugWriter.println("<convert-PROCESS>eo</convert-PROCESS>");
      }
  }
  public void bs(VirtualScreen vs) {
      if (_debug_) {
          debugWriter.println("<convert-PROCESS>bs</convert-PROCESS>");
      }
      // Backspace moves the position one cell left through cursorLeft(true).
      vs.cursorLeft(true);
  }
  public void bell(VirtualScreen vs) {
      if (_debug_) {
          debugWriter.println("<convert-PROCESS>bell</convert-PROCESS>");
      }
  }
  public void ep(VirtualScreen vs) {
      if (_debug_) {
          debugWriter.println("<convert-PROCESS>ep</convert-PROCESS>");
      }
  }
  public void ip(VirtualScreen vs) {
      if (_debug_) {
          debugWriter.println("<convert-PROCESS>ip</convert-PROCESS>");
      }
  }
  public void lf(VirtualScreen vs) {
      if (_debug_) {
          debugWriter.println("<convert-PROCESS>lf</convert-PROCESS>");
      }
  }
  public void tr(VirtualScreen vs) {
      if (_debug_) {
          debugWriter.println("<convert-PROCESS>tr</convert-PROCESS>");
      }
  }
  public void vcs(VirtualScreen vs) {
      if (_debug_) {
          debugWriter.println("<convert-PROCESS>vcs</convert-PROCESS>");
      }
  }
  public void vt(VirtualScreen vs) {
      if (_debug_) {
          debugWriter.println("<convert-PROCESS>vt</convert-PROCESS>");
      }
  }
  /**
   * Reads a count byte n at offlen[0] followed by n type/value pairs. Defaults are type 257, which
   * equals getFieldType(0), access 2 and no video; an SFE_FA pair replaces type and access and ORs
   * in video, an attribute pair ORs in its low nibble, and unknown types are skipped. n*2+1 bytes
   * are consumed.
   */
  void setAttribute(VirtualScreen vs, byte[] buffer, int offlen[])
  {
         int ftype=0;
         int type =0;
         int color=0;
         int access =0;
         int video=0;
         int chs=0;
         int justify=0;
         type = 257;
         access = 2;

         // The index moves twice per pair, once inside the op read and once in the loop header.
         // For n = 2 with pairs C0 20 and 42 F2: type 0x2001, access 1, color 2, and offlen moves
         // by 5.
         int j = ((int)buffer[offlen[0]])*2;
         for (int i = 0; i < j ; i++) {
               int op  = ((int)buffer[offlen[0]+1+i++])&0xFF;
               int val = ((int)buffer[offlen[0]+1+i])&0xFF;
               switch( op ) {
                       case SFE_FA      :
                                          ftype  = val;
                                          type   = getFieldType(ftype);
                                          video |= getFieldAttributes(ftype);
                                          access = getFieldAccess(ftype);
                                          break;
                       case SFE_ATTR    :
                                          video |= (val&0x0F);
                                          break;
                       case SFE_COLOR   :
                                          color = val&0x0F;
                                          break;
                       case SFE_CHARSET :
                                          chs = val;
                                          break;
               }
         }
         // Without an explicit color the default comes from the field attribute, or from 0 when no
         // SFE_FA pair came, which gives the low nibble of EFV_GREEN, 4.
         if (color == 0)
             color = getDefaultFieldColor(ftype) & 0x0F;
         if (_debug_) {
             debugWriter.println("<convert-PROCESS> set Attribute : type=" + type + " color=" + color + " access=" + access + " video=" + video + "</convert-PROCESS>");
         }
         vs.setField(type,color,access,video,chs,justify);
         offlen[0] += (((int)buffer[offlen[0]])*2) + 1;
  }
  /**
   * Maps each external byte through mapper and writes it at the current position; unmappable bytes
   * become spaces and characters that map to NUL are not written.
   */
  void putChars(VirtualScreen vs, byte buffer[], int begin, int length) {
          if (_debug_) {
              debugWriter.print("<convert-PROCESS> PUTCHARS : " + length + " at (" + (vs.getLine()+1) + "," + (vs.getCol()+1) + ") : [");
              for (int i = 0; i < length; i++) {
                  try { debugWriter.print(mapper.fromExternal(buffer[begin+i])); } catch (UnsupportedEncodingException e) {debugWriter.print("<<" + buffer[begin+i] + ">>");}
              }
              debugWriter.println("]</convert-PROCESS> ");
          }
          char x;
          for(int i = 0 ; i < length; i++) {
              try { x = mapper.fromExternal(buffer[begin+i]); } catch (UnsupportedEncodingException e) {x = ' ';} 
              if ( x != '\0' )
                   vs.putChar(x,true);
          }
  }
  /**
   * Converts the string to one byte per char with ISO-8859-1, falling back to the platform
   * charset, then runs the bytes through the same external mapping as host data.
   */
  void putChars(VirtualScreen vs, String str) {
      byte[] buffer;

      try { buffer = str.getBytes("ISO-8859-1"); } catch (UnsupportedEncodingException e) { buffer = str.getBytes(); }
      putChars(vs, buffer, 0, buffer.length);
   }
  /**
   * Loads caller input into the screen and chooses the key to send. Returns false when any field
   * raised a ResourceWarning, which is also added to mc, and true otherwise; other failures are
   * only traced.
   */
  boolean format(VirtualScreen vs, Object obj) {
      int cursorPosition = -1;
      String tkey = null;
      boolean gotWarnings = false;
      TerminalIndexedRecord sir = null;
      TerminalMetaData smd = null;
      String str;
      vs.forcedScreenUpdate = false;

      if ( _external_dbg_ )
           debugWriter.println("<convert-PROCESS> Format(" + (obj != null ? obj.getClass().getName() : "null") + ") begins here</convert-PROCESS>" );

      if (obj instanceof TerminalIndexedRecord) {
          int i,j,numField;
          sir = (TerminalIndexedRecord) obj;
          numField = 0;
          smd = sir.hasMetaData() ? (TerminalMetaData) sir.getMetaData() : null;

          // A label known to getAID becomes transmitKey for the host; any other label sets
          // transmitKey 0 and looks up a local action, which may be null. With no key at all
          // nothing is sent and no local action runs.
          if ( smd != null && smd.getKeyTransmit() != null ) {
                tkey = smd.getKeyTransmit();
                if ( (vs.transmitKey = getAID(tkey)) != -1 ) {
                      vs.localKey = null;
                      vs.localKeyOnly = false;
                } else {
                      vs.transmitKey = 0;
                      vs.localKeyOnly = true;
                      vs.localKey = (String)localKey.get(tkey);
                }
          } else {
                vs.transmitKey = 0;
                vs.localKey = null;
                vs.localKeyOnly = true;
          }

          // 0x6D is the AID paired with "[clear]". The screen is cleared locally and format
          // returns at once, ignoring field values; on a screen without fields transmitKey -1
          // makes getEncodeStreamSize return -1, so encode returns an empty array and nothing
          // reaches the host.
          if ( vs.transmitKey == 0x6d ) {
               if ( vs.getFieldsNumber() == 0 ) {
                    vs.transmitKey = -1;
                    vs.localKey = null;
                    vs.localKeyOnly = true;
               }
               // do a clear screen
               hasClearedScreen = true;
               vs.eraseScreen(0, 1);
               vs.deleteAllFields();
               vs.moveCursor(0, 0);
               vs.cursorPosition = 0;
               vs.curPos = 0;
               cursorPosition = 0;
               vs.forcedScreenUpdate = true;
               if ( _external_dbg_ )
                    debugWriter.println("<convert-PROCESS> Format() CLEAR ends here. (localKey=" + vs.localKeyOnly + ")</convert-PROCESS>" );
               return(true);
          };
          // An explicit cursor position in the metadata overrides the one taken from curPos at the
          // end of format.
          if ( smd != null  && smd.getCursorPosition() != -1 )
                cursorPosition = smd.getCursorPosition();
          // Positional filling needs metadata for every record entry and a real position for the
          // first one; otherwise values are placed in field order.
          if ( sir.size() != 0 && smd!=null && smd.size() == sir.size() &&
               smd.getPosition(0) != -1 ) {
             if ( _external_dbg_ )
                      debugWriter.println("<convert-PROCESS> format uses positions getFieldsNumber=" + vs.getFieldsNumber() + "</convert-PROCESS>" );
             try {
                 // Each value goes to the screen field at its metadata position, only when the
                 // metadata marks it modified and the screen field is transmittable; a
                 // ResourceWarning is recorded and filling continues with the next entry.
                 if ( vs.getFieldsNumber() > 0 ) {
                      for (i=0, j=sir.size();i<j;i++) {
                           try {
                               if ( (numField=vs.getFieldByPos(smd.getPosition(i))) >= 0 ) {
                                    if ( (str = (String)sir.get(i)) !=null ) {
                                         if ((smd.getField(i)).isModified()) {
                                             if (vs.isTransmitable(numField) == true) {
                                                 vs.fillField(numField, str, smd.getField(i).getName());
                                             }
                                         }
                                    }
                               }
                           } catch (ResourceWarning wee) {
                                   gotWarnings = true;
                                   if (_debug_) {
                                       debugWriter.println("<convert-PROCESS> FORMAT ERROR (field " + (i+1) + ") : " +wee.getMessage() + "</convert-PROCESS>");
                                   }
                                   mc.addWarning(new ResourceWarning("field " + (i+1) + " " + wee.getMessage()));
                           }
                           catch (Exception ee) {
                                   if (_debug_) {
                                       debugWriter.println("<convert-PROCESS> FORMAT ERROR (field " + (i+1) + " - #=" + numField + ")");
                                       ee.printStackTrace(debugWriter);
                                       debugWriter.println("</convert-PROCESS>");
                                   }
                           }
                      }
                 } else {
                      // Without screen fields every transmittable non-null value is handed to
                      // fillField(String).
                      for (i=0,j=sir.size();i<j;i++) {
                          if ( (str = (String)sir.get(i)) !=null ) {
                               if (smd.getField(i).isTransmitable()) {
                                  vs.fillField(str);
                               }
                          }
                      }
                 }
             } catch (Exception e) {
                     if (_debug_) { debugWriter.println("<convert-PROCESS> FORMAT ERROR:"); e.printStackTrace(debugWriter); debugWriter.println("</convert-PROCESS>"); }
             }
          } else {
             if ( _external_dbg_ )
                  debugWriter.println("<convert-PROCESS> formats uses default (size=" + sir.size() + ") getFieldsNumber=" + vs.getFieldsNumber() + "</convert-PROCESS>" );
             int f;
             // Default mode: values fill unprotected fields in screen order, the first value into
             // the first unprotected field, and values left over once fields run out are ignored.
             // A null value skips its field.
             if ( vs.getFieldsNumber() > 0 ) {
                  for (i=0,j=sir.size(),f=vs.getFirstUnprotectedField();i<j;i++) {
                       if ( f == -1 ) {
                            if ( _external_dbg_ )
                                 debugWriter.println("<convert-PROCESS>no more unprotected field</convert-PROCESS>");
                            break;
                       }
                       if ( (str = (String)sir.get(i)) !=null ) {
                            try {
                                vs.fillField(f, str);

                                } catch (Exception e) {
                                        if ( _external_dbg_ )
                                             debugWriter.println("\t" + e.getMessage()); }
                       }
                       f = vs.getNextUnprotectedField(f);
                    }
             } else {
                  // No fields: each non-null value goes to fillField(String), with warnings
                  // collected as in positional mode.
                  for (i=0,j=sir.size();i<j;i++) {
                      if ( (str = (String)sir.get(i)) !=null ) {
                         try {
                            vs.fillField(str);
                         } catch (ResourceWarning wee) {
                           gotWarnings = true;
                           if (_debug_) {
                              debugWriter.println("<convert-PROCESS> FORMAT ERROR " + wee.getMessage() +"</convert-PROCESS>");
                           }
                           mc.addWarning( wee );
                        }
                     }
                  }
            }
          }
      }
      else if (obj instanceof KeysRecord) {
            // Entry 0, when not null, is passed to fillField(String) before the key is chosen with
            // the same rules as for an indexed record.
            KeysRecord kr = (KeysRecord) obj;
            if ( _external_dbg_ )
                 debugWriter.println("<convert-PROCESS> formats using KeysRecord " + kr.toString() + "</convert-PROCESS>" );

            try {
                if ((str=(String)kr.get(0)) != null)
                      vs.fillField(str);
                if ( kr.getKeyTransmit() != null ) {
                      tkey = kr.getKeyTransmit();
                      if ( (vs.transmitKey = getAID(tkey)) != -1 ) {
                            vs.localKey = null;
                            vs.localKeyOnly = false;
                            // A clear here also empties the screen, but unlike the indexed-record
                            // path format goes on to the local action and cursor settings below.
                            if ( tkey.equals("[clear]") ) {
                                 if ( vs.getFieldsNumber() == 0 ) {
                                      vs.transmitKey = -1;
                                      vs.localKey = null;
                                      vs.localKeyOnly = true;
                                 }
                                 // do a clear screen
                                 hasClearedScreen = true;
                                 vs.eraseScreen(0, 1);
                                 vs.deleteAllFields();
                                 vs.moveCursor(0, 0);
                                 vs.cursorPosition = 0;
                                 vs.curPos = 0;
                                 cursorPosition = 0;
                                 vs.forcedScreenUpdate = true;
                            }
                      } else {
                            vs.transmitKey = 0;
                            vs.localKeyOnly = true;
                            vs.localKey = (String)localKey.get(tkey);
                      }
                } else {
                      vs.transmitKey = 0;
                      vs.localKey = null;
                      vs.localKeyOnly = true;
                } 
            } catch (ResourceWarning wee) {
                gotWarnings = true;
                if (_debug_) {
                    debugWriter.println("<convert-PROCESS> FORMAT ERROR " + wee.getMessage() +"</convert-PROCESS>");
                }
                mc.addWarning( wee );
            }
        }
        else {
          // Record types other than the two handled above are rejected with
          // IllegalArgumentException.
          throw new IllegalArgumentException(obj.getClass().getName() + ": not supported");
        }

        // A local key runs the VirtualScreen method named in vs.localKey by reflection with no
        // arguments; a missing or failing method is only traced.
        if ( vs.localKey != null && vs.localKey.length() != 0 ) {
           if (_debug_) {
               debugWriter.println("<convert-PROCESS>action " + vs.localKey + " for key " + tkey + "</convert-PROCESS>");
           }
           try {
               Method method = vs.getClass().getMethod(vs.localKey, (Class[])null);
               method.invoke(vs,(Object[])null);
           } catch (NoSuchMethodException e) { if (_debug_) debugWriter.println("<convert-PROCESS>"+e.toString()+" "+e.getMessage()+"</convert-PROCESS>"); }
           catch (IllegalAccessException e) { if (_debug_) debugWriter.println("<convert-PROCESS>"+e.toString()+" "+e.getMessage()+"</convert-PROCESS>"); }
           catch (InvocationTargetException e) { if (_debug_) debugWriter.println("<convert-PROCESS>"+e.toString()+" "+e.getMessage()+"</convert-PROCESS>"); }
       }
      // The cursor sent with the reply defaults to the current write position, overridden by
      // metadata or by a local clear.
      vs.cursorPosition = vs.curPos;
      if ( cursorPosition != -1 )
           vs.cursorPosition = cursorPosition;

       if ( _external_dbg_ )
            debugWriter.println( "<convert-PROCESS> Format() ends here - gotWarnings=" + gotWarnings + " .</convert-PROCESS>" );

      if (gotWarnings) return false;

      return true;
  }
  byte[] encode(VirtualScreen vs) throws ResourceException
  {
      // Sizes the reply first: -1, a local clear, yields an empty array and 0, no host key, yields
      // null; otherwise a buffer of exactly that size is filled.
      int l = getEncodeStreamSize(vs);
      if ( l < 0 ) return(new byte[0]);
      if ( l == 0 ) return(null);
      byte buffer[] = new byte[l];
      return(encode(vs,buffer));
  }
  int getEncodeStreamSize(VirtualScreen vs) throws ResourceException
  {
      // The count must match byte for byte what encode(vs, buffer) writes into a buffer of this
      // size.
      int k=0;
      int len=0;

      if ( vs.inputInhibited == true  ) {
           if ( _external_dbg_ )
               debugWriter.println("<convert-PROCESS>getEncodeStreamSize: inputInhibited</convert-PROCESS>");
           throw new javax.resource.spi.IllegalStateException("Keyboard Inhibited");
      };
      if ( vs.transmitKey < 0 ) {
           if ( _external_dbg_ )
               debugWriter.println("<convert-PROCESS>getEncodeStreamSize: transmitKey CLEAR local</convert-PROCESS>");
           return(-1);
      }
      if ( vs.transmitKey == 0 ) {
           // transmit key was not for host
           if ( _external_dbg_ )
               debugWriter.println("<convert-PROCESS>getEncodeStreamSize: transmitKey not defined</convert-PROCESS>");
           return(0);
      }
      if ( isExtended ) {
           len+=5;
      }
      // The codes paired with [pa1], [pa2], [pa3] and [clear] in AID_CODE send only the AID byte
      // after the optional header.
      if( vs.transmitKey == 0x6c || vs.transmitKey == 0x6e ||
          vs.transmitKey == 0x6b || vs.transmitKey == 0x6d ) {
          len++;
          if ( _external_dbg_ )
              debugWriter.println("<convert-PROCESS> getEncodeStreamSize=" + len +" (transmitKey=" + vs.transmitKey + ")</convert-PROCESS>");
          return(len);
      }
      // Normal data adds the AID and a two-byte cursor address; SSCP-LU or NVT data does not.
      if ( sscpLuData == false )
           len+=3;

      if(vs.getFieldsNumber()==0)
      {
           // unformated mode
         String str;
         // Unformatted mode sends the typed text without trailing blanks, counted one byte per
         // char.
         if ( vs.unformatedData != null && (str = vs.unformatedData.toString()) != null ){
              String content = new String (str);
              content=vs.trimRight(content);
              len+=content.length();
         }

      }    
      else
      {
          // Each modified field costs an SBA order with two address bytes plus its modified
          // content; e.g. extended, two modified fields holding 4 and 6 characters: 5 + 3 + 7 + 9
          // = 24 bytes.
          k=vs.getFieldsNumber();
          for(int i=0;i<k;i++)
          {
              if(vs.isModified(i))
              {
                  len+=3;
                  len+=vs.getModifiedFieldSize(i);
              }
          }
      }
      if ( _external_dbg_ )
          debugWriter.println("<convert-PROCESS> getEncodeStreamSize =" + len + "</convert-PROCESS>");
      return(len);
  }
  byte[] encode(VirtualScreen vs,byte[] buffer) throws ResourceException
  {
      // Writes the reply sized by getEncodeStreamSize and locks the keyboard until the host writes
      // again.
      int l=0;
      int k=0;
      String content,str;
      String mod = null;

      if ( _external_dbg_ )
          debugWriter.println("<convert-PROCESS> encode begins here (Extended=" + isExtended + " responseMessage=" + responseMessage + "</convert-PROCESS>");
      // The header echoes the data type of the last received message; the sequence number is
      // copied only when responses were negotiated.
      if ( isExtended ) { 
           buffer[l++] = (byte)header[0];
           buffer[l++] = (byte)0;
           buffer[l++] = (byte)0;
           if ( func[2] == 1 ) {
                buffer[l++] = (byte)((currentMessageNumber&0xFF00)>>8);
                buffer[l++] = (byte)(currentMessageNumber&0xFF);
           } else {
                buffer[l++] = (byte)0;
                buffer[l++] = (byte)0;
           }
      }
      // Short-read keys: the AID is stored at index l without advancing, filling the single byte
      // counted for it.
      if( vs.transmitKey == 0x6c || vs.transmitKey == 0x6e ||
          vs.transmitKey == 0x6b || vs.transmitKey == 0x6d ) {
        buffer[l] = (byte)vs.transmitKey;
        vs.inputInhibited = true;
        vs.hasSendSomething=true;
        return(buffer);
      }
      if ( sscpLuData == false ) {
           buffer[l++] = (byte)vs.transmitKey;
           // The cursor address uses the same 12-bit or 14-bit scheme that calcSba decodes.
           encodeCba(vs.cursorPosition,cba);
           buffer[l++] = cba[0];
           buffer[l++] = cba[1];
      }
      if(vs.getFieldsNumber()==0) {
           // unformated mode
         if ( vs.unformatedData != null && (str = new String(vs.unformatedData.toString())) != null ){
              content = new String (str);
              content = vs.trimRight(content);

              if ( content.length() != 0 ) {
                 try { mapper.toExternal(content,buffer,l); } catch (UnsupportedEncodingException err) { throw new ResourceException(err.toString());}
                 l+=content.length();
              }
         }
         // unformatedData is discarded once encoded, so the same text is not sent again.
         vs.unformatedData=null;
      } else {
          // formated Mode
          k=vs.getFieldsNumber();
          for(int i=0;i<k;i++) {
              if(vs.isModified(i)) {
                 int pos;
                 if ( (pos=vs.getFieldPosition(i)) >= 0 ) {
                    if ( _external_dbg_ )
                         debugWriter.print("<convert-PROCESS>pos " + pos + " (" + ((pos/80)+1) + "," + ((pos%80)+1) + ")");
                    // Each modified field is introduced by 0x11, the ORDER_SBA value, followed by
                    // its encoded start position.
                    encodeCba(pos,cba);
                    buffer[l++] = (byte)0x11;
                    buffer[l++] = cba[0];
                    buffer[l++] = cba[1];
                    if ( vs.isModifiedFieldNotNull(i) ) {
                         String str0 = vs.getModifiedField(i);
                         if ( _external_dbg_ )
                              debugWriter.print(" '" + str0 + "'");
                         // A mapping failure abandons the reply and returns null instead of
                         // throwing.
                         try { mapper.toExternal(str0,buffer,l); } catch (UnsupportedEncodingException err) { if(debugWriter!=null)debugWriter.println(err.toString()); return(null);}
                         l+=str0.length();
                    }
                    if ( _external_dbg_ )
                         debugWriter.println("</convert-PROCESS>");
                 }
              }
          }
      }
      vs.inputInhibited = true;
      if ( _external_dbg_ )
           debugWriter.println("<convert-PROCESS> encode ends here : l=" + l + " </convert-PROCESS>");
      return(buffer);
  }
  /**
   * Linear search of AID_LABEL returning the AID_CODE at the same index, or -1 for null or unknown
   * labels, which format treats as a local key.
   */
  int getAID(String key) {
      if (key==null) return(-1);
      for(int i=0; i<AID_LABEL.length; i++)
         if (key.equals(AID_LABEL[i])) return(AID_CODE[i]);

      return(-1);
  }
  /**
   * Encodes a screen position as two bytes. Up to 4095 each 6-bit half indexes BA_CODE_TABLE, e.g.
   * 100 gives entries 1 and 36, 0xC1 and 0xE4; above that a 14-bit binary form with the top bits
   * clear is used, e.g. 5000 gives 19 and 136. calcSba reverses both forms.
   */
  void encodeCba(int pos,byte[] ba){
      if(pos>4095)
      {
           ba[0] = (byte)((pos>>8)&0x3F);
           ba[1] = (byte)(pos&0xFF);
      }
      else
      {
           ba[0] = (byte)BA_CODE_TABLE[(pos>>6)&0x3F];
           ba[1] = (byte)BA_CODE_TABLE[(pos)&0x3F];
      }
  }
  void writeStructuredField(VirtualScreen vs, byte[] buf, int offlen[]) throws ResourceException
  {
      // entry START IN 3270 COMMAND
      int fieldlen;
      // Walks the structured fields after the WSF command byte; pt starts after that byte and
      // buflen counts the bytes from there. Each field starts with a two-byte length that includes
      // itself, then an identifier byte; length 0 means the rest of the message.
      int pt=offlen[0]+1;
      int buflen=offlen[1]-1;
      long time=0;

     if (_debug_) {
         time=(System.currentTimeMillis());
         debugWriter.println("<convert-PROCESS> writeStructuredField : pt=" + pt + " buflen=" + buflen+ "</convert-PROCESS>");
     }

      while(buflen>0) { 
          if (buflen<2) {
              if (_debug_) {
                  debugWriter.println("<convert-PROCESS> writeStructuredField Error: buflen (" + buflen + ") < 2 </convert-PROCESS>");
              }
              return; 
          }
          // E.g. bytes 00 05 01 FF 02 give fieldlen 5 and identifier 01, a Read Partition Query of
          // partition 0xFF.
          fieldlen = ((((int)buf[pt] & 0xFF)<<8)) + ((int)buf[pt+1]&0xFF);
          if (_debug_) {
              debugWriter.println("<convert-PROCESS> writeStructuredField buffer[pt]=" + ((int)buf[pt]&0xFF) + " buffer[pt+1]=" + ((int)buf[pt+1]&0xFF) + " fieldlen=" + fieldlen+ "</convert-PROCESS>");
          }
          if (fieldlen==0) 
              fieldlen=buflen;
          // A length below 3 cannot hold the identifier and a length beyond the remaining data
          // cannot be complete; either stops parsing at once, leaving offlen unchanged.
          if (fieldlen<3) {
              if (_debug_) {
                  debugWriter.println("<convert-PROCESS> writeStructuredField Error: fieldlen " + fieldlen + " < 3 </convert-PROCESS>");
              }
              return;
          }
          if (fieldlen>buflen) {
              if (_debug_) {
                  debugWriter.println("<convert-PROCESS> writeStructuredField Error: fieldlen (" + fieldlen + ") > buflen (" + buflen + ") </convert-PROCESS>");
              }
              return;
          }

          switch(((int)buf[pt+2])&0xFF)
          {
          case SF_READ_PART      : // -------------------------------------------------------------
                                   if (_debug_) {
                                       debugWriter.println("<convert-PROCESS> writeStructuredField ReadPartition</convert-PROCESS>");
                                   }
                                   sfReadPartition(vs,buf,pt,fieldlen);
                                   break;
          case SF_ERASE_RESET    : // -------------------------------------------------------------
                                   if (_debug_) {
                                       debugWriter.println("<convert-PROCESS> writeStructuredField EraseReset</convert-PROCESS>");
                                   }
                                   sfEraseReset(vs,buf,pt,fieldlen);
                                   break;
          case SF_SET_REPLY_MODE : // -------------------------------------------------------------
                                   if (_debug_) {
                                       debugWriter.println("<convert-PROCESS> writeStructuredField SetReplyMode</convert-PROCESS>");
                                   }
                                   sfSetReplyMode(vs,buf,pt,fieldlen);
                                   break;
          case SF_OUTBOUND_DS    : // -------------------------------------------------------------
                                   if (_debug_) {
                                       debugWriter.println("<convert-PROCESS> writeStructuredField OutboundDS</convert-PROCESS>");
                                   }
                                   sfOutBoundDataStream(vs,buf,pt,fieldlen);
                                   break;
          // Unsupported identifiers are logged and skipped by their length, so later fields are
          // still handled.
          default: 
                        if (_debug_) {
                            debugWriter.println("<convert-PROCESS> writeStructuredField unsupported ID " + (((int)buf[pt+2])&0xFF) + " </convert-PROCESS>"); }
                        log("error", "connector.process", "connector.convert-3270-wsf", "" + (((int)buf[pt+2])&0xFF), null);
            }
            pt+=fieldlen;
            buflen-=fieldlen;
      }

      // offlen[1] drops by every byte consumed from offlen[0], the command byte included.
      offlen[1] -= (pt - offlen[0]);
      offlen[0] = pt;
      if (_debug_) {
          debugWriter.println("<convert-PROCESS> writeStructuredField : Ellapsed time " + (System.currentTimeMillis() - time) + " </convert-PROCESS>");
      }
  }

  /**
   * buflen is the structured field's length; pt+3 is the partition and pt+4 the read type. Queries
   * need partition 0xFF and build a query reply in outBuf; the three read types need partition 0
   * and answer with AID_CODE[1]. Each error is logged and nothing is sent.
   */
  void sfReadPartition(VirtualScreen vs,byte[] buf,int pt, int buflen) throws ResourceException
  {
      int partition;
      int any = 0;

      if (_debug_) {
          debugWriter.println("<convert-PROCESS> sfReadPartition : pt=" + pt + " buflen=" + buflen+ "</convert-PROCESS>");
      }

      if(buflen<5) {
          if (_debug_) {
              debugWriter.println("<convert-PROCESS> sfReadPartition error: field length " + buflen + " too small</convert-PROCESS>");
          }
          log("error", "connector.process", "connector.convert-3270-sfrp-1", buflen + "", null);
          return;
      }
      partition = ((int)buf[pt+3])&0xFF;
      switch(((int)buf[pt+4])&0xFF)
      {
      case  SF_RP_QUERY      : if (_debug_) {
                                   debugWriter.println("<convert-PROCESS> sfReadPartition : Query</convert-PROCESS>");
                               }
                               if(partition!=0xFF) {
                                  if (_debug_) {
                                      debugWriter.println("<convert-PROCESS> sfReadPartition error: illegal partition " + partition + "</convert-PROCESS>");
                                  }
                                  log("error", "connector.process", "connector.convert-3270-sfrp-2", partition + "", null);
                                  return;
                               }
                               // A Query answers with every supported reply in supported_replies
                               // order.
                               queryReplyStart();
                               for ( int i = 0 ; i < NSR; i++ )
                                     doQueryReply(vs,supported_replies[i]);
                               queryReplyEnd(vs);
                               break;
      case  SF_RP_QLIST    :   if (_debug_)  {
                                   debugWriter.println("<convert-PROCESS> sfReadPartition : QueryList</convert-PROCESS>");
                               }
                               if(partition!=0xFF) {
                                  if (_debug_) {
                                      debugWriter.println("<convert-PROCESS> sfReadPartition error: illegal partition " + partition + "</convert-PROCESS>");
                                  }
                                  log("error", "connector.process", "connector.convert-3270-sfrp-2", partition + "", null);
                                  return;
                               }
                               if(buflen<6) {
                                  if (_debug_) {
                                      debugWriter.println("<convert-PROCESS> sfReadPartition error: missing request type</convert-PROCESS>");
                                  }
                                  log("error", "connector.process", "connector.convert-3270-sfrp-3", "", null);
                                  return;
                               }
                               queryReplyStart();
                               switch(((int)buf[pt+5])&0xFF) {
                               // A list query compares the codes from pt+6 to the field end with
                               // the supported codes; each supported code is answered once, in
                               // supported_replies order, however often or in whatever order the
                               // host lists it. E.g. 86 81 81 yields Usable Area then Color. No
                               // matching code, or no list, yields a single QR_NULL reply.
                               case SF_RPQ_LIST   :  if(buflen<7) {
                                                        doQueryReply(vs,QR_NULL);
                                                     } else {
                                                         for ( int i = 0 ; i < NSR; i++ ) {
                                                              for (int j = 6;j < buflen;j++) {
                                                                   if ( (buf[pt+j] & 0xFF) == supported_replies[i] ) {
                                                                        doQueryReply(vs,supported_replies[i]);
                                                                        any++; break;
                                                                   }
                                                              }
                                                         }
                                                         if(any==0) {
                                                            doQueryReply(vs,QR_NULL);
                                                         }
                                                     }
                                                     break;
                               // Equivalent and All both answer with every supported reply.
                               case SF_RPQ_EQUIV  :  for(int i=0;i<NSR;i++)
                                                        doQueryReply(vs,supported_replies[i]);
                                                     break;
                               case SF_RPQ_ALL    :  if (_debug_)
                                                        debugWriter.println("All");
                                                     for ( int i = 0 ; i < NSR; i++ )
                                                        doQueryReply(vs,supported_replies[i]);
                                                     break;
                               default
                                  : if (_debug_) {
                                       debugWriter.println("<convert-PROCESS> sfReadPartition error: unknown request type " + (((int)buf[pt+5])&0xFF) + "</convert-PROCESS>");
                                    }
                                    log("error", "connector.process", "connector.convert-3270-sfrp-4", "" + (((int)buf[pt+5])&0xFF), null);
                                    return;
                               }
                               // Sends the assembled reply; for an unknown request type
                               // queryReplyStart has already reset outBuf but nothing is sent.
                               queryReplyEnd(vs);
                               break;
      case SNA_CMD_RMA       : if (_debug_) {
                                   debugWriter.println("<convert-PROCESS> sfReadPartition : ReadModifiedAll</convert-PROCESS>");
                               }
                               if(partition!=0) {
                                  if (_debug_) {
                                      debugWriter.println("<convert-PROCESS> sfReadPartition error: illegal partition " + partition + "</convert-PROCESS>");
                                  }
                                  log("error", "connector.process", "connector.convert-3270-sfrp-2", partition + "", null);
                                  return;
                               }
                               readModified(vs,AID_CODE[1],true);
                               break;
      case SNA_CMD_RB        : if (_debug_) {
                                   debugWriter.println("<convert-PROCESS> sfReadPartition : ReadBuffer</convert-PROCESS>");
                               }
                               if(partition!=0) {
                                  if (_debug_) {
                                      debugWriter.println("<convert-PROCESS> sfReadPartition error: illegal partition " + partition + "</convert-PROCESS>");
                                  }
                                  log("error", "connector.process", "connector.convert-3270-sfrp-2", partition + "", null);
                                  return;
                               }
                               readBuffer(vs,AID_CODE[1]);
                               break;
      case SNA_CMD_RM        : if (_debug_) {
                                   debugWriter.println("<convert-PROCESS> sfReadPartition : ReadModified</convert-PROCESS>");
                               }
                               if(partition!=0) {
                                  if (_debug_) {
                                      debugWriter.println("<convert-PROCESS> sfReadPartition error: illegal partition " + partition + "</convert-PROCESS>");
                                  }
                                  log("error", "connector.process", "connector.convert-3270-sfrp-2", partition + "", null);
                                  return;
                               }
                               if (_debug_) {
                                   debugWriter.println();
                               }
                               readModified(vs,AID_CODE[1],false);
                               break;
      default
              : if (_debug_) {
                   debugWriter.println("<convert-PROCESS> sfReadPartition error: unknown type " + (((int)buf[pt+4])&0xFF) + "</convert-PROCESS>");
                }
                log("error", "connector.process", "connector.convert-3270-sfrp-4", "" + (((int)buf[pt+4])&0xFF), null);
                return;
     }
  }

  void sfEraseReset(VirtualScreen vs,byte[] buf, int pt, int buflen)
  {

      if (_debug_) {
          debugWriter.println("<convert-PROCESS> sfEraseReset : pt=" + pt + " buflen=" + buflen+ "</convert-PROCESS>");
      }
      // Only a field of exactly 4 bytes is accepted, its fourth byte choosing default or alternate
      // size; both erase the screen and fields, home the cursor and unlock the keyboard, while an
      // unknown selector is logged and changes nothing.
      if(buflen!=4) { 
          return;
      }
      switch(((int)buf[pt+3])&0xFF)
      {
      case SF_ER_DEFAULT : if (_debug_) {
                              debugWriter.println("<convert-PROCESS> sfEraseReset : Default</convert-PROCESS>");
                           }
                           vs.eraseScreen(0, 1);
                           vs.deleteAllFields();
                           vs.moveCursor(0,0);
                           setAlternateSize(vs,false);
                           break;
      case SF_ER_ALT     : if (_debug_) {
                              debugWriter.println("<convert-PROCESS> sfEraseReset : Alternate</convert-PROCESS>");
                           }
                           vs.eraseScreen(0, 1);
                           vs.deleteAllFields();
                           vs.moveCursor(0,0);
                           setAlternateSize(vs,true);
                           break;
      default
               : if (_debug_) {
                    debugWriter.println("<convert-PROCESS> sfEraseReset Error: unknown type " + (((int)buf[pt+3])&0xFF) + "</convert-PROCESS>");
                 }
                 log("error", "connector.process", "connector.convert-3270-sfer", "" + (((int)buf[pt+3])&0xFF), null);
                 return;
      }
      vs.inputInhibited=false;
  }

  void sfSetReplyMode(VirtualScreen vs,byte[] buf, int pt, int buflen)
  {
      int partition;

      if (_debug_) {
          debugWriter.println("<convert-PROCESS> sfSetReplyMode : pt=" + pt + " buflen=" + buflen+ "</convert-PROCESS>");
      }
      // For partition 0 the mode byte at pt+4 is stored in vs.replyMode when it is field, extended
      // field or character; readBuffer writes plain SF orders only in mode 0.
      if (buflen<5) {
          return;
      }
      partition = ((int)buf[pt+3])&0xFF;
      if(partition!=0)
      {
         if (_debug_) {
             debugWriter.println("<convert-PROCESS> sfSetReplyMode Error: illegal partition=" + partition + "</convert-PROCESS>");
         }

         return;
      }
      switch(((int)buf[pt+4])&0xFF)
      {
      case SF_SRM_FIELD    : if (_debug_) {
                                 debugWriter.println("<convert-PROCESS> sfSetReplyMode Field</convert-PROCESS>");
                             }
                             break;
      case SF_SRM_XFIELD   : if (_debug_) {
                                 debugWriter.println("<convert-PROCESS> sfSetReplyMode ExtendedField</convert-PROCESS>");
                             }
                             break;
      case SF_SRM_CHAR     : if (_debug_) {
                                 debugWriter.println("<convert-PROCESS> sfSetReplyMode Character</convert-PROCESS>");
                             }
                             break;
      default : if (_debug_) {
                   debugWriter.println("<convert-PROCESS> sfSetReplyMode Error: unknown mode " + (((int)buf[pt+4])&0xFF) + "</convert-PROCESS>");
                }
                log("error", "connector.process", "connector.convert-3270-sfrm", "" + (((int)buf[pt+4])&0xFF), null);
                return;
      }
      vs.replyMode = ((int)buf[pt+4])&0xFF;
  }

  void sfOutBoundDataStream(VirtualScreen vs,byte[] buf, int pt, int buflen) throws ResourceException
  {
      if (_debug_) {
          debugWriter.println("<convert-PROCESS> sfOutBoundDataStream : pt=" + pt + " buflen=" + buflen+ "</convert-PROCESS>");
      }
      // For partition 0 the byte at pt+4 is an embedded command: Erase All Unprotected is applied
      // directly, while Write, Erase/Write and Erase/Write Alternate pass the rest of the field,
      // starting at that command byte, back to tdf.feed with callFromProcess raised only around
      // the nested call. A command with nothing after it only unlocks the keyboard.
      if (buflen < 5) return;
      if (_debug_) {
          debugWriter.print( "(" + (((int)buf[pt+3])&0xFF) + ")");
      }
      if(buf[pt+3]!=0) {
         if (_debug_) {
             debugWriter.println("<convert-PROCESS> sfOutBoundDataStream Error: illegal partition=" + buf[pt+3] + "</convert-PROCESS>");
         }
         return;
      }
      switch(((int)buf[pt+4])&0xFF) {
      case  SNA_CMD_EAU       : if (_debug_) {
                                    debugWriter.println("<convert-PROCESS> sfOutBoundDataStream EraseAllUnprotected</convert-PROCESS>");
                                }
                                vs.inputInhibited=false;
                                vs.eraseUnprotectedField();
                                break;
      case  SNA_CMD_W         : if (_debug_) {
                                    debugWriter.println("<convert-PROCESS> sfOutBoundDataStream Write</convert-PROCESS>");
                                }
                                vs.inputInhibited=false;
                                if (buflen > 5)
                                   if (tdf != null) {
                                       tdf.callFromProcess = true;
                                       tdf.feed(buf,pt+4,buflen-4);
                                       tdf.callFromProcess = false;
                                   }
                                break;
      case  SNA_CMD_EW        : if (_debug_) {
                                    debugWriter.println("<convert-PROCESS> sfOutBoundDataStream EraseWrite</convert-PROCESS>");
                                }
                                vs.inputInhibited=false;
                                if (buflen > 5)
                                   if (tdf != null) {
                                       tdf.callFromProcess = true;
                                       tdf.feed(buf,pt+4,buflen-4);
                                       tdf.callFromProcess = false;
                                   }
                                break;
      case  SNA_CMD_EWA       : if (_debug_) {
                                    debugWriter.println("<convert-PROCESS> sfOutBoundDataStream EraseWriteAlternate</convert-PROCESS>");
                                }
                                vs.inputInhibited=false;
                                if (buflen > 5)
                                   if (tdf != null) {
                                       tdf.callFromProcess = true;
                                       tdf.feed(buf,pt+4,buflen-4);
                                       tdf.callFromProcess = false;
                                   }
                                break;
      default
                    : if (_debug_) {
                          debugWriter.println("<convert-PROCESS> sfOutBoundDataStream Error: unknown type " + (((int)buf[pt+4])&0xFF) + "</convert-PROCESS>");
                      }
                      log("error", "connector.process", "connector.convert-3270-sfods", "" + (((int)buf[pt+4])&0xFF), null);
                      return;
      }
  }

  void readBuffer(VirtualScreen vs, int key) throws ResourceException {

     if (_debug_) {
         debugWriter.println("<convert-PROCESS> readBuffer begins here</convert-PROCESS>");
     }
     // Builds a full buffer image: optional TN3270E header, the AID, the current write position,
     // every field as its attribute order plus content, then zeros from the end of the last field
     // to the screen end. The keyboard is locked once the write succeeds; an IOException becomes
     // CommException.
     obptr=0;
     if (isExtended == true ) {
         space3270out(5);
         outBuf[obptr++] = (byte)header[0];
         outBuf[obptr++] = (byte)0;
         outBuf[obptr++] = (byte)0;
         if ( func[2] == 1 ) {
              outBuf[obptr++] = (byte)((currentMessageNumber&0xFF00)>>8);
              outBuf[obptr++] = (byte)(currentMessageNumber&0xFF);
         } else {
              outBuf[obptr++] = (byte)0;
              outBuf[obptr++] = (byte)0;
         }
     }
     space3270out(3);
     outBuf[obptr++] = (byte)key;
     encodeCba(vs.curPos,cba);
     outBuf[obptr++] = cba[0];
     outBuf[obptr++] = cba[1];
     if(vs.getFieldsNumber()!=0) {
        int i,j,k;
        boolean flagEmpty;
        int attrPos=0;
        for(i=0,k=vs.getFieldsNumber();i<k;i++) {
            ScreenField fld = vs.getField(i);
            // Reply mode 0 uses SF with one attribute byte; other modes use SFE with a pair count
            // that starts at 1 for the SFE_FA pair and is incremented through attrPos when a
            // highlighting pair follows.
            if (vs.replyMode == 0) {
                 space3270out(2);
                 outBuf[obptr++] = (byte)ORDER_SF;
            } else {
                 space3270out(4);
                 outBuf[obptr++] = (byte)ORDER_SFE;
                 attrPos = obptr;
                 outBuf[obptr++] = (byte)1;
                 outBuf[obptr++] = (byte)SFE_FA;
            }
            outBuf[obptr++]=(byte)calcFa(fld);
            if (vs.replyMode != 0 && fld.getVideo() != 0) {
                 space3270out(2);
                 outBuf[obptr++] = (byte)SFE_ATTR;
                 // The video bits are ORed with 0xE0 to form the highlighting value.
                 outBuf[obptr++] = (byte)(fld.getVideo()|0xE0);
                 (outBuf[attrPos])++;
            }
            space3270out(fld.getLength());
            String f = vs.getFieldContent(i,false);
             if(f.trim().length()==0)
                flagEmpty=true;
             else
                flagEmpty=false;

             byte byteBuf[];

             try { byteBuf = f.getBytes("ISO-8859-1"); } catch (UnsupportedEncodingException e) { byteBuf = f.getBytes(); }

             // Each field contributes getLength() characters; a field with a nonzero character set
             // gets a 0x08 byte, the ORDER_GE value, before each character, and blank fields are
             // sent as zeros.
             for (j = 0 ; j < fld.getLength() ;  j++ ) { 
                  if ( fld.getCharSet() != 0 ) {
                       space3270out(1);
                       outBuf[obptr++] = (byte)0x08;
                  }
                  if ( flagEmpty == true )
                       outBuf[obptr++] = (byte)0;
                  else {
                       try {
                          outBuf[obptr++] = mapper.toExternal(byteBuf[j]);
                       } catch (UnsupportedEncodingException e) { 
                         if (_debug_) {
                             debugWriter.println("<convert-PROCESS>");
                             e.printStackTrace(debugWriter);
                             debugWriter.println("</convert-PROCESS>");
                         }
                       }
                  }
            }
         }
         // i equals the field count here, so i-1 is the last field; the screen size is taken as
         // nbLines * nbCols.
         int lastPos = vs.getFieldPosition(i-1)+vs.getFieldLength(i-1);
         int size = vs.nbLines * vs.nbCols;
         if ( lastPos < size ) {
              space3270out(size-lastPos);
              for (j = lastPos; j < size; j++)
                   outBuf[obptr++] = (byte)0;
         }
     }
     try {
         if (_debug_) {
             debugWriter.println("<convert-PROCESS> readBuffer sends " + obptr +" bytes</convert-PROCESS>");
         }
         outputStream.write(outBuf,0,obptr);
         vs.inputInhibited = true;

     }
     catch (IOException iox) {
           CommException ex = new CommException(iox.toString());
           ex.setLinkedException(iox);
           throw ex;
     }
  }
  void readModified(VirtualScreen vs,int key, boolean all) throws ResourceException {
      // Writes outBuf up to obptr to the output stream, turning an IOException into a
      // CommException that links it.
      try {
          if (_debug_) {
              debugWriter.println("<convert-PROCESS> readModified [" + outBuf.toString() + "]</convert-PROCESS>");
          }
          outputStream.write(outBuf,0,obptr);
      }
      catch (IOException iox) {
          CommException ex = new CommException(iox.toString());
          ex.setLinkedException(iox);
          throw ex;
      }
  }
  int calcFa(ScreenField fld)
  {
      // Rebuilds an attribute byte for readBuffer: base 0xC0 plus the protected, numeric, modified
      // and high-intensity bits, e.g. a protected bright field gives 0xC0|0x20|0x08 = 0xE8.
      int ret=0xC0;

      if(fld.isProtected())
          ret |= FA_PROTECTED;
      if(fld.isNumeric())
          ret |= FA_NUMERIC;
      if(fld.isModified())
          ret |= FA_MODIFIED;
      if(fld.isBright())
          ret |= FA_HI_INTENSITY;

      return(ret&0xFF);
  }
  // QUERY REPLY METHODS SUITE
  void queryReplyStart() {
      // Starts a new reply at the beginning of outBuf: the optional header as in readBuffer, then
      // the AID_SF byte; doQueryReply appends records after it.
      obptr=0;
      if (isExtended == true ) {
          space3270out(5);
          outBuf[obptr++] = (byte)header[0];
          outBuf[obptr++] = (byte)0;
          outBuf[obptr++] = (byte)0;
          if ( func[2] == 1 ) {
               outBuf[obptr++] = (byte)((currentMessageNumber&0xFF00)>>8);
               outBuf[obptr++] = (byte)(currentMessageNumber&0xFF);
          } else {
               outBuf[obptr++] = (byte)0;
               outBuf[obptr++] = (byte)0;
          }
      }
      space3270out(1);
      outBuf[obptr++] = (byte)AID_SF;
  }

  /**
   * Appends one query-reply record: two length bytes, SFID_QREPLY, the code and its payload. The
   * length is back-filled at obptr0 once the payload is written and counts the four leading bytes,
   * so a reply-modes record is 00 07 81 88 00 01 02 and a null record is 00 04 81 FF.
   */
  void doQueryReply(VirtualScreen vs,int code) {
      int obptr0 = obptr;
      space3270out(4);
      // Leaves the two length bytes blank for the back-fill at the end.
      obptr+=2;
      outBuf[obptr++] = (byte)SFID_QREPLY;
      outBuf[obptr++] = (byte)code;

      int i;
      switch(code) {
              case QR_SUMMARY      : if (_debug_) { debugWriter.println("<convert-PROCESS> QueryReply(Summary)" + obptr + "</convert-PROCESS>"); }
                                     space3270out(8);
                                     // The summary lists every supported code, one byte each,
                                     // eight in all.
                                     for(i=0;i<NSR;i++)
                                         outBuf[obptr++] = (byte)supported_replies[i];
                                     break;
              case QR_USABLE_AREA  : if (_debug_) {
                                         debugWriter.println("<convert-PROCESS> QueryReply(UsableArea)" + obptr + "</convert-PROCESS>");
                                     }
                                     space3270out(19);
                                     outBuf[obptr++] = (byte)0x01; 
                                     outBuf[obptr++] = (byte)0x00;
                                     // Screen width and height as 16-bit big-endian values.
                                     SET16(vs.nbCols);
                                     SET16(vs.nbLines);
                                     outBuf[obptr++] = (byte)0x00;
                                     SET32(MINUS1);
                                     SET32(MINUS1);
                                     outBuf[obptr++] = (byte)0x06;
                                     outBuf[obptr++] = (byte)0x0D;
                                     SET16(0x0000);
                                     break;
              case QR_ALPHA_PART   : if (_debug_) {
                                         debugWriter.println("<convert-PROCESS> QueryReply(AlphanumericPartitions)" + obptr + "</convert-PROCESS>");
                                     }
                                     space3270out(4);
                                     outBuf[obptr++] = (byte)0x00;
                                     SET16(vs.screenSize);
                                     outBuf[obptr++] = (byte)0x00;
                                     break;
              case QR_CHARSETS     : if (_debug_) {
                                         debugWriter.println("<convert-PROCESS> QueryReply(CharacterSets)" + obptr + "</convert-PROCESS>");
                                     }
                                     space3270out(16);
                                     outBuf[obptr++] = (byte)0x82;
                                     outBuf[obptr++] = (byte)0x00;
                                     outBuf[obptr++] = (byte)0x06; 
                                     outBuf[obptr++] = (byte)0x0D;
                                     outBuf[obptr++] = (byte)0x00;
                                     outBuf[obptr++] = (byte)0x00;
                                     outBuf[obptr++] = (byte)0x00;
                                     outBuf[obptr++] = (byte)0x00;
                                     outBuf[obptr++] = (byte)0x07;
                                     outBuf[obptr++] = (byte)0x00;
                                     outBuf[obptr++] = (byte)0x10;
                                     outBuf[obptr++] = (byte)0x00; 
                                     outBuf[obptr++] = (byte)0x00;
                                     outBuf[obptr++] = (byte)0x67;
                                     outBuf[obptr++] = (byte)0x00;
                                     outBuf[obptr++] = (byte)0x26;
                                     break;
              case QR_COLOR    : if (_debug_)
                                     debugWriter.println("<convert-PROCESS> QueryReply(Color)" + obptr + "</convert-PROCESS>");
                                 space3270out(34);
                                 // data type / flags
                                 outBuf[obptr++] = (byte)0x00;
                                 outBuf[obptr++] = (byte)0x10;
                                 // color availibility
                                 outBuf[obptr++] = (byte)0x00;
                                 outBuf[obptr++] = (byte)0xF4;
                                 // colors
                                 for(i=0xf1;i<=0xff;i++) {
                                     outBuf[obptr++] = (byte)i;
                                     outBuf[obptr++] = (byte)i;
                                 }
                                 break;
              case QR_HIGHLIGHTING : if (_debug_) {
                                         debugWriter.println("<convert-PROCESS> QueryReply(Highlighting)" + obptr + "</convert-PROCESS>");
                                     }
                                     space3270out(11);
                                     outBuf[obptr++] = (byte)0x05; // data type
                                     outBuf[obptr++] = (byte)0x00; // reserved
                                     outBuf[obptr++] = (byte)0xF0; // value EFV_NORMAL
                                     outBuf[obptr++] = (byte)0xF1; // value EFV_BLINK
                                     outBuf[obptr++] = (byte)0xF1;
                                     outBuf[obptr++] = (byte)0xF2; // value EFV_REVERSE
                                     outBuf[obptr++] = (byte)0xF2;
                                     outBuf[obptr++] = (byte)0xF4; // value EFV_UNDERSCORE
                                     outBuf[obptr++] = (byte)0xF4;
                                     outBuf[obptr++] = (byte)0xF8; // value EFV_INTENSIFY
                                     outBuf[obptr++] = (byte)0xF8;
                                     break;
              case QR_REPLY_MODES  : if (_debug_) {
                                         debugWriter.println("<convert-PROCESS> QueryReply(ReplyModes)" + obptr + "</convert-PROCESS>");
                                     }
                                     space3270out(3);
                                     outBuf[obptr++] = (byte)0;
                                     outBuf[obptr++] = (byte)1;
                                     outBuf[obptr++] = (byte)2;
                                     break;
              case QR_IMP_PART     : if (_debug_) {
                                         debugWriter.println("<convert-PROCESS> QueryReply(ImplicitPartition)" + obptr + "</convert-PROCESS>");
                                     }
                                     space3270out(13);
                                     outBuf[obptr++] = (byte)0x00;
                                     outBuf[obptr++] = (byte)0x00;
                                     outBuf[obptr++] = (byte)0x0B;
                                     outBuf[obptr++] = (byte)0x01;
                                     outBuf[obptr++] = (byte)0x00;
                                     // The default size is written as 80 by 24 while the alternate
                                     // size follows the terminal type, e.g. 80 by 43 for type 4.
                                     SET16(80);
                                     SET16(24);
                                     SET16(getAlternateCols(vs));
                                     SET16(getAlternateLines(vs));
                                     break;
              case QR_NULL         : if (_debug_) {
                                         debugWriter.println("<convert-PROCESS> QueryReply(Null)" + obptr + "</convert-PROCESS>");
                                     }
                                     break;
              default
                       :             if (_debug_) {
                                         debugWriter.println("<convert-PROCESS> QueryReply Error: unknown code " + code + "</convert-PROCESS>");
                                     }
                                     log("error", "connector.process", "connector.convert-3270-qr", "" + code, null);
                                     return;
      }
      // len spans from the first length byte to the end of the payload.
      int len = obptr - obptr0;
      outBuf[obptr0++] = (byte)((len&0xFF00)>>8);
      outBuf[obptr0++] = (byte)(len&0x00FF);
  }

  void queryReplyEnd(VirtualScreen vs) throws ResourceException {
       // Sends the assembled reply and locks the keyboard until the host writes; an IOException
       // becomes a linked CommException.
       try {
           if (_debug_) {
               debugWriter.println("<convert-PROCESS> Write AutoReply [" + (outBuf.toString()) + "]</convert-PROCESS>");
           }
           outputStream.write(outBuf,0,obptr);
           vs.inputInhibited = true;
                                                                      
       }
       catch (IOException iox) {
            CommException ex = new CommException(iox.toString());
            ex.setLinkedException(iox);
            throw ex;
       }
  }
  void space3270out(int len) { 
      // Ensures room for len more bytes past obptr by growing outBuf by exactly len and keeping
      // its content; e.g. at obptr 510 of 512, a request for 4 grows it to 516.
      if ( len+obptr >= outBuf.length ) {
           byte[] tmp = new byte[outBuf.length+len];
           System.arraycopy(outBuf,0,tmp,0,outBuf.length);
           outBuf = tmp;
      }
  }
  /**
   * Writes the low 16 bits big-endian, so 80 becomes 00 50; the caller must have reserved the
   * space.
   */
  void SET16(int val) { 
      outBuf[obptr++]=(byte)((val&0xFF00)>>8);
      outBuf[obptr++]=(byte)(val&0xFF);
  }
  /**
   * Writes four bytes most significant first; MINUS1 gives FF FF FF FF.
   */
  void SET32(int val) { 
      outBuf[obptr++]=(byte)((val&MASK32)>>24);
      outBuf[obptr++]=(byte)((val&MASK24)>>16);
      outBuf[obptr++]=(byte)((val&MASK16)>>8);
      outBuf[obptr++]=(byte)(val&MASK08);
  }
  boolean isInputNeeded() {
     return(inputNeeded);
  }
  /**
   * Six-byte acknowledgement buffer reused for every response.
   */
  private byte[] akMessBuff;
  private boolean sendResponse() throws CommException {
     // When the last message asked for a response, writes a TN3270E_DT_RESPONSE header carrying
     // its sequence number followed by one byte, the data type of that message from header[0].
     // Returns whether anything was sent.
     if ( responseMessage == true ) {
          akMessBuff[0] = TN3270E_DT_RESPONSE;
          akMessBuff[1] = (byte)0;
          akMessBuff[2] = (byte)0;
          akMessBuff[3] = (byte)((currentMessageNumber&0xFF00)>>8);
          akMessBuff[4] = (byte)(currentMessageNumber&0xFF);
          akMessBuff[5] = (byte)header[0];
          try {
                 if (_debug_) {
                     debugWriter.print("<convert-PROCESS> OUTPUT 3270E Response [");
                     for (int i = 0; i < akMessBuff.length; i++) {
                          int x = (int)akMessBuff[i]&0xFF;
                          String s = Integer.toString(x,16);
                          if ( s.length()==1)
                               s = "0" + s;
                          debugWriter.print(" " + s + " ");
                     }
                     debugWriter.println("]</convert-PROCESS>");
                 }
                 outputStream.write(akMessBuff,0,6);
          }
          catch (IOException iox) {
                CommException ex = new CommException(iox.toString());
                ex.setLinkedException(iox);
                throw ex;
          }
          return(true);
     } 
     return(false);
  }

  /**
   * Returns the character unchanged whatever mapping is given.
   */
  char getAcsChar(char c, int mapping) {
       return (c);
  }
}
