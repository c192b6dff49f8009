/*
 * Immutable page result that copies the page number and size out of the request parameters, so the
 * answer echoes what was asked beside the data and total.
 */
package de.solretec.teamversion.edge.data.repository.couchbase.common;

import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * One page of a search as the client reads it.
 */
@Getter
public class Paginator {

    private final List<Map<String, Object>> data;
    private final int currentPage;
    private final int pageSize;
    private final int total;

    public Paginator(List<Map<String, Object>> data, PaginatorParams params, int total) {
        this.data = data;
        this.currentPage = params.getPage();
        this.pageSize = params.getSize();
        this.total = total;
    }
}
