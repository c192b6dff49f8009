package de.solretec.teamversion.edge.data.repository.couchbase.common;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What page of a search to find: the page (counted from 1) and its size, the search filter and
 * the fields it looks in, the fields to select and the sort order. A positive total is trusted
 * instead of counting again.
 */
@Data
public class PaginatorParams {

    private int page = 1;
    private int size;
    private Integer total;
    private String filter;
    private List<String> filterableFields = new ArrayList<>();
    private List<String> selectableFields = new ArrayList<>();
    private List<SortEntry> sortEntries = new ArrayList<>();
    private Direction direction = Direction.ASC;

    public enum Direction {
        ASC, DESC
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SortEntry {

        private String sort;
        private Direction direction = Direction.ASC;
    }
}
