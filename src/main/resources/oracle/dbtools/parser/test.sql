-- lexer check: literals, comments and numbers
select e.last_name, 'it''s', n'national', 'alt' as q1, "Quoted Id", 42, 3.14, 1e10, 2.5f, 7d, 10K
from hr.employees e -- trailing comment, with 'quote' inside
where e.salary >= 1000 and e.commission_pct <> 0.5 and e.id# = :id
  and e.hire_date < date '2020-01-01' || '-' -- minus sign above
;
begin
   x := -1 - -2; -- subtraction of a negative
   dbms_output.put_line('done: ' || x);
end;
/
