/*
 * Answers JDBC metadata questions for one DmdbConnection: fixed capability flags and limits, a few
 * values read from the connection, and catalog result sets. Each catalog method assembles one SQL
 * string from small helpers. select turns "expr ALIAS; ..." lists into aliased columns, eq and
 * like build parameterised conditions, and typeCase and columnSize turn server type names into
 * JDBC codes and sizes. The finished string goes to query, which adds a condition for each
 * non-null argument, binds the arguments as strings in order and appends a quoted ORDER BY.
 * DRIVER_TYPES and SQL_TYPES feed both typeCase and getTypeInfo, so changing them changes
 * DATA_TYPE in catalog rows and the type list together. Answers needing no server query come from
 * local, which encodes rows under a one-letter-per-column type string.
 */
package dmdb.jdbc.driver;

import dmdb.jdbc.dbaccess.Const;
import dmdb.jdbc.dbaccess.DBError;
import dmdb.jdbc.util.Convertion;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * Capability answers follow what DmdbConnection and DmdbStatement do. The catalog calls query the
 * server's INFORMATION_SCHEMA views through a prepared statement of the connection, with every
 * name or pattern as a parameter; a null argument does not narrow the search. Names match as
 * the server stores them. Objects the server does not keep (UDTs, super types, attributes, ...)
 * and getTypeInfo, which lists the driver's own types, are answered with a result set built
 * locally.
 */
public class DmdbDatabaseMetaData implements DatabaseMetaData {

    /**
     * Set once by the constructor. Every catalog query is prepared on it, and the version, URL,
     * user name, read-only and DDL answers are read from it on each call.
     */
    DmdbConnection connection;

    /**
     * Names as DmdbDataTypeMetaData.getTypeName gives them, each with its server type code, in
     * the DATA_TYPE order getTypeInfo must return them in.
     */
    private static final Object[] DRIVER_TYPES = {
            "BIT", DmdbType.DATA_BIT, "TINYINT", DmdbType.DATA_TINYINT, "BIGINT", DmdbType.DATA_INT64,
            "LONGVARBINARY", DmdbType.DATA_BLOB, "VARBINARY", DmdbType.DATA_VARBINARY,
            "BINARY", DmdbType.DATA_BINARY, "LONGVARCHAR", DmdbType.DATA_TEXT, "CHAR", DmdbType.DATA_CHAR,
            "VARBIT", DmdbType.DATA_VARBIT, "NUMERIC", DmdbType.DATA_DEC, "DECIMAL", DmdbType.DATA_DEC,
            "INT", DmdbType.DATA_INT, "SMALLINT", DmdbType.DATA_SMALLINT, "FLOAT", DmdbType.DATA_DOUBLE,
            "REAL", DmdbType.DATA_FLOAT, "DOUBLE", DmdbType.DATA_DOUBLE, "VARCHAR", DmdbType.DATA_VARCHAR,
            "BOOLEAN", DmdbType.DATA_BOOLEAN, "DATE", DmdbType.DATA_DATE, "TIME", DmdbType.DATA_TIME,
            "TIMESTAMP", DmdbType.DATA_DATETIME, "BLOB", DmdbType.DATA_BLOB, "CLOB", DmdbType.DATA_TEXT};

    /**
     * Further names the server reports in INFORMATION_SCHEMA (the SQL-standard spellings), each
     * with the driver name it stands for.
     */
    private static final String[] SQL_TYPES = {
            "CHARACTER", "CHAR", "VARCHAR2", "CHAR", "CHARACTER VARYING", "VARCHAR", "INTEGER", "INT",
            "DEC", "DECIMAL", "DOUBLE PRECISION", "DOUBLE", "BINARY LARGE OBJECT", "BLOB",
            "TIME WITH TIME ZONE", "TIME", "TIME WITHOUT TIME ZONE", "TIME", "DATETIME", "TIMESTAMP",
            "TIMESTAMP WITH TIME ZONE", "TIMESTAMP", "TIMESTAMP WITHOUT TIME ZONE", "TIMESTAMP",
            "BINARY VARYING", "VARBINARY", "TEXT", "LONGVARCHAR", "CHARACTER LARGE OBJECT", "CLOB"};

    /**
     * Typed NULLs fill the JDBC columns the views have no source for, so each such column still
     * has a definite type: NULL_STR for text columns, NULL_INT for integer ones.
     */
    private static final String NULL_STR = "CAST(NULL AS VARCHAR(128))";
    private static final String NULL_INT = "CAST(NULL AS INTEGER)";
    /**
     * Each bound name or pattern is cast to a VARCHAR as wide as Const.NAMELEN, the value the
     * name-length limits below also report. This gives the placeholder a known type in both = and
     * LIKE.
     */
    private static final String PARAM = "CAST(? AS VARCHAR(" + Const.NAMELEN + "))";

    /** Primary key and unique constraints with their columns: tc the constraint, k a column. */
    private static final String KEYS = " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc"
            + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k ON k.constraint_catalog = tc.constraint_catalog"
            + " AND k.constraint_schema = tc.constraint_schema AND k.constraint_name = tc.constraint_name"
            + " AND k.table_schema = tc.table_schema AND k.table_name = tc.table_name";

    /**
     * Turns the standard 'BASE TABLE' into the JDBC 'TABLE' and passes other types through
     * unchanged. getTables filters on this same expression, so its types argument uses the JDBC
     * spelling.
     */
    private static final String TABLE_TYPE = "CASE t.table_type WHEN 'BASE TABLE' THEN 'TABLE' ELSE t.table_type END";

    /**
     * Holds no cache. Every answer is computed or queried afresh on each call.
     */
    public DmdbDatabaseMetaData(DmdbConnection connection) {
        this.connection = connection;
    }

    /**
     * "expr NAME; expr NAME; ..." becomes SELECT expr AS "NAME", ... (quoted, so that the server
     * keeps the JDBC spelling of each column name).
     */
    private static String select(String items) {
        StringBuffer sb = new StringBuffer("SELECT ");
        // Items are split on ';' and not ',' because expressions such as COALESCE(a, b) and the
        // CASE lists contain commas. No item may itself contain ';'.
        String[] item = items.split(";");
        for (int i = 0; i < item.length; i++) {
            String it = item[i].trim();
            // The alias is whatever follows the last space, so an expression may contain spaces
            // but an alias may not. For example, "CAST(NULL AS INTEGER) BUFFER_LENGTH" becomes
            // CAST(NULL AS INTEGER) AS "BUFFER_LENGTH".
            int sp = it.lastIndexOf(' ');
            // The alias is quoted, so the server keeps the spelling given here. query's ORDER BY
            // quotes the same names, so both must agree exactly.
            sb.append(i == 0 ? "" : ", ").append(it.substring(0, sp)).append(" AS \"")
                    .append(it.substring(sp + 1)).append('"');
        }
        return sb.toString();
    }

    /**
     * Exact match. It is used for catalogs and for the arguments JDBC defines as plain names
     * rather than patterns.
     */
    private static String eq(String column) {
        return column + " = " + PARAM;
    }

    private static String like(String column) {
        // The Java literal yields ESCAPE '\' in SQL, the same character getSearchStringEscape
        // reports. So the pattern "MY\_T%" matches names beginning with a literal MY_T, not MY
        // followed by any character and T.
        return column + " LIKE " + PARAM + " ESCAPE '\\'";
    }

    /**
     * The java.sql.Types code of a name in DRIVER_TYPES.
     */
    private static int jdbcType(String driverName) {
        // Steps by two, so only the name slots of the name/code pairs are compared. The name must
        // be present: an unknown name runs past the end and throws ArrayIndexOutOfBoundsException.
        // typeCase and getTypeInfo pass only DRIVER_TYPES names, or the driver names paired in
        // SQL_TYPES, all of which appear in DRIVER_TYPES.
        int i = 0;
        while (!DRIVER_TYPES[i].equals(driverName)) {
            i += 2;
        }
        // The server code sits in the slot after the name. Both code and name go to
        // DmdbType.CTypeToJdbcType.
        return DmdbType.CTypeToJdbcType(((Integer) DRIVER_TYPES[i + 1]).intValue(), driverName);
    }

    /**
     * A CASE over a type name column: the java.sql.Types code of each known name (else OTHER), or,
     * for size, the fixed JDBC precision of the type where the driver has one (else NULL).
     */
    private static String typeCase(String column, boolean size) {
        // UPPER makes the match independent of the case the view uses. Every name in both tables
        // is upper case.
        StringBuffer sb = new StringBuffer("CASE UPPER(" + column + ")");
        // One index walks both tables as if they were joined. Below DRIVER_TYPES.length it reads
        // DRIVER_TYPES; above that it reads SQL_TYPES, shifted by that length. Both tables hold
        // pairs of even length, so stepping by two always lands on a name.
        for (int i = 0; i < DRIVER_TYPES.length + SQL_TYPES.length; i += 2) {
            boolean own = i < DRIVER_TYPES.length;
            String name = (String) (own ? DRIVER_TYPES[i] : SQL_TYPES[i - DRIVER_TYPES.length]);
            // A SQL_TYPES name takes the code of the driver name paired with it. So 'INTEGER' gets
            // the same WHEN value as 'INT', and 'DATETIME' the same as 'TIMESTAMP'.
            int t = jdbcType(own ? name : SQL_TYPES[i - DRIVER_TYPES.length + 1]);
            // For the size CASE, the JDBC code is turned into the precision DmdbType gives that
            // type when no precision is declared.
            int v = size ? DmdbType.CPrecToJdbcPrec(t, 0) : t;
            // A zero result adds no WHEN. In the size CASE the name then matches nothing and
            // yields NULL; in the type CASE it falls to the ELSE.
            if (v != 0) {
                sb.append(" WHEN '").append(name).append("' THEN ").append(v);
            }
        }
        // Only the type CASE has an ELSE, giving Types.OTHER for any name found in neither table.
        // A size CASE with no match yields NULL.
        return sb.append(size ? " END" : " ELSE " + Types.OTHER + " END").toString();
    }

    /** COLUMN_SIZE of a COLUMNS or PARAMETERS row (alias a). */
    private static String columnSize(String a) {
        // Character length comes first, then numeric precision, then the fixed size. VARCHAR(50)
        // gives 50 and DECIMAL(10,2) gives 10. A column whose view leaves both NULL takes its size
        // from typeCase, or NULL if the driver has none for it.
        return "COALESCE(" + a + ".character_maximum_length, " + a + ".numeric_precision, "
                + typeCase(a + ".data_type", true) + ")";
    }

    /**
     * Runs sql with one condition per non-null argument appended (WHERE or AND), the arguments as
     * parameters; a String[] argument gives one parameter per element. orderBy lists result
     * column names.
     */
    private ResultSet query(String sql, String[] where, Object[] args, String orderBy) throws SQLException {
        StringBuffer text = new StringBuffer(sql);
        Vector params = new Vector();
        // A statement that already contains its own WHERE (the key, best-row and function queries)
        // gets every argument condition joined with AND instead.
        String glue = sql.indexOf(" WHERE ") < 0 ? " WHERE " : " AND ";
        // where and args are parallel arrays read up to where.length. where[i] is appended only
        // when args[i] is non-null, so a null argument drops its condition. A null where entry is
        // never appended: getTables' IN list is null exactly when types is.
        for (int i = 0; i < where.length; i++) {
            if (args[i] == null) {
                continue;
            }
            text.append(glue).append(where[i]);
            glue = " AND ";
            // An array supplies one value per placeholder in its condition, in order, as
            // getTables' IN list needs.
            if (args[i] instanceof String[]) {
                String[] list = (String[]) args[i];
                for (int j = 0; j < list.length; j++) {
                    params.add(list[j]);
                }
            } else {
                // Every collected value is later bound with setString, so args may hold only
                // String or String[] values.
                params.add(args[i]);
            }
        }
        // Each order name is trimmed and quoted to match the aliases select wrote, so it must name
        // a result column exactly. For example, getSchemas(null, "SYS%") ends with WHERE
        // s.schema_name LIKE CAST(? AS VARCHAR(NAMELEN)) ESCAPE '\' ORDER BY "TABLE_CATALOG",
        // "TABLE_SCHEM", binding "SYS%" as parameter 1.
        String[] order = orderBy.split(",");
        for (int i = 0; i < order.length; i++) {
            text.append(i == 0 ? " ORDER BY \"" : ", \"").append(order[i].trim()).append('"');
        }
        // Parameters are numbered from 1 in the order their conditions were appended, which
        // follows the order of args.
        PreparedStatement ps = connection.prepareStatement(text.toString());
        for (int i = 0; i < params.size(); i++) {
            ps.setString(i + 1, (String) params.get(i));
        }
        // The server's own result set is returned, so the column types come from the view columns
        // and the CASTs in the SELECT.
        return ps.executeQuery();
    }

    /**
     * A result set built locally, the way DmdbStatement.getGeneratedKeys builds one. types has
     * one letter per column: V varchar, I int, S smallint, B boolean; rows holds Object[] of
     * String, Integer, Boolean or null.
     */
    private ResultSet local(String names, String types, Vector rows) throws SQLException {
        // names is split on single spaces and types is read by position, so both must describe the
        // same number of columns.
        String[] name = names.split(" ");
        DmdbColumn[] field = new DmdbColumn[name.length];
        for (int i = 0; i < field.length; i++) {
            // The letter's position in "VISB" selects the server type. Any other letter gives
            // index -1 and throws ArrayIndexOutOfBoundsException.
            int cType = new int[] {DmdbType.DATA_VARCHAR, DmdbType.DATA_INT, DmdbType.DATA_SMALLINT,
                    DmdbType.DATA_BOOLEAN}["VISB".indexOf(types.charAt(i))];
            // Text columns take the name length as their precision; the other types take 0.
            int prec = cType == DmdbType.DATA_VARCHAR ? Const.NAMELEN : 0;
            field[i] = new DmdbColumn();
            field[i].setName(name[i]);
            field[i].setCType(cType);
            // The JDBC type and precision come from the same DmdbType conversions that typeCase
            // uses.
            field[i].setJdbcSqlType(DmdbType.CTypeToJdbcType(cType, ""));
            field[i].setPrecision(prec);
            field[i].setJdbcPrecision(DmdbType.CPrecToJdbcPrec(field[i].getJdbcSqlType(), prec));
            field[i].setNullable(true);
        }
        DmdbInfo dmInfo = new DmdbInfo();
        dmInfo.setColumnCount(field.length);
        dmInfo.setColumnsInfo(field);
        Vector buf = new Vector(rows.size());
        for (int r = 0; r < rows.size(); r++) {
            Object[] row = (Object[]) rows.get(r);
            Vector value = new Vector(row.length);
            Vector isNull = new Vector(row.length);
            // Each row needs one value per column, in column order. A value of the wrong class for
            // its letter fails with ClassCastException in the casts below.
            for (int i = 0; i < row.length; i++) {
                Object v = row[i];
                // A null gets an empty byte array as a placeholder and true in the parallel isNull
                // list. This keeps value and isNull aligned by index.
                isNull.addElement(Boolean.valueOf(v == null));
                if (v == null) {
                    value.add(new byte[0]);
                } else if (v instanceof String) {
                    // Strings are encoded with the platform's default charset.
                    value.add(((String) v).getBytes());
                } else if (v instanceof Boolean) {
                    value.add(new byte[] {(byte) (((Boolean) v).booleanValue() ? 1 : 0)});
                } else if (types.charAt(i) == 'S') {
                    value.add(Convertion.shortToByteArray(((Integer) v).shortValue()));
                } else {
                    value.add(Convertion.IntToByteArray(((Integer) v).intValue()));
                }
            }
            buf.addElement(new DmdbRow(new byte[1], value, isNull));
        }
        // The result set is built from dmInfo and buf alone, without any statement on the
        // connection.
        return new DmdbResultSet(new DmdbResultSetCache(dmInfo, buf));
    }

    /**
     * Gives the column layout JDBC defines, with no rows. It answers for objects the server does
     * not keep.
     */
    private ResultSet empty(String names, String types) throws SQLException {
        return local(names, types, new Vector(0));
    }

    // ---------------------------------------------------------------- names and versions

    public String getDatabaseProductName() throws SQLException {
        return "DM";
    }

    /**
     * The version the server gave in its login reply.
     */
    public String getDatabaseProductVersion() throws SQLException {
        return connection.getDmServerVersion();
    }

    /**
     * Major and minor version of the server's version ("4.1.4.0" gives 4 and 1).
     */
    public int getDatabaseMajorVersion() throws SQLException {
        // The version is split on a literal dot (the regex escapes it) and the first part is
        // parsed. It must begin with digits, and the minor version needs at least one dot.
        // Otherwise parsing throws NumberFormatException or ArrayIndexOutOfBoundsException.
        return Integer.parseInt(getDatabaseProductVersion().split("\\.")[0]);
    }

    public int getDatabaseMinorVersion() throws SQLException {
        return Integer.parseInt(getDatabaseProductVersion().split("\\.")[1]);
    }

    public String getDriverName() throws SQLException {
        return DmdbType.DRIVER_NAME;
    }

    public String getDriverVersion() throws SQLException {
        // The version and the build time, joined by one space.
        return DmdbType.VERSION + " " + DmdbType.BUILD_TIME;
    }

    /**
     * The leading digits of VERSION ("4051β" gives 4 and 0).
     */
    public int getDriverMajorVersion() {
        // Subtracts the character code of '0' from the first character, so exactly one digit is
        // read. A major version of 10 would read as 1.
        return DmdbType.VERSION.charAt(0) - '0';
    }

    public int getDriverMinorVersion() {
        return DmdbType.VERSION.charAt(1) - '0';
    }

    public int getJDBCMajorVersion() throws SQLException {
        return 3;
    }

    public int getJDBCMinorVersion() throws SQLException {
        return 0;
    }

    public String getURL() throws SQLException {
        return connection.getURL();
    }

    public String getUserName() throws SQLException {
        return connection.getUserName();
    }

    public Connection getConnection() throws SQLException {
        return connection;
    }

    public boolean isReadOnly() throws SQLException {
        // Delegates to the connection each time rather than keeping a copy here.
        return connection.isReadOnly();
    }

    // ---------------------------------------------------------------- SQL dialect

    public boolean allProceduresAreCallable() throws SQLException {
        return false;
    }

    public boolean allTablesAreSelectable() throws SQLException {
        return false;
    }

    public boolean nullsAreSortedHigh() throws SQLException {
        return false;
    }

    public boolean nullsAreSortedLow() throws SQLException {
        return false;
    }

    public boolean nullsAreSortedAtStart() throws SQLException {
        return false;
    }

    public boolean nullsAreSortedAtEnd() throws SQLException {
        return false;
    }

    public boolean usesLocalFiles() throws SQLException {
        return false;
    }

    public boolean usesLocalFilePerTable() throws SQLException {
        return false;
    }

    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesUpperCaseIdentifiers() throws SQLException {
        // Together with supportsMixedCaseQuotedIdentifiers, this reports that unquoted names are
        // folded to upper case and quoted names are kept as written. The catalog queries match
        // names as stored, so an unquoted table is found by its upper-case name.
        return true;
    }

    public boolean storesLowerCaseIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException {
        return false;
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        return true;
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    public String getIdentifierQuoteString() throws SQLException {
        // The double quote, the same mark that select and query place around column aliases.
        return "\"";
    }

    /**
     * Words the driver's own SQL and the samples use beyond SQL:2003.
     */
    public String getSQLKeywords() throws SQLException {
        return "EXPLAIN,ROWID,TOP";
    }

    public String getNumericFunctions() throws SQLException {
        return "";
    }

    public String getStringFunctions() throws SQLException {
        return "";
    }

    public String getSystemFunctions() throws SQLException {
        return "";
    }

    public String getTimeDateFunctions() throws SQLException {
        return "";
    }

    public String getSearchStringEscape() throws SQLException {
        // The backslash that like() declares in its ESCAPE clause. Prefixing % or _ with it in a
        // pattern argument makes that character literal.
        return "\\";
    }

    public String getExtraNameCharacters() throws SQLException {
        return "";
    }

    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        return true;
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return true;
    }

    public boolean supportsColumnAliasing() throws SQLException {
        return true;
    }

    public boolean nullPlusNonNullIsNull() throws SQLException {
        return true;
    }

    public boolean supportsConvert() throws SQLException {
        return false;
    }

    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        return false;
    }

    public boolean supportsTableCorrelationNames() throws SQLException {
        return true;
    }

    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        return false;
    }

    public boolean supportsExpressionsInOrderBy() throws SQLException {
        return true;
    }

    public boolean supportsOrderByUnrelated() throws SQLException {
        return true;
    }

    public boolean supportsGroupBy() throws SQLException {
        return true;
    }

    public boolean supportsGroupByUnrelated() throws SQLException {
        return true;
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException {
        return true;
    }

    public boolean supportsLikeEscapeClause() throws SQLException {
        return true;
    }

    /**
     * Executing a statement leaves no further result behind the first (DmdbStatement).
     */
    public boolean supportsMultipleResultSets() throws SQLException {
        return false;
    }

    public boolean supportsMultipleTransactions() throws SQLException {
        return true;
    }

    public boolean supportsNonNullableColumns() throws SQLException {
        return true;
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException {
        return true;
    }

    public boolean supportsCoreSQLGrammar() throws SQLException {
        return false;
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException {
        return false;
    }

    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        return true;
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return false;
    }

    public boolean supportsANSI92FullSQL() throws SQLException {
        return false;
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return true;
    }

    public boolean supportsOuterJoins() throws SQLException {
        return true;
    }

    public boolean supportsFullOuterJoins() throws SQLException {
        return false;
    }

    public boolean supportsLimitedOuterJoins() throws SQLException {
        return true;
    }

    public String getSchemaTerm() throws SQLException {
        return "schema";
    }

    public String getProcedureTerm() throws SQLException {
        return "procedure";
    }

    /**
     * A catalog is a database (Connection.setCatalog sends "set current database").
     */
    public String getCatalogTerm() throws SQLException {
        return "database";
    }

    public boolean isCatalogAtStart() throws SQLException {
        // With getCatalogSeparator, this describes names of the form catalog.schema.table.
        return true;
    }

    public String getCatalogSeparator() throws SQLException {
        return ".";
    }

    public boolean supportsSchemasInDataManipulation() throws SQLException {
        return true;
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return true;
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return true;
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return true;
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return true;
    }

    /**
     * As in the samples' "select name from system.sysdba.sysschemas".
     */
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        return true;
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return false;
    }

    /**
     * "... where current of " + getCursorName() (testUpdateResultSet); the server answers 200/201.
     */
    public boolean supportsPositionedDelete() throws SQLException {
        return true;
    }

    public boolean supportsPositionedUpdate() throws SQLException {
        return true;
    }

    public boolean supportsSelectForUpdate() throws SQLException {
        return false;
    }

    public boolean supportsStoredProcedures() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInExists() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInIns() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return true;
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return true;
    }

    public boolean supportsUnion() throws SQLException {
        return true;
    }

    public boolean supportsUnionAll() throws SQLException {
        return true;
    }

    /**
     * Result sets are held over commit by default (DmdbConnection passes the holdability to
     * every commit).
     */
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        return true;
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        // Statements are reported to stay open across both commit and rollback, but cursors only
        // across commit.
        return false;
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return true;
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return true;
    }

    // ---------------------------------------------------------------- limits (0: none or not known)

    public int getMaxBinaryLiteralLength() throws SQLException {
        return 0;
    }

    public int getMaxCharLiteralLength() throws SQLException {
        return 0;
    }

    public int getMaxColumnNameLength() throws SQLException {
        // The same width PARAM casts name arguments to and local gives its text columns.
        return Const.NAMELEN;
    }

    public int getMaxColumnsInGroupBy() throws SQLException {
        return Const.MAXCOLUMNSINGROUPBY;
    }

    public int getMaxColumnsInIndex() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInOrderBy() throws SQLException {
        return Const.MAXCOLUMNINORDERBY;
    }

    public int getMaxColumnsInSelect() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInTable() throws SQLException {
        return 0;
    }

    public int getMaxConnections() throws SQLException {
        return Const.MAX_CONNECT_NUM;
    }

    public int getMaxCursorNameLength() throws SQLException {
        return Const.NAMELEN;
    }

    public int getMaxIndexLength() throws SQLException {
        return 0;
    }

    public int getMaxSchemaNameLength() throws SQLException {
        return Const.NAMELEN;
    }

    public int getMaxProcedureNameLength() throws SQLException {
        return Const.NAMELEN;
    }

    public int getMaxCatalogNameLength() throws SQLException {
        return Const.NAMELEN;
    }

    public int getMaxRowSize() throws SQLException {
        return 0;
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        return false;
    }

    public int getMaxStatementLength() throws SQLException {
        return 0;
    }

    public int getMaxStatements() throws SQLException {
        return Const.MAX_STMT_NUM;
    }

    public int getMaxTableNameLength() throws SQLException {
        return Const.NAMELEN;
    }

    public int getMaxTablesInSelect() throws SQLException {
        return 0;
    }

    /**
     * The login message gives the user name 129 bytes, terminator included.
     */
    public int getMaxUserNameLength() throws SQLException {
        return Const.NAMELEN;
    }

    // ---------------------------------------------------------------- transactions and result sets

    /**
     * The level a new connection reports (DmdbConnection.initialize).
     */
    public int getDefaultTransactionIsolation() throws SQLException {
        return Connection.TRANSACTION_SERIALIZABLE;
    }

    public boolean supportsTransactions() throws SQLException {
        return true;
    }

    /**
     * The levels setTransactionIsolation sends to the server; TRANSACTION_NONE is only recorded.
     */
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        return level == Connection.TRANSACTION_READ_UNCOMMITTED || level == Connection.TRANSACTION_READ_COMMITTED
                || level == Connection.TRANSACTION_REPEATABLE_READ || level == Connection.TRANSACTION_SERIALIZABLE;
    }

    /**
     * DDL commits when the server parameter DDL_AUTO_COMMIT is 1 (DmdbConnection.getDDL_Autocommit).
     */
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        // All three DDL answers come from the same connection flag. Exactly one of this and
        // supportsDataManipulationTransactionsOnly is true, and
        // dataDefinitionCausesTransactionCommit always equals the latter.
        return !connection.getDDL_Autocommit();
    }

    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        return connection.getDDL_Autocommit();
    }

    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        return connection.getDDL_Autocommit();
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return false;
    }

    public boolean supportsSavepoints() throws SQLException {
        return true;
    }

    /**
     * DmdbCallableStatement maps parameter names to indexes.
     */
    public boolean supportsNamedParameters() throws SQLException {
        return true;
    }

    public boolean supportsMultipleOpenResults() throws SQLException {
        return false;
    }

    /**
     * Statement.getGeneratedKeys returns the ROWID of the row inserted last.
     */
    public boolean supportsGetGeneratedKeys() throws SQLException {
        return true;
    }

    public boolean supportsBatchUpdates() throws SQLException {
        return true;
    }

    /**
     * TYPE_SCROLL_SENSITIVE is downgraded to TYPE_SCROLL_INSENSITIVE with a warning.
     */
    public boolean supportsResultSetType(int type) throws SQLException {
        return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        // Concurrency counts only for a supported type, so TYPE_SCROLL_SENSITIVE gives false with
        // either concurrency. For the two supported types, both concurrencies give true.
        return supportsResultSetType(type)
                && (concurrency == ResultSet.CONCUR_READ_ONLY || concurrency == ResultSet.CONCUR_UPDATABLE);
    }

    /**
     * No own or other update, delete or insert is reported as visible or detected, for any result
     * set type.
     */
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        return false;
    }

    public boolean ownDeletesAreVisible(int type) throws SQLException {
        return false;
    }

    public boolean ownInsertsAreVisible(int type) throws SQLException {
        return false;
    }

    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        return false;
    }

    public boolean othersDeletesAreVisible(int type) throws SQLException {
        return false;
    }

    public boolean othersInsertsAreVisible(int type) throws SQLException {
        return false;
    }

    public boolean updatesAreDetected(int type) throws SQLException {
        return false;
    }

    public boolean deletesAreDetected(int type) throws SQLException {
        return false;
    }

    public boolean insertsAreDetected(int type) throws SQLException {
        return false;
    }

    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        // Both holdabilities are accepted. getResultSetHoldability reports holding over commit as
        // the default.
        return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT || holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public int getResultSetHoldability() throws SQLException {
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    /**
     * DBError's states are the X/Open (CLI) ones, HY000 by default.
     */
    public int getSQLStateType() throws SQLException {
        return sqlStateXOpen;
    }

    /**
     * A LOB changes the stored value through its locator (DmdbBlob, DmdbClob).
     */
    public boolean locatorsUpdateCopy() throws SQLException {
        return false;
    }

    public boolean supportsStatementPooling() throws SQLException {
        return false;
    }

    // ---------------------------------------------------------------- catalog queries

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
            throws SQLException {
        // in stays null when types is null. query then leaves out the type filter and every table
        // type is listed.
        String in = null;
        if (types != null) {
            StringBuffer sb = new StringBuffer(TABLE_TYPE + " IN (");
            // One placeholder per requested type. For example, {"TABLE", "VIEW"} gives CASE ...
            // END IN (CAST(? ...), CAST(? ...)), and query binds both values from the array passed
            // as the fourth argument.
            for (int i = 0; i < types.length; i++) {
                sb.append(i == 0 ? "" : ", ").append(PARAM);
            }
            in = sb.append(')').toString();
        }
        // The catalog is matched exactly; schema and table names are LIKE patterns. Rows are
        // ordered by type first, then by catalog, schema and name.
        return query(select("t.table_catalog TABLE_CAT; t.table_schema TABLE_SCHEM; t.table_name TABLE_NAME; "
                + TABLE_TYPE + " TABLE_TYPE; " + NULL_STR + " REMARKS; t.user_defined_type_catalog TYPE_CAT; "
                + "t.user_defined_type_schema TYPE_SCHEM; t.user_defined_type_name TYPE_NAME; "
                + "t.self_referencing_column_name SELF_REFERENCING_COL_NAME; t.reference_generation REF_GENERATION")
                + " FROM INFORMATION_SCHEMA.TABLES t",
                new String[] {eq("t.table_catalog"), like("t.table_schema"), like("t.table_name"), in},
                new Object[] {catalog, schemaPattern, tableNamePattern, types},
                "TABLE_TYPE, TABLE_CAT, TABLE_SCHEM, TABLE_NAME");
    }

    public ResultSet getSchemas() throws SQLException {
        // Null catalog and pattern add no conditions, so every schema the view shows is listed.
        return getSchemas(null, null);
    }

    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        return query(select("s.schema_name TABLE_SCHEM; s.catalog_name TABLE_CATALOG")
                + " FROM INFORMATION_SCHEMA.SCHEMATA s",
                new String[] {eq("s.catalog_name"), like("s.schema_name")},
                new Object[] {catalog, schemaPattern}, "TABLE_CATALOG, TABLE_SCHEM");
    }

    public ResultSet getCatalogs() throws SQLException {
        // Empty where and args arrays: the standard catalog-name view is read with no filter.
        return query(select("c.catalog_name TABLE_CAT") + " FROM INFORMATION_SCHEMA.INFORMATION_SCHEMA_CATALOG_NAME c",
                new String[0], new Object[0], "TABLE_CAT");
    }

    public ResultSet getTableTypes() throws SQLException {
        // Written without select because of DISTINCT. Only types that some table actually has
        // appear, spelled as TABLE_TYPE maps them.
        return query("SELECT DISTINCT " + TABLE_TYPE + " AS \"TABLE_TYPE\" FROM INFORMATION_SCHEMA.TABLES t",
                new String[0], new Object[0], "TABLE_TYPE");
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
            throws SQLException {
        // DATA_TYPE and COLUMN_SIZE come from typeCase and columnSize over the view's type name.
        // DECIMAL_DIGITS takes the scale for numbers, otherwise the fractional-second precision.
        // NULLABLE is columnNullable only for 'YES' and columnNoNulls for any other value.
        // IS_GENERATEDCOLUMN is 'NO' only when is_generated is 'NEVER'. Rows follow each table's
        // column order.
        return query(select("c.table_catalog TABLE_CAT; c.table_schema TABLE_SCHEM; c.table_name TABLE_NAME; "
                + "c.column_name COLUMN_NAME; " + typeCase("c.data_type", false) + " DATA_TYPE; "
                + "c.data_type TYPE_NAME; " + columnSize("c") + " COLUMN_SIZE; " + NULL_INT + " BUFFER_LENGTH; "
                + "COALESCE(c.numeric_scale, c.datetime_precision) DECIMAL_DIGITS; "
                + "c.numeric_precision_radix NUM_PREC_RADIX; "
                + "CASE c.is_nullable WHEN 'YES' THEN " + columnNullable + " ELSE " + columnNoNulls + " END NULLABLE; "
                + NULL_STR + " REMARKS; c.column_default COLUMN_DEF; " + NULL_INT + " SQL_DATA_TYPE; "
                + NULL_INT + " SQL_DATETIME_SUB; c.character_octet_length CHAR_OCTET_LENGTH; "
                + "c.ordinal_position ORDINAL_POSITION; c.is_nullable IS_NULLABLE; " + NULL_STR + " SCOPE_CATALOG; "
                + NULL_STR + " SCOPE_SCHEMA; " + NULL_STR + " SCOPE_TABLE; CAST(NULL AS SMALLINT) SOURCE_DATA_TYPE; "
                + "c.is_identity IS_AUTOINCREMENT; "
                + "CAST(CASE c.is_generated WHEN 'NEVER' THEN 'NO' ELSE 'YES' END AS VARCHAR(3)) IS_GENERATEDCOLUMN")
                + " FROM INFORMATION_SCHEMA.COLUMNS c",
                new String[] {eq("c.table_catalog"), like("c.table_schema"), like("c.table_name"), like("c.column_name")},
                new Object[] {catalog, schemaPattern, tableNamePattern, columnNamePattern},
                "TABLE_CAT, TABLE_SCHEM, TABLE_NAME, ORDINAL_POSITION");
    }

    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)
            throws SQLException {
        // Here schema and table are exact names, unlike in getTablePrivileges; only the column
        // name is a pattern. Rows are ordered by column, then privilege.
        return query(select("p.table_catalog TABLE_CAT; p.table_schema TABLE_SCHEM; p.table_name TABLE_NAME; "
                + "p.column_name COLUMN_NAME; p.grantor GRANTOR; p.grantee GRANTEE; p.privilege_type PRIVILEGE; "
                + "p.is_grantable IS_GRANTABLE") + " FROM INFORMATION_SCHEMA.COLUMN_PRIVILEGES p",
                new String[] {eq("p.table_catalog"), eq("p.table_schema"), eq("p.table_name"), like("p.column_name")},
                new Object[] {catalog, schema, table, columnNamePattern}, "COLUMN_NAME, PRIVILEGE");
    }

    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
            throws SQLException {
        // Schema and table are LIKE patterns here, while the catalog is matched exactly.
        return query(select("p.table_catalog TABLE_CAT; p.table_schema TABLE_SCHEM; p.table_name TABLE_NAME; "
                + "p.grantor GRANTOR; p.grantee GRANTEE; p.privilege_type PRIVILEGE; p.is_grantable IS_GRANTABLE")
                + " FROM INFORMATION_SCHEMA.TABLE_PRIVILEGES p",
                new String[] {eq("p.table_catalog"), like("p.table_schema"), like("p.table_name")},
                new Object[] {catalog, schemaPattern, tableNamePattern},
                "TABLE_CAT, TABLE_SCHEM, TABLE_NAME, PRIVILEGE");
    }

    /**
     * The primary key columns, valid for the session.
     */
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
            throws SQLException {
        // scope and nullable are not used: every row reports bestRowSession and bestRowNotPseudo.
        // Only primary key columns are listed, so a table with only a unique key yields no rows.
        // The statement already has its WHERE, so query joins the name filters with AND.
        return query(select("CAST(" + bestRowSession + " AS SMALLINT) SCOPE; k.column_name COLUMN_NAME; "
                + typeCase("c.data_type", false) + " DATA_TYPE; c.data_type TYPE_NAME; " + columnSize("c")
                + " COLUMN_SIZE; " + NULL_INT + " BUFFER_LENGTH; CAST(c.numeric_scale AS SMALLINT) DECIMAL_DIGITS; "
                + "CAST(" + bestRowNotPseudo + " AS SMALLINT) PSEUDO_COLUMN") + KEYS
                + " JOIN INFORMATION_SCHEMA.COLUMNS c ON c.table_catalog = k.table_catalog"
                + " AND c.table_schema = k.table_schema AND c.table_name = k.table_name AND c.column_name = k.column_name"
                + " WHERE tc.constraint_type = 'PRIMARY KEY'",
                new String[] {eq("tc.table_catalog"), eq("tc.table_schema"), eq("tc.table_name")},
                new Object[] {catalog, schema, table}, "SCOPE");
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        // KEY_SEQ is the column's position within the key, taken from KEY_COLUMN_USAGE. Rows are
        // ordered by column name, not by that position.
        return query(select("tc.table_catalog TABLE_CAT; tc.table_schema TABLE_SCHEM; tc.table_name TABLE_NAME; "
                + "k.column_name COLUMN_NAME; CAST(k.ordinal_position AS SMALLINT) KEY_SEQ; tc.constraint_name PK_NAME")
                + KEYS + " WHERE tc.constraint_type = 'PRIMARY KEY'",
                new String[] {eq("tc.table_catalog"), eq("tc.table_schema"), eq("tc.table_name")},
                new Object[] {catalog, schema, table}, "COLUMN_NAME");
    }

    /**
     * The server keeps no statistics and INFORMATION_SCHEMA shows no plain indexes, so these are
     * the primary key and unique constraints.
     */
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
            throws SQLException {
        // unique and approximate are not used. Every row comes from a constraint, so NON_UNIQUE is
        // always FALSE and TYPE is tableIndexOther. CARDINALITY and PAGES are NULL. Each
        // constraint column gives one row, whose ORDINAL_POSITION is its position in the
        // constraint.
        return query(select("tc.table_catalog TABLE_CAT; tc.table_schema TABLE_SCHEM; tc.table_name TABLE_NAME; "
                + "FALSE NON_UNIQUE; tc.constraint_schema INDEX_QUALIFIER; tc.constraint_name INDEX_NAME; "
                + "CAST(" + tableIndexOther + " AS SMALLINT) TYPE; CAST(k.ordinal_position AS SMALLINT) ORDINAL_POSITION; "
                + "k.column_name COLUMN_NAME; " + NULL_STR + " ASC_OR_DESC; CAST(NULL AS BIGINT) CARDINALITY; "
                + "CAST(NULL AS BIGINT) PAGES; " + NULL_STR + " FILTER_CONDITION")
                + KEYS + " WHERE tc.constraint_type IN ('PRIMARY KEY', 'UNIQUE')",
                new String[] {eq("tc.table_catalog"), eq("tc.table_schema"), eq("tc.table_name")},
                new Object[] {catalog, schema, table}, "NON_UNIQUE, TYPE, INDEX_NAME, ORDINAL_POSITION");
    }

    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        // Only the foreign key side is narrowed to the named table; the referenced tables may lie
        // in any catalog or schema.
        return keys(null, null, null, catalog, schema, table, "PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, KEY_SEQ");
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        // Only the referenced side is narrowed. Every foreign key pointing at the named table
        // contributes its column pairs.
        return keys(catalog, schema, table, null, null, null, "FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ");
    }

    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
            String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        // Both sides are narrowed by exact names. A null argument leaves that part of its side
        // open.
        return keys(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable,
                "FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ");
    }

    private static String rule(String column) {
        // Rule names other than the four listed, such as 'NO ACTION', become importedKeyNoAction.
        // The CAST gives the SMALLINT column type JDBC lists.
        return "CAST(CASE " + column + " WHEN 'CASCADE' THEN " + importedKeyCascade + " WHEN 'RESTRICT' THEN "
                + importedKeyRestrict + " WHEN 'SET NULL' THEN " + importedKeySetNull + " WHEN 'SET DEFAULT' THEN "
                + importedKeySetDefault + " ELSE " + importedKeyNoAction + " END AS SMALLINT)";
    }

    /**
     * Foreign key columns (tc, k) with the primary or unique key columns (pk) they reference.
     */
    private ResultSet keys(String pkCatalog, String pkSchema, String pkTable, String fkCatalog, String fkSchema,
            String fkTable, String orderBy) throws SQLException {
        // KEYS supplies a constraint and its columns; joining REFERENTIAL_CONSTRAINTS keeps only
        // foreign keys and names the key each references, whose columns are pk. Columns pair by
        // position. For a key (A, B) referencing (X, Y), B has position_in_unique_constraint 2 and
        // joins the pk row with ordinal_position 2, which is Y. DEFERRABILITY is
        // importedKeyNotDeferrable when is_deferrable is 'NO'; otherwise it is initially deferred
        // or initially immediate according to initially_deferred.
        return query(select("pk.table_catalog PKTABLE_CAT; pk.table_schema PKTABLE_SCHEM; pk.table_name PKTABLE_NAME; "
                + "pk.column_name PKCOLUMN_NAME; k.table_catalog FKTABLE_CAT; k.table_schema FKTABLE_SCHEM; "
                + "k.table_name FKTABLE_NAME; k.column_name FKCOLUMN_NAME; CAST(k.ordinal_position AS SMALLINT) KEY_SEQ; "
                + rule("rc.update_rule") + " UPDATE_RULE; " + rule("rc.delete_rule") + " DELETE_RULE; "
                + "rc.constraint_name FK_NAME; rc.unique_constraint_name PK_NAME; "
                + "CAST(CASE WHEN tc.is_deferrable = 'NO' THEN " + importedKeyNotDeferrable
                + " WHEN tc.initially_deferred = 'YES' THEN " + importedKeyInitiallyDeferred + " ELSE "
                + importedKeyInitiallyImmediate + " END AS SMALLINT) DEFERRABILITY") + KEYS
                + " JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS rc ON rc.constraint_catalog = tc.constraint_catalog"
                + " AND rc.constraint_schema = tc.constraint_schema AND rc.constraint_name = tc.constraint_name"
                + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE pk ON pk.constraint_catalog = rc.unique_constraint_catalog"
                + " AND pk.constraint_schema = rc.unique_constraint_schema AND pk.constraint_name = rc.unique_constraint_name"
                + " AND pk.ordinal_position = k.position_in_unique_constraint",
                new String[] {eq("pk.table_catalog"), eq("pk.table_schema"), eq("pk.table_name"),
                        eq("k.table_catalog"), eq("k.table_schema"), eq("k.table_name")},
                new Object[] {pkCatalog, pkSchema, pkTable, fkCatalog, fkSchema, fkTable}, orderBy);
    }

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
            throws SQLException {
        return routines(false, catalog, schemaPattern, procedureNamePattern);
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
            throws SQLException {
        return routines(true, catalog, schemaPattern, functionNamePattern);
    }

    /**
     * getProcedures lists every routine, getFunctions the functions; the columns differ as JDBC
     * lists them.
     */
    private ResultSet routines(boolean function, String catalog, String schemaPattern, String namePattern)
            throws SQLException {
        // p prefixes the catalog, schema and name columns. The procedure and function lists
        // therefore differ only where the JDBC column lists do.
        String p = function ? "FUNCTION" : "PROCEDURE";
        // Procedures get three RESERVED columns and a PROCEDURE_TYPE derived from routine_type:
        // 'FUNCTION' maps to procedureReturnsResult, 'PROCEDURE' to procedureNoResult, and
        // anything else to unknown. Every function row gets functionResultUnknown. For functions
        // the statement carries its own WHERE, so query joins the name filters with AND.
        return query(select("r.routine_catalog " + p + "_CAT; r.routine_schema " + p + "_SCHEM; r.routine_name "
                + p + "_NAME; " + (function ? "" : NULL_STR + " RESERVED1; " + NULL_STR + " RESERVED2; "
                + NULL_STR + " RESERVED3; ") + NULL_STR + " REMARKS; "
                + (function ? "CAST(" + functionResultUnknown + " AS SMALLINT) FUNCTION_TYPE; "
                : "CAST(CASE r.routine_type WHEN 'FUNCTION' THEN " + procedureReturnsResult
                + " WHEN 'PROCEDURE' THEN " + procedureNoResult + " ELSE " + procedureResultUnknown
                + " END AS SMALLINT) PROCEDURE_TYPE; ") + "r.specific_name SPECIFIC_NAME")
                + " FROM INFORMATION_SCHEMA.ROUTINES r" + (function ? " WHERE r.routine_type = 'FUNCTION'" : ""),
                new String[] {eq("r.routine_catalog"), like("r.routine_schema"), like("r.routine_name")},
                new Object[] {catalog, schemaPattern, namePattern},
                p + "_CAT, " + p + "_SCHEM, " + p + "_NAME, SPECIFIC_NAME");
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
            String columnNamePattern) throws SQLException {
        return routineColumns(false, catalog, schemaPattern, procedureNamePattern, columnNamePattern);
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern,
            String columnNamePattern) throws SQLException {
        return routineColumns(true, catalog, schemaPattern, functionNamePattern, columnNamePattern);
    }

    /**
     * The parameters of routines (return values are not in INFORMATION_SCHEMA.PARAMETERS).
     */
    private ResultSet routineColumns(boolean function, String catalog, String schemaPattern, String namePattern,
            String columnNamePattern) throws SQLException {
        // Same prefix rule as in routines, applied to the parameter columns.
        String p = function ? "FUNCTION" : "PROCEDURE";
        // Parameters join their routine on the specific name, which tells overloaded routines
        // apart. COLUMN_TYPE maps the mode, with OUT taking the function or procedure constant.
        // NULLABLE is always procedureNullableUnknown and IS_NULLABLE is the empty string. Only
        // procedures add COLUMN_DEF and the two SQL_* columns. Within each routine, rows follow
        // ORDINAL_POSITION.
        return query(select("r.routine_catalog " + p + "_CAT; r.routine_schema " + p + "_SCHEM; r.routine_name "
                + p + "_NAME; p.parameter_name COLUMN_NAME; CAST(CASE p.parameter_mode WHEN 'IN' THEN "
                + procedureColumnIn + " WHEN 'INOUT' THEN " + procedureColumnInOut + " WHEN 'OUT' THEN "
                + (function ? functionColumnOut : procedureColumnOut) + " ELSE " + procedureColumnUnknown
                + " END AS SMALLINT) COLUMN_TYPE; " + typeCase("p.data_type", false) + " DATA_TYPE; "
                + "p.data_type TYPE_NAME; " + columnSize("p") + " PRECISION; p.character_octet_length LENGTH; "
                + "CAST(p.numeric_scale AS SMALLINT) SCALE; CAST(p.numeric_precision_radix AS SMALLINT) RADIX; "
                + "CAST(" + procedureNullableUnknown + " AS SMALLINT) NULLABLE; " + NULL_STR + " REMARKS; "
                + (function ? "" : "p.parameter_default COLUMN_DEF; " + NULL_INT + " SQL_DATA_TYPE; "
                + NULL_INT + " SQL_DATETIME_SUB; ") + "p.character_octet_length CHAR_OCTET_LENGTH; "
                + "p.ordinal_position ORDINAL_POSITION; CAST('' AS VARCHAR(3)) IS_NULLABLE; r.specific_name SPECIFIC_NAME")
                + " FROM INFORMATION_SCHEMA.ROUTINES r JOIN INFORMATION_SCHEMA.PARAMETERS p"
                + " ON p.specific_catalog = r.specific_catalog AND p.specific_schema = r.specific_schema"
                + " AND p.specific_name = r.specific_name" + (function ? " WHERE r.routine_type = 'FUNCTION'" : ""),
                new String[] {eq("r.routine_catalog"), like("r.routine_schema"), like("r.routine_name"),
                        like("p.parameter_name")},
                new Object[] {catalog, schemaPattern, namePattern, columnNamePattern},
                p + "_CAT, " + p + "_SCHEM, " + p + "_NAME, SPECIFIC_NAME, ORDINAL_POSITION");
    }

    /**
     * The driver's own types: names as DmdbDataTypeMetaData gives them, DATA_TYPE and PRECISION
     * from DmdbType, the other answers as DmdbResultSetMetaData gives them for such a column.
     * Interval types are left out (their names carry a precision).
     */
    public ResultSet getTypeInfo() throws SQLException {
        // meta is consulted only through signed, which decides NUM_PREC_RADIX.
        DmdbDataTypeMetaData meta = new DmdbDataTypeMetaData();
        // One row per name in DRIVER_TYPES, in that array's order. Nothing is asked of the server.
        Vector rows = new Vector(DRIVER_TYPES.length / 2);
        for (int i = 0; i < DRIVER_TYPES.length; i += 2) {
            String name = (String) DRIVER_TYPES[i];
            int t = jdbcType(name);
            // The class flags are read from the JDBC code, not the name, so any two names that map
            // to the same code get the same answers.
            boolean chars = t == Types.CHAR || t == Types.VARCHAR || t == Types.LONGVARCHAR;
            boolean binary = t == Types.BINARY || t == Types.VARBINARY || t == Types.LONGVARBINARY || t == Types.BLOB;
            // CLOB and the date and time types are quoted as well, though only the chars types are
            // marked case sensitive.
            boolean quoted = chars || t == Types.CLOB || t == Types.DATE || t == Types.TIME || t == Types.TIMESTAMP;
            boolean floating = t == Types.REAL || t == Types.FLOAT || t == Types.DOUBLE;
            String params = null;
            // Only the fixed and variable character and binary types take a length, and the
            // decimal types take precision and scale. All other types have null CREATE_PARAMS.
            if (t == Types.CHAR || t == Types.VARCHAR || t == Types.BINARY || t == Types.VARBINARY) {
                params = "length";
            } else if (t == Types.DECIMAL || t == Types.NUMERIC) {
                params = "precision,scale";
            }
            // Binary and long text types are not searchable. The order of tests matters:
            // LONGVARCHAR is also chars, but the first test wins and gives typePredNone. Other
            // character types allow LIKE (typeSearchable); everything else allows comparisons only
            // (typePredBasic).
            int searchable = binary || t == Types.LONGVARCHAR || t == Types.CLOB ? typePredNone
                    : chars ? typeSearchable : typePredBasic;
            // Values line up one for one with the names and letters below. For example, VARCHAR
            // gives a single quote as prefix and suffix, CREATE_PARAMS "length", CASE_SENSITIVE
            // true and SEARCHABLE typeSearchable. A binary type gives the prefix "0x" with no
            // suffix. TIME and TIMESTAMP have a maximum scale of 6, other types 0. NUM_PREC_RADIX
            // is 2 for signed floating types, 10 for other signed types, and NULL where
            // meta.signed is false.
            rows.add(new Object[] {name, t, DmdbType.CPrecToJdbcPrec(t, 0),
                    quoted ? "'" : binary ? "0x" : null, quoted ? "'" : null, params, typeNullable,
                    chars, searchable, false, false, false, null, 0,
                    t == Types.TIME || t == Types.TIMESTAMP ? 6 : 0, null, null,
                    meta.signed(t) ? (floating ? 2 : 10) : null});
        }
        // Eighteen names and eighteen letters, in matching order. NULLABLE, SEARCHABLE and both
        // scale columns are 'S', so their Integer values are written as shorts.
        return local("TYPE_NAME DATA_TYPE PRECISION LITERAL_PREFIX LITERAL_SUFFIX CREATE_PARAMS NULLABLE "
                + "CASE_SENSITIVE SEARCHABLE UNSIGNED_ATTRIBUTE FIXED_PREC_SCALE AUTO_INCREMENT LOCAL_TYPE_NAME "
                + "MINIMUM_SCALE MAXIMUM_SCALE SQL_DATA_TYPE SQL_DATETIME_SUB NUM_PREC_RADIX",
                "VIIVVVSBSBBBVSSIII", rows);
    }

    // ---------------------------------------------------------------- objects the server does not keep

    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        // No argument is used; any table gives an empty result with JDBC's columns.
        return empty("SCOPE COLUMN_NAME DATA_TYPE TYPE_NAME COLUMN_SIZE BUFFER_LENGTH DECIMAL_DIGITS PSEUDO_COLUMN",
                "SVIVIISS");
    }

    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types)
            throws SQLException {
        // Every argument, including types, is ignored, so the result never has rows.
        return empty("TYPE_CAT TYPE_SCHEM TYPE_NAME CLASS_NAME DATA_TYPE REMARKS BASE_TYPE", "VVVVIVS");
    }

    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern)
            throws SQLException {
        // Arguments are ignored and no rows are returned, only the JDBC column layout.
        return empty("TYPE_CAT TYPE_SCHEM TYPE_NAME SUPERTYPE_CAT SUPERTYPE_SCHEM SUPERTYPE_NAME", "VVVVVV");
    }

    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern)
            throws SQLException {
        // Arguments are ignored; the result has the four JDBC columns and no rows.
        return empty("TABLE_CAT TABLE_SCHEM TABLE_NAME SUPERTABLE_NAME", "VVVV");
    }

    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern,
            String attributeNamePattern) throws SQLException {
        // Arguments are ignored. The letters give the JDBC column types of each of the 21
        // attribute columns, with no rows.
        return empty("TYPE_CAT TYPE_SCHEM TYPE_NAME ATTR_NAME DATA_TYPE ATTR_TYPE_NAME ATTR_SIZE DECIMAL_DIGITS "
                + "NUM_PREC_RADIX NULLABLE REMARKS ATTR_DEF SQL_DATA_TYPE SQL_DATETIME_SUB CHAR_OCTET_LENGTH "
                + "ORDINAL_POSITION IS_NULLABLE SCOPE_CATALOG SCOPE_SCHEMA SCOPE_TABLE SOURCE_DATA_TYPE",
                "VVVVIVIIIIVVIIIIVVVVS");
    }

    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
            String columnNamePattern) throws SQLException {
        // Arguments are ignored; an empty result with the twelve JDBC columns is returned.
        return empty("TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME DATA_TYPE COLUMN_SIZE DECIMAL_DIGITS "
                + "NUM_PREC_RADIX COLUMN_USAGE REMARKS CHAR_OCTET_LENGTH IS_NULLABLE", "VVVVIIIIVVIV");
    }

    public ResultSet getClientInfoProperties() throws SQLException {
        // No client info properties are listed, so the result has its four columns and no rows.
        return empty("NAME MAX_LEN DEFAULT_VALUE DESCRIPTION", "VIVV");
    }

    // ---------------------------------------------------------------- JDBC 4

    public RowIdLifetime getRowIdLifetime() throws SQLException {
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        return true;
    }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        return false;
    }

    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return true;
    }

    //NA
    public <T> T unwrap(Class<T> iface) throws SQLException {
        DBError.throwUnsupportedFeatureSqlException();
        return null;
    }

    //NA
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        DBError.throwUnsupportedFeatureSqlException();
        return false;
    }
}
