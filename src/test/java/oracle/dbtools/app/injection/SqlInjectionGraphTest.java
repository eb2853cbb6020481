/*
 * Tests SqlInjectionGraph on small PL/SQL procedures. A parameter concatenated into a string run
 * by EXECUTE IMMEDIATE is reported, while a USING bind, a sanitiser call found in the dictionary,
 * an overwrite of the variable, or a constant assigned on every branch stops the flow. With no
 * connection the sanitiser cannot be looked up, so it is recorded as a failure; syntax errors are
 * recorded too. Each injection is a list of DependencyLink that getEditorWarningText turns into
 * one line of text.
 */
package oracle.dbtools.app.injection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;

class SqlInjectionGraphTest {
    static {
        // Sends Derby's error log to target before any emulator is created.
        System.setProperty("derby.stream.error.file", "target/derby.log");
    }

    /**
     * Later tests build variants from this text with replace, so the exact fragments "  execute",
     * "stmt;", "end;" and "drop_it" must stay as written.
     */
    private static final String DROP_IT = "create or replace procedure drop_it(p_name varchar2) is\n"
            + "  stmt varchar2(200);\n"
            + "begin\n"
            + "  stmt := 'drop table ' || p_name;\n"
            + "  execute immediate stmt;\n"
            + "end;\n";

    @Test
    void parameterFlowingIntoExecuteImmediateIsAnInjection() throws Exception {
        // A null connection means no dictionary lookups can be made.
        SqlInjectionGraph graph = new SqlInjectionGraph(DROP_IT, null);
        assertEquals(List.of(), graph.getParsingErrors());
        List<List<DependencyLink>> injections = graph.getInjections();
        assertEquals(1, injections.size());
        assertEquals("SQL injection P_NAME line :1 -> STMT line :4", SqlInjectionGraph.getEditorWarningText(injections.get(0)));

        SqlInjectionGraph bound = new SqlInjectionGraph("create or replace procedure count_it(p_name varchar2) is\n"
                + "  n number;\n"
                + "begin\n"
                + "  execute immediate 'select count(*) from emp where ename = :1' into n using p_name;\n"
                + "end;\n", null);
        assertEquals(List.of(), bound.getParsingErrors());
        // Passing the parameter through USING instead of concatenation yields no injection.
        assertEquals(List.of(), bound.getInjections());
    }

    @Test
    void sanitiserFromTheDictionaryStopsTheFlow() throws Exception {
        try (OracleEmulator driver = new OracleEmulator()) {
            driver.createContainer("INJ");
            try (Connection conn = driver.connect("INJ", "APP"); Statement stmt = conn.createStatement()) {
                // The dictionary views are built as plain tables, with one procedure row for
                // DBMS_ASSERT and two argument rows for SIMPLE_SQL_NAME.
                stmt.executeUpdate("create table all_procedures (owner varchar(128), object_name varchar(128), object_id int, subprogram_id int)");
                stmt.executeUpdate("insert into all_procedures values ('SYS', 'DBMS_ASSERT', 1, 1)");
                stmt.executeUpdate("create table all_arguments (owner varchar(128), package_name varchar(128), object_id int,"
                        + " subprogram_id int, object_name varchar(128), overload varchar(40), argument_name varchar(128), position int,"
                        + " data_type varchar(30), data_length int, in_out varchar(9), type_name varchar(128), type_subname varchar(128),"
                        + " type_link varchar(128), type_object_type varchar(7), pls_type varchar(128), char_length int,"
                        + " char_used varchar(1), defaulted varchar(1))");
                // Position 0 with no argument name is the function's return value, and position 1
                // is its IN argument STR.
                stmt.executeUpdate("insert into all_arguments values ('SYS', 'DBMS_ASSERT', 1, 1, 'SIMPLE_SQL_NAME', null, null, 0,"
                        + " 'VARCHAR2', null, 'OUT', null, null, null, null, 'VARCHAR2', 0, null, 'N')");
                stmt.executeUpdate("insert into all_arguments values ('SYS', 'DBMS_ASSERT', 1, 1, 'SIMPLE_SQL_NAME', null, 'STR', 1,"
                        + " 'VARCHAR2', null, 'IN', null, null, null, null, 'VARCHAR2', 0, null, 'N')");
                SqlInjectionGraph graph = new SqlInjectionGraph("create or replace procedure drop_it(p_name varchar2) is\n"
                        + "begin\n"
                        + "  execute immediate 'drop table ' || dbms_assert.simple_sql_name(p_name);\n"
                        + "end;\n", conn);
                assertEquals(List.of(), graph.getParsingErrors());
                assertEquals(List.of(), graph.getInjections());
            }
        }
    }

    @Test
    void flowSurvivesOneBranchOfAnIfButNotAnOverwrite() throws Exception {
        String branch = "create or replace procedure drop_it(p_mode varchar2, p_name varchar2) is\n"
                + "  stmt varchar2(200);\n"
                + "begin\n"
                + "  if p_mode = 'DROP' then\n"
                + "    stmt := 'drop table ' || p_name;\n"
                + "  else\n"
                + "    stmt := 'truncate table emp';\n"
                + "  end if;\n"
                + "  execute immediate stmt;\n"
                + "end;\n";
        List<List<DependencyLink>> injections = new SqlInjectionGraph(branch, null).getInjections();
        assertEquals(1, injections.size());
        assertEquals("SQL injection P_NAME line :1 -> STMT line :5", SqlInjectionGraph.getEditorWarningText(injections.get(0)));

        // A constant assignment inserted just before the execute replaces what stmt held, so the
        // parameter no longer reaches it.
        String overwritten = DROP_IT.replace("  execute", "  stmt := 'truncate table emp';\n  execute");
        assertEquals(List.of(), new SqlInjectionGraph(overwritten, null).getInjections());
        // Both branches assign constants; using p_name only in the condition does not flow into
        // stmt.
        String bothBranches = DROP_IT.replace("  execute", "  if p_name = 'EMP' then\n    stmt := 'drop table emp';\n"
                + "  else\n    stmt := 'drop table dept';\n  end if;\n  execute");
        assertEquals(List.of(), new SqlInjectionGraph(bothBranches, null).getInjections());
    }

    @Test
    void qualifiedNameGotoAndRaiseAreAnalysed() throws Exception {
        // Renames the procedure to a schema-qualified name and adds a GOTO, a label and an
        // exception handler with RAISE; the single injection must still be found.
        SqlInjectionGraph graph = new SqlInjectionGraph(DROP_IT.replace("drop_it", "app.drop_it")
                .replace("end;", "  goto done;\n  <<done>>\n  null;\nexception\n  when others then\n    raise;\nend;"), null);
        assertEquals(List.of(), graph.getParsingErrors());
        assertEquals(1, graph.getInjections().size());
    }

    @Test
    void failuresAreRecorded() throws Exception {
        // Drops the semicolon after execute immediate stmt, the only place "stmt;" occurs in
        // DROP_IT.
        SqlInjectionGraph syntax = new SqlInjectionGraph(DROP_IT.replace("stmt;", "stmt"), null);
        assertEquals(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_SYNTAX_ERROR,
                syntax.getParsingErrors().get(0).getSafType());

        // without a database the sanitiser's package can't be read
        SqlInjectionGraph unknown = new SqlInjectionGraph("create or replace procedure drop_it(p_name varchar2) is\n"
                + "begin\n"
                + "  execute immediate 'drop table ' || dbms_assert.simple_sql_name(p_name);\n"
                + "end;\n", null);
        // Exactly one failure is recorded, and no injection is reported for the unresolved call.
        assertEquals(1, unknown.getParsingErrors().size());
        assertTrue(unknown.getParsingErrors().get(0).getMessage().contains("DBMS_ASSERT.SIMPLE_SQL_NAME not found in database"));
        assertEquals(List.of(), unknown.getInjections());
    }
}
