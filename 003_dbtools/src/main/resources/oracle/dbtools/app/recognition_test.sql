create or replace function total_salary(p_dept in number) return number is
  total number;
begin
  select sum(salary) into total from employees where department_id = p_dept;
  if total is null then
    return 0;
  end if;
  return total;
end;
