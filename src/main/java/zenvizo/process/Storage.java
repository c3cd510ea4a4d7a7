/*
 * Persists BPM process instances and their supporting data through JDBC, keyed by session id: one
 * row per instance in ZENVIZO_BPM_PROCESS, its serialized ProcessEngine in ZENVIZO_BPM_CONTEXT,
 * correlation keys in ZENVIZO_BPM_CORR and named binary attachments in ZENVIZO_BPM_BLOBDATA. The
 * SQL lives in static strings shared by every instance; create adapts them once under a static
 * lock through the base class and then creates whichever tables are absent. An instance typically
 * passes through addProcess, then repeated updateProcess calls that rewrite state and context and
 * drop correlations whenever the state id is not 4, then removeProcess, which can first dump its
 * rows as insert statements before deleting rows, blob directory and trace file. Most JDBC write
 * methods commit themselves when the connection is not in auto-commit mode. It also deploys or
 * deletes an application's messages, transformers, mapplets and lists.
 */
package zenvizo.process;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.Naming;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import zenvizo.connector.data.MessageQualifier;
import zenvizo.convert.BinaryHex;
import zenvizo.jms.Delegate;
import zenvizo.jms.StreamMessageBase;
import zenvizo.server.Manager;
import zenvizo.server.system.bpm.backer.BackEnd;
import zenvizo.server.system.data.DataEngineManagerHome;
import zenvizo.server.system.data.DomDataEngineManager;
import zenvizo.transform.ListContainer;
import zenvizo.transform.MappletDefinition;
import zenvizo.transform.TransformerDefinition;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.Serialization;
import zenvizo.util.StringUtility;

/**
 * Storage manages all database related BPM activity (process storing, correlation, etc).
 */
@ClassVersion(date="24/04/2008",reason="Changed BIGINT to NUMBER for Oracle")
public class Storage extends StorageBase {

	/**
	 * The table used to store the process details.
	 * Each record represents one process instance in the system.
	 * The primary key is the concatenation of PROC_NAME+PROC_VERS+SESSID.
	 */
	public static String processTable = "ZENVIZO_BPM_PROCESS (PROC_NAME VARCHAR(64), PROC_VERS INTEGER, SESSID CHAR(36), LAST_MSG "
			+"VARCHAR(255), START_T BIGINT, END_T BIGINT, TIMEOUT BIGINT, STATE VARCHAR(128), STATE_ID INTEGER, "
			+"SEQUENCE INTEGER, COUNTER INTEGER, REPLAYED INTEGER, CDATE BIGINT, HAS_CONTEXT CHAR(1), "
			+"PRIMARY KEY (PROC_NAME, PROC_VERS, SESSID))";

	/**
	 * A separate table holds the serializable process run-time context.
	 * The primary key is the SESSID which links it to the process instance record
	 * in the table above.
	 */
	public static String processContextTable = "ZENVIZO_BPM_CONTEXT (SESSID CHAR(36), CONTEXT _BLOB_, PRIMARY KEY (SESSID))";

	/**
	 * A separate table holds correlation values for each process running by SESSID.
	 * The primary key is the concatenation of PROC_NAME+HASH+CORR_NAME+SESSID.
	 */
	public static String correlationTable = "ZENVIZO_BPM_CORR (PROC_NAME VARCHAR(64), HASH CHAR(32),CORR_NAME VARCHAR(32), "
			+"CDATE BIGINT, SESSID CHAR(36),PROCESSED CHAR(1), CORR_CONTENT _BLOB_, PRIMARY KEY (PROC_NAME, HASH, CORR_NAME, SESSID))";

	/**
	 * A separate table holds all the blob values for each process running by SESSID.
	 * The primary key is the concatenation of PROC_NAME+SESSID+NAME.
	 */
	public static String blobTable = "ZENVIZO_BPM_BLOBDATA (PROC_NAME VARCHAR(64), SESSID CHAR(36), NAME VARCHAR(64), "
			+"FILENAME VARCHAR(128), COMMENT VARCHAR(512), TYPE VARCHAR(64), "
			+"LENGTH BIGINT, USER_NAME VARCHAR(64), CDATE BIGINT, BLOBDATA _BLOB_, "
			+"PRIMARY KEY (PROC_NAME, SESSID, NAME))";

	/**
	 * Ten placeholders, bound by addProcess in this order: name, version, session id, last
	 * message, start time, state text, state id, sequence, counter, creation time; REPLAYED and
	 * HAS_CONTEXT are fixed to 0 in the statement itself.
	 */
	public static String insertProcess = "insert into ZENVIZO_BPM_PROCESS "
			+"(PROC_NAME,PROC_VERS,SESSID,LAST_MSG,START_T,STATE,STATE_ID,SEQUENCE,COUNTER,REPLAYED,CDATE,HAS_CONTEXT) "
			+"values(?,?,?,?,?,?,?,?,?,0,?,0)";
	/**
	 * Creates the empty context row for a new session so that updateContextProcess later has a row
	 * to update.
	 */
	public static String insertContextProcess = "insert into ZENVIZO_BPM_CONTEXT (SESSID) values(?)";
	/**
	 * The aggregate returns one row even for an unknown name, holding SQL NULL, which addProcess
	 * reads as 0.
	 */
	public static String countInstances = "select max(COUNTER) from ZENVIZO_BPM_PROCESS where PROC_NAME=?";
	/**
	 * Twelve placeholders: the nine SET values followed by the PROC_NAME, PROC_VERS and SESSID
	 * key; both updateProcess overloads bind them in this order.
	 */
	public static String updateProcess = "update ZENVIZO_BPM_PROCESS set LAST_MSG=?, END_T=?,TIMEOUT=?,STATE=?,STATE_ID=?,"
			+"SEQUENCE=?,REPLAYED=?, CDATE=?, HAS_CONTEXT=? where PROC_NAME=? and PROC_VERS=? and SESSID=?";
	/**
	 * Only updates an existing row; after deleteContextProcess has removed the row for a session,
	 * this statement matches nothing.
	 */
	public static String updateContextProcess = "update ZENVIZO_BPM_CONTEXT set CONTEXT=? where SESSID=?";
	/**
	 * Used when only run-time counters change; LAST_MSG, END_T, TIMEOUT, HAS_CONTEXT and the
	 * context row are left untouched.
	 */
	public static String updateReplayed = "update ZENVIZO_BPM_PROCESS set STATE=?, STATE_ID=?, SEQUENCE=?, REPLAYED=?, CDATE=? "
			+"where PROC_NAME=? and PROC_VERS=? and SESSID=?";
	/**
	 * The column order here is the order getProcess reads by index, 1 to 10, so the two must
	 * change together.
	 */
	public static String getProcess = "select PROC_VERS, LAST_MSG, START_T, END_T, TIMEOUT, STATE, STATE_ID, SEQUENCE, REPLAYED, CDATE "
			+"from ZENVIZO_BPM_PROCESS where PROC_NAME=? and SESSID=?";
	public static String getAllProcess = "select START_T, END_T, STATE, STATE_ID, TIMEOUT, SEQUENCE from ZENVIZO_BPM_PROCESS where PROC_NAME=?";
	public static String getProcessContext = "select CONTEXT from ZENVIZO_BPM_CONTEXT where SESSID=?";
	public static String deleteProcess = "delete from ZENVIZO_BPM_PROCESS where PROC_NAME=? and SESSID=?";
	public static String deleteContextProcess = "delete from ZENVIZO_BPM_CONTEXT where SESSID=?";
	/**
	 * HAS_CONTEXT '2' marks an instance whose context was removed by removeContext while its
	 * process row remains; the other writers store 0, '0' or '1'.
	 */
	public static String updateProcessContext = "update ZENVIZO_BPM_PROCESS set HAS_CONTEXT='2' where PROC_NAME=? and SESSID=?";
	/**
	 * Matches only instances that never stored a context (HAS_CONTEXT '0') and whose state id is
	 * 7, further filtered by name, last message and version.
	 */
	public static String delDummyProcess = "delete from ZENVIZO_BPM_PROCESS where PROC_NAME=? and LAST_MSG=? and PROC_VERS=? "
			+"and HAS_CONTEXT='0' and STATE_ID='7'";

	/**
	 * PROCESSED always starts as '0'; getCorrelation later sets it to '1'.
	 */
	public static String insertCorrelation = "insert into ZENVIZO_BPM_CORR "
			+"(PROC_NAME,HASH,CORR_NAME,CDATE,SESSID,PROCESSED,CORR_CONTENT) values(?,?,?,?,?,'0',?)";
	/**
	 * Ascending CDATE puts the oldest registration first, which is the one getCorrelation takes;
	 * PROCESSED is not part of the filter.
	 */
	public static String getCorrelation = "select CDATE,SESSID from ZENVIZO_BPM_CORR where PROC_NAME=? and HASH=? "
			+"and CORR_NAME=? ORDER BY CDATE ASC";
	/**
	 * The placeholder order here is name, correlation name, hash, session, unlike getCorrelation's
	 * select, and getCorrelation binds each statement in its own order.
	 */
	public static String updateCorrelation = "update ZENVIZO_BPM_CORR set PROCESSED='1' "
			+"where PROC_NAME=? and CORR_NAME=? and HASH=? and SESSID=?";
	/**
	 * Removes every correlation of one instance regardless of correlation name or PROCESSED value.
	 */
	public static String deleteCorrelations = "delete from ZENVIZO_BPM_CORR where PROC_NAME=? and SESSID=?";

	/**
	 * Ten placeholders in column order, with BLOBDATA last at index 10.
	 */
	public static String insertBlob = "insert into ZENVIZO_BPM_BLOBDATA "
			+"(PROC_NAME,SESSID,NAME,FILENAME,COMMENT,TYPE,LENGTH,USER_NAME,CDATE,BLOBDATA) "
			+"values(?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Index map used by both addBlob overloads and setBlob: 1 FILENAME, 2 COMMENT, 3 TYPE, 4
	 * LENGTH, 5 USER_NAME, 6 CDATE, 7 BLOBDATA, then 8 to 10 the key.
	 */
	public static String updateBlob = "update ZENVIZO_BPM_BLOBDATA set "
			+"FILENAME=?,COMMENT=?,TYPE=?,LENGTH=?,USER_NAME=?,CDATE=?,BLOBDATA=? "
			+"where PROC_NAME=? and SESSID=? and NAME=?";
	/**
	 * Filters on SESSID only, so it removes the session's blobs under any process name.
	 */
	public static String deleteBlob = "delete from ZENVIZO_BPM_BLOBDATA where SESSID=?";
	public static String getBlob = "select BLOBDATA from ZENVIZO_BPM_BLOBDATA where PROC_NAME=? and SESSID=? and NAME=?";
	/**
	 * Column order matches the indexes read by setBlob and fillBlobContainer.
	 */
	public static String getBlobInfo = "select FILENAME, COMMENT, TYPE, LENGTH, USER_NAME, CDATE from ZENVIZO_BPM_BLOBDATA "
			+"where PROC_NAME=? and SESSID=? and NAME=?";
	/**
	 * count(*) yields exactly one row, which is why the addBlob methods call rs.next() without
	 * checking its result.
	 */
	public static String existsBlob = "select count(*) from ZENVIZO_BPM_BLOBDATA where PROC_NAME=? and SESSID=? and NAME=?";

	/**
	 * Created by createTables in the form left by create; it has no _BLOB_ marker to substitute.
	 */
	static String actDefTable = "ZENVIZO_BPM_ACT_DEF (ID CHAR(36), "
			+"PROC_NAME VARCHAR(64), "
			+"PROC_DESCR VARCHAR(512), "
			+"PROC_VERS INTEGER, "
			+"ACT_NAME VARCHAR(64), "
			+"ACT_DESCR VARCHAR(512), "
			+"BRANCH VARCHAR(64), "
			+"SEQUENCE INTEGER, "
			+"START CHAR(1), "
			+"ACTIVE CHAR(1), "
			+"CDATE BIGINT, REACTIVATE BIGINT, "
			+"COMMENT VARCHAR(255), "
			+"PRIMARY KEY (PROC_NAME, ACT_NAME, BRANCH), "
			+"UNIQUE (ID))";

	/**
	 * Keyed by ID plus SESSID, so one ID can hold a separate row per session.
	 */
	static String workTable = "ZENVIZO_BPM_WORK (ID CHAR(36), "
			+"SESSID CHAR(36), "
			+"USER_NAME VARCHAR(64), "
			+"STATE CHAR(1), "
			+"UNTILTIME BIGINT, "
			+"CDATE BIGINT, "
			+"PRIMARY KEY (ID, SESSID))";

	/**
	 * The key includes ACTION and CDATE, so the same ID and session can record several actions as
	 * long as each has a distinct time.
	 */
	static String historyTable = "ZENVIZO_BPM_HISTORY (ID CHAR(36), "
			+"SESSID CHAR(36), "
			+"USER_NAME VARCHAR(64), "
			+"ACTION CHAR(1), "
			+"CDATE BIGINT, "
			+"TIMEOUT BIGINT, "
			+"VALUE VARCHAR(255),"
			+"COMMENT VARCHAR(255),"
			+" PRIMARY KEY(ID, SESSID, ACTION, CDATE))";

	/**
	 * Keyed by ID and PRINCIPAL, giving one permission row per principal for each ID.
	 */
	public static String grantWorkTable = "ZENVIZO_BPM_GRANT (ID CHAR(36), "
			+"PRINC_TYPE CHAR(1), "
			+"PRINCIPAL VARCHAR(64), "
			+"CDATE BIGINT, "
			+"PERMISSION CHAR(10), "
			+"PRIMARY KEY (ID, PRINCIPAL))";

	/**
	 * Keyed by ID, SESSID and PRINCIPAL, so a principal has at most one row per ID and session.
	 */
	public static String delegateTable = "ZENVIZO_BPM_DELEGATE (ID CHAR(36), "
			+"SESSID CHAR(36), "
			+"USER_NAME VARCHAR(64), "
			+"PRINC_TYPE CHAR(1), "
			+"PRINCIPAL VARCHAR(64), "
			+"PERMISSION CHAR(10), "
			+"CDATE BIGINT, "
			+"EXPIRES BIGINT, "
			+"COMMENT VARCHAR(255) , "
			+"PRIMARY KEY (ID, SESSID, PRINCIPAL))";

	public static String attachTable = "ZENVIZO_BPM_ATTACH_DEF (ID CHAR(36), "
			+"NAME VARCHAR(64), "
			+"DESCRIPTION CHAR(255), "
			+"TYPE CHAR(1), "
			+"READ_ONLY CHAR(1), "
			+"PRIMARY KEY (ID, NAME))";

	/**
	 * Order matters: deleteResources treats indexes 0 to 2 as message statements and 3 to 6 as
	 * transformer and mapplet statements, and binds a 'proc.%' pattern to those containing 'like'
	 * and the bare name to the others.
	 */
	public static String[] deleteResources = new String[] {
		"delete from ZENVIZO_MSGQ where MKEY like ?",
		"delete from ZENVIZO_MSGMETA where MKEY like ?",
		"delete from ZENVIZO_MSGKEY where NAME like ?",
		"delete from ZENVIZO_TRANSFORM where MKEY=?",
		"delete from ZENVIZO_MAPPLET where MKEY=?",
		"delete from ZENVIZO_MAPPLET_MAPPING where MKEY like ?",
		"delete from ZENVIZO_MAPPLET_PARAM where MKEY like ?"
	};

	/**
	 * Has no primary key; backup copies a session's rows from it along with the process tables.
	 */
	public static String alertTable = "ZENVIZO_BPM_ALERT (TIME numeric(15),PROC_NAME varchar(64),"
			+"SESSID varchar(36),EVENT_NAME varchar(64),PROC_VERS integer,MESSAGE varchar(64),"
			+"MSG_NAME varchar(64),MSG_VALUE varchar(64))";

	public static String widgetInitValueTable = "ZENVIZO_WIDGETS_INIT (W_NAME varchar(128),W_VALUE varchar(128))";

	/**
	 * Static, so the one-time rewriting in create is shared by every Storage object of this class;
	 * read and written only under fixMutex.
	 */
	static boolean sqlFixed;
	static Object     fixMutex = new Object(); // guards the one-time adaptation of the SQL statements

	/**
	 * Works on the caller's connection; statements are closed here after use, but no method here
	 * closes the connection itself.
	 */
	public Storage(Connection c) {
		connection = c;
	}

	/**
	 * The naming and SQL exceptions can only come from the base class's getConnection, which is
	 * the sole call.
	 */
	public Storage()
		throws NamingException, SQLException
	{
		getConnection();
	}

	/**
	* Creates all table required by the BPM module (if not created yet).
	* The tables are standard SQL, but each DBMS may have a different
	* default binary type (typically LONGVARBINARY or BLOB) which may be
	* replaced in the above SQL.
	*/
	public void create()
		throws SQLException
	{
		// The lock and flag make the rewriting happen once for the class: later calls skip
		// straight to createTables, and a concurrent caller waits until every string has been
		// rewritten instead of seeing a half-adapted set.
		synchronized (fixMutex) {
			if (sqlFixed) {
				return;
			}
			// Metadata comes from the same connection the statements will run on, and getBinary
			// sees it before any fixSql call.
			DatabaseMetaData dbmd = connection.getMetaData();
			getBinary(dbmd);
			processTable = fixSql(processTable);
			processContextTable = fixSql(processContextTable);
			insertProcess = fixSql(insertProcess);
			insertContextProcess = fixSql(insertContextProcess);
			countInstances = fixSql(countInstances);
			updateProcess = fixSql(updateProcess);
			updateContextProcess = fixSql(updateContextProcess);
			updateReplayed = fixSql(updateReplayed);
			getProcess = fixSql(getProcess);
			getAllProcess = fixSql(getAllProcess);
			getProcessContext = fixSql(getProcessContext);
			deleteProcess = fixSql(deleteProcess);
			deleteContextProcess = fixSql(deleteContextProcess);
			updateProcessContext = fixSql(updateProcessContext);
			delDummyProcess = fixSql(delDummyProcess);
			correlationTable = fixSql(correlationTable);
			insertCorrelation = fixSql(insertCorrelation);
			getCorrelation = fixSql(getCorrelation);
			updateCorrelation = fixSql(updateCorrelation);
			deleteCorrelations = fixSql(deleteCorrelations);
			blobTable = fixSql(blobTable);
			insertBlob = fixSql(insertBlob);
			updateBlob = fixSql(updateBlob);
			deleteBlob = fixSql(deleteBlob);
			getBlob = fixSql(getBlob);
			getBlobInfo = fixSql(getBlobInfo);
			existsBlob = fixSql(existsBlob);
			actDefTable = fixSql(actDefTable);
			workTable = fixSql(workTable);
			historyTable = fixSql(historyTable);
			grantWorkTable = fixSql(grantWorkTable);
			delegateTable = fixSql(delegateTable);
			attachTable = fixSql(attachTable);
			alertTable = fixSql(alertTable);
			// Set last, so an exception from the metadata or a fixSql call leaves it false and a
			// later create call runs the rewriting again.
			sqlFixed = true;
		}
		// Runs on every call, outside the lock; createTables checks each table before creating it.
		createTables();
	}

	/**
	 * Each of the eleven tables is created only when checkTablesExist reports it absent, with the
	 * statement built as 'create ' plus tableType plus ' table ' plus the definition.
	 */
	public void createTables()
		throws SQLException
	{
		StringBuffer sql = null;
		Statement stmt = null;

		if (!checkTablesExist("ZENVIZO_BPM_PROCESS")) {
			stmt = connection.createStatement();
			sql = new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			sql.append(processTable);
			stmt.executeUpdate(sql.toString());
			stmt.close();
		}

		if (!checkTablesExist("ZENVIZO_BPM_CONTEXT")) {
			stmt = connection.createStatement();
			sql = new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			// _BLOB_ is replaced by the base class's binary type name and the result is stored
			// back into the static field; only the context, correlation and blob tables carry the
			// marker, and the replacement happens only when the table is about to be created.
			processContextTable = StringUtility.replace(processContextTable, "_BLOB_", binary);
			sql.append(processContextTable);
			stmt.executeUpdate(sql.toString());
			stmt.close();
		}

		if (!checkTablesExist("ZENVIZO_BPM_CORR")) {
			stmt = connection.createStatement();
			sql = new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			correlationTable = StringUtility.replace(correlationTable, "_BLOB_", binary);
			sql.append(correlationTable);
			stmt.executeUpdate(sql.toString());
			stmt.close();
		}

		if (!checkTablesExist("ZENVIZO_BPM_BLOBDATA")) {
			stmt = connection.createStatement();
			sql = new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			blobTable = StringUtility.replace(blobTable, "_BLOB_", binary);
			sql.append(blobTable);
			stmt.executeUpdate(sql.toString());
			stmt.close();
		}

		if (!checkTablesExist("ZENVIZO_BPM_ACT_DEF")) {
			stmt = connection.createStatement();
			sql = new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			sql.append(actDefTable);
			stmt.executeUpdate(sql.toString());
			stmt.close();
		}

		if (!checkTablesExist("ZENVIZO_BPM_WORK")) {
			stmt = connection.createStatement();
			sql = new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			sql.append(workTable);
			stmt.executeUpdate(sql.toString());
			stmt.close();
		}

		if (!checkTablesExist("ZENVIZO_BPM_HISTORY")) {
			stmt = connection.createStatement();
			sql = new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			sql.append(historyTable);
			stmt.executeUpdate(sql.toString());
			stmt.close();
		}

		if (!checkTablesExist("ZENVIZO_BPM_GRANT")) {
			stmt = connection.createStatement();
			sql = new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			sql.append(grantWorkTable);
			stmt.executeUpdate(sql.toString());
			stmt.close();
		}

		if (!checkTablesExist("ZENVIZO_BPM_DELEGATE")) {
			stmt = connection.createStatement();
			sql = new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			sql.append(delegateTable);
			stmt.executeUpdate(sql.toString());
			stmt.close();
		}

		if (!checkTablesExist("ZENVIZO_BPM_ATTACH_DEF")) {
			stmt = connection.createStatement();
			sql = new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			sql.append(attachTable);
			stmt.executeUpdate(sql.toString());
			stmt.close();
		}

		if (!checkTablesExist("ZENVIZO_BPM_ALERT")) {
			stmt = connection.createStatement();
			sql = new StringBuffer("create ");
			sql.append(tableType);
			sql.append(" table ");
			sql.append(alertTable);
			stmt.executeUpdate(sql.toString());
			stmt.close();
		}

		// In manual-commit mode the DDL is committed here, once for all tables.
		if (!connection.getAutoCommit()) {
			connection.commit();
		}
	}

	/**
	* Adds a new process instance to the database.
	* Returns the process counter (the highest +1).
	*/
	public int addProcess(String name, String id)
		throws SQLException
	{
		// Shortcut with no last message and version 1.
		return addProcess(name, null, id, 1);
	}

	/**
	* Adds a new process instance to the database.
	* Returns the process counter (the highest +1).
	*/
	public int addProcess(String name, String lastMsg, String id, int vers)
		throws SQLException
	{
		// The new counter is one above the highest COUNTER stored for this process name across all
		// versions and sessions: with counters 0 to 4 stored, max is 4 and the new instance gets
		// 5; with none stored, max is NULL, read as 0, so the first instance gets 1.
		PreparedStatement ps = connection.prepareStatement(countInstances);
		ps.setString(1, name);
		ResultSet rs = ps.executeQuery();
		// -1 survives only if the query returned no row at all, in which case the counter becomes
		// 0.
		int count = -1;

		if (rs.next()) {
			count = rs.getInt(1);
		}
		count++;
		rs.close();
		ps.close();

		ps = connection.prepareStatement(insertProcess);
		ps.setString(1, name);
		ps.setInt(2, vers);
		// A null session id is stored as a single space, and that same value keys the context row
		// inserted below.
		if (id == null) {
			id = " "; //Blank =null
		}
		ps.setString(3, id);
		if (lastMsg != null) {
			ps.setString(4, lastMsg);
		} else {
			ps.setNull(4, Types.VARCHAR);
		}
		ps.setLong(5, System.currentTimeMillis());
		// New instances start with state text 'executing', state id 3 and sequence 0, while END_T
		// and TIMEOUT stay NULL.
		ps.setString(6, "executing");
		ps.setInt(7, 3);
		ps.setInt(8, 0);
		ps.setInt(9, count);
		ps.setLong(10, System.currentTimeMillis());
		ps.executeUpdate();
		ps.close();
		// The empty context row is inserted now so updateProcess can later fill it with an UPDATE.
		ps = connection.prepareStatement(insertContextProcess);
		ps.setString(1, id);
		ps.executeUpdate();
		ps.close();
		// In manual-commit mode the process row and its context row are committed together.
		if (!connection.getAutoCommit()) {
			connection.commit();
		}

		return count;
	}

	/**
	* Updates the stored process instance and its serialized
	* context from the given process engine.
	*/
	public void updateProcess(ProcessEngine engine)
		throws SQLException
	{
		// The engine's context must carry the name, version and process id of an existing row; if
		// none matches, the update changes nothing and no error is raised.
		PreparedStatement ps = connection.prepareStatement(updateProcess);
		ProcessContext ctx = engine.getProcessContext();
		if (engine.getLastMessage() != null) {
			ps.setString(1, engine.getLastMessage());
		} else {
			ps.setNull(1, Types.VARCHAR);
		}
		// END_T is set to the current time on every update and TIMEOUT is reset to 0.
		ps.setLong(2, System.currentTimeMillis());
		ps.setLong(3, 0);
		StringBuilder stateStr = new StringBuilder(ctx.getStateString());
		// Texts longer than 128 characters are cut to 127, while exactly 128 is kept; a
		// 200-character state, for example, becomes its first 127 characters.
		if (stateStr.length() > 128) {
			stateStr.setLength(127);
		}
		ps.setString(4, stateStr.toString());
		ps.setInt(5, ctx.getState());
		ps.setInt(6, ctx.getSequence());
		ps.setInt(7, ctx.getReplayed());
		ps.setLong(8, System.currentTimeMillis());

		byte[] buff = null;
		// Serialization is tried twice: if the first attempt throws anything, the context discards
		// its non-serializable parts and the engine is serialized again; only a second failure
		// aborts, as an SQLException carrying the cause, before any row is written.
		try {
			buff = Serialization.getByteBuffer(engine);
		} catch(Throwable x) {
			System.err.println(x);
			try {
				ctx.discardNonSerializable(engine);
				buff = Serialization.getByteBuffer(engine);
			} catch(Exception xx) {
				ps.close();
				System.err.println(xx);
				SQLException sex = new SQLException(xx.toString());
				sex.initCause(xx);
				throw sex;
			}
		}

		// HAS_CONTEXT is '1' when bytes were produced, otherwise '0', and the context row is
		// updated or deleted below to match.
		ps.setString(9, buff==null?"0":"1");
		ps.setString(10, ctx.getName());
		ps.setInt(11, ctx.getVersion());
		ps.setString(12, ctx.getProcessId());
		ps.executeUpdate();
		ps.close();
		// Without bytes the context row is deleted, after which updateContextProcess finds nothing
		// to update for this session.
		if (buff!=null) {
			ps = connection.prepareStatement(updateContextProcess);
			ps.setBytes(1, buff);
			ps.setString(2, ctx.getProcessId());
		} else {
			ps = connection.prepareStatement(deleteContextProcess);
			ps.setString(1, ctx.getProcessId());
		}
		ps.executeUpdate();
		ps.close();
		if (!connection.getAutoCommit()) {
			connection.commit();
		}
		if (ctx.getState() != 4) { // correlation records are kept only while the state is 4
			removeCorrelations(ctx.getName(), ctx.getProcessId());
		}
	}

	/**
	* Updates the stored process instance from the given description;
	* the serialized context is saved only when a save is needed.
	*/
	public void updateProcess(ProcessDescription pd)
		throws SQLException
	{
		PreparedStatement ps = null;
		int rows = 0;
		// One timestamp serves as both END_T and CDATE so the two columns agree.
		long time = System.currentTimeMillis();

		// When no save is needed only state, state id, sequence, replay count and CDATE change;
		// the context row and the blob directory are left alone.
		if (!pd.isSaveNeeded()) {
			ps = connection.prepareStatement(updateReplayed);

			// Here the check is against 127, so any text longer than 127 characters is cut to 127.
			StringBuilder sb = new StringBuilder(pd.getState());
			if (sb.length() > 127) {
				sb.setLength(127);
			}

			ps.setString(1, sb.toString());
			ps.setInt(2, pd.getStateId());
			ps.setInt(3, pd.getSequence());
			ps.setInt(4, pd.getReplayed());
			ps.setLong(5, time);
			ps.setString(6, pd.getName());
			ps.setInt(7, pd.getVersion());
			ps.setString(8, pd.getSessId());
			rows = ps.executeUpdate();
			ps.close();
		} else {
			byte[] buff = null;
			// Same two-attempt serialization as the engine overload; with no engine attached, buff
			// stays null and the stored context is dropped below.
			if (pd.getProcessEngine() != null) {
				ProcessContext ctx = pd.getProcessEngine().getProcessContext();
				try {
					buff = Serialization.getByteBuffer(pd.getProcessEngine());
				} catch(Throwable x) {
					System.err.println(x);
					try {
						ctx.discardNonSerializable(pd.getProcessEngine());
						buff = Serialization.getByteBuffer(pd.getProcessEngine());
					} catch(Throwable xx) {
						System.err.println(xx);
						SQLException sex = new SQLException(xx.toString());
						sex.initCause(xx);
						throw sex;
					}
				}
			}

			ps = connection.prepareStatement(updateProcess);
			if (pd.getLastMessage() != null) {
				ps.setString(1, pd.getLastMessage());
			} else {
				ps.setNull(1, Types.VARCHAR);
			}
			ps.setLong(2, time);
			// Unlike the engine overload, TIMEOUT comes from the description instead of being
			// reset to 0.
			ps.setLong(3, pd.getTimeout());

			StringBuilder sb = new StringBuilder(pd.getState());
			if (sb.length() > 127) {
				sb.setLength(127);
			}

			ps.setString(4, sb.toString());
			ps.setInt(5, pd.getStateId());
			ps.setInt(6, pd.getSequence());
			ps.setInt(7, pd.getReplayed());
			ps.setLong(8, time);
			// HAS_CONTEXT follows whether an engine is attached, independent of the bytes
			// produced.
			ps.setString(9, pd.getProcessEngine()!=null?"1":"0");
			ps.setString(10, pd.getName());
			ps.setInt(11, pd.getVersion());
			ps.setString(12, pd.getSessId());
			rows = ps.executeUpdate();
			ps.close();
			if (buff!=null) {
				ps = connection.prepareStatement(updateContextProcess);
				ps.setBytes(1, buff);
				ps.setString(2, pd.getSessId());
			} else {
				ps = connection.prepareStatement(deleteContextProcess);
				ps.setString(1, pd.getSessId());
			}
			ps.executeUpdate();
			ps.close();
			// When the context is dropped outside web mode, the session's blob working directory
			// BlobContainer.WORK + name/session is deleted as well, with '/' turned into the
			// platform separator.
			if(buff == null && !isWebsrv()){
				String blobDir = BlobContainer.WORK + pd.getName()+ "/" + pd.getSessId();
				blobDir = blobDir.replace('/', File.separatorChar);
				FileUtility.RemoveDirectory(blobDir, true);
			}
		}
		if (!connection.getAutoCommit()) {
			connection.commit();
		}
		if (pd.getStateId() != 4) { // correlation records are kept only while the state is 4
			removeCorrelations(pd.getName(), pd.getSessId());
		}
	}

	/**
	* Removes a stored process instance from the database
	*/
	public void removeProcess(String name, String id)
		throws SQLException
	{
		// Deletes without writing a backup.
		removeProcess(name, id, null);
	}

	/**
	* Removes a stored process instance from the database
	*/
	public void removeProcess(String name, String id, FileOutputStream fos)
		throws SQLException
	{
		// The backup runs first, while the rows still exist; if it fails, its SQLException stops
		// the removal before anything is deleted.
		if (fos!=null) {
			backup(name, id, fos);
		}
		// Removal order: process row, context row, correlations, blob rows, back-end session data,
		// blob directory, trace file. The first two are committed together and each later step
		// commits on its own, so a failure partway leaves the earlier deletions in place.
		PreparedStatement ps = connection.prepareStatement(deleteProcess);
		ps.setString(1, name);
		ps.setString(2, id);
		ps.executeUpdate();
		ps.close();
		ps = connection.prepareStatement(deleteContextProcess);
		ps.setString(1, id);
		ps.executeUpdate();
		if (!connection.getAutoCommit()) {
			connection.commit();
		}
		ps.close();
		removeCorrelations(name, id);

		ps = connection.prepareStatement(deleteBlob);
		ps.setString(1, id);
		ps.executeUpdate();
		if (!connection.getAutoCommit()) {
			connection.commit();
		}
		ps.close();

		// Failures of the back-end session cleanup are printed and do not stop the remaining
		// steps.
		try {
			(new BackEnd(connection)).deleteSession(id);
		} catch(Exception x) {
			x.printStackTrace();
		}

		if(!isWebsrv()){
			String blobDir = BlobContainer.WORK + name+ "/" + id;
			blobDir = blobDir.replace('/', File.separatorChar);
			FileUtility.RemoveDirectory(blobDir, true);
		}
		removeTrace(name, id);
	}

	/**
	 * Deletes zenvizo.base/logs/name-id.xml, so name order with id abc gives logs/order-abc.xml;
	 * the result of File.delete is ignored, so a missing file is not an error.
	 */
	void removeTrace(String name, String id)
	{
		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append("/logs/");
		sb.append(name).append('-');
		sb.append(id).append(".xml");
		String fn = sb.toString().replace('/', File.separatorChar);
		File traceFile = new File(fn);
		traceFile.delete();
	}

	/**
	* Removes a process instance local context from the database
	*/
	public void removeContext(String name, String id)
	throws SQLException
	{
		// The process row stays and is marked HAS_CONTEXT '2'; only the serialized context and,
		// outside web mode, the blob directory are removed, with both statements committed
		// together in manual-commit mode.
		PreparedStatement ps = connection.prepareStatement(updateProcessContext);
		ps.setString(1, name);
		ps.setString(2, id);
		ps.executeUpdate();
		ps.close();

		ps = connection.prepareStatement(deleteContextProcess);
		ps.setString(1, id);
		ps.executeUpdate();
		if (!connection.getAutoCommit()) {
			connection.commit();
		}
		ps.close();
		if(!this.isWebsrv()){
			String blobDir = BlobContainer.WORK + name+ "/" + id;
			blobDir = blobDir.replace('/', File.separatorChar);
			FileUtility.RemoveDirectory(blobDir, true);
		}
	}

	/**
	* Gets the data stored for a process in the table.
	* Returns null if no record is found.
	*/
	public ProcessDescription getProcess(String name, String id)
		throws SQLException
	{
		// Version is not a filter: if several versions share the name and session id, the first
		// row the database returns is used; no row gives null.
		PreparedStatement ps = connection.prepareStatement(getProcess);
		ps.setString(1, name);
		ps.setString(2, id);
		ResultSet rs = ps.executeQuery();

		if (!rs.next()) {
			rs.close();
			ps.close();
			return null;
		}
		ProcessDescription pd = new ProcessDescription();
		pd.setName(name);
		pd.setSessId(id);
		pd.setVersion(rs.getInt(1));
		pd.setLastMessage(rs.getString(2));
		// A NULL END_T or TIMEOUT, as left by addProcess, comes back as 0 through getLong.
		pd.setStart(rs.getLong(3));
		pd.setEnd(rs.getLong(4));
		pd.setTimeout(rs.getLong(5));
		pd.setState(rs.getString(6));
		pd.setStateId(rs.getInt(7));
		pd.setSequence(rs.getInt(8));
		pd.setReplayed(rs.getInt(9));
		pd.setLastModified(rs.getLong(10));
		rs.close();
		ps.close();
		return pd;
	}

	/**
	 *Removes all dummy process instances
	 *(just started ones with no context saved) from the database
	*/
	public int delDummyProcess(String name, String msg, int ver)
		throws SQLException
	{
		// Returns the number of rows deleted; a commit is issued only when at least one row went,
		// since nothing changed otherwise.
		PreparedStatement ps = connection.prepareStatement(delDummyProcess);
		ps.setString(1, name);
		ps.setString(2, msg);
		ps.setInt(3, ver);
		int count = ps.executeUpdate();
		if (count>0 && !connection.getAutoCommit()) {
			connection.commit();
		}
		ps.close();
		return count;
	}

	/**
	* Gets the local context stored for a process.
	*/
	public ProcessEngine getProcessContext(String name, String id)
		throws SQLException
	{
		// Only the session id selects the row; returns null when no context row exists, and a
		// deserialization failure is rethrown as SQLException with the cause attached.
		PreparedStatement ps = connection.prepareStatement(getProcessContext);
		ps.setString(1, id);
		ResultSet rs = ps.executeQuery();

		if (!rs.next()) {
			rs.close();
			ps.close();
			return null;
		}

		byte[] buff = rs.getBytes(1);
		rs.close();
		ps.close();

		try {
			return (ProcessEngine) Serialization.getBufferedObject(buff);
		} catch(Exception x) {
			SQLException sex = new SQLException(x.toString());
			sex.initCause(x);
			throw sex;
		}
	}

	/**
	* Adds a record to the database with correlation
	*/
	public void addCorrelation(CorrelationDescription cd)
		throws SQLException
	{
		// CDATE is the insertion time, which getCorrelation later uses to pick the oldest match; a
		// repeated name, hash, correlation name and session violates the primary key and throws.
		PreparedStatement ps = connection.prepareStatement(insertCorrelation);
		ps.setString(1, cd.getName());
		ps.setString(2, cd.getHash());
		ps.setString(3, cd.getCorrelation());
		ps.setLong(4, System.currentTimeMillis());
		ps.setString(5, cd.getSessId());
		if (cd.getContent() != null) {
			ps.setBytes(6, cd.getContent().getBytes());
		} else {
			ps.setNull(6, Types.LONGVARBINARY);
		}
		ps.executeUpdate();
		if (!connection.getAutoCommit()) {
			connection.commit();
		}
		ps.close();
	}

	/**
	* Fetches records from the database with correlation.
	* We need to sort by date, and we take the earliest one
	*/
	public CorrelationDescription getCorrelation(String name, String hash, String cn)
		throws SQLException
	{
		// Takes the oldest row for the name, hash and correlation name whatever its PROCESSED
		// value, marks that session's row as processed and commits; nothing matching gives null
		// and no change. Example: session A at CDATE 1000 and session B at 900 give B.
		PreparedStatement ps = connection.prepareStatement(getCorrelation);
		ps.setString(1, name);
		ps.setString(2, hash);
		ps.setString(3, cn);
		ResultSet rs = ps.executeQuery();

		if (!rs.next()) {
			rs.close();
			ps.close();
			return null;
		}
		// The content is not read back; the description carries only the keys, the date and the
		// session.
		CorrelationDescription cd = new CorrelationDescription();
		cd.setName(name);
		cd.setHash(hash);
		cd.setCorrelation(cn);
		cd.setDate(rs.getLong(1));
		cd.setSessId(rs.getString(2));
		rs.close();
		ps.close();

		ps = connection.prepareStatement(updateCorrelation);
		ps.setString(1, name);
		ps.setString(2, cn);
		ps.setString(3, hash);
		ps.setString(4, cd.getSessId());
		ps.executeUpdate();
		if (!connection.getAutoCommit()) {
			connection.commit();
		}
		ps.close();
		return cd;
	}

	/**
	* Cleans up all correlations for the specified process
	*/
	public void removeCorrelations(String name, String id)
		throws SQLException
	{
		// Called by both updateProcess overloads whenever the state id is not 4, and by
		// removeProcess.
		PreparedStatement ps = connection.prepareStatement(deleteCorrelations);
		ps.setString(1, name);
		ps.setString(2, id);
		ps.executeUpdate();
		if (!connection.getAutoCommit()) {
			connection.commit();
		}
		ps.close();
	}

	/**
	* Adds the file contained in the msg object to
	* the database, as a blob.
	*/
	public void addBlob(String procName, String id, String name, String file, StreamMessageBase msg)
		throws SQLException
	{
		// Inserts or updates depending on whether a row with the same process, session and name
		// already exists; comment is always null, type application/octet-stream and user
		// 'anonymous'.
		PreparedStatement ps = connection.prepareStatement(existsBlob);
		ps.setString(1, procName);
		ps.setString(2, id);
		ps.setString(3, name);
		ResultSet rs = ps.executeQuery();
		rs.next();
		boolean exists = rs.getInt(1) > 0;
		rs.close();
		ps.close();

		if (!exists) {
			ps = connection.prepareStatement(insertBlob);
			ps.setString(1, procName);
			ps.setString(2, id);
			ps.setString(3, name);
			ps.setString(4, file);
			ps.setNull(5, Types.VARCHAR);
			ps.setString(6, "application/octet-stream");
			try {
				// reset() rewinds the stream message to its start in read-only mode before the
				// content file and reader are taken, so earlier reads do not shorten what is
				// stored.
				msg.reset();
				File f = (File) Delegate.getContent(msg);
				// LENGTH is the content file's size and also the length declared for the stream;
				// CDATE is the message's JMS timestamp.
				ps.setLong(7, f.length());
				ps.setString(8, "anonymous");
				ps.setLong(9, msg.getJMSTimestamp());
				ps.setBinaryStream(10, Delegate.prepareRead(msg), (int) f.length());
			} catch(JMSException x) {
				ps.close();
				SQLException sex = new SQLException(x.toString());
				sex.initCause(x);
				throw sex;
			}
		} else {
			// The update path binds the same values by updateBlob's index map: 4 length, 6
			// timestamp, 7 data, 8 to 10 key.
			ps = connection.prepareStatement(updateBlob);
			ps.setString(1, file);
			ps.setNull(2, Types.VARCHAR);
			ps.setString(3, "application/octet-stream");
			ps.setString(5, "anonymous");
			ps.setString(8, procName);
			ps.setString(9, id);
			ps.setString(10, name);
			try {
				msg.reset();
				File f = (File) Delegate.getContent(msg);
				ps.setLong(4, f.length());
				ps.setLong(6, msg.getJMSTimestamp());
				ps.setBinaryStream(7, Delegate.prepareRead(msg), (int) f.length());
			} catch(JMSException x) {
				ps.close();
				SQLException sex = new SQLException(x.toString());
				sex.initCause(x);
				throw sex;
			}
		}
		ps.executeUpdate();
		if (!connection.getAutoCommit()) {
			connection.commit();
		}
		ps.close();
	}

	/**
	* Adds a blob container to the database.
	*/
	public void addBlob(String procName, String id, String name, BlobContainer bc)
		throws SQLException
	{
		// The existence check and the insert take the key from the container, while the update's
		// where clause uses the procName, id and name arguments, so both should name the same
		// blob.
		PreparedStatement ps = connection.prepareStatement(existsBlob);
		ps.setString(1, bc.getProcessName());
		ps.setString(2, bc.getProcessId());
		ps.setString(3, bc.getName());
		ResultSet rs = ps.executeQuery();
		rs.next();
		boolean exists = rs.getInt(1) > 0;
		rs.close();
		ps.close();

		if (!exists) {
			ps = connection.prepareStatement(insertBlob);
			ps.setString(1, bc.getProcessName());
			ps.setString(2, bc.getProcessId());
			ps.setString(3, bc.getName());
			ps.setString(4, bc.getFile());
			if (bc.getComment() != null) {
				ps.setString(5, bc.getComment());
			} else {
				ps.setNull(5, Types.VARCHAR);
			}
			if (bc.getType() != null) {
				ps.setString(6, bc.getType());
			} else {
				ps.setNull(6, Types.VARCHAR);
			}
			long sz;
			// CDATE is the file's modification time when the file exists, else the current time; a
			// null user is stored as 'anonymous'.
			File f = new File(bc.getAbsoluteFile());
			if (bc.getUser() == null) {
				ps.setString(8, "anonymous");
			} else {
				ps.setString(8, bc.getUser());
			}
			if (f.exists()) {
				ps.setLong(9, f.lastModified());
			} else {
				ps.setLong(9, System.currentTimeMillis());
			}

			try {
				// Size comes from the source: the file length when the container supplies no
				// stream, in which case the file is opened here; the channel size for a
				// FileInputStream; otherwise available(), the count the stream reports as readable
				// without blocking. It is stored in the container and then written as LENGTH.
				sz = Integer.MAX_VALUE;
				InputStream in = bc.getInputStream();
				if (in == null) {
					in = new BufferedInputStream(new FileInputStream(f));
					sz = f.length();
				} else {
					if (in instanceof FileInputStream) {
						sz = ((FileInputStream) in).getChannel().size();
					} else {
						sz = in.available();
					}
				}
				bc.setSize(sz);

				ps.setBinaryStream(10, in, (int) sz);
			} catch(Exception x) {
				ps.close();
				SQLException sex = new SQLException(x.toString());
				sex.initCause(x);
				throw sex;
			}
			// Set after the stream so LENGTH equals the declared stream length.
			ps.setLong(7, bc.getSize());
		} else {
			ps = connection.prepareStatement(updateBlob);
			ps.setString(1, bc.getFile());
			if (bc.getComment() != null) {
				ps.setString(2, bc.getComment());
			} else {
				ps.setNull(2, Types.VARCHAR);
			}
			if (bc.getType() != null) {
				ps.setString(3, bc.getType());
			} else {
				ps.setNull(3, Types.VARCHAR);
			}
			long sz;
			File f = new File(bc.getAbsoluteFile());
			if (bc.getUser() == null) {
				ps.setString(5, "anonymous");
			} else {
				ps.setString(5, bc.getUser());
			}
			if (f.exists()) {
				ps.setLong(6, f.lastModified());
			} else {
				ps.setLong(6, System.currentTimeMillis());
			}

			try {
				sz = Integer.MAX_VALUE;
				InputStream in = bc.getInputStream();
				if (in == null) {
					in = new BufferedInputStream(new FileInputStream(f));
					sz = f.length();
				} else {
					if (in instanceof FileInputStream) {
						sz = ((FileInputStream) in).getChannel().size();
					} else {
						sz = in.available();
					}
				}
				bc.setSize(sz);
				ps.setBinaryStream(7, in, (int) sz);
			} catch(Exception x) {
				ps.close();
				SQLException sex = new SQLException(x.toString());
				sex.initCause(x);
				throw sex;
			}
			ps.setLong(4, bc.getSize());
			ps.setString(8, procName);
			ps.setString(9, id);
			ps.setString(10, name);
		}
		ps.executeUpdate();
		if (!connection.getAutoCommit()) {
			connection.commit();
		}
		ps.close();
	}

	/**
	* Adds a blob to the database.
	*/
	public void setBlob(String procName, String id, String name, String fileName, File file)
		throws SQLException
	{
		// Keeps COMMENT, TYPE and USER_NAME of an existing row and replaces file name, length,
		// data and CDATE from the file; a new row gets null comment and type and the user
		// 'anonymous'.
		PreparedStatement ps = connection.prepareStatement(getBlobInfo);
		ps.setString(1, procName);
		ps.setString(2, id);
		ps.setString(3, name);
		ResultSet rs = ps.executeQuery();

		if (rs.next()) {
			String comment = rs.getString(2);
			String type = rs.getString(3);
			// LENGTH and CDATE are read but discarded, since the file supplies both.
			rs.getLong(4);
			String user = rs.getString(5);
			rs.getLong(6);
			rs.close();
			ps.close();

			ps = connection.prepareStatement(updateBlob);
			ps.setString(1, fileName);
			ps.setString(2, comment);
			ps.setString(3, type);
			ps.setLong(4, file.length());
			ps.setString(5, user);
			ps.setLong(6, file.lastModified());
			ps.setString(8, procName);
			ps.setString(9, id);
			ps.setString(10, name);
			try {
				InputStream in = new BufferedInputStream(new FileInputStream(file));
				// The declared stream length is the file length at this moment, the same value
				// bound to LENGTH.
				ps.setBinaryStream(7, in, (int) file.length());
			} catch(Exception x) {
				ps.close();
				SQLException sex = new SQLException(x.toString());
				sex.initCause(x);
				throw sex;
			}
			ps.executeUpdate();
		} else {
			rs.close();
			ps.close();

			ps = connection.prepareStatement(insertBlob);
			ps.setString(1, procName);
			ps.setString(2, id);
			ps.setString(3, name);
			ps.setString(4, fileName);
			ps.setNull(5, Types.VARCHAR);
			ps.setNull(6, Types.VARCHAR);
			ps.setLong(7, file.length());
			ps.setString(8, "anonymous");
			ps.setLong(9, file.lastModified());
			try {
				InputStream in = new BufferedInputStream(new FileInputStream(file));
				ps.setBinaryStream(10, in, (int) file.length());
			} catch(Exception x) {
				ps.close();
				SQLException sex = new SQLException(x.toString());
				sex.initCause(x);
				throw sex;
			}
			ps.executeUpdate();
		}
		if (!connection.getAutoCommit()) {
			connection.commit();
		}
		ps.close();
	}

	/**
	* Gets information from the database and fills the
	* blob container.
	*/
	public boolean fillBlobContainer(BlobContainer bc)
		throws SQLException
	{
		// Returns false and leaves the container untouched when no row matches; otherwise copies
		// the metadata only, not the data.
		PreparedStatement ps = connection.prepareStatement(getBlobInfo);
		ps.setString(1, bc.getProcessName());
		ps.setString(2, bc.getProcessId());
		ps.setString(3, bc.getName());
		ResultSet rs = ps.executeQuery();

		if (!rs.next()) {
			rs.close();
			ps.close();
			return false;
		}
		// FILENAME is used both as the remote file name and as the local file name.
		bc.setRemoteFile(rs.getString(1));
		bc.setFile(rs.getString(1));
		bc.setComment(rs.getString(2));
		bc.setType(rs.getString(3));
		bc.setSize(rs.getLong(4));
		bc.setUser(rs.getString(5));
		bc.setModifiedTime(rs.getLong(6));
		rs.close();
		ps.close();
		return true;
	}

	/**
	* Gets a blob from the database and stores it into a file
	*/
	public void getBlob(String proc, String id, String name, String file)
		throws SQLException
	{
		// No matching row means nothing is written and no error is raised; otherwise the data is
		// copied to the file in 4048-byte chunks until read returns 0 or -1.
		PreparedStatement ps = connection.prepareStatement(getBlob);
		ps.setString(1, proc);
		ps.setString(2, id);
		ps.setString(3, name);
		ResultSet rs = ps.executeQuery();

		if (!rs.next()) {
			rs.close();
			ps.close();
		} else {
			try {
				File f = new File(file);
				// getParentFile is used directly, so the path must contain a parent directory.
				f.getParentFile().mkdirs();
				InputStream in = rs.getBinaryStream(1);
				OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
				byte[] buff = new byte[4048];
				int len = 0;
				while ((len = in.read(buff)) > 0) {
					out.write(buff, 0, len);
				}
				out.close();
				in.close();
			} catch(Exception x) {
				rs.close();
				ps.close();
				SQLException sex = new SQLException(x.toString());
				sex.initCause(x);
				throw sex;
			}
			rs.close();
			ps.close();
		}
	}

	/**
	* Deletes all resources (messages, transformers, mapplets)
	* that belong to the specified application proc[.ver]?
	*/
	public void deleteResources(String proc)
		throws SQLException
	{
		// Removes both message and transformer/mapplet resources without debug output.
		deleteResources(proc, true, true, false);
	}

	/**
	* Deletes all resources (messages, transformers, mapplets)
	* that belong to the specified application proc[.ver]?
	*/
	public void deleteResources(String proc, boolean mq, boolean tr, boolean debug)
		throws SQLException
	{
		if (debug) {
			System.err.println("==> Storage.deleteResources(" + proc + "," + mq + "," + tr + ")");
		}
		// Runs on the repository connection, not on this object's BPM connection, and commits
		// there.
		Connection REPCNX = this.getRepositoryConnection();
		// total sums the rows removed by every statement run, message statements included.
		int total = 0;
		for (int i = 0; i < deleteResources.length; i++) {
			// the first three statements remove messages, the others transformers and mapplets
			if ((mq || i >= 3) && (tr || i <= 2)) {
				PreparedStatement ps = REPCNX.prepareStatement(deleteResources[i]);
				// Statements using 'like' get proc followed by '.%', so orders matches orders.in
				// but not orders2; the others compare the key to the bare name.
				if (deleteResources[i].indexOf("like") != -1) {
					ps.setString(1, proc + ".%");
				} else {
					ps.setString(1, proc);
				}
				int x = ps.executeUpdate();
				total += x;
				if (debug) {
					System.err.println("\t" + x + " records removed by [" + deleteResources[i] + "]");
				}
				ps.close();
			}
		}
		if (debug) {
			System.err.println("\tTRANSFORMERS/MAPPLETS: " + total + " records removed");
		}
		if (!REPCNX.getAutoCommit()) {
			REPCNX.commit();
		}
	}

	/**
	* Reads all resources (messages, mapplets, transformers, lists)
	* from the JAR files of an application and stores them into
	* the database.
	*/
	public void deployResources(String proc)
		throws Exception
	{
		// Deploys both messages and transformers without debug output.
		deployResources(proc, true, true, false);
	}

	/**
	* Reads all resources (messages, mapplets, transformers, lists)
	* from the JAR files of an application and stores them into
	* the database.
	*/
	public void deployResources(String proc, boolean addMQ, boolean addTR, boolean debug)
		throws Exception
	{
		if (debug) {
			System.err.println("==> Storage.deployResources(" + proc + "," + addMQ + "," + addTR + ")");
		}
		// Resources are read from zenvizo.base/apps/proc/META-INF.
		StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append(File.separator).append("apps");
		sb.append(File.separator).append(proc);
		sb.append(File.separator).append("META-INF");
		File f;
		File baseDir = new File(sb.toString());

		// The data engine manager is found by an RMI lookup on Manager's 'rmi' uid followed by
		// dataEngine/DataManager and narrowed to its home interface; its create() gives the
		// DomDataEngineManager that receives every resource below.
		sb = new StringBuilder(Manager.getInstance().getUid("rmi"));
		sb.append("dataEngine/DataManager");
		String url = sb.toString();
		Object obj = Naming.lookup(url);
		obj = PortableRemoteObject.narrow(obj, DataEngineManagerHome.class);
		DataEngineManagerHome home  = (DataEngineManagerHome) obj;
		DomDataEngineManager obbj = (DomDataEngineManager) home.create();

		// messages.jar entries have the form key/name.ser, where the name part is converted with
		// StringUtility.fromHexString; an entry without '/' makes substring(0, -1) throw.
		f = new File(baseDir, "messages.jar");
		if (addMQ && f.exists()) {
			List dir = JarUtility.ListJar(f);
			int sz = dir.size();
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<MessageQualifier> mqs = new ArrayList<MessageQualifier>();
			for (int i = 0; i < sz; i++) {
				String entry = (String) dir.get(i);
				int sep = entry.indexOf("/");
				String key = entry.substring(0, sep);
				String name = entry.substring(sep + 1);
				if (name.endsWith(".ser")) {
					name = name.substring(0, name.length() - 4);
				}
				// Entries ending in KEY_ plus the key plus .ser are skipped; for the others the
				// three lists grow in step, so index i of keys, names and qualifiers describes one
				// message, and a single put call stores them all.
				if (!entry.endsWith("KEY_" + key + ".ser")) {
					if (debug) {
						System.err.println("\tMQ entry=[" + entry + "]");
					}
					keys.add(key);
					names.add(StringUtility.fromHexString(name));
					byte[] content = JarUtility.getContent(f, entry);
					if (debug) {
						System.err.println("\tMQ entry=" + entry + " key=" + key + " name=" + name + " (" + ((content == null) ? 0 : content.length) + " bytes)");
					}
					MessageQualifier mq = (MessageQualifier) Serialization.getBufferedObject(content);
					mqs.add(mq);
				}
			}
			obbj.put(keys.toArray(new String[keys.size()]),
					names.toArray(new String[names.size()]),
					mqs.toArray(new MessageQualifier[mqs.size()]));
		}

		// transformers.jar entries have the form type/key/name.ser, with the first segment as type
		// and everything up to the last '/' as key: mapplets/a/b/m1.ser gives type mapplets, key
		// a/b, name m1, while transformers/t1.ser leaves the key null.
		f = new File(baseDir, "transformers.jar");
		if (addTR && f.exists()) {
			List dir = JarUtility.ListJar(f);
			int sz = dir.size();
			for (int i = 0; i < sz; i++) {
				String entry = (String) dir.get(i);
				int sep = entry.indexOf("/");
				String type = entry.substring(0, sep);
				String name = entry.substring(sep + 1);
				String key = null;
				sep = name.lastIndexOf("/");
				if (sep != -1) {
					key = name.substring(0, sep);
					name = name.substring(sep + 1);
				}
				if (name.endsWith(".ser")) {
					name = name.substring(0, name.length() - 4);
				}

				// Content is read for every entry, but types other than mapplets, transformers and
				// lists are ignored.
				byte[] content = JarUtility.getContent(f, entry);
				if (type.equals("mapplets")) {
					if (debug) {
						System.err.println("\tMAPPLET entry=" + entry + " type=" + type + " key=" + key + " name=" + name + " (" + ((content == null) ? 0 : content.length) + " bytes)");
					}
					MappletDefinition md = (MappletDefinition) Serialization.getBufferedObject(content);
					// Mapplets are stored with the fixed first argument 'user'.
					obbj.putMapplet("user", key, name, md);
				} else if (type.equals("transformers")) {
					if (debug) {
						System.err.println("\tTR entry=" + entry + " type=" + type + " key=" + key + " name=" + name + " (" + ((content == null) ? 0 : content.length) + " bytes)");
					}
					TransformerDefinition td = (TransformerDefinition) Serialization.getBufferedObject(content);
					obbj.putTransformer(key, name, td);
				} else if (type.equals("lists")) {
					ListContainer lc = (ListContainer) Serialization.getBufferedObject(content);
					// A map list holds two-element String arrays, split here into parallel input
					// and output arrays; a null pair leaves null at that index in both, and a null
					// value array passes null arrays on.
					if (lc.isMap()) {
						Object[] objs = lc.getValues();
						String[] input = null;
						String[] output = null;
						if (objs != null) {
							input = new String[objs.length];
							output = new String[objs.length];
							for (int j = 0; j < objs.length; j++) {
								String[] s = (String[]) objs[j];
								if (s != null) {
									input[j] = s[0];
									output[j] = s[1];
								}
							}
						}
						obbj.putMappletMapping(lc.getName(), input, output);
					} else {
						// Other lists are passed with their values cast to String[].
						obbj.putList(lc.getName(), (String[]) lc.getValues());
					}
				}
			}
		}
	}

	/**
	 * True only when the JNDI entry java:comp/env/zenvizo/protocol equals 'web'; a missing entry,
	 * a failed lookup or any other value gives false. The InitialContext is created on first use
	 * and kept in ctx.
	 */
	boolean isWebsrv() {
		try {
			if (ctx == null) {
				ctx = new InitialContext();
			}
			String proto = (String) ctx.lookup("java:comp/env/zenvizo/protocol");
			if (!"web".equals(proto)) {
				return false;
			}
		} catch(Exception x) {
			return false;
		}
		return true;
	}

	/**
	 * Writes the instance's rows from the process, context, blob and alert tables, in that order,
	 * as insert statements through saveData; any failure is printed and rethrown as SQLException.
	 */
	void backup(String name, String sessId, FileOutputStream fos)
		throws SQLException
	{
		try {
			PreparedStatement ps = connection.prepareStatement("select * from ZENVIZO_BPM_PROCESS where PROC_NAME=? and SESSID=?");
			ps.setString(1, name);
			ps.setString(2, sessId);
			ResultSet rs = ps.executeQuery();
			saveData("ZENVIZO_BPM_PROCESS", rs, fos);
			ps.close();

			ps = connection.prepareStatement("select * from ZENVIZO_BPM_CONTEXT where SESSID=?");
			ps.setString(1, sessId);
			rs = ps.executeQuery();
			saveData("ZENVIZO_BPM_CONTEXT", rs, fos);
			rs.close();
			ps.close();

			ps = connection.prepareStatement("select * from ZENVIZO_BPM_BLOBDATA where PROC_NAME=? and SESSID=?");
			ps.setString(1, name);
			ps.setString(2, sessId);
			rs = ps.executeQuery();
			saveData("ZENVIZO_BPM_BLOBDATA", rs, fos);
			rs.close();
			ps.close();

			ps = connection.prepareStatement("select * from ZENVIZO_BPM_ALERT where PROC_NAME=? and SESSID=?");
			ps.setString(1, name);
			ps.setString(2, sessId);
			rs = ps.executeQuery();
			saveData("ZENVIZO_BPM_ALERT", rs, fos);
			rs.close();
			ps.close();
		} catch(Exception e) {
			e.printStackTrace();
			SQLException sex = new SQLException(e.toString());
			sex.initCause(e);
			throw sex;
		}
	}

	/**
	 * Writes one line per row, insert into table values(...) ending in CRLF and flushed each time.
	 * Binary columns (type name LONGVARBINARY, BLOB, LONG RAW or IMAGE) become quoted BinaryHex
	 * text or null; other values have quotes doubled and are quoted only when non-null and the
	 * type name contains CHAR. Example: VARCHAR O'Neil gives 'O''Neil', INTEGER 3 gives 3, a NULL
	 * gives null.
	 */
	void saveData(String table, ResultSet rs, FileOutputStream fos)
		throws SQLException, IOException
	{
		ResultSetMetaData rsm = rs.getMetaData();
		String s;

		while (rs.next()) {
			StringBuilder sb = new StringBuilder("insert into ");
			sb.append(table).append(" values(");
			for (int i = 1; i <= rsm.getColumnCount(); i++) {
				if (i > 1) {
					sb.append(",");
				}
				String type = rsm.getColumnTypeName(i).toUpperCase();
				if (type.equals("LONGVARBINARY") ||
						type.equals("BLOB") ||
						type.equals("LONG RAW") ||
						type.equals("IMAGE")) {
					byte[] buff = rs.getBytes(i);
					if (buff != null) {
						sb.append("'").append(BinaryHex.convert(buff)).append("'");
					} else {
						sb.append("null");
					}
				} else {
					s = addQuote(rs.getString(i));
					if (s != null && type.indexOf("CHAR") != -1) {
						sb.append("'");
					}
					sb.append(s);
					if (s != null && type.indexOf("CHAR") != -1) {
						sb.append("'");
					}
				}
			}
			sb.append(")\r\n");
			// String.getBytes uses the platform default charset.
			fos.write(sb.toString().getBytes());
			fos.flush();
		}
	}
	/**
	 * Returns the input itself when it is null or holds no single quote; otherwise each quote is
	 * doubled, so a'b becomes a''b.
	 */
	private String addQuote(String s) {
		if (s == null || s.indexOf("'") == -1) {
			return s;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '\'') {
				sb.append("''");
			} else {
				sb.append(s.charAt(i));
			}
		}
		return sb.toString();
	}
}
