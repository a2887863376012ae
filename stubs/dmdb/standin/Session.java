package dmdb.standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.postgresql.PGResultSetMetaData;
import org.postgresql.core.BaseConnection;
import org.postgresql.core.TransactionState;

import dmdb.standin.Codec.Desc;
import dmdb.standin.Sql.Special;

/**
 * One client connection: reads the driver's requests, serves each on this session's PostgreSQL
 * connection (autocommit off, every statement inside a savepoint of its own) and answers in the
 * layouts DmdbCSI reads.
 */
final class Session implements Runnable {
    // commands (dmdb.jdbc.dbaccess.Const)
    static final int LOGIN = 1, LOGOUT = 2, ALLOCATE = 3, FREE = 4, PREPARE = 5, EXECUTE = 6, FETCH = 7,
            COMMIT = 8, ROLLBACK = 9, PUT_DATA = 14, GET_DATA = 15, CREATE_BLOB = 16, CLOSE_STMT = 17,
            CURSOR_SET_NAME = 27, BLOB_SET_BYTES = 33, TEXT_GET_LEN = 34, TEXT_GET_SUB_STR = 35, TEXT_SET_STR = 36,
            BLOB_TRUNCATE = 37, TEXT_TRUNCATE = 38, BLOB_GET_LEN = 39, BULK_INSERT = 41;
    // return codes
    static final int RET_CALL = 153, RET_DML_SELECT = 160, RET_DML_CALL = 162;
    static final int NO_MORE_ROWS = 100;
    static final int SET_DATABASE_DONE = 200;   // EC_SET_CURDB_SUCCESS
    static final int REEXECUTE_AT_CURSOR = 107;
    static final int RET_CURSOR_UPDATE = 200, RET_CURSOR_DELETE = 201;

    static final int INLINE_ROWS_BYTES = 256 * 1024;  // rows sent with the execute reply when all fit
    static final int FETCH_BYTES = 512 * 1024;        // rows per fetch reply, at most
    static final int LOB_INLINE_BYTES = 8000;         // longer LOB values go by locator
    static final int MAX_ITEM = 16383;                // the two-byte length mark of a row holds no more
    static final int MAX_ROW = 65535;                 // the row length is an unsigned short
    static final int LOB_BLOCK = 32000;
    static final int LOCATOR = 16;

    private final StandInServer.Settings cfg;
    private final Socket socket;
    private Connection pg;
    private String dbName;
    private int lastHandle = 10000000;
    private final Map<Integer, Stmt> stmts = new HashMap<>();
    private final List<String> savepoints = new ArrayList<>();          // the client's, oldest first
    private final Map<String, String> sessionSettings = new HashMap<>(); // set_config names and values
    private final Map<String, Map<String, String>> declaredTypes = new HashMap<>();  // table -> column -> type

    /** The state behind one statement handle. */
    static final class Stmt {
        final int handle;
        String sql;                  // as the driver sent it
        Special special;
        String pgSql;
        boolean ctidColumn;          // the last PostgreSQL column is the added ctid
        boolean returningCtid;       // ... RETURNING ctid added: count the rows, keep the last ctid
        PreparedStatement ps;        // when prepared without executing
        Desc[] params = new Desc[0];
        Desc[] cols = new Desc[0];
        Statement exec;              // the statement whose result set is open
        ResultSet rs;
        int total;                   // rows of rs
        long updateCount;
        byte[] rowid = new byte[5];
        final Map<Integer, ByteArrayOutputStream> longData = new HashMap<>();
        final List<Lob> lobs = new ArrayList<>();        // values behind the locators handed out
        String cursorName;           // CMD_CURSOR_SET_NAME; else DM_CURSOR_<handle>, as the driver names it
        Stmt cursorOf;               // the statement of the cursor in WHERE CURRENT OF
        int ctidParam;               // the PostgreSQL parameter that takes that cursor's row (ctid)
        final Map<Integer, String> movedRows = new HashMap<>();   // row -> ctid after a positioned UPDATE
        boolean call;                // a procedure or function call
        boolean callResultSet;       // ... whose rows are its answer (return code 162)
        int[] pgIndex;               // call: PostgreSQL parameter of each driver parameter (0 none)
        int[] outColumn;             // call: column of the result row with each OUT value (0 none)

        Stmt(int handle) {
            this.handle = handle;
        }

        void closeResult() {
            quietly(rs);
            if (exec != ps) {
                quietly(exec);
            }
            rs = null;
            exec = null;
            total = 0;
            lobs.clear();
            movedRows.clear();
        }

        void close() {
            closeResult();
            quietly(ps);
            ps = null;
            special = null;
            cursorOf = null;
            ctidParam = 0;
            call = callResultSet = false;
            pgIndex = outColumn = null;
            ctidColumn = returningCtid = false;
            params = new Desc[0];
            cols = new Desc[0];
            updateCount = 0;
            rowid = new byte[5];
            longData.clear();
        }
    }

    /** A LOB handed out by locator: its value, and where it is stored for the write commands. */
    static final class Lob {
        byte[] data;
        final boolean text;
        final Stmt owner;
        final int row;
        final String ctid;           // of the row when read (owner.movedRows has later ones)
        final Desc col;
        byte[] cut = new byte[0];    // leading bytes of a text character the last piece cut off

        Lob(byte[] data, boolean text, Stmt owner, int row, String ctid, Desc col) {
            this.data = data;
            this.text = text;
            this.owner = owner;
            this.row = row;
            this.ctid = ctid;
            this.col = col;
        }
    }

    Session(StandInServer.Settings cfg, Socket socket) {
        this.cfg = cfg;
        this.socket = socket;
    }

    @Override
    public void run() {
        try (Socket s = socket) {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 8192));
            OutputStream out = new BufferedOutputStream(s.getOutputStream(), 8192);
            Wire req;
            while ((req = Wire.read(in)) != null) {
                Wire reply;
                try {
                    reply = dispatch(req);
                } catch (SQLException e) {
                    reply = error(req, Sql.code(e), e.getMessage());
                } catch (RuntimeException e) {
                    reply = error(req, Sql.GENERAL, String.valueOf(e));
                }
                reply.send(out);
                if (req.cmd() == LOGOUT || pg == null) {
                    break;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            for (Stmt st : stmts.values()) {
                st.close();
            }
            quietly(pg);   // PostgreSQL rolls back what is open
        }
    }

    private Wire dispatch(Wire req) throws SQLException {
        int cmd = req.cmd();
        if (pg == null && cmd != LOGIN) {
            return error(req, Sql.LOGIN_FAILED, "not logged in");
        }
        switch (cmd) {
            case LOGIN:
                return login(req);
            case LOGOUT:
                return ok(req);
            case ALLOCATE: {
                Stmt s = new Stmt(++lastHandle);
                stmts.put(s.handle, s);
                return Wire.reply(s.handle, cmd);
            }
            case FREE: {
                Stmt s = stmts.remove(req.stmtId());
                if (s != null) {
                    s.close();
                }
                return ok(req);
            }
            case CLOSE_STMT:
                stmt(req).closeResult();
                return ok(req);
            case PREPARE:
                return prepare(stmt(req), req.nts(Wire.HEAD, Wire.HEAD + req.bodyLen()), req.execDirect());
            case EXECUTE:
                return execute(stmt(req), req);
            case FETCH:
                return fetch(stmt(req), (int) req.curPos(), (int) req.rowCount());
            case COMMIT:
                commit();
                return ok(req);
            case ROLLBACK:
                rollback();
                return ok(req);
            case CREATE_BLOB:
                stmt(req).longData.put(req.i2(39), new ByteArrayOutputStream());
                return ok(req);
            case PUT_DATA: {
                Stmt s = stmt(req);
                ByteArrayOutputStream data = s.longData.get(req.i2(39));
                if (data == null) {
                    s.longData.put(req.i2(39), data = new ByteArrayOutputStream());
                }
                data.write(req.b, 51, req.i4(47));
                return ok(req);
            }
            case GET_DATA:
                return getData(req);
            case TEXT_GET_LEN:
            case BLOB_GET_LEN: {
                byte[] v = lob(req.bytes(39, 8)).data;
                return ok(req).put(cmd == TEXT_GET_LEN ? new String(v).length() : v.length);
            }
            case BLOB_SET_BYTES:
            case TEXT_SET_STR:
            case BLOB_TRUNCATE:
            case TEXT_TRUNCATE:
                return writeLob(req);
            case TEXT_GET_SUB_STR: {
                String v = new String(lob(req.bytes(39, 8)).data);
                int off = Wire.HEAD + req.bodyLen() - 8;
                int from = Math.min(v.length(), Math.max(0, req.i4(off) - 1));
                String sub = v.substring(from, Math.min(v.length(), from + req.i4(off + 4)));
                byte[] b = sub.getBytes();
                return ok(req).put(b.length).put(sub.length()).put(b);
            }
            case BULK_INSERT:
                bulkInsert(req);
                return ok(req);
            case CURSOR_SET_NAME:
                stmt(req).cursorName = req.nts(Wire.HEAD, Wire.HEAD + req.bodyLen());
                return ok(req);
            default:
                return error(req, Sql.NOT_SUPPORTED, "command " + cmd + " is not served");
        }
    }

    private static Wire ok(Wire req) {
        return Wire.reply(req.stmtId(), req.cmd());
    }

    /** A failure: the code, and a body laid out as DmMsg.getErrorMsg reads it. */
    private Wire error(Wire req, int code, String message) {
        if (cfg.verbose) {
            System.err.println("stand-in: command " + req.cmd() + " answered " + code + ": " + message);
        }
        return ok(req).code(code).putText("").putText("").putText("").putText("").putText(message);
    }

    private void commit() throws SQLException {
        pg.commit();
        savepoints.clear();
    }

    /** Rolls back; the client's savepoints and the column types read go with it. */
    private void rollback() throws SQLException {
        pg.rollback();
        savepoints.clear();
        declaredTypes.clear();
        applySessionSettings();
    }

    /**
     * Applies the session settings the client made, outside any savepoint: at once when no
     * transaction is open, else in the transaction, whose commit keeps them; a rollback applies
     * them again.
     */
    private void applySessionSettings() throws SQLException {
        if (sessionSettings.isEmpty()) {
            return;
        }
        boolean idle = ((BaseConnection) pg).getTransactionState() == TransactionState.IDLE;
        pg.setAutoCommit(idle);
        try (PreparedStatement ps = pg.prepareStatement("SELECT set_config(?, ?, false)")) {
            for (Map.Entry<String, String> e : sessionSettings.entrySet()) {
                ps.setString(1, e.getKey());
                ps.setString(2, e.getValue());
                ps.execute();
            }
        } finally {
            pg.setAutoCommit(false);
        }
    }

    private Stmt stmt(Wire req) throws SQLException {
        Stmt s = stmts.get(req.stmtId());
        if (s == null) {
            throw new SQLException("no statement handle " + req.stmtId(), "26000");
        }
        return s;
    }

    // ------------------------------------------------------------------------------------------
    // login and databases
    // ------------------------------------------------------------------------------------------

    private Wire login(Wire req) throws SQLException {
        String user = req.nts(39, 168);
        String password = req.nts(168, 297);
        if (!user.equalsIgnoreCase(cfg.user) || !password.equals(cfg.password)) {
            return error(req, Sql.LOGIN_FAILED, "invalid user name or password");
        }
        Connection c = connect(cfg.pgUrl);
        int blockSize;
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT current_setting('block_size')::int")) {
            rs.next();
            blockSize = rs.getInt(1);
        }
        c.commit();
        String version = c.getMetaData().getDatabaseMajorVersion() + "." + c.getMetaData().getDatabaseMinorVersion();
        pg = c;
        dbName = c.getCatalog();
        // body: catalog, schema, table and column texts, then the server version (DmMsg.getDBVersion);
        // the column count field carries the block size (DmdbCSI.getDbBlockSize)
        return Wire.reply(0, LOGIN).cols(blockSize)
                .putText(dbName).putText("").putText("").putText("").putText(version);
    }

    private Connection connect(String url) throws SQLException {
        Properties p = new Properties();
        p.setProperty("user", cfg.pgUser);
        p.setProperty("password", cfg.pgPassword);
        p.setProperty("stringtype", "unspecified");
        p.setProperty("ApplicationName", "dmdb stand-in");
        Connection c = DriverManager.getConnection(url, p);
        c.setAutoCommit(false);
        return c;
    }

    /** "set current database X": this session's PostgreSQL connection moves to database X. */
    private void switchDatabase(String ident) throws SQLException {
        String name = Sql.name(ident);
        String url = cfg.pgUrl;
        if (!name.equalsIgnoreCase("SYSTEM")) {
            url = url.replaceFirst("^(jdbc:postgresql://[^/?]*/)[^?]*", "$1" + name.replace("$", "\\$"));
        }
        Connection c = connect(url);
        for (Stmt s : stmts.values()) {
            s.closeResult();
            quietly(s.ps);
            s.ps = null;
        }
        quietly(pg);
        pg = c;
        dbName = c.getCatalog();
        savepoints.clear();
        declaredTypes.clear();
        applySessionSettings();
    }

    // ------------------------------------------------------------------------------------------
    // prepare, execute, fetch
    // ------------------------------------------------------------------------------------------

    interface Work {
        void run() throws SQLException;
    }

    interface SqlWork {
        void run(String sql) throws SQLException;
    }

    /** Runs w inside a savepoint, so that a failure undoes w alone. */
    private void inSavepoint(Work w) throws SQLException {
        if (((BaseConnection) pg).getTransactionState() == TransactionState.FAILED) {
            rollback();
        }
        Savepoint sp = pg.setSavepoint();
        try {
            w.run();
            pg.releaseSavepoint(sp);
        } catch (SQLException | RuntimeException e) {
            try {
                pg.rollback(sp);
                pg.releaseSavepoint(sp);
            } catch (SQLException ignored) {
            }
            throw e;
        }
    }

    /**
     * Runs w on s's statement as Sql.withCtid gives it (a SELECT that also selects ctid, an INSERT
     * returning it) in a savepoint of its own; when there is no such form or PostgreSQL refuses
     * it, on the statement as written.
     */
    private void withCtid(Stmt s, SqlWork w) throws SQLException {
        String alt = Sql.withCtid(s.pgSql);
        if (alt != null) {
            boolean insert = Sql.firstWord(alt).equals("insert");
            try {
                inSavepoint(() -> {
                    s.ctidColumn = !insert;
                    s.returningCtid = insert;
                    w.run(alt);
                });
                return;
            } catch (SQLException | RuntimeException e) {
                s.ctidColumn = s.returningCtid = false;
            }
        }
        w.run(s.pgSql);
    }

    private Wire prepare(Stmt s, String sql, boolean direct) throws SQLException {
        s.close();
        s.sql = sql;
        s.special = Sql.special(sql);
        s.pgSql = Sql.translate(sql);
        if (s.special != null) {
            return direct ? special(s) : Wire.reply(s.handle, PREPARE);
        }
        if (direct && Sql.firstWord(s.pgSql).equals("explain")) {
            return explain(s);
        }
        Matcher m = CURRENT_OF.matcher(s.pgSql);
        if (m.find()) {
            return positioned(s, m);
        }
        m = CALL.matcher(Sql.trim(s.pgSql));
        if (m.matches() && !direct) {
            return prepareCall(s, m);
        }
        if (direct) {
            inSavepoint(() -> withCtid(s, q -> executeDirect(s, q)));
            afterDdl(s);
            return result(s, PREPARE, true);
        }
        inSavepoint(() -> withCtid(s, q -> describe(s, q)));
        return put(put(Wire.reply(s.handle, PREPARE).params(s.params.length).cols(s.cols.length), s.params), s.cols);
    }

    private static Wire put(Wire w, Desc[] descs) {
        for (Desc d : descs) {
            d.put(w);
        }
        return w;
    }

    private void executeDirect(Stmt s, String sql) throws SQLException {
        Statement st = newStatement();
        try {
            st.execute(sql);
            take(s, st, true);
        } catch (SQLException | RuntimeException e) {
            quietly(st);
            throw e;
        }
    }

    private Statement newStatement() throws SQLException {
        Statement st = pg.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        st.setEscapeProcessing(false);   // JDBC escapes are the driver's work, not the server's
        return st;
    }

    /** Prepares sql on PostgreSQL for s and takes its parameter and column descriptions. */
    private void describe(Stmt s, String sql) throws SQLException {
        PreparedStatement ps = pg.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        try {
            ParameterMetaData pmd = ps.getParameterMetaData();
            Desc[] params = new Desc[pmd.getParameterCount()];
            for (int i = 0; i < params.length; i++) {
                params[i] = Codec.describe(pmd.getParameterTypeName(i + 1), null, pmd.getPrecision(i + 1), pmd.getScale(i + 1));
                params[i].unnamed = true;
                if (params[i].code == Codec.INTERVAL_YM || params[i].code == Codec.INTERVAL_DT) {
                    // PostgreSQL does not tell a parameter's interval fields: the value goes as text
                    // (an interval literal, see Codec.intervalText)
                    params[i] = Codec.describe("varchar", null, 0, 0);
                    params[i].typeName = "INTERVAL";
                    params[i].unnamed = true;
                }
            }
            ResultSetMetaData md = ps.getMetaData();
            s.cols = md == null || s.returningCtid ? new Desc[0] : columns(md, s.ctidColumn);
            s.params = params;
            s.ps = ps;
        } catch (SQLException | RuntimeException e) {
            quietly(ps);
            throw e;
        }
    }

    private static final Pattern CURRENT_OF = Pattern.compile(
            "(?i)\\bcurrent\\s+of\\s+(\"[^\"]+\"|[A-Za-z_][A-Za-z0-9_$]*)");

    /**
     * "... WHERE CURRENT OF cursor": answered with code 107, return code 200 (update) or 201
     * (delete) and the cursor's statement as ref handle; the statement runs on the ctid of the
     * cursor's current row, taken as an added parameter.
     */
    private Wire positioned(Stmt s, Matcher m) throws SQLException {
        String name = m.group(1).startsWith("\"") ? Sql.name(m.group(1)) : m.group(1);
        for (Stmt c : stmts.values()) {
            if (name.equalsIgnoreCase(c.cursorName != null ? c.cursorName : "DM_CURSOR_" + c.handle)) {
                s.cursorOf = c;
            }
        }
        if (s.cursorOf == null) {
            throw new SQLException("cursor " + name + " does not exist", "34000");
        }
        s.ctidParam = Sql.placeholdersBefore(s.pgSql, m.start()) + 1;
        String sql = s.pgSql.substring(0, m.start()) + "ctid = ?::tid" + s.pgSql.substring(m.end());
        boolean update = Sql.firstWord(sql).equals("update");
        s.returningCtid = update && Sql.topLevelWord(sql, "returning") < 0;
        s.pgSql = s.returningCtid ? Sql.trim(sql) + " RETURNING ctid" : sql;
        inSavepoint(() -> describe(s, s.pgSql));
        List<Desc> params = new ArrayList<>(Arrays.asList(s.params));
        params.remove(s.ctidParam - 1);
        s.params = params.toArray(new Desc[0]);
        s.cols = new Desc[0];
        return Wire.reply(s.cursorOf.handle, update ? RET_CURSOR_UPDATE : RET_CURSOR_DELETE).code(REEXECUTE_AT_CURSOR);
    }

    private static final Pattern CALL = Pattern.compile(
            "(?is)(\\?\\s*=\\s*)?call\\s+([A-Za-z_][\\w$]*(?:\\.[A-Za-z_][\\w$]*)?)\\s*(?:\\((.*)\\))?");

    /**
     * "call p(...)" or "? = call f(...)": a PostgreSQL procedure (CALL, whose row carries the
     * INOUT and OUT values) or function (SELECT; one with OUT parameters SELECT * FROM f(IN and
     * INOUT arguments), whose row carries them). Parameter modes and types come from pgjdbc's
     * getProcedureColumns; each ? is a parameter of the driver, the leading one (function result)
     * OUT. A set-returning function answers its rows (return code 162).
     */
    private Wire prepareCall(Stmt s, Matcher m) throws SQLException {
        boolean returns = m.group(1) != null;
        String name = m.group(2);
        List<String> args = Sql.splitArgs(m.group(3) == null ? "" : m.group(3));
        String schema = name.contains(".") ? name.substring(0, name.indexOf('.')).toLowerCase() : null;
        String proc = name.substring(name.indexOf('.') + 1).toLowerCase();
        List<Desc> routineArgs = new ArrayList<>();
        List<Integer> modes = new ArrayList<>();
        Desc result = null;
        int resultColumns = 0;
        try (ResultSet rs = pg.getMetaData().getProcedureColumns(null, schema, proc, null)) {
            while (rs.next()) {
                int mode = rs.getInt("COLUMN_TYPE");
                Desc d = Codec.describe(rs.getString("TYPE_NAME"), null, rs.getInt("PRECISION"), rs.getInt("SCALE"));
                if (d.code == Codec.INTERVAL_YM || d.code == Codec.INTERVAL_DT) {
                    d = Codec.describe("varchar", null, 0, 0);
                    d.typeName = "INTERVAL";
                    d.scale = 6;   // the fraction digits getINTERVALDT reads its value with
                }
                d.name = rs.getString("COLUMN_NAME");
                if (mode == DatabaseMetaData.procedureColumnReturn || mode == DatabaseMetaData.procedureColumnResult) {
                    result = d;
                    resultColumns++;
                } else {
                    routineArgs.add(d);
                    modes.add(mode);
                }
            }
        }
        boolean function = false;
        boolean retset = false;
        try (PreparedStatement ps = pg.prepareStatement("SELECT prokind = 'f', proretset FROM pg_proc"
                + " WHERE proname = ? AND pg_function_is_visible(oid) ORDER BY pronargs = ? DESC LIMIT 1")) {
            ps.setString(1, proc);
            ps.setInt(2, args.size());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("routine " + name + " does not exist", "42883");
                }
                function = rs.getBoolean(1);
                retset = rs.getBoolean(2);
            }
        }
        List<Desc> params = new ArrayList<>();
        List<Integer> pgIndex = new ArrayList<>();
        List<Integer> outColumn = new ArrayList<>();
        if (returns) {
            Desc r = result != null ? result : Codec.describe("varchar", null, 0, 0);
            r.io = 1;
            params.add(r);
            pgIndex.add(0);
            outColumn.add(1);
        }
        StringBuilder sql = new StringBuilder();
        int outs = 0;
        int pgParams = 0;
        for (int k = 0; k < args.size(); k++) {
            int mode = k < modes.size() ? modes.get(k) : DatabaseMetaData.procedureColumnIn;
            boolean out = mode == DatabaseMetaData.procedureColumnOut || mode == DatabaseMetaData.procedureColumnInOut;
            if (out) {
                outs++;
            }
            // a function takes no argument for an OUT parameter: its value is a column of the row
            boolean passed = !function || mode != DatabaseMetaData.procedureColumnOut;
            if (passed) {
                sql.append(sql.length() == 0 ? "" : ", ").append(args.get(k));
            }
            if (args.get(k).equals("?")) {
                Desc d = k < routineArgs.size() ? routineArgs.get(k) : Codec.describe("varchar", null, 0, 0);
                d.io = mode == DatabaseMetaData.procedureColumnOut ? 1 : mode == DatabaseMetaData.procedureColumnInOut ? 2 : 0;
                params.add(d);
                pgIndex.add(passed ? ++pgParams : 0);
                outColumn.add(out && !returns ? outs : 0);
            }
        }
        s.call = true;
        s.callResultSet = function && !returns && (retset || resultColumns > 1);
        s.pgSql = !function ? "CALL " + name + "(" + sql + ")"
                : s.callResultSet || outs > 0 && !returns ? "SELECT * FROM " + name + "(" + sql + ")"
                : "SELECT " + name + "(" + sql + ")";
        s.params = params.toArray(new Desc[0]);
        s.pgIndex = new int[params.size()];
        s.outColumn = new int[params.size()];
        for (int i = 0; i < params.size(); i++) {
            s.pgIndex[i] = pgIndex.get(i);
            s.outColumn[i] = outColumn.get(i);
        }
        s.ps = pg.prepareStatement(s.pgSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        return put(Wire.reply(s.handle, PREPARE).params(s.params.length), s.params);
    }

    /**
     * The answer to a call: the OUT values (2-byte length, -2 NULL, then the bytes) with return
     * code 153, or for a set-returning function its columns and rows with 162.
     */
    private Wire callResult(Stmt s) throws SQLException {
        if (s.callResultSet) {
            s.cols = columns(s.rs.getMetaData(), false);
            Wire w = result(s, EXECUTE, true);
            return w.cmd(RET_DML_CALL);
        }
        Wire w = Wire.reply(s.handle, RET_CALL);
        int outs = 0;
        boolean row = s.rs != null && s.rs.next();
        for (int i = 0; i < s.params.length; i++) {
            if (s.params[i].io == 0) {
                continue;
            }
            outs++;
            byte[] v = row && s.outColumn[i] > 0 ? Codec.encode(s.rs, s.outColumn[i], s.params[i]) : null;
            if (v != null && (s.params[i].code == Codec.BLOB || s.params[i].code == Codec.TEXT)) {
                v = lobValue(s, v, s.params[i]);
            }
            if (v == null) {
                w.putShort(-2);
            } else {
                w.putShort(v.length).put(v);
            }
        }
        return w.params(outs);
    }

    /** The ctid of row (0-based) of a cursor's result set. */
    private static String cursorRow(Stmt c, int row) throws SQLException {
        if (c.rs == null || !c.ctidColumn || row < 0 || row >= c.total) {
            throw new SQLException("the cursor is on no row of a table", "24000");
        }
        String moved = c.movedRows.get(row);
        if (moved != null) {
            return moved;
        }
        c.rs.absolute(row + 1);
        return c.rs.getString(c.cols.length + 1);
    }

    private Wire execute(Stmt s, Wire req) throws SQLException {
        if (s.special != null) {
            return special(s);
        }
        int row = (int) req.curPos() - 1;   // the cursor's row, 0-based: the driver counts from 1, 0 is no row
        if (s.cursorOf != null && req.rowCount() == 0 && !req.execDirect()) {
            // re-execution at the cursor position after code 107 (DmdbCSI.executeFromPos): the
            // reply describes the parameters; the statement runs with them later
            return put(Wire.reply(s.handle, EXECUTE).params(s.params.length), s.params);
        }
        if (s.ps == null && s.sql != null) {   // prepared on the connection of an earlier database
            Map<Integer, ByteArrayOutputStream> longData = new HashMap<>(s.longData);
            prepare(s, s.sql, false);
            s.longData.putAll(longData);
        }
        if (s.ps == null) {
            throw new SQLException("statement " + s.handle + " is not prepared", "26000");
        }
        s.closeResult();
        PreparedStatement ps = s.ps;
        ps.clearParameters();
        int off = Wire.HEAD;
        int end = Wire.HEAD + req.bodyLen();
        if (s.cursorOf != null) {
            ps.setString(s.ctidParam, cursorRow(s.cursorOf, row));
        }
        int[] inParams = null;       // call: the driver parameters that are sent (not OUT only)
        if (s.call) {
            inParams = new int[s.params.length];
            int k = 0;
            for (int i = 0; i < s.params.length; i++) {
                if (s.pgIndex[i] > 0 && s.params[i].io == 1) {
                    ps.setNull(s.pgIndex[i], java.sql.Types.OTHER);
                } else if (s.params[i].io != 1) {
                    inParams[k++] = i;
                }
            }
        }
        for (int i = 0; off + 16 <= end; i++) {
            int type = req.i4(off);
            int scale = req.i4(off + 8);
            int len = req.i4(off + 12);
            off += 16;
            byte[] v = null;
            if (len != -2) {
                if (type == Codec.BLOB || type == Codec.TEXT) {
                    ByteArrayOutputStream data = s.longData.get(i);
                    v = data == null ? new byte[0] : data.toByteArray();
                } else {
                    v = req.bytes(off, len);
                    off += len;
                }
            }
            int at = s.call ? s.pgIndex[inParams[i]] : s.ctidParam > 0 && i + 1 >= s.ctidParam ? i + 2 : i + 1;
            if (at > 0) {
                Codec.bind(ps, at, type, scale, v);
            }
        }
        s.longData.clear();
        inSavepoint(() -> {
            ps.execute();
            take(s, ps, false);
        });
        if (s.cursorOf != null && s.returningCtid && s.updateCount > 0) {
            s.cursorOf.movedRows.put(row, Codec.ctid(s.rowid));
        }
        if (s.call) {
            return callResult(s);
        }
        afterDdl(s);
        return result(s, EXECUTE, false);
    }

    /** Keeps the outcome of an executed statement: its result set, or its count and rowid. */
    private void take(Stmt s, Statement st, boolean describeColumns) throws SQLException {
        ResultSet rs = st.getResultSet();
        s.rowid = new byte[5];
        if (s.returningCtid) {
            long n = 0;
            while (rs.next()) {
                n++;
                s.rowid = Codec.rowid(rs.getString(1));
            }
            rs.close();
            if (st != s.ps) {
                st.close();
            }
            s.updateCount = n;
            return;
        }
        if (rs == null) {
            s.updateCount = Math.max(0, st.getUpdateCount());
            if (st != s.ps) {
                st.close();
            }
            return;
        }
        if (describeColumns) {
            s.cols = columns(rs.getMetaData(), s.ctidColumn);
            // the driver rescales decimals to the described scale: give NUMERIC without a
            // scale the largest scale of its values
            for (int i = 0; i < s.cols.length; i++) {
                if (s.cols[i].freeScale) {
                    int scale = -1;
                    rs.beforeFirst();
                    while (rs.next()) {
                        BigDecimal v = rs.getBigDecimal(i + 1);
                        scale = v == null ? scale : Math.max(scale, Math.max(0, v.scale()));
                    }
                    s.cols[i].scale = scale < 0 ? Codec.FREE_SCALE : scale;
                }
            }
        }
        s.exec = st;
        s.rs = rs;
        s.total = rs.last() ? rs.getRow() : 0;
        rs.beforeFirst();
    }

    private void afterDdl(Stmt s) throws SQLException {
        String w = Sql.firstWord(s.pgSql);
        if (w.equals("create") || w.equals("alter") || w.equals("drop")) {
            declaredTypes.clear();
        }
        // DDL (the statements DmdbStatement.isImpliedCommit counts) commits itself while the
        // server parameter DDL_AUTO_COMMIT is 1
        if (w.matches("create|alter|drop|grant|revoke")) {
            try (Statement st = pg.createStatement();
                 ResultSet rs = st.executeQuery("select get_para_value('DDL_AUTO_COMMIT')")) {
                if (rs.next() && rs.getInt(1) == 1) {
                    commit();
                }
            }
        }
    }

    /** EXPLAIN as DmdbCSI.explainSql reads it: the reply body is the plan text, a line per row. */
    private Wire explain(Stmt s) throws SQLException {
        StringBuilder plan = new StringBuilder();
        inSavepoint(() -> {
            try (Statement st = newStatement(); ResultSet rs = st.executeQuery(s.pgSql)) {
                while (rs.next()) {
                    plan.append(plan.length() == 0 ? "" : "\n").append(rs.getString(1));
                }
            }
        });
        return Wire.reply(s.handle, PREPARE).put(plan.toString().getBytes());
    }

    /** The reply to an executed statement: counts, descriptions (prepare) and rows when all fit. */
    private Wire result(Stmt s, int cmd, boolean withColumns) throws SQLException {
        if (s.rs == null) {
            return Wire.reply(s.handle, cmd).rows(s.updateCount).rowid(s.rowid);
        }
        Wire w = Wire.reply(s.handle, RET_DML_SELECT).cols(s.cols.length).rows(s.total);
        if (withColumns) {
            put(w, s.cols).putByte(0);
        }
        int start = w.len;
        if (s.total > 0 && start <= Short.MAX_VALUE) {
            for (int r = 1; r <= s.total && w.len - start <= INLINE_ROWS_BYTES; r++) {
                s.rs.absolute(r);
                putRow(w, s);
            }
            if (w.len - start <= INLINE_ROWS_BYTES) {
                w.inlineRows(s.total, start);
            } else {
                w.len = start;
                s.lobs.clear();
            }
        }
        return w;
    }

    private Wire fetch(Stmt s, int from, int count) throws SQLException {
        Wire w = Wire.reply(s.handle, FETCH);
        int n = 0;
        if (s.rs != null) {
            for (int r = from; r < s.total && n < count && w.len < FETCH_BYTES; r++, n++) {
                s.rs.absolute(r + 1);
                putRow(w, s);
            }
        }
        w.rows(n);
        if (s.rs == null || from + n >= s.total) {
            w.code(NO_MORE_ROWS);
        }
        return w;
    }

    /**
     * The current row as DmdbCSI.fetch and DmdbResultSetCache.parseRows read it: length (2),
     * prev/next/flag (5), column count (2), extra size (2), rowid (5), one length mark a column
     * (0x80 NULL, 0x40 + length below 64, else two bytes high six bits first), then the values.
     */
    private void putRow(Wire w, Stmt s) throws SQLException {
        int n = s.cols.length;
        byte[][] v = new byte[n][];
        for (int i = 0; i < n; i++) {
            Desc d = s.cols[i];
            v[i] = Codec.encode(s.rs, i + 1, d);
            if (v[i] != null && (d.code == Codec.BLOB || d.code == Codec.TEXT)) {
                v[i] = lobValue(s, v[i], d);
            }
            if (v[i] != null && v[i].length > MAX_ITEM) {
                throw new SQLException("value of column " + d.name + " is longer than " + MAX_ITEM + " bytes", "22001");
            }
        }
        byte[] rowid = new byte[5];
        if (s.ctidColumn) {
            String moved = s.movedRows.get(s.rs.getRow() - 1);
            rowid = Codec.rowid(moved != null ? moved : s.rs.getString(n + 1));
        }
        int start = w.len;
        w.putShort(0).put(new byte[5]).putShort(n).putShort(0).put(rowid);
        for (byte[] x : v) {
            if (x == null) {
                w.putByte(0xc0);
            } else if (x.length < 64) {
                w.putByte(0x40 | x.length);
            } else {
                w.putByte(x.length >> 8 & 0x3f).putByte(x.length & 0xff);
            }
        }
        for (byte[] x : v) {
            if (x != null) {
                w.put(x);
            }
        }
        if (w.len - start > MAX_ROW) {
            throw new SQLException("row longer than " + MAX_ROW + " bytes", "22001");
        }
        w.setShort(start, w.len - start);
    }

    /** A LOB in a row: flag 1, length, the bytes; or flag 2, length, a 16-byte locator. */
    private static byte[] lobValue(Stmt s, byte[] data, Desc d) throws SQLException {
        boolean inline = data.length <= LOB_INLINE_BYTES;
        byte[] r = new byte[5 + (inline ? data.length : LOCATOR)];
        r[0] = (byte) (inline ? 1 : 2);
        System.arraycopy(Codec.le(data.length, 4), 0, r, 1, 4);
        if (inline) {
            System.arraycopy(data, 0, r, 5, data.length);
        } else {
            int row = s.rs.getRow() - 1;
            String ctid = s.ctidColumn && !s.call ? s.rs.getString(s.cols.length + 1) : null;
            s.lobs.add(new Lob(data, d.code == Codec.TEXT, s, row, ctid, d));
            System.arraycopy(Codec.le(s.handle, 4), 0, r, 5, 4);
            System.arraycopy(Codec.le(s.lobs.size() - 1, 4), 0, r, 9, 4);
        }
        return r;
    }

    /**
     * CMD_BLOB_SET_BYTES / CMD_TEXT_SET_STR (locator, 1-based position, byte length, bytes) and
     * CMD_BLOB_TRUNCATE / CMD_TEXT_TRUNCATE (locator, length): changes the value and writes it
     * back to its table row. Positions and lengths of text count characters.
     */
    private Wire writeLob(Wire req) throws SQLException {
        int cmd = req.cmd();
        int off = Wire.HEAD + LOCATOR;    // the locators handed out are 16 bytes
        final Lob lob = lob(req.bytes(39, 8));
        if (cmd == BLOB_SET_BYTES || cmd == TEXT_SET_STR) {
            int n = req.i4(off + 4);
            byte[] bytes = req.bytes(off + 8, n);
            int pos = Math.max(1, req.i4(off)) - 1;
            byte[] data;
            int chars = 0;
            if (lob.text) {
                // the driver cuts its pieces by bytes: a character cut off waits for the next piece
                ByteBuffer in = ByteBuffer.allocate(lob.cut.length + n).put(lob.cut).put(bytes);
                in.flip();
                CharBuffer out = CharBuffer.allocate(in.remaining());
                Charset.defaultCharset().newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                        .onUnmappableCharacter(CodingErrorAction.REPLACE).decode(in, out, false);
                lob.cut = Arrays.copyOfRange(in.array(), in.position(), in.limit());
                out.flip();
                String v = new String(lob.data);
                String ins = out.toString();
                pos = Math.min(pos, v.length());
                data = (v.substring(0, pos) + ins + v.substring(Math.min(v.length(), pos + ins.length()))).getBytes();
                chars = ins.length();
            } else {
                pos = Math.min(pos, lob.data.length);
                data = Arrays.copyOf(lob.data, Math.max(lob.data.length, pos + n));
                System.arraycopy(bytes, 0, data, pos, n);
            }
            store(lob, data);
            return ok(req).put(n).put(chars).put(0);
        }
        int len = Math.max(0, req.i4(off));
        byte[] data = lob.text ? new String(lob.data).substring(0, Math.min(len, new String(lob.data).length())).getBytes()
                : Arrays.copyOf(lob.data, Math.min(len, lob.data.length));
        store(lob, data);
        return ok(req).put(lob.text ? new String(data).length() : data.length);
    }

    /**
     * UPDATE table SET column = value WHERE ctid = the LOB's row, followed to its latest version
     * (currtid2) as other statements may have updated it; the row's new ctid is kept.
     */
    private void store(Lob lob, byte[] data) throws SQLException {
        String ctid = lob.owner.movedRows.containsKey(lob.row) ? lob.owner.movedRows.get(lob.row) : lob.ctid;
        if (ctid == null || lob.col.table.isEmpty()) {
            throw new SQLException("the LOB's row is not known", "24000");
        }
        inSavepoint(() -> {
            try (PreparedStatement ps = pg.prepareStatement("UPDATE " + quote(lob.col.schema) + "." + quote(lob.col.table)
                    + " SET " + quote(lob.col.column) + " = ? WHERE ctid = (SELECT currtid2(?, ?::tid)) RETURNING ctid")) {
                if (lob.text) {
                    ps.setString(1, new String(data));
                } else {
                    ps.setBytes(1, data);
                }
                ps.setString(2, quote(lob.col.schema) + "." + quote(lob.col.table));
                ps.setString(3, ctid);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        lob.owner.movedRows.put(lob.row, rs.getString(1));
                    }
                }
            }
        });
        lob.data = data;
    }

    private static String quote(String ident) {
        return "\"" + ident.replace("\"", "\"\"") + "\"";
    }

    /** The LOB behind a locator: statement handle (4 bytes LE), then its index (4 bytes LE). */
    private Lob lob(byte[] locator) throws SQLException {
        Stmt s = stmts.get((int) Codec.fromLe(locator, 0, 4));
        int i = (int) Codec.fromLe(locator, 4, 4);
        if (s == null || i < 0 || i >= s.lobs.size()) {
            throw new SQLException("unknown LOB locator", "26000");
        }
        return s.lobs.get(i);
    }

    /** CMD_GET_DATA: locator at 39, bytes wanted at 55, 1-based position at 59. */
    private Wire getData(Wire req) throws SQLException {
        byte[] v = lob(req.bytes(39, 8)).data;
        int from = Math.min(v.length, Math.max(0, req.i4(59) - 1));
        int n = Math.min(Math.min(req.i4(55), LOB_BLOCK), v.length - from);
        return ok(req).putByte(from + n >= v.length ? 1 : 0).put(n).put(v, from, n);
    }

    /** Column descriptions from PostgreSQL's, without the added ctid when dropLast. */
    private Desc[] columns(ResultSetMetaData md, boolean dropLast) throws SQLException {
        PGResultSetMetaData pmd = md.unwrap(PGResultSetMetaData.class);
        Desc[] cols = new Desc[md.getColumnCount() - (dropLast ? 1 : 0)];
        for (int i = 1; i <= cols.length; i++) {
            String table = pmd.getBaseTableName(i);
            String schema = pmd.getBaseSchemaName(i);
            String declared = table.isEmpty() ? null : declaredType(schema, table, pmd.getBaseColumnName(i));
            Desc d = Codec.describe(md.getColumnTypeName(i), declared, md.getPrecision(i), md.getScale(i));
            d.name = md.getColumnLabel(i);
            d.unnamed = "?column?".equals(d.name);
            d.nullable = md.isNullable(i) != ResultSetMetaData.columnNoNulls;
            d.table = table;
            d.schema = schema;
            d.column = pmd.getBaseColumnName(i);
            d.catalog = table.isEmpty() ? "" : dbName;
            cols[i - 1] = d;
        }
        return cols;
    }

    /** A table column's declared type: the domain's name, or format_type (interval fields). */
    private String declaredType(String schema, String table, String column) throws SQLException {
        String key = schema + "." + table;
        Map<String, String> types = declaredTypes.get(key);
        if (types == null) {
            types = new HashMap<>();
            try (PreparedStatement ps = pg.prepareStatement(
                    "SELECT a.attname, CASE WHEN t.typtype = 'd' THEN t.typname::text"
                    + " ELSE format_type(a.atttypid, a.atttypmod) END"
                    + " FROM pg_attribute a JOIN pg_class c ON c.oid = a.attrelid"
                    + " JOIN pg_namespace n ON n.oid = c.relnamespace JOIN pg_type t ON t.oid = a.atttypid"
                    + " WHERE n.nspname = ? AND c.relname = ? AND a.attnum > 0 AND NOT a.attisdropped")) {
                ps.setString(1, schema);
                ps.setString(2, table);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        types.put(rs.getString(1), rs.getString(2));
                    }
                }
            }
            declaredTypes.put(key, types);
        }
        return types.get(column);
    }

    /**
     * CMD_BULK_INSERT (DmdbBulkInsert): catalog, user and table (4-byte length, bytes each), row
     * count, column count, then per row each value as a 4-byte length (-1 NULL) and its bytes and
     * the row end EE EE EE EE; the batch ends FF FF FF FF. The values are encoded for the table's
     * column types, as parameters are.
     */
    private void bulkInsert(Wire req) throws SQLException {
        int off = Wire.HEAD;
        off += 4 + req.i4(off);                       // catalog: the current database
        off += 4 + req.i4(off);                       // user
        int tableLen = req.i4(off);
        String table = new String(req.b, off + 4, tableLen);
        off += 4 + tableLen;
        int rows = req.i4(off);
        int ncols = req.i4(off + 4);
        int start = off + 8;
        inSavepoint(() -> {
            Desc[] cols;
            try (PreparedStatement d = pg.prepareStatement("SELECT * FROM " + table + " LIMIT 0")) {
                cols = columns(d.getMetaData(), false);
            }
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (");
            for (int i = 0; i < ncols; i++) {
                sql.append(i == 0 ? "?" : ", ?");
            }
            try (PreparedStatement ps = pg.prepareStatement(sql.append(')').toString())) {
                int at = start;
                for (int r = 0; r < rows; r++) {
                    for (int i = 0; i < ncols; i++) {
                        int len = req.i4(at);
                        at += 4;
                        Desc d = cols[i];
                        Codec.bind(ps, i + 1, d.code, d.secPrec, len < 0 ? null : req.bytes(at, len));
                        at += Math.max(0, len);
                    }
                    at += 4;                      // row end marker
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        });
    }

    // ------------------------------------------------------------------------------------------
    // statements the stand-in serves itself
    // ------------------------------------------------------------------------------------------

    private Wire special(Stmt s) throws SQLException {
        Special sp = s.special;
        int code = 0;
        switch (sp.kind) {
            case SET_DATABASE:
                switchDatabase(sp.arg);
                code = SET_DATABASE_DONE;
                break;
            case ISOLATION:   // from the next transaction on
                sessionSettings.put("default_transaction_isolation", sp.arg);
                applySessionSettings();
                break;
            case READ_ONLY: {   // "select set_session_readonly(1)": read-only (1) or read-write (0)
                boolean on = !sp.arg.matches("0+");
                sessionSettings.put("default_transaction_read_only", on ? "on" : "off");
                applySessionSettings();
                if (on && ((BaseConnection) pg).getTransactionState() != TransactionState.IDLE) {
                    try (Statement st = pg.createStatement()) {   // the open transaction too
                        st.execute("SET TRANSACTION READ ONLY");
                    }
                }
                break;
            }
            case COMMIT:
                commit();
                break;
            case ROLLBACK:
                rollback();
                break;
            case SAVEPOINT:
            case ROLLBACK_TO:
            case RELEASE: {
                String name = Sql.name(sp.arg);
                int at = savepoints.lastIndexOf(name);
                if (!Sql.isIdentifier(sp.arg) || (sp.kind != Sql.Kind.SAVEPOINT && at < 0)) {
                    throw new SQLException("savepoint " + sp.arg + " does not exist", "3B001");
                }
                String verb = sp.kind == Sql.Kind.SAVEPOINT ? "SAVEPOINT " : sp.kind == Sql.Kind.RELEASE
                        ? "RELEASE SAVEPOINT " : "ROLLBACK TO SAVEPOINT ";
                try (Statement st = pg.createStatement()) {
                    st.execute(verb + sp.arg);
                }
                if (sp.kind == Sql.Kind.SAVEPOINT) {
                    savepoints.add(name);
                } else {
                    int keep = sp.kind == Sql.Kind.RELEASE ? at : at + 1;
                    savepoints.subList(keep, savepoints.size()).clear();
                    declaredTypes.clear();
                    applySessionSettings();
                }
                break;
            }
        }
        return Wire.reply(s.handle, PREPARE).code(code);
    }

    private static void quietly(AutoCloseable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }
}
