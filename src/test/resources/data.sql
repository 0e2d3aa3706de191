insert into sex values (1, 'male'), (2, 'female');
insert into dept values (1, 'Sales', 'S01'), (2, 'Research', 'R01');
insert into title values (1, 1, 'Sales manager'), (1, 2, 'Research lead'), (2, 2, 'Engineer');
insert into role values (1, 'admin'), (2, 'editor'), (3, 'viewer');
insert into city values (1, 'Hangzhou'), (2, 'Beijing');
insert into person values (1, 'Alice', 2, 1, 1, '1,2', 1), (2, 'Bob', 1, 2, 1, '3', 2), (3, 'Anna', 1, 9, 2, '2,3', 1);
