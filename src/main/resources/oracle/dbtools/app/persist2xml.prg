-- Elements of an options file: every element with its tag, and the elements that hold a text value.
tupleNodes: [node) node & [tag) open_tag & tag^ = node -> ;
values: [value) content & [tag) open_tag & tag^ = value^ & [attribute) identifier & attribute^ = tag -> ;
