package oracle.dbtools.plugin.api.pagination;

/**
 * The kinds of paging: none, or pages addressed by the offset of their first item.
 */
public enum PaginationStrategy {
    NONE, ITEM_OFFSET
}
