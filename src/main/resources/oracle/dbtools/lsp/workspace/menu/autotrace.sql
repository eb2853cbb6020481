-- The execution plan of the last statement run in this session (real database server only).
select plan_table_output from table(dbms_xplan.display_cursor(null, null, 'TYPICAL'));
