/*
 * Checks SqlRecognizer on one shared query and a few small statements. The static extractors
 * return select columns, tables, predicates, grouping, ordering, split statements, assigned binds,
 * the WITH span, a role name and RETURNING positions. Instances report the objects a DDL statement
 * declares and the types it references, and password masking is tested on connect and user
 * statements.
 */
package oracle.dbtools.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.util.Pair;

class SqlRecognizerTest {
    /**
     * The query has a table alias, an AS alias, a bare alias, a bind variable and an order by
     * column position.
     */
    static final String query = "select e.empno, ename as name, sal * 2 doubled from emp e, dept"
            + " where e.deptno = dept.deptno and sal > :min group by ename, sal order by 1, ename desc";

    @Test
    void fragmentsOfAQuery() {
        assertEquals(List.of("e.empno", "ename as name", "sal * 2 doubled"), SqlRecognizer.getColumns(query));
        assertEquals(List.of("emp", "dept"), SqlRecognizer.getTables(query));
        assertEquals(List.of("emp", "dept"), SqlRecognizer.getAllTables(query));
        // The schema prefix hr is dropped from the table names.
        assertEquals(List.of("jobs", "employees"), SqlRecognizer.getAllTables("select * from hr.jobs, hr.employees"));
        assertEquals(List.of("e.deptno = dept.deptno and sal > :min"), SqlRecognizer.getPredicates(query));
        assertEquals(List.of("ename", "sal"), SqlRecognizer.getGroupBy(query));
        assertEquals(List.of("1", "ename desc"), SqlRecognizer.getOrderBy(query));
        // Enclosing braces are stripped, and each statement keeps its semicolon.
        assertEquals(List.of("create table t (a number);", "select 2 from dual;"),
                SqlRecognizer.getStatements("{create table t (a number); select 2 from dual;}"));
        assertEquals(List.of("select 1 from dual;", "select 2 from dual;"),
                SqlRecognizer.getStatements("select 1 from dual; select 2 from dual;"));
        // Only binds that receive a value are listed: :x through := and :y through INTO, but not
        // :z, which is only read.
        assertEquals(List.of(":x", ":y"), SqlRecognizer.getAssignedBinds("begin :x := :z; select a into :y from t; end;"));
        Pair<Integer, Integer> with = SqlRecognizer.getWithClauseSpan("with w as (select 1 from dual) select * from w");
        assertEquals(0, with.first());
        // "with w as (select 1 from dual)" is 30 characters long, so the span runs from 0 up to
        // just past the closing parenthesis.
        assertEquals(30, with.second());
        // 9 is the offset of the role name: "set role " takes up characters 0 to 8.
        assertEquals(Map.of(9, "admin"), SqlRecognizer.getUserOrRole("set role admin"));
        // 19 is the offset of the RETURNING keyword in the statement.
        assertArrayEquals(new int[] { 19 }, SqlRecognizer.getReturns("update t set a = 1 returning a into :x"));
    }

    @Test
    void columnAliases() {
        // Each key is the alias, or the column text when there is no alias; the aliased expression
        // sal * 2 is not in the expected map.
        assertEquals(Map.of("e.empno", "e.empno", "name", "ename"), SqlRecognizer.getColumnMap(query));
    }

    @Test
    void declaredObjectsAndReferencedTypes() {
        SqlRecognizer table = new SqlRecognizer("create table emp (id number, name varchar2(20), addr address_t)");
        assertEquals(List.of("emp"), table.getObjectNames());
        assertEquals("table", table.getObjectType("emp"));
        // A schema-qualified name is reported without its schema.
        assertEquals(List.of("jobs"), new SqlRecognizer("create table hr.jobs (id number)").getObjectNames());
        assertEquals(List.of("address_t"), table.getReferencedTypes());
        SqlRecognizer procedure = new SqlRecognizer("{create procedure P(a in my_type) is begin null; end;}");
        // The procedure is declared as P and still found under lowercase p.
        assertEquals("procedure", procedure.getObjectType("p"));
        assertEquals(List.of("my_type"), procedure.getReferencedTypes());
    }

    @Test
    void passwordsMasked() {
        // Each password character becomes one asterisk, so the length is kept, and any text after
        // @ or a following keyword stays as written.
        assertEquals("create user scott identified by *****", SqlRecognizer.reductPwd("create user scott identified by tiger"));
        assertEquals("connect scott/******@orcl", SqlRecognizer.reductPwd("connect scott/secret@orcl"));
        assertEquals("connect scott/*****", SqlRecognizer.reductPwd("connect scott/tiger"));
        assertEquals("connect hr/********@localhost:1521/orcl", SqlRecognizer.reductPwd("connect hr/Secret_1@localhost:1521/orcl"));
        assertEquals("create user bob identified by ****** default tablespace users",
                SqlRecognizer.reductPwd("create user bob identified by s3cret default tablespace users"));
        assertEquals("alter user bob identified by ****** account unlock",
                SqlRecognizer.reductPwd("alter user bob identified by NewPw1 account unlock"));
    }
}
