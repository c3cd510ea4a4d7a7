/*
 * Constants for the telnet client's TNVIP handling: the "$*$" command strings that TnOutputStream
 * turns into telnet commands, station address characters, CDE codes, and two name tables used to
 * trace those values.
 */
package zenvizo.connector.io;

interface Tnvip {
    public static final byte[] brk = {'$', '*', '$',
            'B', 'R', 'K'};
    public static final byte[] logout = {'$', '*', '$',
            'L', 'O'};
    public static final byte[] disconnect = {'$', '*', '$',
            'D', 'I', 'S'};

    public static final char TNVIP_SCREEN = '`';
    public static final char TNVIP_STATUS = 'b';
    public static final char TNVIP_PRINTER = 'h';
    public static final char TNVIP_SCPM = 'i';
    public static final char TNVIP_DROP = 0x99;

    /**
     * Indexed by the address character minus 0x60: '`' gives 0 "SCREEN", 'b' gives 2 "STATUS", 'h'
     * gives 8 "PRINTER" and 'i' gives 9 "SCPM"; the other slots hold the hex code as text.
     */
    public static final String[] addrNames = {
            "SCREEN", "61", "STATUS", "63", "64", "65", "66", "67", "PRINTER", "SCPM",
    };

    public static final char CDE_DATA_IND = 0x0;
    public static final char CDE_DATA_REQ = 0x1;
    public static final char CDE_PASSW_IND = 0x4;
    public static final char CDE_PASSW_REQ = 0x5;
    public static final char CDE_ACK = 0x0a;
    public static final char CDE_ERROR = 0x0e;
    public static final char CDE_BUSY = 0x12;
    public static final char CDE_ABORT = 0x16;
    public static final char CDE_PURGED = 0x1a;
    public static final char CDE_NOT_AVAIL = 0x1e;
    public static final char CDE_PROT_VIOL = 0x22;
    public static final char CDE_UNKN_CDE = 0x26;
    public static final char CDE_PURGE = 0x28;
    public static final char CDE_LOCAL_ST = 0x2d;
    public static final char CDE_ONLINE_ST = 0x30;
    public static final char CDE_STATE_REQ = 0x35;
    public static final char CDE_READY = 0x3a;
    public static final char CDE_STANDBY = 0x3e;
    public static final char CDE_COPY_REQ = 0x41;
    public static final char CDE_LOCAL_COPY = 0x47;

    /**
     * Indexed directly by CDE value, with 72 entries covering 0x00 to 0x47, eight per row: CDE_ACK
     * 0x0a gives "ACK" at index 10 and CDE_READY 0x3a gives "READY" at 58; unnamed codes show
     * their hex value, and a code above 0x47 lies past the end.
     */
    public static final String[] cdeNames = {
            "DATA_IND", "DATA_REQ", "2", "3", "PASSW_IND", "PASSW_REQ", "PASSW_REQ", "PASSW_REQ",
            "PASSW_REQ", "PASSW_REQ", "ACK", "B", "C", "D", "ERROR", "F",
            "10", "11", "BUSY", "13", "14", "15", "ABORT", "17",
            "18", "19", "PURGED", "1B", "1C", "1D", "NOT_AVAIL", "1F",
            "20", "21", "PROT_VIOL", "23", "24", "25", "UNKN_CDE", "27",
            "PURGE", "29", "2A", "2B", "2C", "LOCAL_ST", "2E", "2F",
            "ONLINE_ST", "31", "32", "33", "34", "STATE_REQ", "36", "37",
            "38", "39", "READY", "3B", "3C", "3D", "STANDBY", "3F",
            "40", "COPY_REQ", "42", "43", "44", "45", "46", "COPY_REQ",
    };
}
