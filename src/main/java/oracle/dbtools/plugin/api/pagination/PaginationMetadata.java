package oracle.dbtools.plugin.api.pagination;

/**
 * How a resource pages its results: the most items on a page and the kind of paging.
 */
public interface PaginationMetadata {
    long limit();

    PaginationStrategy type();
}
