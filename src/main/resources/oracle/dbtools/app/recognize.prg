-- Fragments of SQL text by role. SqlRecognizer reads each quoted predicate "X" through its attribute X.

"columnSelect": [columnSelect) select_term;
"tableFrom": [tableFrom) query_table_expression & [ref) table_reference & tableFrom <= ref
   & !([inner) query_table_expression & tableFrom < inner & inner <= ref);
"predicateWhere": [predicateWhere) condition & [where) where_clause & predicateWhere^ = where;
"orderBy": [orderBy) order_item;
"groupBy": [groupBy) expr & [list) expr_list & [group) group_by_clause & list^ = group & groupBy <= list
   & !([between) expr & groupBy < between & between < list);
"sql_statement": [sql_statement) sql_statement;
"assignedBind": [assignedBind) bind_var & [into) into_list & assignedBind < into
   | [assignedBind) bind_var & [assignment) assignment_stmt & assignedBind^ = assignment & [assignedBind = [assignment;
"matchRecognizeProblematicSymbols": [matchRecognizeProblematicSymbols) bind_var & [mark) '?' & mark = matchRecognizeProblematicSymbols;
"withClause": [withClause) with_clause;
"role": [role) role;
"user": [user) user;
"return": [return) return;
"pwd": [pwd) pwd;

-- callbacks of SqlRecognizer
allTables: "tableFrom" -> ;
objects: [qualified) object_name & [object_name) identifier & object_name) = qualified) & [object_type) object_type & object_type^ = qualified^
   | [object_type) 'FUNCTION' & [qualified) designator & [object_name) identifier & object_name) = qualified) & object_type^ = qualified^
   | [object_type) 'PROCEDURE' & [qualified) decl_id & [object_name) identifier & object_name) = qualified) & object_type^ = qualified^
   | [object_type) 'PACKAGE' & [object_name) identifier & object_type^ = object_name^ & [object_name = object_type)
   -> ;
references: [type) type | [type) constrained_type | [type) unconstrained_type_wo_national -> ;
