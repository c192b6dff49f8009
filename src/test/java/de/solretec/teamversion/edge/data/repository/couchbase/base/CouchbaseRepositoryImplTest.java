/*
 * Exercises `CouchbaseRepositoryImpl` against a Couchbase Lite database from a
 * `CouchbaseDbService`, with one repository for `note` documents and one for `metadata` documents
 * sharing that service. Notes are written through the repository via the `save` helper, while
 * `set` writes raw values straight into the default collection so that repository stamping cannot
 * overwrite them. The tests cover team-scoped lookups that hide soft-deleted documents, default
 * and caller-supplied wheres and joins, counting and recency queries, filtered and highlighted
 * pagination with sorting, and saving and deleting rules. `findPaginated` calls take a
 * `PaginatorParams` built by `params`, which filters, selects and sorts on `title` only.
 */
package de.solretec.teamversion.edge.data.repository.couchbase.base;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.couchbase.lite.Collection;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Expression;
import com.couchbase.lite.Join;
import com.couchbase.lite.SelectResult;

import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Paginator;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams.Direction;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams.SortEntry;
import de.solretec.teamversion.edge.data.repository.couchbase.exception.NoDocumentFoundException;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class CouchbaseRepositoryImplTest {

    /**
     * The `note` type carries the model name that ends up in new ids as `App\Models\Note::` and in
     * `eloquent_type`. `METADATA` has no such name.
     */
    private static final CouchbaseDocumentType NOTE = new CouchbaseDocumentType("note", "App\\Models\\Note", true);
    private static final CouchbaseDocumentType METADATA = new CouchbaseDocumentType("metadata", null, false);

    private final CouchbaseDbService dbService = new CouchbaseDbService();
    private final CouchbaseRepositoryImpl notes = new CouchbaseRepositoryImpl(dbService, NOTE);
    private final CouchbaseRepositoryImpl metadata = new CouchbaseRepositoryImpl(dbService, METADATA);

    /**
     * Left-joins each document with metadata documents whose `parent_id` equals its id. The alias
     * `metadata` is how where clauses refer to the join and the key under which joined values
     * appear in results.
     */
    private final Join[] metadataJoin = {Join.leftJoin(DataSource.database(dbService.getDb()).as("metadata"))
            .on(Expression.property("parent_id").from("metadata").equalTo(Aliased.Meta.id))};

    @Test
    void looksUpTheLiveDocumentsOfItsTeamAndType() {
        String id = save(1L, "Milch kaufen");
        String otherTeam = save(2L, "Brot");
        String deleted = save(1L, "Alt");
        // Soft-deletes as user 7 in team 1. The document stays stored but is hidden from the
        // non-"AlthoughIsDeleted" lookups.
        notes.delete(deleted, 1L, 7L, true);

        assertThat(notes.findSingle(id, 1L)).containsEntry("id", id).containsEntry("title", "Milch kaufen");
        // Lookups are scoped by team, so a team 2 note is not found with team id 1.
        assertThat(notes.findSingle(otherTeam, 1L)).isNull();
        assertThat(notes.findSingle(deleted, 1L)).isNull();
        // `findSingle` on the metadata repository does not find the note's id, yet `checkIfExists`
        // on it does, with every filter null.
        assertThat(metadata.findSingle(id, null)).isNull();
        assertThat(metadata.checkIfExists(id, null, null, null)).isTrue();
        assertThat(notes.checkIfExists(deleted, 1L, null, null)).isFalse();
        assertThat(notes.findFirstBy(1L, title("Milch kaufen"), null)).containsEntry("id", id);
        // The deleted document is still reachable this way, with the deleting user stored as
        // `Long` 7.
        assertThat(notes.findSingleAlthoughIsDeleted(deleted, 1L)).containsEntry("deleted_by", 7L);
        // Team-scoped lookups require a team id and fail with this message when it is null.
        assertThatThrownBy(() -> notes.findSingle(id, null)).hasMessage("Missing teamId parameter");
    }

    @Test
    void honoursDefaultWheresAndJoinsAndACallersMetadataJoin() {
        String plain = save(1L, "Plain");
        // `archived` is set to true and, unlike `plain`, gets no metadata document below.
        String archived = save(1L, "Archived", "archived", true);
        metadata.save(new HashMap<>(Map.of("parent_id", plain, "last_updated_at_including_children", "2024-01-31 10:00:00")));

        // The caller's join adds the metadata document under the key `metadata`.
        assertThat(notes.findSingleWithMetadata(plain, 1L, null, metadataJoin).get("metadata"))
                .asInstanceOf(org.assertj.core.api.InstanceOfAssertFactories.MAP)
                .containsEntry("parent_id", plain)
                .containsEntry("last_updated_at_including_children", "2024-01-31 10:00:00");
        // With a left join and no matching metadata, the key is missing rather than null.
        assertThat(notes.findSingleWithMetadata(archived, 1L, null, metadataJoin)).doesNotContainKey("metadata");
        // The where clause refers to the joined alias, so only `plain` matches and `archived` is
        // dropped although its id is passed.
        assertThat(ids(notes.findMany(List.of(plain, archived), 1L, Expression.property("last_updated_at_including_children")
                .from("metadata").equalTo(Expression.string("2024-01-31 10:00:00")), metadataJoin))).containsExactly(plain);

        // Default wheres and joins change this repository instance for every later call in this
        // test, which is why `archived` disappears from `findSingle` and `findAll` afterwards.
        notes.addDefaultWheres(Aliased.Expression.property("archived").isNotValued());
        notes.addDefaultJoins(metadataJoin);
        assertThat(notes.findSingle(archived, 1L)).isNull();
        assertThat(ids(notes.findAll(1L))).containsExactly(plain);
        assertThat(notes.findAllWithMetadata(1L, null, null).get(0)).containsKey("metadata");
        assertThat(notes.findMostRecentUpdatedAtMetadataAlthoughIsDeleted(1L, null))
                .containsEntry("id", plain).containsKey("metadata");
    }

    @Test
    void listsAndCountsTheLiveDocumentsOfItsTeam() throws CouchbaseLiteException {
        String first = save(1L, "Eins");
        String second = save(1L, "Zwei");
        String deleted = save(1L, "Drei");
        save(2L, "Andere");
        // After this deletion, `updated_at` is overwritten directly through `set` (first 01-01,
        // second 01-02, deleted 01-03) so the recency checks have known values.
        notes.delete(deleted, 1L, 7L, true);
        set(first, "updated_at", "2024-01-01 10:00:00");
        set(second, "updated_at", "2024-01-02 10:00:00");
        set(deleted, "updated_at", "2024-01-03 10:00:00");

        assertThat(ids(notes.findAll(1L))).containsExactlyInAnyOrder(first, second);
        // Requested ids are still filtered, so the deleted one is dropped. An empty id list yields
        // an empty result.
        assertThat(ids(notes.findMany(List.of(second, deleted), 1L))).containsExactly(second);
        assertThat(notes.findMany(List.of(), 1L)).isEmpty();
        assertThat(notes.findAllIdsOnly(1L, null, null)).containsExactlyInAnyOrder(first, second);
        assertThat(ids(notes.findAllAlthoughIsDeleted(1L))).containsExactlyInAnyOrder(first, second, deleted);
        // This select variant is expected to include the soft-deleted `Drei` while still excluding
        // the team 2 note.
        assertThat(notes.findAllWithSelect(1L, null, null,
                List.of(SelectResult.expression(Aliased.Expression.property("title")))))
                .extracting(note -> note.get("title")).containsExactlyInAnyOrder("Eins", "Zwei", "Drei");
        // The newest live note is `second` (01-02). The deleted one, dated 01-03, counts only in
        // the "AlthoughIsDeleted" variant.
        assertThat(notes.findMostRecentUpdatedAt(1L, null)).containsEntry("id", second);
        assertThat(notes.findMostRecentUpdatedAt(List.of(first), 1L, null)).containsEntry("id", first);
        // Naming the deleted id explicitly does not bring it back.
        assertThat(notes.findMostRecentUpdatedAt(List.of(first, deleted), 1L, null)).containsEntry("id", first);
        assertThat(notes.findMostRecentUpdatedAtAlthoughIsDeleted(1L, null)).containsEntry("id", deleted);
        assertThat(notes.findTotalCount(1L)).isEqualTo(2);
        assertThat(notes.findCount(1L, title("Zwei"))).isEqualTo(1);
        // Team 2 holds exactly one note, `Andere`.
        assertThat(notes.findTotalCountWithoutDefaultJoins(2L, null, null)).isEqualTo(1);

        metadata.save(new HashMap<>(Map.of("parent_id", first, "last_updated_at_including_children", "2024-02-01 10:00:00")));
        metadata.save(new HashMap<>(Map.of("parent_id", second, "last_updated_at_including_children", "2024-03-01 10:00:00")));
        // Of the two metadata documents, `second`'s (03-01) has the later
        // `last_updated_at_including_children`, so it is returned.
        assertThat(metadata.findLastUpdatedAtMetadataByIds(null, null)).containsEntry("parent_id", second);
        // The metadata repository finds no match for a note id here and returns null.
        assertThat(metadata.findMostRecentUpdatedAt(List.of(first), null, null)).isNull();
    }

    @Test
    void findsAPageOfMatchesWithHighlightsAndTheTotal() {
        save(1L, "Milch kaufen");
        save(1L, "Brot kaufen");
        save(1L, "Hafermilch");

        // A case-insensitive substring filter on `title`: `Brot kaufen` is left out.
        Paginator page = notes.findPaginated(params("milch", 10, Direction.ASC), 1L);

        // Matches are wrapped in `<mark>` with their original case kept. Sorting is by title
        // ascending, so `Hafermilch` comes before `Milch kaufen`.
        assertThat(titles(page)).containsExactly("Hafer<mark>milch</mark>", "<mark>Milch</mark> kaufen");
        assertThat(page.getTotal()).isEqualTo(2);
        assertThat(page.getCurrentPage()).isEqualTo(1);
    }

    @Test
    void splitsTheFilterIntoFragmentsAndMergesTouchingHighlights() {
        save(1L, "Milch kaufen");
        save(1L, "Brot");

        // The filter is split on whitespace. The fragments' highlights on `Milch` are expected to
        // merge into one `<mark>`, and `Brot` is not matched.
        assertThat(titles(notes.findPaginated(params("  mi%l  ilch k ", 10, Direction.ASC), 1L)))
                .containsExactly("<mark>Milch</mark> kaufen");
        // A one-letter filter neither narrows the list nor highlights anything: `Brot` has no `k`
        // yet is listed.
        assertThat(titles(notes.findPaginated(params("k", 10, Direction.ASC), 1L)))
                .containsExactly("Brot", "Milch kaufen");
        // With the final flag false, titles come back without `<mark>` tags.
        assertThat(titles(notes.findPaginated(params("milch", 10, Direction.ASC), 1L, null, null, false)))
                .containsExactly("Milch kaufen");
    }

    @Test
    void sortsMissingAndEmptyValuesApartAndIgnoresCaseAndAccents() {
        save(1L, "Bohne");
        save(1L, "apfel");
        save(1L, "Äpfelmus");
        save(1L, "");
        // A team 1 note with no `title` at all, as distinct from the empty title saved above.
        notes.save(new HashMap<>(Map.of("team_id", 1L)));

        // Ascending order puts a missing title first, then the empty string, then titles compared
        // without regard to case or accents (`apfel`, `Äpfelmus`, `Bohne`).
        assertThat(titles(notes.findPaginated(params(null, 10, Direction.ASC), 1L)))
                .containsExactly(null, "", "apfel", "Äpfelmus", "Bohne");
        // Descending order is the exact reverse, including the missing and empty titles.
        assertThat(titles(notes.findPaginated(params(null, 10, Direction.DESC), 1L)))
                .containsExactly("Bohne", "Äpfelmus", "apfel", "", null);

        PaginatorParams byDate = params(null, 10, Direction.ASC);
        byDate.setSortEntries(List.of(new SortEntry("due_date", Direction.ASC)));
        byDate.setSelectableFields(List.of("due_date"));
        // These notes use team 2 so the `due_date` sort is not mixed with team 1 titles. Here the
        // undated note is expected last in ascending order.
        save(2L, "a", "due_date", "2024-01-02");
        save(2L, "b");
        save(2L, "c", "due_date", "2024-01-01");
        assertThat(notes.findPaginated(byDate, 2L).getData()).extracting(note -> note.get("due_date"))
                .containsExactly("2024-01-01", "2024-01-02", null);
    }

    @Test
    void pagesByOffsetAndFindsAnElementsPage() {
        List<String> ids = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            ids.add(save(1L, "Notiz " + i));
        }
        // Page size 2 and page 2 select the third and fourth of `Notiz 1` to `Notiz 5` in
        // ascending title order.
        PaginatorParams params = params("notiz", 2, Direction.ASC);
        params.setPage(2);

        assertThat(titles(notes.findPaginated(params, 1L, null, null, false))).containsExactly("Notiz 3", "Notiz 4");
        // This variant fetches the page's documents in a separate step. With its last flag true,
        // the results carry `team_id` and highlighted titles. The order of this result is not
        // checked.
        Paginator separated = notes.findPaginatedWithFetchingSeparated(params, 1L, null, null, null, true);
        assertThat(separated.getData()).extracting(note -> note.get("id")).containsExactlyInAnyOrder(ids.get(2), ids.get(3));
        assertThat(separated.getData()).allSatisfy(note -> assertThat(note).containsEntry("team_id", 1L)
                .extractingByKey("title").asString().startsWith("<mark>Notiz</mark>"));
        // The total counts all five matches, not just the page.
        assertThat(separated.getTotal()).isEqualTo(5);
        PaginatorParams descending = params("notiz", 2, Direction.DESC);
        descending.setPage(2);
        // Descending order `Notiz 5` to `Notiz 1`, page 2, gives `Notiz 3` then `Notiz 2`.
        assertThat(notes.findPaginatedWithFetchingSeparated(descending, 1L, null, null, null, false).getData())
                .extracting(note -> note.get("id")).containsExactly(ids.get(2), ids.get(1));
        // A total preset on the params is returned as is instead of being counted (99 rather than
        // 5).
        params.setTotal(99);
        assertThat(notes.findPaginated(params, 1L).getTotal()).isEqualTo(99);

        // `Notiz 5` is the fifth match, so with page size 2 it sits on page 3. An unknown id
        // yields -1.
        assertThat(notes.findPagePosition(params, 1L, ids.get(4), null, null)).isEqualTo(3);
        assertThat(notes.findPagePosition(params, 1L, "unknown", null, null)).isEqualTo(-1);
    }

    @Test
    void lowersTheNumberOfConditionsWhenTheQueryNestsTooDeeply() {
        List<String> words = new ArrayList<>();
        // Builds the 22 words `wa` to `wv`. Over two filterable fields this gives 44 conditions.
        for (char letter = 'a'; words.size() < 22; letter++) {
            words.add("w" + letter);
        }
        // The first note matches only the first word (`wa`) in its title. The second matches only
        // the last word (`wv`) in its body.
        save(1L, "wa", "body", "-");
        save(1L, "-", "body", words.get(21));
        PaginatorParams params = params(String.join(" ", words), 10, Direction.ASC);
        params.setFilterableFields(List.of("title", "body"));

        Paginator page = notes.findPaginated(params, 1L);

        // Only the note matching the first word is returned, so the condition for the last word is
        // left out of the query.
        assertThat(titles(page)).containsExactly("<mark>wa</mark>");
        assertThat(page.getTotal()).isEqualTo(1);
    }

    @Test
    void savesNewDocumentsAndUpdatesThemInPlace() {
        // The user id set on the service is expected in `updated_by` of saved documents.
        dbService.setUserId(7L);
        Map<String, Object> created = notes.save(new HashMap<>(Map.of("team_id", 1L, "title", "Neu")));
        // Saving with an existing id updates that document: `title` and `created_at` are kept and
        // `done` is added, and no second document is created.
        Map<String, Object> updated = notes.save(new HashMap<>(Map.of("id", created.get("id"), "team_id", 1L, "done", true)));

        assertThat(created.get("id").toString()).startsWith("App\\Models\\Note::");
        assertThat(created).containsEntry("document_type", "note").containsEntry("eloquent_type", "App\\Models\\Note")
                .containsEntry("updated_by", 7L).containsKeys("created_at", "updated_at");
        assertThat(updated).containsEntry("id", created.get("id")).containsEntry("title", "Neu")
                .containsEntry("done", true).containsEntry("created_at", created.get("created_at"));
        assertThat(notes.findAll(1L)).hasSize(1);

        // Bulk save adds two notes, giving 3. An empty list is accepted without error.
        notes.saveMany(List.of(new HashMap<>(Map.of("team_id", 1L, "title", "Zwei")),
                new HashMap<>(Map.of("team_id", 1L, "title", "Drei"))), null, null);
        assertThat(notes.findTotalCount(1L)).isEqualTo(3);
        notes.saveMany(List.of(), null, null);
    }

    @Test
    void keepsCreatedAtAcrossUpdatesWhateverTheDefaultZone() throws CouchbaseLiteException {
        TimeZone defaultZone = TimeZone.getDefault();
        // The default zone is switched to UTC and restored in `finally` so that other tests do not
        // see the change.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // `created_at` is then overwritten directly, and both save paths must leave that
            // string unchanged.
            String id = save(1L, "Alt");
            set(id, "created_at", "2024-01-31 10:00:00");
            notes.save(new HashMap<>(Map.of("id", id, "team_id", 1L, "title", "Neu")));
            notes.saveAlthoughIsDeleted(new HashMap<>(Map.of("id", id, "team_id", 1L)));

            assertThat(notes.findSingle(id, 1L)).containsEntry("created_at", "2024-01-31 10:00:00");
        } finally {
            TimeZone.setDefault(defaultZone);
        }
    }

    @Test
    void refusesToSaveUnknownOrSoftDeletedIdsUnlessToldToRestore() {
        String deleted = save(1L, "Alt");
        notes.delete(deleted, 1L, 7L, true);

        // Saving with an id that does not exist, or one that is soft-deleted, throws instead of
        // creating a document.
        assertThatThrownBy(() -> notes.save(new HashMap<>(Map.of("id", "unknown", "team_id", 1L))))
                .isInstanceOf(NoDocumentFoundException.class);
        assertThatThrownBy(() -> notes.save(new HashMap<>(Map.of("id", deleted, "team_id", 1L))))
                .isInstanceOf(NoDocumentFoundException.class);

        // `deleted_at` is put separately because `Map.of` rejects null. Saving it through
        // `saveAlthoughIsDeleted` restores the note with its other fields kept.
        Map<String, Object> restore = new HashMap<>(Map.of("id", deleted, "team_id", 1L));
        restore.put("deleted_at", null);
        notes.saveAlthoughIsDeleted(restore);
        assertThat(notes.findSingle(deleted, 1L)).containsEntry("title", "Alt");
    }

    @Test
    void softDeletesByStampingAndHardDeletesByRemoving() {
        String soft = save(1L, "Weich");
        String hard = save(1L, "Hart");

        // `true` soft-deletes by stamping `deleted_at` and `deleted_by`. `false` removes the
        // document, so even the "AlthoughIsDeleted" lookup returns null.
        notes.delete(soft, 1L, 7L, true);
        notes.delete(hard, 1L, 7L, false);

        assertThat(notes.findSingle(soft, 1L)).isNull();
        assertThat(notes.findSingleAlthoughIsDeleted(soft, 1L)).containsKey("deleted_at").containsEntry("deleted_by", 7L);
        assertThat(notes.findSingleAlthoughIsDeleted(hard, 1L)).isNull();
        // A soft-deleted document counts as missing, so deleting it again throws.
        assertThatThrownBy(() -> notes.delete(soft, 1L, 7L, true)).isInstanceOf(NoDocumentFoundException.class);
    }

    @Test
    void deletesManyOnlyWhenEveryIdExists() {
        String first = save(1L, "Eins");
        String second = save(1L, "Zwei");

        // One unknown id makes the whole call throw, and the check below confirms that neither
        // note was deleted.
        assertThatThrownBy(() -> notes.deleteMany(List.of(first, "unknown"), 1L, 7L, true))
                .isInstanceOf(NoDocumentFoundException.class);
        assertThat(notes.findAll(1L)).hasSize(2);

        notes.deleteMany(List.of(first, second), 1L, 7L, true);
        assertThat(notes.findAll(1L)).isEmpty();
    }

    /**
     * Saves a team note with a title plus optional key/value pairs given as alternating arguments,
     * and returns the generated id.
     */
    private String save(long teamId, String title, Object... more) {
        Map<String, Object> data = new HashMap<>(Map.of("team_id", teamId, "title", title));
        for (int i = 0; i < more.length; i += 2) {
            data.put((String) more[i], more[i + 1]);
        }
        return (String) notes.save(data).get("id");
    }

    /**
     * Writes a raw value straight into the default collection, bypassing the repository, so
     * timestamps can be set to known values.
     */
    private void set(String id, String key, Object value) throws CouchbaseLiteException {
        Collection collection = dbService.getDb().getDefaultCollection();
        collection.save(collection.getDocument(id).toMutable().setValue(key, value));
    }

    /**
     * Builds an equality condition on `title` through the repository's aliased property
     * expression.
     */
    private static Expression title(String title) {
        return Aliased.Expression.property("title").equalTo(Expression.string(title));
    }

    /**
     * Filters, selects and sorts on `title` only. The page is not set, so tests that need another
     * page call `setPage` themselves.
     */
    private static PaginatorParams params(String filter, int size, Direction direction) {
        PaginatorParams params = new PaginatorParams();
        params.setFilter(filter);
        params.setSize(size);
        params.setFilterableFields(List.of("title"));
        params.setSelectableFields(List.of("title"));
        params.setSortEntries(List.of(new SortEntry("title", direction)));
        return params;
    }

    private static List<Object> ids(List<Map<String, Object>> documents) {
        return documents.stream().map(document -> document.get("id")).toList();
    }

    private static List<Object> titles(Paginator page) {
        return page.getData().stream().map(document -> document.get("title")).toList();
    }
}
