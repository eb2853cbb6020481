create table products (prod_id varchar(10) not null, name varchar(20), category varchar(20), note varchar(10));
insert into products (prod_id, name, category) values ('P1','Apple','Fruit'), ('P2','Pear','Fruit'), ('P3','Kale','Veg'), ('P4','Leek','Veg'), ('P5','Plum','Fruit'), ('P6','Corn','Veg');
create table product_codes (code varchar(10));
insert into product_codes values ('P1'), ('P2'), ('P3'), ('P4'), ('P5'), ('P6');
create table customers (cust_id varchar(10), cname varchar(20));
insert into customers values ('C1','Ann'), ('C2','Bob'), ('C3','Cy');
create table sales (prod_id varchar(10), cust_id varchar(10), amount decimal(10,2));
insert into sales values ('P1','C1',3), ('P1','C2',4), ('P2','C1',5), ('P3','C3',6), ('P4','C2',7), ('P5','C1',8), ('P6','C3',9), ('P2','C2',2), ('P3','C1',1), ('P1','C3',10);
create table sales_copy (prod_id varchar(10), cust_id varchar(10), amount decimal(10,2))
