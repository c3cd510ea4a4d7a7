/*
 * Shared constants for field attributes, color names, status codes, timeouts and buffer size; as
 * interface fields they are all implicitly public, static and final, and classes such as Printings
 * reach them by implementing the interface.
 */
package zenvizo.web2host;

/**
 * Common definitions between Zenvizo and Java clients
 *
 */
public interface TGWDefine {

    /**
     * Attribute keywords compared as plain strings; each value equals its constant's name without
     * the STRV_ prefix.
     */
    static final String STRV_ALPHA = "ALPHA";
    static final String STRV_ALPHANUM = "ALPHANUM";
    static final String STRV_NUM = "NUM";
    static final String STRV_SIGNED = "SIGNED";
    static final String STRV_PROTECTED = "PROTECTED";
    static final String STRV_AUTOSKIP = "AUTOSKIP";
    static final String STRV_MANDATORY = "MANDATORY";
    static final String STRV_FILLED = "FILLED";
    static final String STRV_R_JUSTIFIED = "R_JUSTIFIED";
    static final String STRV_L_JUSTIFIED = "L_JUSTIFIED";
    static final String STRV_BLINK = "BLINK";
    static final String STRV_REVERSE = "REVERSE";
    static final String STRV_UNDERLINE = "UNDERLINE";
    static final String STRV_DIM = "DIM";
    static final String STRV_BRIGHT = "BRIGHT";
    static final String STRV_INVISIBLE = "INVISIBLE";

    /**
     * Sixteen color names in which entries 8 to 15 repeat entries 0 to 7, so indices i and i + 8
     * give the same name.
     */
    static final String[] stringColor = {"BLACK", "BLUE", "RED", "PINK", "GREEN",
        "TURQUOISE", "YELLOW", "WHITE", "BLACK",
        "BLUE", "RED", "PINK", "GREEN",
        "TURQUOISE", "YELLOW", "WHITE"};

    /**
     * Both are positive, so they stay apart from the zero-or-negative status codes below.
     */
    static final int NO_ERROR = 88;
    static final int ALL_ERROR = 99;
    /**
     * Mnemonic table indexed by the negated status code: OKS 0 gives errorCode[0], OKS, and ERA -3
     * gives errorCode[3], ERA. It has 55 entries, the last an empty string.
     */
    static final String[] errorCode = {"OKS", "MSA", "MSI", "ERA", "ESA",
        "ECO", "EGR", "ECC", "EMI", "TOC",
        "ANU", "ENG", "OVF",
        "NOS", "ERP", "PSU", "PPR", "NOP", "ECS",
        "OPE", "EOF", "ECL",
        "NFI", "NPD", "EPI", "ERT", "PMI", "EWR", "TMS", "NTL", "EOC",
        "NSF", "INS", "ESF", "NSY", "NNV", "ERF", "EXA", "NSS", "NID", "EID", "ESP", "ERC",
        "EXC",
        "NSA", "SNE", "AIR", "INT", "OLI", "ERU",
        "EPR",
        "EST",
        "APE",
        "DIS", ""};

    /**
     * Status codes run from 0 down to -53 without gaps.
     */
    static final int OKS = 0;
    static final int MSA = -1;
    static final int MSI = -2;
    static final int ERA = -3;
    static final int ESA = -4;
    static final int ECO = -5;
    static final int EGR = -6;
    static final int ECC = -7;
    static final int EMI = -8;
    static final int TOC = -9;
    static final int ANU = -10;
    static final int ENG = -11;
    static final int OVF = -12;
    static final int NOS = -13;
    static final int ERP = -14;
    static final int PSU = -15;
    static final int PPR = -16;
    static final int NOP = -17;
    static final int ECS = -18;
    static final int OPE = -19;
    static final int EEF = -20;

    static final int CLE = -21;
    static final int NFI = -22;
    static final int NPD = -23;
    static final int EPI = -24;
    static final int ERT = -25;
    static final int PMI = -26;
    static final int EWR = -27;
    static final int TMS = -28;
    static final int NTL = -29;
    static final int EOC = -30;
    static final int NSF = -31;
    static final int INS = -32;
    static final int ESF = -33;
    static final int NSY = -34;
    static final int NNV = -35;
    static final int ERF = -36;
    static final int EXA = -37;
    static final int NSS = -38;
    static final int NID = -39;
    static final int EID = -40;
    static final int ESP = -41;
    static final int ERC = -42;
    static final int EXC = -43;
    static final int NSA = -44;
    static final int SNE = -45;
    static final int AIR = -46;
    static final int INT = -47;
    static final int OLI = -48;
    static final int ERU = -49;
    static final int EPR = -50;
    static final int STE = -51;
    static final int APE = -52;
    static final int DIS = -53;

    /**
     * At -60 this code lies beyond the last index of errorCode, so negating it does not give a
     * table entry.
     */
    static final int COT = -60;

    /**
     * Four of the status codes grouped together as fatal.
     */
    final static int fatalErrors[] = {EMI, ECC, ECO, PMI};
    static final int DEFAULT_TOW = 5000;
    static final int DEFAULT_TOR = 300;
    /**
     * Upper byte count that Printings.getFirstPrint returns from one stored print.
     */
    static final int MAX_BUFF_SIZE = 32768;
}
