/*
 * resolveList first indexes the local items by _id, then walks the remote list. It hands each
 * matched pair to the inherited resolve and passes each remote-only item through unchanged. Last,
 * it appends the local items that had no match. Items may be Couchbase Lite Dictionary objects or
 * plain maps, and itemId and itemMap read both kinds the same way. Every conflict field set here
 * is empty and no nested list resolver is returned, because items are merged as flat documents.
 */
package de.solretec.teamversion.edge.data.conflict.orderable;

import com.couchbase.lite.Dictionary;

import de.solretec.teamversion.edge.data.conflict.base.AbstractConflictResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Merges two lists of sub-documents that carry an _id. Items with the same _id are resolved as
 * documents of their own; an item on one side only is kept. The result follows the remote order,
 * with the local-only items after it in their local order.
 */
public abstract class AbstractOrderableConflictResolver extends AbstractConflictResolver
{

   /**
    * All four field sets are immutable Set.of() values, so a caller that tries to add to them gets
    * an exception.
    */
   @Override
   public Set<String> getLocalFieldsToWinOnConflict() {
      return Set.of();
   }

   @Override
   public Set<String> getRemoteFieldsToWinOnConflict() {
      return Set.of();
   }

   @Override
   public Set<String> getFieldsToRemoveWhenNullOnConflict() {
      return Set.of();
   }

   @Override
   public Set<String> getFieldsToIgnoreOnConflict() {
      return Set.of();
   }

   // items hold no lists of their own
   @Override
   public LabelValuesOrderableConflictResolver getLabelValuesOrderableConflictResolver() {
      return null;
   }

   @Override
   public FileAttachmentsOrderableConflictResolver getFileAttachmentsOrderableConflictResolver() {
      return null;
   }

   public List<Object> resolveList(final String parentDocumentId, final List<Object> localItems,
      final List<Object> remoteItems) {
      // The result is null only when both sides are null; a single null side is read as an empty
      // list, so every item on the other side passes through.
      if (localItems == null && remoteItems == null) {
         return null;
      }
      final var locals = Optional.ofNullable(localItems).orElse(List.of());
      final var localItemsById = new HashMap<String, Map<String, Object>>();
      // When local ids repeat, the map keeps the last item with that id, and a remote match then
      // removes all of them in the final filter.
      locals.forEach(item -> localItemsById.put(this.itemId(item), this.itemMap(item)));

      final var resolvedItems = new ArrayList<>();
      final var matchedIds = new HashSet<String>();
      for (final var remoteItem : Optional.ofNullable(remoteItems).orElse(List.of())) {
         final var id = this.itemId(remoteItem);
         final var localItem = localItemsById.get(id);
         // A null id never matches, so an item without an _id is kept as it is on either side.
         if (id != null && localItem != null) {
            // The local map is passed first. Two remote items with the same id are each merged
            // with that one local item, so both end up in the result.
            resolvedItems.add(this.resolve(parentDocumentId, localItem, this.itemMap(remoteItem)));
            matchedIds.add(id);
         } else {
            // An unmatched remote item is added in its original form, Dictionary or map, without
            // conversion.
            resolvedItems.add(remoteItem);
         }
      }
      // Local-only items follow in local order, and so does every local item whose id is null.
      // Example: local [a, c] and remote [b, a] give [b, merged a, c].
      locals.stream()
         .filter(item -> !matchedIds.contains(this.itemId(item)))
         .forEach(resolvedItems::add);
      return resolvedItems;
   }

   private String itemId(final Object item) {
      return item instanceof final Dictionary dictionary ? this.idOf(dictionary) : this.idOf(this.itemMap(item));
   }

   @SuppressWarnings("unchecked")
   private Map<String, Object> itemMap(final Object item) {
      // A Dictionary is copied through toMap; anything else is cast without a check, so an element
      // that is not a Map fails here with ClassCastException.
      return item instanceof final Dictionary dictionary ? dictionary.toMap() : (Map<String, Object>) item;
   }
}
