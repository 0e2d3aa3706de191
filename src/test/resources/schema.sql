create table person (id bigint primary key, name varchar(50), sex int, dept_id bigint, title_id bigint, role_ids varchar(50), city_id bigint);
create table sex (id int primary key, name varchar(50));
create table dept (id bigint primary key, name varchar(50), code varchar(50));
create table title (id bigint, dept_id bigint, name varchar(50));
create table role (id bigint primary key, name varchar(50));
create table city (id bigint primary key, name varchar(50));
