/*
 * Provides a Couchbase Lite repository for a single document type, covering lookups, counts,
 * paginated text search with highlighting, saves that stamp timestamps, and soft or hard deletes.
 * Most queries are built the same way: a document_type match, a team_id match when the type is
 * bound to a team, the accumulated default wheres and joins, and then the caller's extra wheres
 * and joins, all AND-combined. Most reads skip documents whose deleted_at is set, while the
 * AlthoughIsDeleted variants and a few others include them. A paginated search runs through
 * getJoinsWheresFilterWheres, getOrderingExpressions, the page query, findTotalCount and
 * optionally highlightFilterableResults, and findPaginatedWithRetry repeats it with a smaller
 * filter cap when the engine reports too deep a nesting. The instance state is dbService,
 * documentType and the default wheres and joins, and the add methods change only queries built
 * after they are called.
 */
package de.solretec.teamversion.edge.data.repository.couchbase.base;

import com.couchbase.lite.Collation;
import com.couchbase.lite.Collection;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Expression;
import com.couchbase.lite.Function;
import com.couchbase.lite.Join;
import com.couchbase.lite.MutableDocument;
import com.couchbase.lite.Ordering;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.ResultSet;
import com.couchbase.lite.SelectResult;
import com.mchange.v2.lang.StringUtils;

import de.solretec.teamversion.edge.common.AppConstants;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseUtils;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Paginator;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.exception.CouchbaseLiteRepositoryException;
import de.solretec.teamversion.edge.data.repository.couchbase.exception.NoDocumentFoundException;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Each instance works on one CouchbaseDocumentType in the default collection of the database that
 * dbService hands out, and every method that builds a query fetches that database again instead of
 * caching it.
 */
public class CouchbaseRepositoryImpl implements CouchbaseRepository {

    private static final Logger log = LoggerFactory.getLogger(CouchbaseRepositoryImpl.class);
    /**
     * Starting cap on how many LIKE terms the text filter may produce. When the engine rejects a
     * paginated query with LEVELS_EXCEEDED, findPaginatedWithRetry lowers the cap one step at a
     * time, down to MINIMUM_MAXIMUM_WHERE_CLAUSES.
     */
    protected static final int INITIAL_MAXIMUM_WHERE_CLAUSES = 44;
    protected static final int MINIMUM_MAXIMUM_WHERE_CLAUSES = 5;

    /**
     * Timestamps are written as fixed-width wall-clock strings in this zone. Because every field
     * has a fixed width and the fields run from year to second, comparing two such strings as text
     * orders them by time, and the descending updated_at orderings below depend on that.
     */
    protected static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.of("Europe/Berlin"));

    // Property name constants to avoid duplicating string literals
    protected static final String PROPERTY_ID = "id";
    /**
     * The id is read from id first and from _id only when the id key is absent. Both keys are
     * removed before a document is stored, because the document's own id carries that value.
     */
    protected static final String PROPERTY_ID_FALLBACK = "_id";
    protected static final String PROPERTY_DOCUMENT_TYPE = "document_type";
    protected static final String PROPERTY_ELOQUENT_TYPE = "eloquent_type";
    protected static final String PROPERTY_TEAM_ID = "team_id";
    protected static final String PROPERTY_CREATED_AT = "created_at";
    protected static final String PROPERTY_UPDATED_AT = "updated_at";
    /**
     * Soft deletion sets this property. The isNotValued checks treat a document whose deleted_at
     * is missing or null as live.
     */
    protected static final String PROPERTY_DELETED_AT = "deleted_at";
    protected static final String PROPERTY_DELETED_BY = "deleted_by";

    // default where clauses and joins applied to the queries
    protected CouchbaseDbService dbService;
    /**
     * Supplies the document_type value that queries match on, the default eloquent_type for saves,
     * and isAssociatedWithTeam, which decides whether a teamId is required and filtered on.
     */
    protected CouchbaseDocumentType documentType;
    /**
     * Starts as null and grows only through addDefaultWheres. When set, it is AND-ed into nearly
     * every query built by this class.
     */
    protected Expression defaultWheres;
    /**
     * Starts as null. When set, most queries put these joins ahead of the caller's joins, but the
     * WithoutDefaultJoins methods, findAllWithSelect, checkIfExists and
     * findLastUpdatedAtMetadataByIds leave them out.
     */
    protected Join[] defaultJoins;

    /**
     * Maps a sort field name to the nested property path that is actually ordered on. For example,
     * a sort on product orders by product.name. The constructor fills it, and in this class it is
     * read only by getOrderingExpressions.
     */
    protected final Map<String, String> FOREIGN_KEY_FILTER_TRANSFORMS = new HashMap<>();
    /**
     * The check runs after a sort field has been mapped through FOREIGN_KEY_FILTER_TRANSFORMS.
     * Fields listed here are ordered by their raw value without the case- and accent-insensitive
     * collation.
     */
    protected final List<String> ORDER_BY_WITHOUT_COLLATION = List.of("updated_at", "metadata.last_updated_at_including_children");


    /**
     * fillForeignKeyFilterTransforms runs during construction, so the map is already filled before
     * any paginated query is ordered.
     */
    public CouchbaseRepositoryImpl(CouchbaseDbService dbService, CouchbaseDocumentType documentType) {
        this.dbService = dbService;
        this.documentType = documentType;
        fillForeignKeyFilterTransforms();
    }

    /**
     * A null return makes the fallback ordering in getOrderingExpressions sort by the document id.
     */
    protected String getDefaultSortBy() {
        return null;
    }

    @Override
    public void addDefaultWheres(Expression defaultWheres) {
        if (defaultWheres == null) {
            return;
        }

        this.defaultWheres = CouchbaseUtils.conjunctWheres(this.defaultWheres, defaultWheres);
    }

    @Override
    public void addDefaultJoins(Join[] defaultJoins) {
        if (defaultJoins == null) {
            return;
        }

        this.defaultJoins = this.defaultJoins != null
                ? ArrayUtils.addAll(this.defaultJoins, defaultJoins)
                : defaultJoins;
    }

    @Override
    public Map<String, Object> findSingle(String id, Long teamId) {
        return this.findSingle(id, teamId, null);
    }

    @Override
    public Map<String, Object> findSingle(String id, Long teamId, Expression additionalWheres) {
        return this.findSingle(id, teamId, additionalWheres, null);
    }

    public Map<String, Object> findSingleWithMetadata(String id, Long teamId, Expression additionalWheres,
            Join[] additionalJoins) {
        return this.findSingleWithMetadata(id, teamId, additionalWheres, additionalJoins, true);
    }

    /**
     * Works like findSingle but also selects every property of the data source aliased metadata.
     * The joins in use must therefore supply that alias, which means additionalJoins must supply
     * it when useDefaultJoins is false.
     */
    public Map<String, Object> findSingleWithMetadata(String id, Long teamId, Expression additionalWheres,
            Join[] additionalJoins, boolean useDefaultJoins) {

        // A null id gives null without querying, and a teamId is then not required either.
        if (id == null) {
            return null;
        }

        // use QueryBuilder API
        Expression wheres = Aliased.Expression.property(PROPERTY_DOCUMENT_TYPE).equalTo(
                        Expression.string(this.documentType.documentTypeValue))
                .and(Aliased.Meta.id.equalTo(Expression.string(id)))
                .and(Aliased.Expression.property(PROPERTY_DELETED_AT).isNotValued());

        // define joins in the query object.
        Join[] joins = useDefaultJoins
                ? Optional.ofNullable(this.defaultJoins).orElse(new Join[]{})
                : new Join[]{};

        // define teamId filter condition dynamically
        if (this.documentType.isAssociatedWithTeam()) {
            // Team-bound types fail fast when teamId is null, so a team's document cannot be read
            // without naming the team.
            ObjectUtils.requireNonEmpty(teamId, "Missing teamId parameter");
            wheres = wheres.and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(Expression.longValue(teamId)));
        }

        if (this.defaultWheres != null) {
            wheres = wheres.and(this.defaultWheres);
        }

        if (additionalWheres != null) {
            wheres = wheres.and(additionalWheres);
        }

        if (additionalJoins != null) {
            joins = ArrayUtils.addAll(joins, additionalJoins);
        }

        Query query = null;
        try {
            // The id is selected on its own next to the full document, and the resultToMap call
            // below turns the row into one map keyed by property name.
            query = QueryBuilder.select(SelectResult.expression(Aliased.Meta.id), Aliased.SelectResult.all(), SelectResult.all().from("metadata"))
                    .from(Aliased.DataSource.database(dbService.getDb()))
                    .join(joins)
                    .where(wheres);

            try (var resultSet = query.execute()) {
                List<Result> results = resultSet.allResults();
                // An empty result means no live document of this type and team has the id. If
                // several rows match, for example through a join that repeats the document, only
                // the first row is returned.
                if (results.isEmpty()) {
                    return null;
                }
                return CouchbaseUtils.resultToMap(results.get(0), dbService.getDb().getName());
            }

        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public boolean checkIfExists(String id, Long teamId, Expression additionalWheres, Join[] additionalJoins) {

        if (id == null) {
            return false;
        }

        // use QueryBuilder API
        Expression wheres = Aliased.Meta.id.equalTo(Expression.string(id))
                .and(Aliased.Expression.property(PROPERTY_DELETED_AT).isNotValued());

        // define joins in the query object.
        Join[] joins = new Join[]{};

        // define teamId filter condition dynamically
        if (this.documentType.isAssociatedWithTeam()) {
            ObjectUtils.requireNonEmpty(teamId, "Missing teamId parameter");
            wheres = wheres.and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(Expression.longValue(teamId)));
        }

        if (this.defaultWheres != null) {
            wheres = wheres.and(this.defaultWheres);
        }

        if (additionalWheres != null) {
            wheres = wheres.and(additionalWheres);
        }

        if (additionalJoins != null) {
            joins = ArrayUtils.addAll(joins, additionalJoins);
        }

        Query query = null;
        boolean resultsEmpty = true;
        try {
            // Only the id is selected, because all that matters is whether at least one row
            // exists.
            query = QueryBuilder.select(SelectResult.expression(Aliased.Meta.id))
                    .from(Aliased.DataSource.database(dbService.getDb()))
                    .join(joins)
                    .where(wheres);

            try (var resultSet = query.execute()) {
                resultsEmpty = resultSet.allResults().isEmpty();
            }

        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }

        return !resultsEmpty;
    }

    @Override
    public Map<String, Object> findSingle(String id, Long teamId, Expression additionalWheres, Join[] additionalJoins) {

        if (id == null) {
            return null;
        }

        // use QueryBuilder API
        Expression wheres = Aliased.Expression.property(PROPERTY_DOCUMENT_TYPE).equalTo(
                        Expression.string(this.documentType.documentTypeValue))
                .and(Aliased.Meta.id.equalTo(Expression.string(id)))
                .and(Aliased.Expression.property(PROPERTY_DELETED_AT).isNotValued());

        // define joins in the query object.
        Join[] joins = Optional.ofNullable(this.defaultJoins).orElse(new Join[]{});

        // define teamId filter condition dynamically
        if (this.documentType.isAssociatedWithTeam()) {
            ObjectUtils.requireNonEmpty(teamId, "Missing teamId parameter");
            wheres = wheres.and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(Expression.longValue(teamId)));
        }

        if (this.defaultWheres != null) {
            wheres = wheres.and(this.defaultWheres);
        }

        if (additionalWheres != null) {
            wheres = wheres.and(additionalWheres);
        }

        if (additionalJoins != null) {
            joins = ArrayUtils.addAll(joins, additionalJoins);
        }

        Query query = null;
        try {
            query = QueryBuilder.select(SelectResult.expression(Aliased.Meta.id), Aliased.SelectResult.all())
                    .from(Aliased.DataSource.database(dbService.getDb()))
                    .join(joins)
                    .where(wheres);

            try (var resultSet = query.execute()) {
                List<Result> results = resultSet.allResults();
                if (results.isEmpty()) {
                    return null;
                }
                return CouchbaseUtils.resultToMap(results.get(0), dbService.getDb().getName());
            }

        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public Map<String, Object> findSingleWithoutDefaultJoins(String id, Long teamId, Expression additionalWheres,
            Join[] additionalJoins, List<SelectResult> selectResult) {

        if (id == null) {
            return null;
        }

        // use QueryBuilder API
        Expression wheres = Aliased.Expression.property(PROPERTY_DOCUMENT_TYPE).equalTo(
                        Expression.string(this.documentType.documentTypeValue))
                .and(Aliased.Meta.id.equalTo(Expression.string(id)))
                .and(Aliased.Expression.property(PROPERTY_DELETED_AT).isNotValued());

        // define joins in the query object.
        Join[] joins = new Join[]{};

        // define teamId filter condition dynamically
        if (this.documentType.isAssociatedWithTeam()) {
            ObjectUtils.requireNonEmpty(teamId, "Missing teamId parameter");
            wheres = wheres.and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(Expression.longValue(teamId)));
        }

        if (this.defaultWheres != null) {
            wheres = wheres.and(this.defaultWheres);
        }

        if (additionalWheres != null) {
            wheres = wheres.and(additionalWheres);
        }

        if (additionalJoins != null) {
            joins = ArrayUtils.addAll(joins, additionalJoins);
        }

        // The id and the full document always come first, so the extra selects can only add
        // columns next to them.
        List<SelectResult> selectExpressions = new ArrayList<>();
        selectExpressions.add(SelectResult.expression(Aliased.Meta.id));
        selectExpressions.add(Aliased.SelectResult.all());

        if (selectResult != null) {
            selectExpressions.addAll(selectResult);
        }

        Query query = null;
        try {
            query = QueryBuilder.select(
                            selectExpressions.toArray(SelectResult[]::new))
                    .from(Aliased.DataSource.database(dbService.getDb()))
                    .join(joins)
                    .where(wheres);

            try (var resultSet = query.execute()) {
                List<Result> results = resultSet.allResults();
                if (results.isEmpty()) {
                    return null;
                }
                return CouchbaseUtils.resultToMap(results.get(0), dbService.getDb().getName());
            }

        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public Map<String, Object> findSingleAlthoughIsDeleted(String id, Long teamId) {
        return this.findSingleAlthoughIsDeleted(id, teamId, null);
    }

    @Override
    public Map<String, Object> findSingleAlthoughIsDeleted(String id, Long teamId, Expression additionalWheres) {
        return this.findSingleAlthoughIsDeleted(id, teamId, additionalWheres, null);
    }

    @Override
    public Map<String, Object> findSingleAlthoughIsDeleted(String id, Long teamId, Expression additionalWheres,
            Join[] additionalJoins) {

        if (id == null) {
            return null;
        }

        // use QueryBuilder API
        Expression wheres = Aliased.Expression.property(PROPERTY_DOCUMENT_TYPE).equalTo(
                        Expression.string(this.documentType.documentTypeValue))
                .and(Aliased.Meta.id.equalTo(Expression.string(id)));

        // define joins in the query object.
        Join[] joins = Optional.ofNullable(this.defaultJoins).orElse(new Join[]{});

        // define teamId filter condition dynamically
        if (this.documentType.isAssociatedWithTeam()) {
            ObjectUtils.requireNonEmpty(teamId, "Missing teamId parameter");
            wheres = wheres.and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(Expression.longValue(teamId)));
        }

        if (this.defaultWheres != null) {
            wheres = wheres.and(this.defaultWheres);
        }

        if (additionalWheres != null) {
            wheres = wheres.and(additionalWheres);
        }

        if (additionalJoins != null) {
            joins = ArrayUtils.addAll(joins, additionalJoins);
        }

        Query query = null;
        try {
            query = QueryBuilder.select(SelectResult.expression(Aliased.Meta.id), Aliased.SelectResult.all())
                    .from(Aliased.DataSource.database(dbService.getDb()))
                    .join(joins)
                    .where(wheres);

            try (var resultSet = query.execute()) {
                List<Result> results = resultSet.allResults();
                if (results.isEmpty()) {
                    return null;
                }
                return CouchbaseUtils.resultToMap(results.get(0), dbService.getDb().getName());
            }

        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public Map<String, Object> findFirstBy(Long teamId, Expression additionalWheres, Join[] additionalJoins) {

        // use QueryBuilder API
        Expression wheres = Aliased.Expression.property(PROPERTY_DOCUMENT_TYPE).equalTo(
                        Expression.string(this.documentType.documentTypeValue))
                .and(Aliased.Expression.property(PROPERTY_DELETED_AT).isNotValued());

        // define joins in the query object.
        Join[] joins = Optional.ofNullable(this.defaultJoins).orElse(new Join[]{});

        // define teamId filter condition dynamically
        if (this.documentType.isAssociatedWithTeam()) {
            ObjectUtils.requireNonEmpty(teamId, "Missing teamId parameter");
            wheres = wheres.and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(Expression.longValue(teamId)));
        }

        if (this.defaultWheres != null) {
            wheres = wheres.and(this.defaultWheres);
        }

        if (additionalWheres != null) {
            wheres = wheres.and(additionalWheres);
        }

        if (additionalJoins != null) {
            joins = ArrayUtils.addAll(joins, additionalJoins);
        }

        Query query = null;
        try {
            query = QueryBuilder.select(SelectResult.expression(Aliased.Meta.id), Aliased.SelectResult.all())
                    .from(Aliased.DataSource.database(dbService.getDb()))
                    .join(joins)
                    .where(wheres)
                    .limit(Expression.intValue(1));

            try (var resultSet = query.execute()) {
                List<Result> results = resultSet.allResults();
                if (results.isEmpty()) {
                    return null;
                }
                return CouchbaseUtils.resultToMap(results.get(0), dbService.getDb().getName());
            }

        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public List<Map<String, Object>> findMany(List<String> ids, Long teamId) {
        return this.findMany(ids, teamId, null);
    }

    @Override
    public List<Map<String, Object>> findMany(List<String> ids, Long teamId, Expression additionalWheres) {
        return this.findMany(ids, teamId, additionalWheres, null);
    }

    @Override
    public List<Map<String, Object>> findMany(List<String> ids, Long teamId, Expression additionalWheres,
            Join[] additionalJoins) {
        // A null list is rejected with a NullPointerException, while an empty list returns an
        // empty list before any query runs.
        Objects.requireNonNull(ids, "Missing IDs parameter");

        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }

        Expression[] array = ids.stream()
                .map(Expression::string)
                .toArray(Expression[]::new);
        Expression wheres = CouchbaseUtils.conjunctWheres(additionalWheres, Aliased.Meta.id.in(array));

        return this.findAll(teamId, wheres, additionalJoins);
    }

    @Override
    public List<Map<String, Object>> findAll(Long teamId) {
        return this.findAll(teamId, null);
    }

    @Override
    public List<Map<String, Object>> findAll(Long teamId, Expression additionalWheres) {
        return this.findAll(teamId, additionalWheres, null);
    }

    @Override
    public List<Map<String, Object>> findAll(Long teamId, Expression additionalWheres, Join[] additionalJoins) {

        // use QueryBuilder API
        Expression wheres = Aliased.Expression.property(PROPERTY_DOCUMENT_TYPE).equalTo(
                        Expression.string(this.documentType.documentTypeValue))
                .and(Aliased.Expression.property(PROPERTY_DELETED_AT).isNotValued());

        // define joins in the query object.
        Join[] joins = Optional.ofNullable(this.defaultJoins).orElse(new Join[]{});

        // define teamId filter condition dynamically
        if (this.documentType.isAssociatedWithTeam()) {
            ObjectUtils.requireNonEmpty(teamId, "Missing teamId parameter");
            wheres = wheres.and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(Expression.longValue(teamId)));
        }

        if (this.defaultWheres != null) {
            wheres = wheres.and(this.defaultWheres);
        }

        if (additionalWheres != null) {
            wheres = wheres.and(additionalWheres);
        }

        if (additionalJoins != null) {
            joins = ArrayUtils.addAll(joins, additionalJoins);
        }

        Query query = null;
        try {
            query = QueryBuilder.select(SelectResult.expression(Aliased.Meta.id), Aliased.SelectResult.all())
                    .from(Aliased.DataSource.database(dbService.getDb()))
                    .join(joins)
                    .where(wheres);

            try (var resultSet = query.execute()) {
                return CouchbaseUtils.resultsToList(resultSet.allResults(), dbService.getDb().getName());
            }

        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public List<String> findAllIdsOnly(Long teamId, Expression additionalWheres, Join[] additionalJoins) {

        // use QueryBuilder API
        Expression wheres = Aliased.Expression.property(PROPERTY_DOCUMENT_TYPE).equalTo(
                        Expression.string(this.documentType.documentTypeValue))
                .and(Aliased.Expression.property(PROPERTY_DELETED_AT).isNotValued());

        // define joins in the query object.
        Join[] joins = Optional.ofNullable(this.defaultJoins).orElse(new Join[]{});

        // define teamId filter condition dynamically
        if (this.documentType.isAssociatedWithTeam()) {
            ObjectUtils.requireNonEmpty(teamId, "Missing teamId parameter");
            wheres = wheres.and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(Expression.longValue(teamId)));
        }

        if (this.defaultWheres != null) {
            wheres = wheres.and(this.defaultWheres);
        }

        if (additionalWheres != null) {
            wheres = wheres.and(additionalWheres);
        }

        if (additionalJoins != null) {
            joins = ArrayUtils.addAll(joins, additionalJoins);
        }

        Query query = null;
        try {
            query = QueryBuilder.select(SelectResult.expression(Aliased.Meta.id))
                    .from(Aliased.DataSource.database(dbService.getDb()))
                    .join(joins)
                    .where(wheres);

            try (var resultSet = query.execute()) {
                final List<Map<String, Object>> data = CouchbaseUtils.resultsToList(resultSet.allResults(),
                        dbService.getDb().getName());

                // Each row's map holds the selected id under the id key, and the cast assumes it
                // is a String.
                return data.stream().map(d -> (String) d.get(PROPERTY_ID)).collect(Collectors.toList());
            }

        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public List<Map<String, Object>> findAllWithSelect(Long teamId, Expression additionalWheres,
            Join[] additionalJoins, List<SelectResult> selectResult) {

        // use QueryBuilder API
        Expression wheres = Aliased.Expression.property(PROPERTY_DOCUMENT_TYPE).equalTo(
                Expression.string(this.documentType.documentTypeValue));

        // define joins in the query object.
        Join[] joins = new Join[]{};

        // define teamId filter condition dynamically
        if (this.documentType.isAssociatedWithTeam()) {
            ObjectUtils.requireNonEmpty(teamId, "Missing teamId parameter");
            wheres = wheres.and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(Expression.longValue(teamId)));
        }

        if (this.defaultWheres != null) {
            wheres = wheres.and(this.defaultWheres);
        }

        if (additionalWheres != null) {
            wheres = wheres.and(additionalWheres);
        }

        if (additionalJoins != null) {
            joins = ArrayUtils.addAll(joins, additionalJoins);
        }

        List<SelectResult> selectExpressions = new ArrayList<>();
        selectExpressions.add(SelectResult.expression(Aliased.Meta.id));

        if (selectResult != null) {
            selectExpressions.addAll(selectResult);
        }

        Query query = null;
        try {
            query = QueryBuilder.select(
                            selectExpressions.toArray(SelectResult[]::new))
                    .from(Aliased.DataSource.database(dbService.getDb()))
                    .join(joins)
                    .where(wheres);

            try (var resultSet = query.execute()) {
                return CouchbaseUtils.resultsToList(resultSet.allResults(), dbService.getDb().getName());
            }

        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    public List<Map<String, Object>> findAllWithMetadata(Long teamId, Expression additionalWheres,
            Join[] additionalJoins) {

        // use QueryBuilder API
        Expression wheres = Aliased.Expression.property(PROPERTY_DOCUMENT_TYPE).equalTo(
                        Expression.string(this.documentType.documentTypeValue))
                .and(Aliased.Expression.property(PROPERTY_DELETED_AT).isNotValued());

        // define joins in the query object.
        Join[] joins = Optional.ofNullable(this.defaultJoins).orElse(new Join[]{});

        // define teamId filter condition dynamically
        if (this.documentType.isAssociatedWithTeam()) {
            ObjectUtils.requireNonEmpty(teamId, "Missing teamId parameter");
            wheres = wheres.and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(Expression.longValue(teamId)));
        }

        if (this.defaultWheres != null) {
            wheres = wheres.and(this.defaultWheres);
        }

        if (additionalWheres != null) {
            wheres = wheres.and(additionalWheres);
        }

        if (additionalJoins != null) {
            joins = ArrayUtils.addAll(joins, additionalJoins);
        }

        Query query = null;
        try {
            query = QueryBuilder.select(SelectResult.expression(Aliased.Meta.id), Aliased.SelectResult.all(), SelectResult.all().from("metadata"))
                    .from(Aliased.DataSource.database(dbService.getDb()))
                    .join(joins)
                    .where(wheres);

            try (var resultSet = query.execute()) {
                return CouchbaseUtils.resultsToList(resultSet.allResults(), dbService.getDb().getName());
            }

        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    /**
     * Returns the one matching document, deleted or not, with the highest
     * last_updated_at_including_children read from the document itself. It uses neither default
     * wheres nor any joins.
     */
    public Map<String, Object> findLastUpdatedAtMetadataByIds(Long teamId, Expression additionalWheres) {
        // use QueryBuilder API
        Expression wheres = Aliased.Expression.property(PROPERTY_DOCUMENT_TYPE).equalTo(
                Expression.string(this.documentType.documentTypeValue));

        if (this.documentType.isAssociatedWithTeam()) {
            ObjectUtils.requireNonEmpty(teamId, "Missing teamId parameter");
            wheres = wheres.and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(Expression.longValue(teamId)));
        }

        if (additionalWheres != null) {
            wheres = wheres.and(additionalWheres);
        }

        Query query = null;
        try {
            query = QueryBuilder.select(SelectResult.expression(Aliased.Meta.id), Aliased.SelectResult.all())
                    .from(Aliased.DataSource.database(dbService.getDb()))
                    .where(wheres)
                    .orderBy(Ordering.expression(Aliased.Expression.property("last_updated_at_including_children")).descending())
                    .limit(Expression.intValue(1));

            try (var resultSet = query.execute()) {
                List<Result> results = resultSet.allResults();
                if (results.isEmpty()) {
                    return null;
                }
                return CouchbaseUtils.resultToMap(results.get(0), dbService.getDb().getName());
            }

        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public Map<String, Object> findMostRecentUpdatedAtMetadataAlthoughIsDeleted(Long teamId, Expression additionalWheres) {

        // use QueryBuilder API
        Expression wheres = Aliased.Expression.property(PROPERTY_DOCUMENT_TYPE).equalTo(
                Expression.string(this.documentType.documentTypeValue));

        // define joins in the query object.
        Join[] joins = Optional.ofNullable(this.defaultJoins).orElse(new Join[]{});

        // define teamId filter condition dynamically
        if (this.documentType.isAssociatedWithTeam()) {
            ObjectUtils.requireNonEmpty(teamId, "Missing teamId parameter");
            wheres = wheres.and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(Expression.longValue(teamId)));
        }

        if (this.defaultWheres != null) {
            wheres = wheres.and(this.defaultWheres);
        }

        if (additionalWheres != null) {
            wheres = wheres.and(additionalWheres);
        }

        Query query = null;
        try {

            query = QueryBuilder.select(SelectResult.expression(Aliased.Meta.id), SelectResult.all().from("metadata"))
                    .from(Aliased.DataSource.database(dbService.getDb()))
                    .join(joins)
                    .where(wheres)
                    .orderBy(Ordering.expression(Expression.property("last_updated_at_including_children").from("metadata")).descending())
                    .limit(Expression.intValue(1));

            try (var resultSet = query.execute()) {
                List<Result> results = resultSet.allResults();
                if (results.isEmpty()) {
                    return null;
                }
                return CouchbaseUtils.resultToMap(results.get(0), dbService.getDb().getName());
            }

        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public Map<String, Object> findMostRecentUpdatedAtAlthoughIsDeleted(Long teamId, Expression additionalWheres) {

        // use QueryBuilder API
        Expression wheres = Aliased.Expression.property(PROPERTY_DOCUMENT_TYPE).equalTo(
                Expression.string(this.documentType.documentTypeValue));

        // define joins in the query object.
        Join[] joins = Optional.ofNullable(this.defaultJoins).orElse(new Join[]{});

        // define teamId filter condition dynamically
        if (this.documentType.isAssociatedWithTeam()) {
            ObjectUtils.requireNonEmpty(teamId, "Missing teamId parameter");
            wheres = wheres.and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(Expression.longValue(teamId)));
        }

        if (this.defaultWheres != null) {
            wheres = wheres.and(this.defaultWheres);
        }

        if (additionalWheres != null) {
            wheres = wheres.and(additionalWheres);
        }

        Query query = null;
        try {

            query = QueryBuilder.select(SelectResult.expression(Aliased.Meta.id), SelectResult.expression(Aliased.Expression.property(PROPERTY_UPDATED_AT)))
                    .from(Aliased.DataSource.database(dbService.getDb()))
                    .join(joins)
                    .where(wheres)
                    .orderBy(Ordering.expression(Aliased.Expression.property(PROPERTY_UPDATED_AT)).descending())
                    .limit(Expression.intValue(1));

            try (var resultSet = query.execute()) {
                List<Result> results = resultSet.allResults();
                if (results.isEmpty()) {
                    return null;
                }
                return CouchbaseUtils.resultToMap(results.get(0), dbService.getDb().getName());
            }

        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public Map<String, Object> findMostRecentUpdatedAt(Long teamId, Expression additionalWheres) {

        // use QueryBuilder API
        Expression wheres = Aliased.Expression.property(PROPERTY_DOCUMENT_TYPE).equalTo(
                        Expression.string(this.documentType.documentTypeValue))
                .and(Aliased.Expression.property(PROPERTY_DELETED_AT).isNotValued());

        // define joins in the query object.
        Join[] joins = Optional.ofNullable(this.defaultJoins).orElse(new Join[]{});

        // define teamId filter condition dynamically
        if (this.documentType.isAssociatedWithTeam()) {
            ObjectUtils.requireNonEmpty(teamId, "Missing teamId parameter");
            wheres = wheres.and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(Expression.longValue(teamId)));
        }

        if (this.defaultWheres != null) {
            wheres = wheres.and(this.defaultWheres);
        }

        if (additionalWheres != null) {
            wheres = wheres.and(additionalWheres);
        }

        Query query = null;
        try {
            query = QueryBuilder.select(SelectResult.expression(Aliased.Meta.id), SelectResult.expression(Aliased.Expression.property(PROPERTY_UPDATED_AT)))
                    .from(Aliased.DataSource.database(dbService.getDb()))
                    .join(joins)
                    .where(wheres)
                    .orderBy(Ordering.expression(Aliased.Expression.property(PROPERTY_UPDATED_AT)).descending())
                    .limit(Expression.intValue(1));

            try (var resultSet = query.execute()) {
                List<Result> results = resultSet.allResults();
                if (results.isEmpty()) {
                    return null;
                }
                return CouchbaseUtils.resultToMap(results.get(0), dbService.getDb().getName());
            }

        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public Map<String, Object> findMostRecentUpdatedAt(List<String> ids, Long teamId, Expression additionalWheres) {

        // use QueryBuilder API
        Objects.requireNonNull(ids, "Missing IDs parameter");

        // Unlike findMany, an empty id list gives null here and not an empty result.
        if (CollectionUtils.isEmpty(ids)) {
            return null;
        }

        Expression[] array = ids.stream()
                .map(Expression::string)
                .toArray(Expression[]::new);
        Expression wheres = Aliased.Expression.property(PROPERTY_DOCUMENT_TYPE).equalTo(
                        Expression.string(this.documentType.documentTypeValue))
                .and(Aliased.Expression.property(PROPERTY_DELETED_AT).isNotValued())
                .and(Aliased.Meta.id.in(array));

        // define joins in the query object.
        Join[] joins = Optional.ofNullable(this.defaultJoins).orElse(new Join[]{});

        // define teamId filter condition dynamically
        if (this.documentType.isAssociatedWithTeam()) {
            ObjectUtils.requireNonEmpty(teamId, "Missing teamId parameter");
            wheres = wheres.and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(Expression.longValue(teamId)));
        }

        if (this.defaultWheres != null) {
            wheres = wheres.and(this.defaultWheres);
        }

        if (additionalWheres != null) {
            wheres = wheres.and(additionalWheres);
        }

        Query query = null;
        try {
            query = QueryBuilder.select(SelectResult.expression(Aliased.Meta.id), Aliased.SelectResult.all())
                    .from(Aliased.DataSource.database(dbService.getDb()))
                    .join(joins)
                    .where(wheres)
                    .orderBy(Ordering.expression(Aliased.Expression.property(PROPERTY_UPDATED_AT)).descending())
                    .limit(Expression.intValue(1));

            try (var resultSet = query.execute()) {
                List<Result> results = resultSet.allResults();
                if (results.isEmpty()) {
                    return null;
                }
                return CouchbaseUtils.resultToMap(results.get(0), dbService.getDb().getName());
            }

        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public List<Map<String, Object>> findAllAlthoughIsDeleted(Long teamId) {
        return this.findAllAlthoughIsDeleted(teamId, null);
    }

    @Override
    public List<Map<String, Object>> findAllAlthoughIsDeleted(Long teamId, Expression additionalWheres) {
        return this.findAllAlthoughIsDeleted(teamId, additionalWheres, null);
    }

    @Override
    public List<Map<String, Object>> findAllAlthoughIsDeleted(Long teamId, Expression additionalWheres,
            Join[] additionalJoins) {

        // use QueryBuilder API
        Expression wheres = Aliased.Expression.property(PROPERTY_DOCUMENT_TYPE).equalTo(
                Expression.string(this.documentType.documentTypeValue));

        // define joins in the query object.
        Join[] joins = Optional.ofNullable(this.defaultJoins).orElse(new Join[]{});

        // define teamId filter condition dynamically
        if (this.documentType.isAssociatedWithTeam()) {
            ObjectUtils.requireNonEmpty(teamId, "Missing teamId parameter");
            wheres = wheres.and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(Expression.longValue(teamId)));
        }

        if (this.defaultWheres != null) {
            wheres = wheres.and(this.defaultWheres);
        }

        if (additionalWheres != null) {
            wheres = wheres.and(additionalWheres);
        }

        if (additionalJoins != null) {
            joins = ArrayUtils.addAll(joins, additionalJoins);
        }

        Query query = null;
        try {
            query = QueryBuilder.select(SelectResult.expression(Aliased.Meta.id), Aliased.SelectResult.all())
                    .from(Aliased.DataSource.database(dbService.getDb()))
                    .join(joins)
                    .where(wheres);

            try (var resultSet = query.execute()) {
                return CouchbaseUtils.resultsToList(resultSet.allResults(), dbService.getDb().getName());
            }

        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public int findCount(Long teamId, Expression additionalWheres) {
        return findTotalCount(teamId, additionalWheres, null);
    }

    @Override
    public Paginator findPaginated(PaginatorParams params, Long teamId) {
        return this.findPaginated(params, teamId, null);
    }

    @Override
    public Paginator findPaginated(PaginatorParams params, Long teamId, Expression additionalWheres) {
        return this.findPaginated(params, teamId, additionalWheres, null);
    }

    @Override
    public Paginator findPaginated(PaginatorParams params, Long teamId, Expression additionalWheres,
            Join[] additionalJoins) {
        return this.findPaginated(params, teamId, additionalWheres, additionalJoins, true);
    }

    @Override
    public Paginator findPaginated(PaginatorParams params, Long teamId, Expression additionalWheres,
            Join[] additionalJoins, boolean highlight) {
        // Each public findPaginated overload begins the retry chain with the initial cap of 44
        // LIKE terms.
        return this.findPaginatedWithRetry(params, teamId, additionalWheres, additionalJoins, null, highlight, INITIAL_MAXIMUM_WHERE_CLAUSES);
    }

    @Override
    public Paginator findPaginated(PaginatorParams params, Long teamId, Expression additionalWheres,
            Join[] additionalJoins, List<SelectResult> additionalSelects, boolean highlight) {
        return this.findPaginatedWithRetry(params, teamId, additionalWheres, additionalJoins, additionalSelects, highlight, INITIAL_MAXIMUM_WHERE_CLAUSES);
    }

    /**
     * Recurses with a cap one lower each time the engine reports LEVELS_EXCEEDED. Starting at 44,
     * the attempts go 44, 43 and so on. When the attempt at 6 fails, 6 is above 5, so one more try
     * runs at 5. If that one also fails, 5 is not above 5 and the error is thrown. Any other
     * repository error is thrown right away.
     */
    private Paginator findPaginatedWithRetry(PaginatorParams params, Long teamId, Expression additionalWheres,
            Join[] additionalJoins, List<SelectResult> additionalSelects, boolean highlight, int maxWhereConditions) {
        try {
            return this.findPaginated(params, teamId, additionalWheres, additionalJoins, additionalSelects, highlight, maxWhereConditions);
        } catch (CouchbaseLiteRepositoryException error) {
            if (isRetryableLevelsExceeded(error, maxWhereConditions)) {
                return findPaginatedWithRetry(params, teamId, additionalWheres, additionalJoins, additionalSelects, highlight, maxWhereConditions - 1);
            }
            throw error;
        }
    }

    /**
     * Matching is done on the text of the wrapped engine message. A message that does not contain
     * this text is never retried, whatever the cap is.
     */
    protected boolean isRetryableLevelsExceeded(CouchbaseLiteRepositoryException error, int maxWhereConditions) {
        if (error.getMessage() != null && error.getMessage().contains("JSON parse error: JSON error: LEVELS_EXCEEDED")) {
            log.warn("Error occurred with maxWhereConditions = {}", maxWhereConditions);
            log.debug(error.getMessage());
            return maxWhereConditions > MINIMUM_MAXIMUM_WHERE_CLAUSES;
        }
        return false;
    }

    public Paginator findPaginated(PaginatorParams params, Long teamId, Expression additionalWheres,
            Join[] additionalJoins, boolean highlight, int maxWhereConditions) {
        return this.findPaginated(params, teamId, additionalWheres, additionalJoins, null, highlight, maxWhereConditions);
    }

    /**
     * Builds the filtered wheres, selects the id plus the requested selectable fields and any
     * extra selects, orders the rows, and reads one page. The total count comes from the caller
     * when given, and otherwise from a separate count query. The params argument must not be null.
     */
    public Paginator findPaginated(PaginatorParams params, Long teamId, Expression additionalWheres,
            Join[] additionalJoins, List<SelectResult> additionalSelects, boolean highlight, int maxWhereConditions) {
        long startTime = System.currentTimeMillis();
        ObjectUtils.requireNonEmpty(params, "Missing data parameter");

        JoinsWheresFilterWheres joinsWheresFilterWheres = this.getJoinsWheresFilterWheres(params, teamId, additionalWheres, additionalJoins, maxWhereConditions);

        List<SelectResult> selectResult = this.createSelectResult(params);

        if (additionalSelects != null) {
            selectResult.addAll(additionalSelects);
        }

        List<Map<String, Object>> data = null;
        try {
            // The offset is size times page minus one, so page numbers start at 1. For example,
            // size 20 and page 3 give limit 20 and offset 40, and page 1 gives offset 0.
            Query query = QueryBuilder.select(selectResult
                    .toArray(SelectResult[]::new))
                    .from(Aliased.DataSource.database(this.dbService.getDb()))
                    .join(joinsWheresFilterWheres.joins)
                    .where(joinsWheresFilterWheres.wheres)
                    .orderBy(this.getOrderingExpressions(params))
                    .limit(
                            Expression.intValue(params.getSize()),
                            Expression.intValue(params.getSize() * (params.getPage() - 1))
                    );

            try (var resultSet = query.execute()) {
                data = CouchbaseUtils.resultsToList(resultSet.allResults(), this.dbService.getDb().getName());
            }
        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }

        int totalCount;

        startTime = System.currentTimeMillis();
        // A positive total passed in by the caller skips the count query entirely. Null or zero
        // triggers a recount.
        if (params.getTotal() != null && params.getTotal() > 0) {
            totalCount = params.getTotal();
        } else {
            // The count reuses the caller's wheres plus the text filter, and findTotalCount adds
            // the type, deleted, team and default conditions itself, so the count sees the same
            // filter as the page query.
            totalCount = findTotalCount(teamId, CouchbaseUtils.conjunctWheres(additionalWheres, joinsWheresFilterWheres.filterWheres), additionalJoins);
        }
        log.info("getPaginated findTotalCount took: {} ms", (System.currentTimeMillis() - startTime));

        // Highlighting rewrites the String values of the filterable fields in place, so the
        // returned data contains mark tags.
        if (highlight) {
            List<Map<String, Object>> dataHighlighted = this.highlightFilterableResults(data, params);
            return new Paginator(dataHighlighted, params, totalCount);
        } else {
            return new Paginator(data, params, totalCount);
        }
    }

    @Override
    public Paginator findPaginatedWithFetchingSeparated(PaginatorParams params,
            Long teamId, Expression additionalWheres, Join[] additionalJoins, List<SelectResult> additionalSelects,
            boolean highlight) {

        ObjectUtils.requireNonEmpty(params, "Missing data parameter");

        JoinsWheresFilterWheres joinsWheresFilterWheres = this.getJoinsWheresFilterWheres(params, teamId, additionalWheres, additionalJoins, INITIAL_MAXIMUM_WHERE_CLAUSES);

        Ordering[] orderingExpressions = this.getOrderingExpressions(params);

        List<Map<String, Object>> data = null;
        try {
            // Only the id is selected, while the filter, ordering, limit and offset are the same
            // as in findPaginated.
            Query query = QueryBuilder.select(SelectResult.expression(Aliased.Meta.id))
                    .from(Aliased.DataSource.database(this.dbService.getDb()))
                    .join(joinsWheresFilterWheres.joins)
                    .where(joinsWheresFilterWheres.wheres)
                    .orderBy(orderingExpressions)
                    .limit(
                            Expression.intValue(params.getSize()),
                            Expression.intValue(params.getSize() * (params.getPage() - 1))
                    );

            int totalCount;
            try (var resultSet = query.execute()) {
                data = CouchbaseUtils.resultsToList(resultSet.allResults(), this.dbService.getDb().getName());
            }

            List<String> ids = data.stream()
                    .map(d -> (String) d.get(PROPERTY_ID))
                    .collect(Collectors.toList());

            // use the given total if present, otherwise count
            if (params.getTotal() != null && params.getTotal() > 0) {
                totalCount = params.getTotal();
            } else {
                totalCount = findTotalCount(teamId, CouchbaseUtils.conjunctWheres(additionalWheres, joinsWheresFilterWheres.filterWheres), additionalJoins);
            }

            // The total is worked out before this check, so an empty page past the end still
            // reports the full match count.
            if (ids.isEmpty()) {
                return new Paginator(new ArrayList<>(), params, totalCount);
            }

            // The second pass runs findMany with the caller's wheres and joins, plus this
            // repository's default wheres and joins. Its rows are put back in the page's order.
            List<Map<String, Object>> dataWithIds = findMany(ids, teamId, additionalWheres, additionalJoins);
            // findMany returns rows in query order, so they are sorted back to their position in
            // the id list. For example, ids [c, a] and loaded rows [a, c] become [c, a].
            dataWithIds.sort(Comparator.comparingInt(d -> ids.indexOf(d.get(PROPERTY_ID))));

            if (highlight) {
                List<Map<String, Object>> dataHighlighted = this.highlightFilterableResults(dataWithIds, params);
                return new Paginator(dataHighlighted, params, totalCount);
            } else {
                return new Paginator(dataWithIds, params, totalCount);
            }
        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public int findPagePosition(PaginatorParams params, Long teamId, String elementId,
            Expression additionalWheres, Join[] additionalJoins) {

        ObjectUtils.requireNonEmpty(params, "Missing data parameter");

        JoinsWheresFilterWheres joinsWheresFilterWheres = this.getJoinsWheresFilterWheres(params, teamId, additionalWheres, additionalJoins, INITIAL_MAXIMUM_WHERE_CLAUSES);

        List<Map<String, Object>> data = null;
        try {
            Query query = QueryBuilder.select(getSelectExpressions(params))
                    .from(Aliased.DataSource.database(this.dbService.getDb()))
                    .join(joinsWheresFilterWheres.joins)
                    .where(joinsWheresFilterWheres.wheres)
                    .orderBy(getOrderingExpressions(params));

            try (var resultSet = query.execute()) {
                data = CouchbaseUtils.resultsToList(resultSet.allResults(), this.dbService.getDb().getName());
            }

            int index = getIndexForElementWithId(elementId, data);
            // Integer division gives the zero-based page. For example, index 45 with page size 20
            // gives 45 / 20 = 2, so page 3 is returned, while index 0 lands on page 1.
            return index == -1 ? -1 : (index / params.getSize()) + 1;
        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public Map<String, Object> save(Map<String, Object> data) {
        return this.save(data, null);
    }

    @Override
    public Map<String, Object> save(Map<String, Object> data,
            Expression additionalWheres) {
        return this.save(data, additionalWheres, null);
    }

    @Override
    public Map<String, Object> save(Map<String, Object> data,
            Expression additionalWheres, Join[] additionalJoins) {

        ObjectUtils.requireNonEmpty(data, "Missing data parameter");

        if (this.documentType.isAssociatedWithTeam()) {
            ObjectUtils.requireNonEmpty(data.get(PROPERTY_TEAM_ID), "Missing team_id data property");
        }

        // Values given in data win over the repository's defaults. These values are applied again
        // after the data is copied, so the stored type properties always match them.
        final String documentType = (String) data.getOrDefault(PROPERTY_DOCUMENT_TYPE, this.documentType.documentTypeValue);
        final String eloquentType = (String) data.getOrDefault(PROPERTY_ELOQUENT_TYPE, this.documentType.eloquentTypeValue);

        // If data holds an id key with a null value, getOrDefault returns that null and does not
        // fall back to _id.
        final String id = StringUtils.nonEmptyTrimmedOrNull((String) data.getOrDefault(PROPERTY_ID, data.get(PROPERTY_ID_FALLBACK)));
        Long teamId = (Long) data.get(PROPERTY_TEAM_ID);

        // check if document exists and is not soft deleted
        if (id != null) {
            // This applies the caller's wheres and joins too, so an update is refused with
            // NoDocumentFoundException whenever the document falls outside them.
            if (this.findSingle(id, teamId, additionalWheres, additionalJoins) == null) {
                throw new NoDocumentFoundException("No document found with id " + id + " for team with id " + teamId);
            }
        }

        try {
            Database database = this.dbService.getDb();
            Collection collection = database.getDefaultCollection();
            // find existing document
            Document existingDocument = id != null ? collection.getDocument(id) : null;

            // map data to mutable document
            MutableDocument document;
            // An update starts from the stored document, so properties that are missing from data
            // keep their stored values.
            if (existingDocument != null) {
                document = existingDocument.toMutable();
            } else {
                document = new MutableDocument(Optional.ofNullable(id)
                        .orElse(CouchbaseUtils.getUniqueId(eloquentType != null ? eloquentType : documentType)));
            }

            // Every entry is copied as it is, including id, _id and any timestamps. The timestamp
            // and id steps below then overwrite or remove those keys.
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                document.setValue(entry.getKey(), entry.getValue());
            }

            // This parser reads created_at in FORMATTER's zone, so an existing created_at is kept
            // unchanged across updates whatever the JVM's default zone.
            final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone(FORMATTER.getZone()));

            // touch updated_at
            final Date touchedAt = new Date();
            // touch created_at
            final Date createdAt = Optional.ofNullable(existingDocument)
                    .map((ed) -> {
                        try {
                            return formatter.parse(ed.getString(PROPERTY_CREATED_AT));
                        } catch (ParseException e) {
                            log.error("Parse Error createdAt: " + e);
                        }
                        return touchedAt;
                    })
                    .orElse(touchedAt);

            // Both timestamps are written after the data copy, so any created_at or updated_at
            // that the caller supplies is replaced.
            document.setValue(PROPERTY_CREATED_AT, FORMATTER.format(createdAt.toInstant()));
            document.setValue(PROPERTY_UPDATED_AT, FORMATTER.format(touchedAt.toInstant()));
            dbService.stampUpdatedBy(document);
            Optional.ofNullable(documentType).ifPresent(
                    (docType) -> document.setValue(PROPERTY_DOCUMENT_TYPE, docType));
            Optional.ofNullable(eloquentType).ifPresent(
                    (elqType) -> document.setValue(PROPERTY_ELOQUENT_TYPE, elqType));

            // remove id and _id from document as they are not part of the document
            document.remove(PROPERTY_ID);
            document.remove(PROPERTY_ID_FALLBACK);

            // Saving goes straight to the default collection. The map that is returned is built
            // from the saved document and no longer has the id or _id keys.
            collection.save(document);

            log.debug("Saved document with id {} of type {}", document.getId(), documentType);

            return CouchbaseUtils.documentToMap(document);
        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public void saveMany(List<Map<String, Object>> data, Expression additionalWheres, Join[] additionalJoins) {
        Objects.requireNonNull(data, "Missing data parameter");

        if (data.isEmpty()) {
            return;
        }

        try {
            dbService.getDb().inBatch(() -> {
                for (Map<String, Object> document : data) {
                    try {
                        this.save(document, additionalWheres, additionalJoins);
                    } catch (CouchbaseLiteRepositoryException e) {
                        log.error("Error saving document: {}", e.getMessage());
                    }
                }
            });
        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public Map<String, Object> saveAlthoughIsDeleted(Map<String, Object> data) {
        return this.saveAlthoughIsDeleted(data, null);
    }

    @Override
    public Map<String, Object> saveAlthoughIsDeleted(Map<String, Object> data,
            Expression additionalWheres) {
        return this.saveAlthoughIsDeleted(data, additionalWheres, null);
    }

    @Override
    public Map<String, Object> saveAlthoughIsDeleted(Map<String, Object> data,
            Expression additionalWheres, Join[] additionalJoins) {
        ObjectUtils.requireNonEmpty(data, "Missing data parameter");

        if (this.documentType.isAssociatedWithTeam()) {
            ObjectUtils.requireNonEmpty(data.get(PROPERTY_TEAM_ID), "Missing team_id data property");
        }

        final String documentType = (String) data.getOrDefault(PROPERTY_DOCUMENT_TYPE, this.documentType.documentTypeValue);
        final String eloquentType = (String) data.getOrDefault(PROPERTY_ELOQUENT_TYPE, this.documentType.eloquentTypeValue);

        final String id = StringUtils.nonEmptyTrimmedOrNull((String) data.getOrDefault(PROPERTY_ID, data.get(PROPERTY_ID_FALLBACK)));
        Long teamId = (Long) data.get(PROPERTY_TEAM_ID);

        // check if document exists
        if (id != null) {
            // The existence check includes soft-deleted documents but still applies the team and
            // the caller's conditions.
            if (this.findSingleAlthoughIsDeleted(id, teamId, additionalWheres, additionalJoins) == null) {
                throw new NoDocumentFoundException("No document found with id " + id + " for team with id " + teamId);
            }
        }

        try {
            final Database database = this.dbService.getDb();
            // find existing document
            Document existingDocument = id != null ? Objects.requireNonNull(database.getDefaultCollection()).getDocument(id) : null;

            // map data to mutable document
            Map<String, Object> dataToSave = Optional.ofNullable(existingDocument)
                    .map(Document::toMap)
                    .orElse(new HashMap<>());

            // overwrite the existing data with the given data
            dataToSave.putAll(data);

            // The stored properties are copied first and then overwritten by data through putAll,
            // so the caller's values win on every key they both share.
            MutableDocument document = new MutableDocument(
                    Optional.ofNullable(id)
                            .orElse(CouchbaseUtils.getUniqueId(eloquentType != null ? eloquentType : documentType)),
                    dataToSave);

            final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone(FORMATTER.getZone()));

            // touch updated_at
            final Date touchedAt = new Date();
            // touch created_at
            final Date createdAt = Optional.ofNullable(existingDocument)
                    .map((ed) -> {
                        try {
                            return formatter.parse(ed.getString(PROPERTY_CREATED_AT));
                        } catch (ParseException e) {
                            log.error("Parse Error createdAt: " + e);
                        }
                        return touchedAt;
                    })
                    .orElse(touchedAt);

            document.setValue(PROPERTY_CREATED_AT, FORMATTER.format(createdAt.toInstant()));
            document.setValue(PROPERTY_UPDATED_AT, FORMATTER.format(touchedAt.toInstant()));
            dbService.stampUpdatedBy(document);
            Optional.ofNullable(documentType).ifPresent(
                    (docType) -> document.setValue(PROPERTY_DOCUMENT_TYPE, docType));
            Optional.ofNullable(eloquentType).ifPresent(
                    (elqType) -> document.setValue(PROPERTY_ELOQUENT_TYPE, elqType));

            // remove id and _id from document as they are not part of the document
            document.remove(PROPERTY_ID);
            document.remove(PROPERTY_ID_FALLBACK);

            Objects.requireNonNull(database.getDefaultCollection()).save(document);

            log.debug("savedAlthoughIsDeleted document with id {} of type {}",
                    document.getId(), documentType);

            return CouchbaseUtils.documentToMap(document);
        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public void delete(
            String id, Long teamId, Long userId, boolean softDelete) {
        this.delete(id, teamId, userId, softDelete, null);
    }

    @Override
    public void delete(
            String id, Long teamId, Long userId, boolean softDelete, Expression additionalWheres) {
        this.delete(id, teamId, userId, softDelete, additionalWheres, null);
    }

    @Override
    public void delete(
            String id, Long teamId, Long userId, boolean softDelete, Expression additionalWheres,
            Join[] additionalJoins) {

        // check if document exists
        if (this.findSingle(id, teamId, additionalWheres, additionalJoins) == null) {
            // findSingle only finds live documents, so deleting a document that is already soft
            // deleted fails here, and so does a null id.
            throw new NoDocumentFoundException("No document found with id " + id + " for team with id " + teamId);
        }

        try {
            final Database database = this.dbService.getDb();
            // find existing document
            Document existingDocument = Objects.requireNonNull(database.getDefaultCollection()).getDocument(id);

            // throw an exception if document does not exist -> we cannot delete what does not exist
            if (existingDocument == null) {
                throw new NoDocumentFoundException("No document found with id " + id + " for team with id " + teamId);
            }

            // A soft delete keeps the document and stamps deleted_at and updated_at with one and
            // the same instant. A hard delete removes it from the collection.
            if (softDelete) {
                // map data to mutable document
                MutableDocument document = existingDocument.toMutable();

                // touch deleted_at
                final Date touchedAt = new Date();
                document.setValue(PROPERTY_DELETED_AT, FORMATTER.format(touchedAt.toInstant()));
                document.setValue(PROPERTY_UPDATED_AT, FORMATTER.format(touchedAt.toInstant()));
                dbService.stampUpdatedBy(document);
                // deleted_by records the given userId, which may be null.
                document.setValue(PROPERTY_DELETED_BY, userId);

                // don't use save(...) as it would check for existence; but we need to allow soft deleted
                this.dbService.getDb().getDefaultCollection().save(document);

                log.debug("Soft deleted document with id {}", document.getId());
            } else {
                this.dbService.getDb().getDefaultCollection().delete(existingDocument);

                log.debug("Hard deleted document with id {}", existingDocument.getId());
            }
        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public void deleteMany(List<String> ids, Long teamId, Long userId, boolean softDelete) {
        this.deleteMany(ids, teamId, userId, softDelete, null);
    }

    @Override
    public void deleteMany(List<String> ids, Long teamId, Long userId, boolean softDelete,
            Expression additionalWheres) {
        this.deleteMany(ids, teamId, userId, softDelete, additionalWheres, null);
    }

    @Override
    public void deleteMany(List<String> ids, Long teamId, Long userId, boolean softDelete,
            Expression additionalWheres, Join[] additionalJoins) {

        if (CollectionUtils.isEmpty(ids)) {
            return;
        }

        // check if all documents exist
        List<Map<String, Object>> documents = this.findMany(ids, teamId, additionalWheres, additionalJoins);
        // The comparison is between sizes, so a list that repeats an id also fails. For example,
        // ids [a, a] load one document, and 1 is not equal to 2.
        if (documents.size() != ids.size()) {
            throw new NoDocumentFoundException("Not found all documents with ids: " + ids + " for team with id " + teamId);
        }

        try {
            this.dbService.getDb().inBatch(() -> {
                for (String id : ids) {
                    try {
                        // The inner call passes no extra wheres or joins, so each id is checked
                        // again with the defaults only. Any id that fails this check is logged and
                        // skipped.
                        this.delete(id, teamId, userId, softDelete);
                    } catch (NoDocumentFoundException e) {
                        log.debug("Skipped deleting document with id {}", id);
                    }
                }
            });
        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public int findTotalCount(Long teamId) {
        return this.findTotalCount(teamId, null);
    }

    @Override
    public int findTotalCount(Long teamId, Expression additionalWheres) {
        return this.findTotalCount(teamId, additionalWheres, null);
    }

    @Override
    public int findTotalCount(Long teamId, Expression additionalWheres, Join[] additionalJoins) {

        // use QueryBuilder API
        Expression wheres = Aliased.Expression.property(PROPERTY_DOCUMENT_TYPE).equalTo(
                        Expression.string(this.documentType.documentTypeValue))
                .and(Aliased.Expression.property(PROPERTY_DELETED_AT).isNotValued());

        // define teamId filter condition dynamically
        if (this.documentType.isAssociatedWithTeam()) {
            ObjectUtils.requireNonEmpty(teamId, "Missing teamId parameter");
            wheres = wheres.and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(Expression.longValue(teamId)));
        }

        // define joins in the query object.
        Join[] joins = Optional.ofNullable(this.defaultJoins).orElse(new Join[]{});

        if (this.defaultWheres != null) {
            wheres = wheres.and(this.defaultWheres);
        }

        if (additionalWheres != null) {
            wheres = wheres.and(additionalWheres);
        }

        if (additionalJoins != null) {
            joins = ArrayUtils.addAll(joins, additionalJoins);
        }

        Query query = null;
        try {
            query = QueryBuilder.select(SelectResult.expression(
                            Function.count(Expression.string("*"))))
                    .from(Aliased.DataSource.database(this.dbService.getDb()))
                    .join(joins)
                    .where(wheres);

            try (var resultSet = query.execute()) {
                int totalCount = resultSet.allResults().get(0).getInt("$1");

                log.trace("Query returned total count of {} rows of type '{}'",
                        totalCount, this.documentType.documentTypeValue);

                return totalCount;
            }
        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    @Override
    public int findTotalCountWithoutDefaultJoins(Long teamId, Expression additionalWheres, Join[] additionalJoins) {

        // use QueryBuilder API
        Expression wheres = Aliased.Expression.property(PROPERTY_DOCUMENT_TYPE).equalTo(
                        Expression.string(this.documentType.documentTypeValue))
                .and(Aliased.Expression.property(PROPERTY_DELETED_AT).isNotValued());

        // define teamId filter condition dynamically
        if (this.documentType.isAssociatedWithTeam()) {
            ObjectUtils.requireNonEmpty(teamId, "Missing teamId parameter");
            wheres = wheres.and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(Expression.longValue(teamId)));
        }

        // define joins in the query object.
        Join[] joins = new Join[]{};

        if (this.defaultWheres != null) {
            wheres = wheres.and(this.defaultWheres);
        }

        if (additionalWheres != null) {
            wheres = wheres.and(additionalWheres);
        }

        if (additionalJoins != null) {
            joins = ArrayUtils.addAll(joins, additionalJoins);
        }

        Query query = null;
        try {
            query = QueryBuilder.select(SelectResult.expression(
                            Function.count(Expression.string("*"))))
                    .from(Aliased.DataSource.database(this.dbService.getDb()))
                    .join(joins)
                    .where(wheres);

            try (var resultSet = query.execute()) {
                int totalCount = resultSet.allResults().get(0).getInt("$1");

                log.trace("Query returned total count of {} rows of type '{}'",
                        totalCount, this.documentType.documentTypeValue);

                return totalCount;
            }
        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    /**
     * The id always comes first, followed by one column per selectable field. The list returned is
     * a mutable ArrayList, so findPaginated can append its extra selects to it.
     */
    protected List<SelectResult> createSelectResult(PaginatorParams params) {
        List<SelectResult> selectExpressions = new ArrayList<>();
        selectExpressions.add(SelectResult.expression(Aliased.Meta.id));
        selectExpressions.addAll(params.getSelectableFields()
                .stream()
                .map(Aliased.Expression::property)
                .map(SelectResult::expression)
                .toList());
        return selectExpressions;
    }

    protected SelectResult[] getSelectExpressions(PaginatorParams params) {
        return createSelectResult(params).toArray(SelectResult[]::new);
    }

    /**
     * Both mappings are used only to redirect a sort on the foreign key to a nested property.
     */
    private void fillForeignKeyFilterTransforms() {
        FOREIGN_KEY_FILTER_TRANSFORMS.put("product", "product.name");

        FOREIGN_KEY_FILTER_TRANSFORMS.put("most_dangerous_assessment", "most_dangerous_assessment." + PROPERTY_ID_FALLBACK);
    }

    /**
     * Turns each sort entry into two or three orderings: a check for a missing or null value, a
     * check for an empty string (left out for fields whose name contains _date), and then the
     * value itself. False sorts before true, so in an ascending entry the missing or null values
     * come first, then the empty strings, then the values in ascending order. A descending entry
     * puts the values first in descending order, then the empty strings, then the missing ones.
     */
    protected Ordering[] getOrderingExpressions(PaginatorParams params) {
        // for special characters handling e.g. Ä, Ö, Ü ... ignore them
        Collation.Unicode collation = Collation.unicode()
                .setLocale(null)
                .setIgnoreCase(true)
                .setIgnoreAccents(true);

        List<Ordering> orderings = params.getSortEntries().stream()
                .flatMap((sortEntry) -> {
                    String sortField = sortEntry.getSort();

                    // The mapped path replaces the field name for every later step, including the
                    // collation exemption check.
                    if (FOREIGN_KEY_FILTER_TRANSFORMS.containsKey(sortField)) {
                        // foreign keys are sorted by their nested property path
                        sortField = FOREIGN_KEY_FILTER_TRANSFORMS.get(sortField);
                    }

                    // order use collate
                    Expression propertyExpression = Aliased.Expression.property(sortField);
                    // Collation ignores case and accents, so for example Zebra and zebra are
                    // ordered as equals and Äpfel sorts among the A words.
                    if (!ORDER_BY_WITHOUT_COLLATION.contains(sortField)) {
                        propertyExpression = propertyExpression
                                .collate(collation);
                    }

                    Expression isNullExpression = Aliased.Expression.property(sortField).isNotValued();
                    Expression isEmptyExpression = Aliased.Expression.property(sortField).equalTo(Expression.string(""));

                    // metadata properties are not aliased and not collated
                    if (sortField != null && sortField.startsWith("metadata")) {
                        // Properties whose path starts with metadata are read without the alias
                        // and without collation, because they come from the joined source named
                        // metadata.
                        propertyExpression = Expression.property(sortField);
                        isNullExpression = Expression.property(sortField).isNotValued();
                        isEmptyExpression = Expression.property(sortField).equalTo(Expression.string(""));
                    }

                    Ordering.SortOrder nullOrdering = Ordering.expression(isNullExpression);
                    Ordering.SortOrder emptyOrdering = Ordering.expression(isEmptyExpression);
                    Ordering.SortOrder valueOrdering = Ordering.expression(propertyExpression);

                    // date fields are ordered without the empty-string check
                    if (sortEntry.getDirection() == PaginatorParams.Direction.ASC) {
                        if (sortField != null && sortField.contains("_date")) {
                            return Stream.of(nullOrdering, valueOrdering);
                        }
                        return Stream.of(nullOrdering.descending(), emptyOrdering.descending(),
                                valueOrdering);
                    } else {
                        if (sortField != null && sortField.contains("_date")) {
                            return Stream.of(nullOrdering.ascending(), valueOrdering.descending());
                        }
                        return Stream.of(nullOrdering.ascending(), emptyOrdering.ascending(),
                                valueOrdering.descending());
                    }
                })
                .collect(Collectors.toList());

        // With no sort entries, the fallback is the field from getDefaultSortBy, or the document
        // id when that is null, sorted in the direction that params gives.
        if (CollectionUtils.isEmpty(orderings)) {
            String sortBy = this.getDefaultSortBy();
            Expression defaultSortExpression = sortBy != null ? Aliased.Expression.property(sortBy)
                    : Aliased.Meta.id;

            Expression isNullExpression = defaultSortExpression.isNotValued();
            Expression isEmptyExpression = defaultSortExpression.equalTo(Expression.string(""));

            Ordering.SortOrder nullOrdering = Ordering.expression(isNullExpression);
            Ordering.SortOrder emptyOrdering = Ordering.expression(isEmptyExpression);
            Ordering.SortOrder valueOrdering = Ordering.expression(defaultSortExpression);

            // add "sortBy" to "orderings"
            if (params.getDirection() == PaginatorParams.Direction.ASC) {
                // In the fallback, the missing values sort last in both directions, and the empty
                // strings come first for ascending and last for descending.
                orderings.add(nullOrdering.ascending());
                orderings.add(emptyOrdering.descending());
                orderings.add(valueOrdering.ascending());
            } else {
                orderings.add(nullOrdering.ascending());
                orderings.add(emptyOrdering.ascending());
                orderings.add(valueOrdering.descending());
            }
        }

        return orderings.toArray(new Ordering[0]);
    }

    /**
     * Runs only when the filter yields fragments. It changes the given maps in place and returns
     * the same list, and only String values of filterable fields present in a row are rewritten.
     */
    protected List<Map<String, Object>> highlightFilterableResults(List<Map<String, Object>> data,
            PaginatorParams params) {
        // enhance filtered results with highlighting
        List<String> filterFragments = this.getFilterFragments(params);

        if (!filterFragments.isEmpty()) {
            data.forEach(dataItem -> {
                params.getFilterableFields().forEach(filterableField -> {
                    dataItem.computeIfPresent(filterableField, (key, object) -> {
                        // Values that are not strings, such as numbers or nested maps, pass
                        // through unchanged. A null value is not touched, because computeIfPresent
                        // skips it.
                        if (object instanceof String dataItemValue) {
                            return highlightFragments(dataItemValue, filterFragments);
                        }
                        return object;
                    });
                });
            });
        }

        return data;
    }

    /**
     * Wraps every case-insensitive occurrence of any fragment in {@code <mark>} tags, merging
     * overlapping or touching occurrences into a single highlighted span.
     */
    static String highlightFragments(String value, List<String> fragments) {
        // One flag per character records whether it lies inside any match, so matches of different
        // fragments that overlap are merged and not nested. For example, Hello World with
        // fragments lo and o w marks indexes 3 to 6 and gives Hel<mark>lo W</mark>orld.
        boolean[] marked = new boolean[value.length()];
        boolean anyMarked = false;

        for (String fragment : fragments) {
            int fragmentLength = fragment.length();
            // After a match, the index jumps past it, so occurrences of the same fragment never
            // overlap. For example, aa in aaa marks only the first two characters.
            for (int i = 0; i + fragmentLength <= value.length(); i++) {
                if (value.regionMatches(true, i, fragment, 0, fragmentLength)) {
                    Arrays.fill(marked, i, i + fragmentLength, true);
                    anyMarked = true;
                    // continue searching after this occurrence
                    i += fragmentLength - 1;
                }
            }
        }

        if (!anyMarked) {
            return value;
        }

        StringBuilder highlighted = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            // An opening tag goes in where a marked run starts: at index 0, or after an unmarked
            // character.
            if (marked[i] && (i == 0 || !marked[i - 1])) {
                highlighted.append("<mark>");
            }
            highlighted.append(value.charAt(i));
            // A closing tag goes in where a marked run ends: at the last character, or before an
            // unmarked character.
            if (marked[i] && (i == value.length() - 1 || !marked[i + 1])) {
                highlighted.append("</mark>");
            }
        }
        return highlighted.toString();
    }

    /**
     * Holds the three results of getJoinsWheresFilterWheres. The text filter is also kept on its
     * own so the count query can reuse it without the base conditions.
     */
    private static class JoinsWheresFilterWheres {

        public Join[] joins;
        public Expression wheres;
        /**
         * Null when the request has no usable filter fragments or no filterable fields.
         */
        public Expression filterWheres;
    }

    /**
     * Builds the base conditions in the same order as the other queries, appends the text filter,
     * and returns the joins, the full wheres and the filter part separately. Every paginated
     * method and findPagePosition share it, so their filters stay identical.
     */
    private JoinsWheresFilterWheres getJoinsWheresFilterWheres(PaginatorParams params, Long teamId,
            Expression additionalWheres, Join[] additionalJoins, int maxWhereConditions) {

        // use QueryBuilder API
        Expression wheres = Aliased.Expression.property(PROPERTY_DOCUMENT_TYPE).equalTo(
                        Expression.string(this.documentType.documentTypeValue))
                .and(Aliased.Expression.property(PROPERTY_DELETED_AT).isNotValued());

        Join[] joins = defaultJoins != null ? defaultJoins : new Join[]{};

        if (this.documentType.isAssociatedWithTeam()) {
            ObjectUtils.requireNonEmpty(teamId, "Missing teamId parameter");
            wheres = wheres.and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(Expression.longValue(teamId)));
        }

        if (this.defaultWheres != null) {
            wheres = wheres.and(this.defaultWheres);
        }

        if (additionalWheres != null) {
            wheres = wheres.and(additionalWheres);
        }

        if (additionalJoins != null) {
            joins = ArrayUtils.addAll(joins, additionalJoins);
        }

        // The cap limits how many LIKE terms the filter can hold, which is what the retry lowers
        // after a LEVELS_EXCEEDED error.
        Expression filterWheres = buildFilterWheres(params, maxWhereConditions);

        if (filterWheres != null) {
            wheres = wheres.and(filterWheres);
        }

        wheres = limitWhereConditions(wheres, maxWhereConditions);

        JoinsWheresFilterWheres retval = new JoinsWheresFilterWheres();

        retval.joins = joins;
        retval.wheres = wheres;
        retval.filterWheres = filterWheres;

        return retval;
    }

    /**
     * Splits the filter on runs of whitespace, lower-cases each piece and strips backslashes,
     * braces, ampersands, percent signs and backticks. Pieces shorter than the minimum length are
     * dropped, and a filter that is too short as a whole gives an empty list.
     */
    protected List<String> getFilterFragments(PaginatorParams params) {
        String filterValue = params.getFilter();
        if (filterValue == null || filterValue.length() < AppConstants.SEARCH_FILTER_MIN_LENGTH_THRESHOLD) {
            return List.of();
        }

        List<String> fragments = new ArrayList<>();
        for (String filterFragmentValue : filterValue.split("\\s+")) {
            // A percent sign is stripped so a fragment cannot add its own wildcard to the LIKE
            // pattern that buildFilterWheres wraps around it.
            String fragment = filterFragmentValue
                    .toLowerCase()
                    .replace("\\", "")
                    .replace("{", "")
                    .replace("}", "")
                    .replace("&", "")
                    .replace("%", "")
                    .replace("`", "")
                    .replace("´", "");
            if (fragment.length() >= AppConstants.SEARCH_FILTER_MIN_LENGTH_THRESHOLD) {
                fragments.add(fragment);
            }
        }
        return fragments;
    }

    /**
     * Every field is OR-combined with every fragment, so the number of conditions is fields times
     * fragments. For example, 3 fields and 2 fragments give 6. Each chained or() adds a nesting
     * level, which is why the count is capped by maxWhereConditions.
     */
    protected Expression buildFilterWheres(PaginatorParams params, int maxWhereConditions) {
        List<String> filterFragments = getFilterFragments(params);
        Expression filterWheres = null;
        int conditionCount = 0;
        for (String filterableField : params.getFilterableFields()) {
            for (String filterFragment : filterFragments) {
                // Each field is lower-cased and fragments are already lower-cased, so the match
                // ignores case. The surrounding wildcards make it a contains test, and a row
                // matches when any field contains any fragment. Fields form the outer loop, so
                // with fields name and code, fragments ab and cd, and a cap of 3, the terms are
                // name with ab, name with cd, then code with ab.
                Expression filterExpression = Function.lower(
                                Aliased.Expression.property(filterableField))
                        .like(Expression.string("%" + filterFragment + "%"));

                filterWheres = filterWheres != null
                        ? filterWheres.or(filterExpression)
                        : filterExpression;

                conditionCount++;
                // Counting stops as soon as the cap is hit, so no more than maxWhereConditions
                // LIKE terms are ever produced. With no fragments or no filterable fields, the
                // result is null.
                if (conditionCount >= maxWhereConditions) {
                    return filterWheres;
                }
            }
        }
        return filterWheres;
    }

    private Expression limitWhereConditions(Expression wheres, int maxWhereConditions) {
        List<Expression> conditions = new ArrayList<>();
        extractConditions(wheres, conditions);

        if (conditions.size() > maxWhereConditions) {
            conditions = conditions.subList(0, maxWhereConditions);
        }

        Expression limitedWheres = conditions.get(0);
        for (int i = 1; i < conditions.size(); i++) {
            limitedWheres = limitedWheres.and(conditions.get(i));
        }

        return limitedWheres;
    }

    private void extractConditions(Expression expression, List<Expression> conditions) {
        // For simplicity add the complete expression as a condition
        conditions.add(expression);
    }

    /**
     * @return index of the element with the given id or -1 if not found
     */
    private int getIndexForElementWithId(String elementId, List<Map<String, Object>> list) {
        for (int i = 0; i < list.size(); i++) {
            String id = (String) list.get(i).get(PROPERTY_ID);
            // The first row with a matching id wins, and rows without a String id are passed over.
            if (id != null && id.equals(elementId)) {
                return i;
            }
        }
        return -1;
    }
}
