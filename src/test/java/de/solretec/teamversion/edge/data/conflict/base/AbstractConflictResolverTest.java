/*
 * Tests the field-by-field merge that `AbstractConflictResolver.resolve` performs on a local and a
 * remote map of one document, using a test subclass that fixes the field sets. The subclass is
 * built through `AutowireCapableBeanFactory.createBean`, so its `@Autowired` label-value and
 * file-attachment resolvers are injected without it being a registered bean. The tests cover local
 * and remote win sets, ignored fields, removal of null or blank values, deletion stamps, id-keyed
 * list merging, and the `logo` object compared by `updated_at`.
 */
package de.solretec.teamversion.edge.data.conflict.base;

import static org.assertj.core.api.Assertions.assertThat;

import de.solretec.teamversion.edge.data.conflict.orderable.FileAttachmentsOrderableConflictResolver;
import de.solretec.teamversion.edge.data.conflict.orderable.LabelValuesOrderableConflictResolver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class AbstractConflictResolverTest
{

   @Autowired
   private AutowireCapableBeanFactory beanFactory;

   private DocumentConflictResolver resolver;

   @BeforeEach
   void createResolver() {
      // A fresh resolver is created before each test. The injected orderable resolvers are what
      // the subclass hands back to the base class.
      resolver = beanFactory.createBean(DocumentConflictResolver.class);
   }

   @Test
   void resolvesEachFieldByItsWinSet() {
      // Trace of the expected result. `title` is local-win and keeps `local`. `status` is
      // remote-win and takes `remote`. `name` is in no set and takes `remote`. `local_only` and
      // `remote_only` keep their one value. `unlisted_local`, present only locally and in no set,
      // is dropped, while `unlisted_remote` stays. `_rev` is ignored and removed. `pinned` is
      // local-win but exists only remotely, so it is dropped.
      final var resolved = resolver.resolve("doc::1",
         Map.of("title", "local", "status", "local", "name", "local", "local_only", "l", "unlisted_local", "l",
            "_rev", "1-a"),
         Map.of("title", "remote", "status", "remote", "name", "remote", "remote_only", "r", "unlisted_remote", "r",
            "_rev", "2-b", "pinned", "r"));

      assertThat(resolved).isEqualTo(Map.of("title", "local", "status", "remote", "name", "remote",
         "local_only", "l", "remote_only", "r", "unlisted_remote", "r"));
   }

   @Test
   void keepsTheEarlierDeletionAndTheRemoteOneWithinTheSameSecond() {
      // The local deletion at 10:00:05 is earlier than the remote one at 10:00:07, so the local
      // `deleted_at` and `deleted_by` win. `deleted_by` comes back as a `Long` whether it came in
      // as an int or a string.
      assertThat(resolver.resolve("doc::1",
         Map.of("deleted_at", "2024-01-31 10:00:05", "deleted_by", 1),
         Map.of("deleted_at", "2024-01-31 10:00:07", "deleted_by", "2")))
         .isEqualTo(Map.of("deleted_at", "2024-01-31 10:00:05", "deleted_by", 1L));
      // With both deletions in the same second, the remote `deleted_by` (2) is kept.
      assertThat(resolver.resolve("doc::1",
         Map.of("deleted_at", "2024-01-31 10:00:05", "deleted_by", 1),
         Map.of("deleted_at", "2024-01-31 10:00:05", "deleted_by", 2)))
         .isEqualTo(Map.of("deleted_at", "2024-01-31 10:00:05", "deleted_by", 2L));
      // A deletion that exists only remotely is kept.
      assertThat(resolver.resolve("doc::1", Map.of(), Map.of("deleted_at", "2024-01-31 10:00:05")))
         .containsEntry("deleted_at", "2024-01-31 10:00:05");
   }

   @Test
   void removesNullAndBlankValuesOfTheRemoveWhenNullFields() {
      // A `HashMap` is used because `Map.of` rejects null values, and `remarks` must be present
      // with a null value.
      final var remote = new HashMap<String, Object>(Map.of("status", ""));
      remote.put("remarks", null);

      // `title` is blank locally and in the remove set, so it disappears. `remarks` is remote-win
      // and null remotely, so it disappears even though the local value is `local`. `status` is
      // remote-win with an empty string but not in the remove set, so the empty string is kept.
      assertThat(resolver.resolve("doc::1", Map.of("title", " ", "remarks", "local"), remote))
         .isEqualTo(Map.of("status", ""));
   }

   @Test
   void mergesLabelValuesAndFileAttachmentsByIdInRemoteOrderThenLocalOnes() {
      // The local list holds `a`, a local-only `l`, and `b` carrying a deletion stamp.
      final var local = List.<Object>of(
         Map.of("_id", "a", "value", "local a"), Map.of("_id", "l", "value", "local only"),
         Map.of("_id", "b", "value", "local b", "deleted_at", "2024-01-31 10:00:00",
            "deleted_by", 5));
      final var remote = List.<Object>of(
         Map.of("_id", "r", "value", "remote only"), Map.of("_id", "b", "value", "remote b"),
         Map.of("_id", "a", "value", "remote a"));

      // Remote order `r`, `b`, `a` is kept, and local-only `l` is appended. `b` takes the remote
      // value and also gets the local deletion stamp, with `deleted_by` widened to `5L`. `a` takes
      // the remote value.
      final var expected = List.of(
         Map.of("_id", "r", "value", "remote only"),
         Map.of("_id", "b", "value", "remote b", "deleted_at", "2024-01-31 10:00:00", "deleted_by", 5L),
         Map.of("_id", "a", "value", "remote a"), Map.of("_id", "l", "value", "local only"));
      assertThat(resolver.resolve("doc::1", Map.of("labelvalues", local, "fileattachments", local),
         Map.of("labelvalues", remote, "fileattachments", remote)))
         .isEqualTo(Map.of("labelvalues", expected, "fileattachments", expected));
      // A non-list `labelvalues` value with no remote counterpart leaves nothing in the result.
      assertThat(resolver.resolve("doc::1", Map.of("labelvalues", "none"), Map.of())).isEmpty();
   }

   @Test
   void keepsTheNewerLogoAndTheRemoteOneOtherwise() {
      final var older = Map.<String, Object>of("path", "older.png", "updated_at", "2024-01-31 10:00:00");
      final var newer = Map.<String, Object>of("path", "newer.png", "updated_at", "2024-01-31 11:00:00");
      final var undated = Map.<String, Object>of("path", "undated.png");

      // Newer local against older remote: the local (newer) logo wins.
      assertThat(resolver.resolve("doc::1", Map.of("logo", newer), Map.of("logo", older)).get("logo")).isEqualTo(newer);
      // Older local against newer remote: the remote (newer) logo wins.
      assertThat(resolver.resolve("doc::1", Map.of("logo", older), Map.of("logo", newer)).get("logo")).isEqualTo(newer);
      // When the remote logo has no `updated_at`, it wins even against a dated local one.
      assertThat(resolver.resolve("doc::1", Map.of("logo", newer), Map.of("logo", undated)).get("logo")).isEqualTo(undated);
      // When only the local side has a logo, it is kept.
      assertThat(resolver.resolve("doc::1", Map.of("logo", older), Map.of()).get("logo")).isEqualTo(older);
   }

   /**
    * Fixes the field sets that steer `resolve` and exposes the injected list resolvers to the base
    * class.
    */
   static class DocumentConflictResolver extends AbstractConflictResolver
   {

      @Autowired
      private LabelValuesOrderableConflictResolver labelValuesResolver;

      @Autowired
      private FileAttachmentsOrderableConflictResolver fileAttachmentsResolver;

      @Override
      public Set<String> getLocalFieldsToWinOnConflict() {
         // `pinned` tests a local-win field that appears only in the remote map.
         return Set.of("title", "local_only", "pinned");
      }

      @Override
      public Set<String> getRemoteFieldsToWinOnConflict() {
         // `remarks` is both remote-win and in the remove set, so a null remote value deletes it.
         return Set.of("status", "remote_only", "remarks");
      }

      @Override
      public Set<String> getFieldsToRemoveWhenNullOnConflict() {
         // `labelvalues` is listed here as well as being merged by its orderable resolver.
         return Set.of("title", "remarks", "labelvalues");
      }

      @Override
      public Set<String> getFieldsToIgnoreOnConflict() {
         return Set.of("_rev");
      }

      @Override
      public LabelValuesOrderableConflictResolver getLabelValuesOrderableConflictResolver() {
         return labelValuesResolver;
      }

      @Override
      public FileAttachmentsOrderableConflictResolver getFileAttachmentsOrderableConflictResolver() {
         return fileAttachmentsResolver;
      }
   }
}
