/*
 * Checks the result sets of DatabaseMetaData against objects that each test creates in the public
 * schema, comparing both their column labels, in JDBC order, and selected rows. Tests that create
 * objects first drop leftovers with quietly, then build the objects, and drop them again in a
 * finally block so the next run starts clean. The labels and rows helpers turn a result set into
 * strings that compare directly with expected lists. Because rows closes the set it reads, each
 * set can be read only once. The last test also shows that a metadata object stops working once
 * its connection is closed.
 */
package dmdb.jdbc;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DatabaseMetaDataTest extends ServerTestBase {

    /** Drops objects left over by an earlier run, ignoring failures. */
    private static void quietly(Statement st, String... sql) {
        // Each statement runs on its own, so a drop that fails because the object is absent does
        // not stop the ones after it.
        for (String s : sql) {
            try {
                st.execute(s);
            } catch (SQLException e) {
            }
        }
    }

    /** The result set's column labels, space separated. */
    private static String labels(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            // Column indexes are 1-based in JDBC; no separator goes before the first label.
            sb.append(i == 1 ? "" : " ").append(md.getColumnLabel(i));
        }
        return sb.toString();
    }

    /** Each row as the given columns joined by "|", then the set closed. */
    private static List<String> rows(ResultSet rs, String... columns) throws SQLException {
        List<String> out = new ArrayList<>();
        while (rs.next()) {
            StringBuilder sb = new StringBuilder();
            for (String c : columns) {
                // Every column is read with getString so numbers compare as text, and a null value
                // is appended as the word null, as in "name|20|null|0|NO".
                sb.append(sb.length() == 0 ? "" : "|").append(rs.getString(c));
            }
            out.add(sb.toString());
        }
        rs.close();
        return out;
    }

    @Test
    void serverVersionSplitsIntoMajorAndMinor() throws Exception {
        try (Connection conn = connect()) {
            DatabaseMetaData md = conn.getMetaData();
            // Major and minor joined by a dot must rebuild the product version; for example, 12
            // and 5 must give the string "12.5".
            assertEquals(md.getDatabaseProductVersion(), md.getDatabaseMajorVersion() + "." + md.getDatabaseMinorVersion());
        }
    }

    @Test
    void tablesViewsColumnsAndKeys() throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            // Dependents are dropped first: the view reads md_p and md_c's foreign key references
            // md_p, so md_p can only go last.
            quietly(st, "drop view md_v", "drop table md_c", "drop table md_p");
            st.execute("create table md_p (id int, code char(2), name varchar(20) not null, amount numeric(10,2),"
                    + " primary key (id, code))");
            st.execute("create table md_c (cid int primary key, pid int, pcode char(2),"
                    + " foreign key (pid, pcode) references md_p on delete cascade)");
            st.execute("create view md_v as select id from md_p");
            try {
                DatabaseMetaData md = conn.getMetaData();
                // Null catalog and schema narrow nothing, and md_% matches all three objects,
                // which come back sorted by type and then by name.
                ResultSet rs = md.getTables(null, null, "md_%", null);
                assertEquals("TABLE_CAT TABLE_SCHEM TABLE_NAME TABLE_TYPE REMARKS TYPE_CAT TYPE_SCHEM TYPE_NAME "
                        + "SELF_REFERENCING_COL_NAME REF_GENERATION", labels(rs));
                assertEquals(asList("dmdb|public|md_c|TABLE", "dmdb|public|md_p|TABLE", "dmdb|public|md_v|VIEW"),
                        rows(rs, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE"));
                // The type filter {"VIEW"} drops both tables and leaves only the view.
                assertEquals(asList("md_v"), rows(md.getTables(DATABASE, "public", "md_%", new String[] {"VIEW"}),
                        "TABLE_NAME"));

                rs = md.getColumns(null, null, "md_p", null);
                assertEquals("TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME DATA_TYPE TYPE_NAME COLUMN_SIZE "
                        + "BUFFER_LENGTH DECIMAL_DIGITS NUM_PREC_RADIX NULLABLE REMARKS COLUMN_DEF SQL_DATA_TYPE "
                        + "SQL_DATETIME_SUB CHAR_OCTET_LENGTH ORDINAL_POSITION IS_NULLABLE SCOPE_CATALOG SCOPE_SCHEMA "
                        + "SCOPE_TABLE SOURCE_DATA_TYPE IS_AUTOINCREMENT IS_GENERATEDCOLUMN", labels(rs));
                // DATA_TYPE holds java.sql.Types codes: 4 INTEGER, 1 CHAR, 12 VARCHAR, 2 NUMERIC,
                // and ORDINAL_POSITION follows the create order.
                assertEquals(asList("id|4|1", "code|1|2", "name|12|3", "amount|2|4"),
                        rows(rs, "COLUMN_NAME", "DATA_TYPE", "ORDINAL_POSITION"));
                // The column pattern %a% keeps only name and amount. NULLABLE 0 is columnNoNulls
                // for the not-null name column. DECIMAL_DIGITS is null for the varchar column and
                // 2 for numeric(10,2).
                assertEquals(asList("name|20|null|0|NO", "amount|10|2|1|YES"), rows(md.getColumns(null, null, "md_p",
                        "%a%"), "COLUMN_NAME", "COLUMN_SIZE", "DECIMAL_DIGITS", "NULLABLE", "IS_NULLABLE"));

                rs = md.getPrimaryKeys(null, null, "md_p");
                assertEquals("TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME KEY_SEQ PK_NAME", labels(rs));
                // Rows are sorted by column name, so code (KEY_SEQ 2) comes before id (KEY_SEQ 1);
                // KEY_SEQ keeps the order given in primary key (id, code).
                assertEquals(asList("code|2", "id|1"), rows(rs, "COLUMN_NAME", "KEY_SEQ"));

                String fk = "PKTABLE_CAT PKTABLE_SCHEM PKTABLE_NAME PKCOLUMN_NAME FKTABLE_CAT FKTABLE_SCHEM "
                        + "FKTABLE_NAME FKCOLUMN_NAME KEY_SEQ UPDATE_RULE DELETE_RULE FK_NAME PK_NAME DEFERRABILITY";
                // The rule numbers are DatabaseMetaData constants: 3 is importedKeyNoAction, 0 is
                // importedKeyCascade (from on delete cascade), and 7 is importedKeyNotDeferrable.
                List<String> expected = asList("md_p|id|md_c|pid|1|3|0|7", "md_p|code|md_c|pcode|2|3|0|7");
                String[] cols = {"PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ",
                        "UPDATE_RULE", "DELETE_RULE", "DEFERRABILITY"};
                // The imported, exported and cross-reference calls describe the same two-column
                // key from its two ends, so all three must give identical labels and rows.
                for (ResultSet keys : new ResultSet[] {md.getImportedKeys(null, null, "md_c"),
                        md.getExportedKeys(null, "public", "md_p"),
                        md.getCrossReference(DATABASE, "public", "md_p", null, null, "md_c")}) {
                    assertEquals(fk, labels(keys));
                    assertEquals(expected, rows(keys, cols));
                }
                // both sides narrow: no key runs from md_c to md_p
                assertEquals(asList(), rows(md.getCrossReference(null, null, "md_c", null, null, "md_p"), cols));
            } finally {
                // Same dependent-first order as the drops at the start, needed here because these
                // drops are not wrapped and a failure would throw.
                st.execute("drop view md_v");
                st.execute("drop table md_c");
                st.execute("drop table md_p");
            }
        }
    }

    @Test
    void proceduresAndTheirColumns() throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            quietly(st, "drop procedure md_proc", "drop function md_fn");
            st.execute("create procedure md_proc(in a int, inout b varchar) language plpgsql"
                    + " as $$ begin b := b || a; end $$");
            st.execute("create function md_fn(x int) returns int language sql as $$ select x $$");
            try {
                DatabaseMetaData md = conn.getMetaData();
                // The escaped underscore matches only a literal _, so the pattern means md_
                // followed by anything.
                ResultSet rs = md.getProcedures(null, "public", "md\\_%");
                assertEquals("PROCEDURE_CAT PROCEDURE_SCHEM PROCEDURE_NAME RESERVED1 RESERVED2 RESERVED3 REMARKS "
                        + "PROCEDURE_TYPE SPECIFIC_NAME", labels(rs));
                // A function is reported as procedureReturnsResult and a procedure as
                // procedureNoResult; sorting by name puts md_fn first.
                assertEquals(asList("md_fn|" + DatabaseMetaData.procedureReturnsResult,
                        "md_proc|" + DatabaseMetaData.procedureNoResult), rows(rs, "PROCEDURE_NAME", "PROCEDURE_TYPE"));

                rs = md.getProcedureColumns(null, null, "md_proc", null);
                assertEquals("PROCEDURE_CAT PROCEDURE_SCHEM PROCEDURE_NAME COLUMN_NAME COLUMN_TYPE DATA_TYPE "
                        + "TYPE_NAME PRECISION LENGTH SCALE RADIX NULLABLE REMARKS COLUMN_DEF SQL_DATA_TYPE "
                        + "SQL_DATETIME_SUB CHAR_OCTET_LENGTH ORDINAL_POSITION IS_NULLABLE SPECIFIC_NAME", labels(rs));
                // Parameter modes map to COLUMN_TYPE: in a becomes procedureColumnIn with INTEGER
                // (4), and inout b becomes procedureColumnInOut with VARCHAR (12).
                assertEquals(asList("a|" + DatabaseMetaData.procedureColumnIn + "|4",
                        "b|" + DatabaseMetaData.procedureColumnInOut + "|12"),
                        rows(rs, "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE"));
            } finally {
                st.execute("drop procedure md_proc");
                st.execute("drop function md_fn");
            }
        }
    }

    @Test
    void schemasCatalogsTableTypesAndPrivileges() throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            quietly(st, "drop table md_g");
            st.execute("create table md_g (a int)");
            try {
                DatabaseMetaData md = conn.getMetaData();
                ResultSet rs = md.getSchemas();
                assertEquals("TABLE_SCHEM TABLE_CATALOG", labels(rs));
                // Other schemas may exist, so the test only requires the public row, paired with
                // the catalog dmdb.
                assertTrue(rows(rs, "TABLE_SCHEM", "TABLE_CATALOG").contains("public|dmdb"));
                assertEquals(asList("public"), rows(md.getSchemas(DATABASE, "pub%"), "TABLE_SCHEM"));
                // Exactly one catalog is listed: the database of this connection.
                assertEquals(asList(DATABASE), rows(md.getCatalogs(), "TABLE_CAT"));
                assertTrue(rows(md.getTableTypes(), "TABLE_TYPE").containsAll(asList("TABLE", "VIEW")));

                rs = md.getTablePrivileges(null, null, "md_g");
                assertEquals("TABLE_CAT TABLE_SCHEM TABLE_NAME GRANTOR GRANTEE PRIVILEGE IS_GRANTABLE", labels(rs));
                // Other grants may appear as well, so the test only requires that a SELECT grant
                // to dmdb is among the rows.
                assertTrue(rows(rs, "TABLE_NAME", "GRANTEE", "PRIVILEGE").contains("md_g|dmdb|SELECT"));
                // The column privileges on a must be exactly these four rows, sorted by privilege
                // name.
                assertEquals(asList("a|INSERT", "a|REFERENCES", "a|SELECT", "a|UPDATE"),
                        rows(md.getColumnPrivileges(null, "public", "md_g", "a"), "COLUMN_NAME", "PRIVILEGE"));
            } finally {
                st.execute("drop table md_g");
            }
        }
    }

    @Test
    void typeInfoAndEmptyCalls() throws Exception {
        try (Connection conn = connect()) {
            DatabaseMetaData md = conn.getMetaData();
            ResultSet rs = md.getTypeInfo();
            assertEquals("TYPE_NAME DATA_TYPE PRECISION LITERAL_PREFIX LITERAL_SUFFIX CREATE_PARAMS NULLABLE "
                    + "CASE_SENSITIVE SEARCHABLE UNSIGNED_ATTRIBUTE FIXED_PREC_SCALE AUTO_INCREMENT LOCAL_TYPE_NAME "
                    + "MINIMUM_SCALE MAXIMUM_SCALE SQL_DATA_TYPE SQL_DATETIME_SUB NUM_PREC_RADIX", labels(rs));
            List<String> types = new ArrayList<>();
            // Starting at Integer.MIN_VALUE lets the first row pass the ordering check whatever
            // its type code.
            int last = Integer.MIN_VALUE;
            while (rs.next()) {
                assertTrue(rs.getInt("DATA_TYPE") >= last, "ordered by DATA_TYPE");
                last = rs.getInt("DATA_TYPE");
                types.add(rs.getString("TYPE_NAME") + "|" + last);
            }
            // Each name is paired with its Types code, for example "INT|4" or "VARCHAR|12";
            // containsAll accepts further types besides these.
            assertTrue(types.containsAll(asList("INT|" + Types.INTEGER, "VARCHAR|" + Types.VARCHAR,
                    "DECIMAL|" + Types.DECIMAL, "TIMESTAMP|" + Types.TIMESTAMP, "BLOB|" + Types.BLOB)), types.toString());

            rs = md.getUDTs(null, null, "%", null);
            assertEquals("TYPE_CAT TYPE_SCHEM TYPE_NAME CLASS_NAME DATA_TYPE REMARKS BASE_TYPE", labels(rs));
            // No user-defined types exist, so the set carries the labels but no rows.
            assertFalse(rs.next());
        }
    }

    @Test
    void capabilitiesMatchWhatTheDriverDoes() throws Exception {
        try (Connection conn = connect()) {
            DatabaseMetaData md = conn.getMetaData();
            // The metadata defaults must agree with what a fresh connection reports about itself.
            assertEquals(conn.getTransactionIsolation(), md.getDefaultTransactionIsolation());
            assertEquals(conn.getHoldability(), md.getResultSetHoldability());
            // the levels setTransactionIsolation sends to the server (NONE is only recorded)
            for (int level = 0; level <= 8; level++) {
                // Levels 1, 2, 4 and 8 are the Connection constants READ_UNCOMMITTED,
                // READ_COMMITTED, REPEATABLE_READ and SERIALIZABLE; 0 is TRANSACTION_NONE, and 3,
                // 5, 6 and 7 are not levels at all.
                assertEquals(level == 1 || level == 2 || level == 4 || level == 8,
                        md.supportsTransactionIsolationLevel(level));
            }

            // a scroll-sensitive request is downgraded with a warning
            assertFalse(md.supportsResultSetType(ResultSet.TYPE_SCROLL_SENSITIVE));
            Statement scroll = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            assertNotNull(conn.getWarnings());
            // The statement itself then reports the scroll-insensitive type it was given in place
            // of the one requested.
            assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, scroll.getResultSetType());
            scroll.close();
        }
    }

    @Test
    void namePatternsAndTheSamplesCalls() throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            quietly(st, "drop table md_a_b", "drop table md_axb");
            st.execute("create table md_a_b (k int primary key)");
            st.execute("create table md_axb (k int primary key)");
            try {
                DatabaseMetaData md = conn.getMetaData();
                // _ is any one character unless escaped; null narrows nothing; names match as stored
                assertEquals(asList("md_a_b", "md_axb"), rows(md.getTables(null, null, "md_a_b", null), "TABLE_NAME"));
                assertEquals(asList("md_a_b"), rows(md.getTables(null, null, "md\\_a\\_b", null), "TABLE_NAME"));
                assertEquals(asList(), rows(md.getTables(null, null, "MD_A_B", null), "TABLE_NAME"));
                // A catalog other than the connected database yields no tables, even though the
                // name matches.
                assertEquals(asList(), rows(md.getTables("dmdb2", null, "md_a_b", null), "TABLE_NAME"));
                // a table name of a key call is no pattern; names go as parameters
                assertEquals(asList("md_a_b"), rows(md.getPrimaryKeys(null, null, "md_a_b"), "TABLE_NAME"));
                // The quotes and the or-clause are part of the name searched for, so nothing
                // matches.
                assertEquals(asList(), rows(md.getTables(null, null, "md_a_b' or 'x'='x", null), "TABLE_NAME"));

                // TestMetaData: nothing of schema SYSDBA here, the JDBC columns still
                ResultSet rs = md.getImportedKeys("SYSTEM", "SYSDBA", "BB");
                // The empty set still has 14 columns, the same count as the fk label list above.
                assertEquals(14, rs.getMetaData().getColumnCount());
                assertFalse(rs.next());
                // Test4/Test5/Test8: every row read by the column's type, as Test1.showData does
                for (ResultSet all : new ResultSet[] {md.getColumns(null, null, null, null), md.getTypeInfo()}) {
                    ResultSetMetaData rsmd = all.getMetaData();
                    // The value is not checked; the call only has to succeed on a metadata result
                    // set.
                    rsmd.getTableName(1);
                    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                        // showData writes LONGVARCHAR/LONGVARBINARY values to files
                        int t = rsmd.getColumnType(i);
                        // The failure message names the offending column's label and type name.
                        assertTrue(t == Types.VARCHAR || t == Types.INTEGER || t == Types.SMALLINT
                                || t == Types.BOOLEAN, rsmd.getColumnLabel(i) + " " + rsmd.getColumnTypeName(i));
                    }
                    int n = 0;
                    // Every value of every row is read as a string; n counts the rows, and both
                    // sets must have more than 20.
                    for (; all.next(); n++) {
                        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                            all.getString(i);
                        }
                    }
                    assertTrue(n > 20, "rows: " + n);
                    all.close();
                }
            } finally {
                st.execute("drop table md_a_b");
                st.execute("drop table md_axb");
            }
        }
        // Metadata taken from a connection that is closed afterwards must throw on its next query.
        Connection closed = connect();
        DatabaseMetaData md = closed.getMetaData();
        closed.close();
        assertThrows(SQLException.class, () -> md.getTables(null, null, "%", null));
    }
}
