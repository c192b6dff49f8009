/*
 * Declares one repository contract over the local database. Its reads return each document as a
 * Map<String, Object>, or as lists of them, ids, counts or a Paginator page. Most operation
 * families come in widening overloads: team id first, then extra Couchbase Lite conditions, then
 * an array of joins. A few also take their own select list or a highlight flag. Conditions for
 * these queries can be built with the Aliased helpers, so that they refer to the alias under which
 * CouchbaseUtils.resultToMap lifts a document's properties to the top level.
 */
package de.solretec.teamversion.edge.data.repository.couchbase.base;

import com.couchbase.lite.Expression;
import com.couchbase.lite.Join;
import com.couchbase.lite.SelectResult;

import de.solretec.teamversion.edge.data.repository.couchbase.common.Paginator;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;

import java.util.List;
import java.util.Map;

/**
 * Finds, saves and deletes the documents of one document type in the local database.
 */
public interface CouchbaseRepository {

    /**
     * Takes a single Expression, unlike the per-call arguments; CouchbaseUtils.conjunctWheres can
     * AND two such expressions and accepts null on either side.
     */
    void addDefaultWheres(Expression defaultWheres);

    void addDefaultJoins(Join[] defaultJoins);

    Map<String, Object> findSingle(String id, Long teamId);

    Map<String, Object> findSingle(String id, Long teamId, Expression additionalWheres);

    /**
     * Answers only whether a match exists, and takes the same filter arguments as the widest
     * findSingle.
     */
    boolean checkIfExists(String id, Long teamId, Expression additionalWheres, Join[] additionalJoins);

    Map<String, Object> findSingle(String id, Long teamId, Expression additionalWheres, Join[] additionalJoins);

    /**
     * Unlike the other single lookups, this one also takes the select list.
     * Aliased.SelectResult.all selects every property under the alias, the shape resultToMap
     * expects.
     */
    Map<String, Object> findSingleWithoutDefaultJoins(String id, Long teamId, Expression additionalWheres, Join[] additionalJoins, List<SelectResult> selectResult);

    /**
     * Each AlthoughIsDeleted variant takes exactly the arguments of its plain counterpart.
     */
    Map<String, Object> findSingleAlthoughIsDeleted(String id, Long teamId);

    Map<String, Object> findSingleAlthoughIsDeleted(String id, Long teamId, Expression additionalWheres);

    Map<String, Object> findSingleAlthoughIsDeleted(String id, Long teamId, Expression additionalWheres, Join[] additionalJoins);

    Map<String, Object> findFirstBy(Long teamId, Expression additionalWheres, Join[] additionalJoins);

    List<Map<String, Object>> findMany(List<String> ids, Long teamId);

    List<Map<String, Object>> findMany(List<String> ids, Long teamId, Expression additionalWheres);

    List<Map<String, Object>> findMany(List<String> ids, Long teamId, Expression additionalWheres, Join[] additionalJoins);

    List<Map<String, Object>> findAll(Long teamId);

    List<Map<String, Object>> findAll(Long teamId, Expression additionalWheres);

    List<Map<String, Object>> findAll(Long teamId, Expression additionalWheres, Join[] additionalJoins);

    /**
     * Returns ids as strings instead of whole documents, for the same filter arguments as the
     * widest findAll.
     */
    List<String> findAllIdsOnly(Long teamId, Expression additionalWheres, Join[] additionalJoins);

    List<Map<String, Object>> findAllWithSelect(Long teamId, Expression additionalWheres, Join[] additionalJoins, List<SelectResult> selectResult);

    /**
     * All four most-recent lookups return one map rather than a timestamp, so the caller picks the
     * field it needs out of it.
     */
    Map<String, Object> findMostRecentUpdatedAtMetadataAlthoughIsDeleted(Long teamId, Expression additionalWheres);

    Map<String, Object> findMostRecentUpdatedAtAlthoughIsDeleted(Long teamId, Expression additionalWheres);

    Map<String, Object> findMostRecentUpdatedAt(Long teamId, Expression additionalWheres);

    Map<String, Object> findMostRecentUpdatedAt(List<String> ids, Long teamId, Expression additionalWheres);

    List<Map<String, Object>> findAllAlthoughIsDeleted(Long teamId);

    List<Map<String, Object>> findAllAlthoughIsDeleted(Long teamId, Expression additionalWheres);

    List<Map<String, Object>> findAllAlthoughIsDeleted(Long teamId, Expression additionalWheres, Join[] additionalJoins);

    /**
     * findCount takes only the team and the conditions; the findTotalCount overloads below go
     * further and also accept joins.
     */
    int findCount(Long teamId, Expression additionalWheres);

    Paginator findPaginated(PaginatorParams params, Long teamId);

    Paginator findPaginated(PaginatorParams params, Long teamId, Expression additionalWheres);

    Paginator findPaginated(PaginatorParams params, Long teamId, Expression additionalWheres, Join[] additionalJoins);

    /**
     * Whatever the query finds, the returned Paginator copies its page and size from params, not
     * from the data.
     */
    Paginator findPaginated(PaginatorParams params, Long teamId, Expression additionalWheres, Join[] additionalJoins, boolean highlight);

    Paginator findPaginated(PaginatorParams params, Long teamId, Expression additionalWheres, Join[] additionalJoins, List<SelectResult> additionalSelects, boolean highlight);

    Paginator findPaginatedWithFetchingSeparated(PaginatorParams params, Long teamId, Expression additionalWheres, Join[] additionalJoins, List<SelectResult> additionalSelects, boolean highlight);

    /**
     * Returns an int position for elementId under the same params and filters, with no list of
     * documents.
     */
    int findPagePosition(PaginatorParams params, Long teamId, String elementId, Expression additionalWheres, Join[] additionalJoins);

    /**
     * Takes and returns a whole document as a map, while saveMany returns nothing.
     */
    Map<String, Object> save(Map<String, Object> data);

    Map<String, Object> save(Map<String, Object> data, Expression additionalWheres);

    Map<String, Object> save(Map<String, Object> data, Expression additionalWheres, Join[] additionalJoins);

    void saveMany(List<Map<String, Object>> data, Expression additionalWheres, Join[] additionalJoins);

    Map<String, Object> saveAlthoughIsDeleted(Map<String, Object> data);

    Map<String, Object> saveAlthoughIsDeleted(Map<String, Object> data, Expression additionalWheres);

    Map<String, Object> saveAlthoughIsDeleted(Map<String, Object> data, Expression additionalWheres, Join[] additionalJoins);

    /**
     * userId and the softDelete flag are part of every delete overload, single or many.
     */
    void delete(String id, Long teamId, Long userId, boolean softDelete);

    void delete(String id, Long teamId, Long userId, boolean softDelete, Expression additionalWheres);

    void delete(String id, Long teamId, Long userId, boolean softDelete, Expression additionalWheres, Join[] additionalJoins);

    void deleteMany(List<String> ids, Long teamId, Long userId, boolean softDelete);

    void deleteMany(List<String> ids, Long teamId, Long userId, boolean softDelete, Expression additionalWheres);

    void deleteMany(List<String> ids, Long teamId, Long userId, boolean softDelete, Expression additionalWheres, Join[] additionalJoins);

    int findTotalCount(Long teamId);

    int findTotalCount(Long teamId, Expression additionalWheres);

    int findTotalCount(Long teamId, Expression additionalWheres, Join[] additionalJoins);

    int findTotalCountWithoutDefaultJoins(Long teamId, Expression additionalWheres, Join[] additionalJoins);
}
