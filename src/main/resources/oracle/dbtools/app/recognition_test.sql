create or replace procedure raise_salary(p_emp in number, p_pct in number) is
begin
  if p_pct is null then
    return ;
  end if;
  update employees set salary = salary * (1 + p_pct / 100) where employee_id = p_emp;
end;
