/*
 * Shared constants for terminal emulation: buffer update flags, block modes, erase commands with
 * their display names, a default color, and three character tables.
 */
package zenvizo.connector.convert;

public
interface InternalTerminalDefine
{
	// Buffer update state changes
	public static final byte CHAR_CHANGED = 0x01;
	/**
	 * Each flag is a distinct bit, so several can be OR-ed into one state byte.
	 */
	public static final byte COLOR_CHANGED = 0x02;
	public static final byte ATTR_CHANGED = 0x04;

	// Ascii block modes
	static final byte PAGE_MODE   = 0;
	static final byte SCROLL_MODE = 1;
	static final byte GRILLE_MODE = 2;
	static final byte FORMAT_MODE = 2;

	/**
	 * Indexed by mode value: 0 gives PAGE, 1 SCROLL, and both 2 and 3 give FORMAT.
	 */
	public static final
		String debugModeString[] =
	{
		"PAGE",
		"SCROLL",
		"FORMAT", "FORMAT"
	};

	// Erase operation commands
	static final int BeginOfScreen = 0;
	static final int EndOfScreen   = 1;
	static final int BeginOfLine   = 2;
	static final int EndOfLine     = 3;
	static final int BeginOfField  = 4;
	static final int EndOfField    = 5;
	static final int CursorPosition= 6;

	/**
	 * Names follow the order of the erase constants, so eraseOperations[EndOfLine] is "EndOfLine".
	 */
	static final
	String eraseOperations[] =
	{
		"BeginOfScreen",
		"EndOfScreen",
		"BeginOfLine",
		"EndOfLine",
		"BeginOfField",
		"EndOfField",
		"CursorPosition"
	};

	// Color defines
	public static final byte DEFAULT_COLOR = 7;

	// ACS characters definitions.

	public static final char[]
		dkuAcsChar = { 0x60,0x61,0x66,0x67,0x69,0x29,0x2c,0x26,0x23,0x2f,0x6f,0x70,0x2a,0x72,0x73,0x27,0x2d,0x2b,0x2e,0x25,0x79,0x7a,0x7b,0x7c,0x7d,0x7e };

	/**
	 * All three character tables hold 26 entries each.
	 */
	public static final char[]
		vt100AcsChar = { 0x60,0x61,0x66,0x67,0x69,0x6a,0x6b,0x6c,0x6d,0x6e,0x6f,0x70,0x71,0x72,0x73,0x74,0x75,0x76,0x77,0x78,0x79,0x7a,0x7b,0x7c,0x7d,0x7e };

	public static final char[]
		asciiAcsChar = { 0x2b,0x20,0xb0,0x20,0x20,0x2b,0x2b,0x2b,0x2b,0x2b,0x20,0x20,0x2d,0x20,0x20,0x2b,0x2b,0x2b,0x2b,0x7c,0x20,0x20,0x20,0x20,0x20,0x2e };
}
