package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;

/**
 * One handler row of a published service: its module, template and handler ids, method, source type, paging and
 * the head of its source.
 */
final class ServiceRow {
    final Number moduleId;
    final Number templateId;
    final Number handlerId;
    final String method;
    final String sourceType;
    final PaginationMetadata pagination;
    final String sourceHead;

    ServiceRow(final Number moduleId, final Number templateId, final Number handlerId, final String method,
            final String sourceType, final PaginationMetadata pagination, final String sourceHead) {
        this.moduleId = moduleId;
        this.templateId = templateId;
        this.handlerId = handlerId;
        this.method = method;
        this.sourceType = sourceType;
        this.pagination = pagination;
        this.sourceHead = sourceHead;
    }
}
