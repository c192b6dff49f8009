/*
 * Merges a local and a remote version of one document, each given as a field map, into a new
 * resolved map. resolve takes the union of field names from both maps, drops the ignored ones, and
 * sends each field to a handler. The deletion markers are settled together by the earlier
 * timestamp, label values and file attachments go to list resolvers that subclasses supply, and
 * the logo goes to the injected helper. Any other field is chosen by the local-wins and
 * remote-wins sets. After every field is placed, fields in the remove-when-null set are dropped if
 * their value is null, blank or empty.
 */
package de.solretec.teamversion.edge.data.conflict.base;

import com.couchbase.lite.Array;
import com.couchbase.lite.Dictionary;
import com.fasterxml.jackson.core.type.TypeReference;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.common.converter.CouchbaseDateTimeStringToInstantConverter;
import de.solretec.teamversion.edge.data.conflict.helper.LogoConflictResolverHelper;
import de.solretec.teamversion.edge.data.conflict.orderable.FileAttachmentsOrderableConflictResolver;
import de.solretec.teamversion.edge.data.conflict.orderable.LabelValuesOrderableConflictResolver;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses decide the policy by supplying the four field sets and the two list resolvers; a null
 * set from any getter is treated as empty everywhere it is read.
 */
@Slf4j
public abstract class AbstractConflictResolver implements ConflictResolvable
{

   /**
    * Key read by both idOf overloads.
    */
   protected static final String PROPERTY_ID = "_id";

   /**
    * Resolved together with PROPERTY_DELETED_BY in resolveDelete, so the pair always comes from
    * the same side.
    */
   protected static final String PROPERTY_DELETED_AT = "deleted_at";

   protected static final String PROPERTY_DELETED_BY = "deleted_by";

   protected static final String PROPERTY_LABELVALUES = "labelvalues";

   protected static final String PROPERTY_FILEATTACHMENTS = "fileattachments";

   protected static final String PROPERTY_LOGO = "logo";

   /**
    * Filled by Spring field injection, so it stays null on an instance built outside the
    * container, and resolveLogoAttachment would then throw a NullPointerException.
    */
   @Autowired
   protected LogoConflictResolverHelper logoConflictResolverHelper;

   /**
    * Parses stored deletion timestamps into Instants; only resolveDelete uses it.
    */
   protected final CouchbaseDateTimeStringToInstantConverter dateTimeConverter =
      new CouchbaseDateTimeStringToInstantConverter();

   /**
    * Writes the winning deletion time back as text with second precision, in Berlin local time and
    * with no zone offset in the string.
    */
   protected final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
      .withZone(ZoneId.of("Europe/Berlin"));

   @Override
   public abstract Set<String> getLocalFieldsToWinOnConflict();

   @Override
   public abstract Set<String> getRemoteFieldsToWinOnConflict();

   @Override
   public abstract Set<String> getFieldsToRemoveWhenNullOnConflict();

   @Override
   public abstract Set<String> getFieldsToIgnoreOnConflict();

   /**
    * Receives copies of both label value lists; either list may be null when that side has no list
    * under the key.
    */
   public abstract LabelValuesOrderableConflictResolver getLabelValuesOrderableConflictResolver();

   public abstract FileAttachmentsOrderableConflictResolver getFileAttachmentsOrderableConflictResolver();

   /**
    * Both maps must be non-null. The result is a new map, and neither input map is modified here.
    */
   public Map<String, Object> resolve(final String parentDocumentId, final Map<String, Object> localDocMap,
      final Map<String, Object> remoteDocMap) {
      final var fieldsToIgnore = Optional.ofNullable(this.getFieldsToIgnoreOnConflict()).orElse(Set.of());

      final var resolvedDocMap = new HashMap<String, Object>();

      // The union is collected into a set so a key present on both sides is handled once; its
      // iteration order is unspecified.
      Stream.of(localDocMap.keySet(), remoteDocMap.keySet())
         .flatMap(Collection::stream)
         .collect(Collectors.toSet()).stream()
         .filter(field -> !fieldsToIgnore.contains(field))
         .forEach(field -> {
            // If both deletion keys are present, resolveDelete runs twice, but it reads only the
            // inputs, so the second run writes the same two values again.
            if (field.equals(AbstractConflictResolver.PROPERTY_DELETED_AT) || field.equals(
               AbstractConflictResolver.PROPERTY_DELETED_BY)) {
               resolveDelete(localDocMap, remoteDocMap, resolvedDocMap);
            } else if (field.equals(AbstractConflictResolver.PROPERTY_LABELVALUES)) {
               resolveLabelValues(parentDocumentId, field, localDocMap, remoteDocMap, resolvedDocMap);
            } else if (field.equals(AbstractConflictResolver.PROPERTY_FILEATTACHMENTS)) {
               resolveFileAttachments(parentDocumentId, field, localDocMap, remoteDocMap, resolvedDocMap);
            } else if (field.equals(AbstractConflictResolver.PROPERTY_LOGO)) {
               resolveLogoAttachment(parentDocumentId, field, localDocMap, remoteDocMap, resolvedDocMap);
            } else if (fieldNotInLocalDocAndNotInRemoteDoc(field, localDocMap, remoteDocMap)) {
               // e. g. resolvedDocMap is not modified, field will not be in map
            } else if (fieldInLocalDocAndInRemoteDoc(field, localDocMap, remoteDocMap)) {
               resolveFieldInLocalDocAndInRemoteDoc(field, localDocMap, remoteDocMap, resolvedDocMap);
            } else if (fieldOnlyInLocalDoc(field, localDocMap, remoteDocMap)) {
               resolveFieldOnlyInLocalDoc(field, localDocMap, remoteDocMap, resolvedDocMap);
            } else if (fieldOnlyInRemoteDoc(field, localDocMap, remoteDocMap)) {
               resolveFieldOnlyOnRemote(field, localDocMap, remoteDocMap, resolvedDocMap);
            }
         });

      // This must run after every field is placed, because it inspects the final resolved values
      // rather than the inputs.
      this.resolveFieldsToRemoveWhenNull(resolvedDocMap);

      return resolvedDocMap;
   }

   protected boolean fieldNotInLocalDocAndNotInRemoteDoc(final String field, final Map<String, Object> localDocMap,
      final Map<String, Object> remoteDocMap) {
      return (!localDocMap.containsKey(field) && !remoteDocMap.containsKey(field));
   }

   protected boolean fieldInLocalDocAndInRemoteDoc(final String field, final Map<String, Object> localDocMap,
      final Map<String, Object> remoteDocMap) {
      return (localDocMap.containsKey(field) && remoteDocMap.containsKey(field));
   }

   protected boolean fieldOnlyInLocalDoc(final String field, final Map<String, Object> localDocMap,
      final Map<String, Object> remoteDocMap) {
      return (localDocMap.containsKey(field) && !remoteDocMap.containsKey(field));
   }

   protected boolean fieldOnlyInRemoteDoc(final String field, final Map<String, Object> localDocMap,
      final Map<String, Object> remoteDocMap) {
      return (!localDocMap.containsKey(field) && remoteDocMap.containsKey(field));
   }

   /**
    * The earlier deletion wins. Example: local 10:00:05 and remote 10:00:07 keeps the local time
    * and local deleted_by. Times are compared in whole epoch seconds, so an equal second goes to
    * remote. deleted_by always follows the side whose timestamp won, even if that side has no
    * deleted_by, in which case null is stored.
    */
   protected void resolveDelete(final Map<String, Object> localDocMap, final Map<String, Object> remoteDocMap,
      final Map<String, Object> resolvedDocMap) {
      final var localDocDeletedAt =
         this.dateTimeConverter.convert((String) localDocMap.get(AbstractConflictResolver.PROPERTY_DELETED_AT));
      final var remoteDocDeletedAt =
         this.dateTimeConverter.convert((String) remoteDocMap.get(AbstractConflictResolver.PROPERTY_DELETED_AT));

      // Values may come as numbers or numeric strings depending on the source, so both are
      // normalised to Long.
      final var localDocDeletedBy = toLong(localDocMap.get(AbstractConflictResolver.PROPERTY_DELETED_BY));
      final var remoteDocDeletedBy = toLong(remoteDocMap.get(AbstractConflictResolver.PROPERTY_DELETED_BY));

      if ((localDocDeletedAt != null) && (remoteDocDeletedAt != null)) {
         if (localDocDeletedAt.getEpochSecond() < remoteDocDeletedAt.getEpochSecond()) {
            resolvedDocMap.put(AbstractConflictResolver.PROPERTY_DELETED_AT,
               this.dateTimeFormatter.format(localDocDeletedAt));
            resolvedDocMap.put(AbstractConflictResolver.PROPERTY_DELETED_BY, localDocDeletedBy);
         } else {
            resolvedDocMap.put(AbstractConflictResolver.PROPERTY_DELETED_AT,
               this.dateTimeFormatter.format(remoteDocDeletedAt));
            resolvedDocMap.put(AbstractConflictResolver.PROPERTY_DELETED_BY, remoteDocDeletedBy);
         }
      } else if (localDocDeletedAt != null) {
         resolvedDocMap.put(AbstractConflictResolver.PROPERTY_DELETED_AT,
            this.dateTimeFormatter.format(localDocDeletedAt));
         resolvedDocMap.put(AbstractConflictResolver.PROPERTY_DELETED_BY, localDocDeletedBy);
      } else if (remoteDocDeletedAt != null) {
         resolvedDocMap.put(AbstractConflictResolver.PROPERTY_DELETED_AT,
            this.dateTimeFormatter.format(remoteDocDeletedAt));
         resolvedDocMap.put(AbstractConflictResolver.PROPERTY_DELETED_BY, remoteDocDeletedBy);
      } else if (localDocDeletedBy != null) {
         resolvedDocMap.put(AbstractConflictResolver.PROPERTY_DELETED_BY, localDocDeletedBy);
      } else if (remoteDocDeletedBy != null) {
         resolvedDocMap.put(AbstractConflictResolver.PROPERTY_DELETED_BY, remoteDocDeletedBy);
      }
   }

   /**
    * A Number is narrowed with longValue, so 3.9 becomes 3. A non-blank string such as "42" is
    * parsed and becomes 42; a non-numeric string throws NumberFormatException. Null, a blank
    * string or any other type gives null.
    */
   private static Long toLong(final Object value) {
      if (value instanceof final Number number) {
         return number.longValue();
      }
      if (value instanceof final String string && !string.isBlank()) {
         return Long.valueOf(string);
      }
      return null;
   }

   /**
    * A value that is not a List, including an absent key, is passed on as null. The output is
    * always stored under the field, even when one side lacks it.
    */
   protected void resolveLabelValues(final String parentDocumentId, final String field,
      final Map<String, Object> localDocMap, final Map<String, Object> remoteDocMap,
      final Map<String, Object> resolvedDocMap) {
      List<Object> localLabelValues = null;
      List<Object> remoteLabelValues = null;

      // The raw List pattern accepts any element type; copying into a new ArrayList gives the
      // resolver a separate mutable list.
      if (localDocMap.get(field) instanceof final List labelValues) {
         localLabelValues = new ArrayList<>(labelValues);
      }

      if (remoteDocMap.get(field) instanceof final List remoteLabels) {
         remoteLabelValues = new ArrayList<>(remoteLabels);
      }

      final var resolvedLabelValues = this.getLabelValuesOrderableConflictResolver()
         .resolveList(parentDocumentId, localLabelValues, remoteLabelValues);
      resolvedDocMap.put(field, resolvedLabelValues);
   }

   /**
    * Works the same way as resolveLabelValues, but with the file-attachment list resolver.
    */
   protected void resolveFileAttachments(final String parentDocumentId, final String field,
      final Map<String, Object> localDocMap, final Map<String, Object> remoteDocMap,
      final Map<String, Object> resolvedDocMap) {
      List<Object> localFileAttachments = null;
      List<Object> remoteFileAttachments = null;

      if (localDocMap.get(field) instanceof final List fileAttachments) {
         localFileAttachments = new ArrayList<>(fileAttachments);
      }

      if (remoteDocMap.get(field) instanceof final List remoteAttachments) {
         remoteFileAttachments = new ArrayList<>(remoteAttachments);
      }

      final var resolvedFileAttachments = this.getFileAttachmentsOrderableConflictResolver()
         .resolveList(parentDocumentId, localFileAttachments, remoteFileAttachments);
      resolvedDocMap.put(field, resolvedFileAttachments);
   }

   /**
    * A value that is not a Map is passed to the helper as null. Whatever the helper returns,
    * including null, is stored under the field.
    */
   protected void resolveLogoAttachment(final String parentDocumentId, final String field,
      final Map<String, Object> localDocMap, final Map<String, Object> remoteDocMap,
      final Map<String, Object> resolvedDocMap) {
      Map<String, Object> localLogo = null;
      Map<String, Object> remoteLogo = null;

      if (localDocMap.get(field) instanceof final Map logoMap) {
         // Jackson's convertValue rebuilds the raw map as Map<String, Object>, so the helper
         // receives a typed copy.
         localLogo = Utils.getObjectMapper().convertValue(logoMap, new TypeReference<Map<String, Object>>() {
         });
      }

      if (remoteDocMap.get(field) instanceof final Map remoteLogoMap) {
         remoteLogo = Utils.getObjectMapper().convertValue(remoteLogoMap, new TypeReference<Map<String, Object>>() {
         });
      }

      final var resolvedLogo = this.logoConflictResolverHelper.resolve(parentDocumentId, localLogo, remoteLogo);
      resolvedDocMap.put(field, resolvedLogo);
   }

   /**
    * The local-wins set is checked first, so a field listed in both sets takes the local value. A
    * field in neither set takes the remote value and logs a warning.
    */
   protected void resolveFieldInLocalDocAndInRemoteDoc(final String field, final Map<String, Object> localDocMap,
      final Map<String, Object> remoteDocMap, final Map<String, Object> resolvedDocMap) {
      // Read on every call, once per field, rather than once per resolve.
      final var localFieldsWins = Optional.ofNullable(this.getLocalFieldsToWinOnConflict()).orElse(Set.of());
      final var remoteFieldsWins = Optional.ofNullable(this.getRemoteFieldsToWinOnConflict()).orElse(Set.of());

      if (localFieldsWins.contains(field)) {
         resolvedDocMap.put(field, localDocMap.get(field));
      } else if (remoteFieldsWins.contains(field)) {
         resolvedDocMap.put(field, remoteDocMap.get(field));
      } else {
         log.warn(
            "resolveFieldInLocalDocAndInRemoteDoc: Unable to resolve 'win' value for field {} - (local value: {}; remote value: {}) - Proceeding with 'remote' value win.",
            field, localDocMap.get(field), remoteDocMap.get(field));
         resolvedDocMap.put(field, remoteDocMap.get(field));
      }
   }

   /**
    * The field is kept only if local wins. If it is in the remote-wins set, it is left out
    * silently, because the remote side's lack of the field wins. If it is in neither set, it is
    * left out with a warning whose remote value is always null.
    */
   protected void resolveFieldOnlyInLocalDoc(final String field, final Map<String, Object> localDocMap,
      final Map<String, Object> remoteDocMap, final Map<String, Object> resolvedDocMap) {
      final var localFieldsWins = Optional.ofNullable(this.getLocalFieldsToWinOnConflict()).orElse(Set.of());
      final var remoteFieldsWins = Optional.ofNullable(this.getRemoteFieldsToWinOnConflict()).orElse(Set.of());

      if (localFieldsWins.contains(field)) {
         resolvedDocMap.put(field, localDocMap.get(field));
      } else if (!remoteFieldsWins.contains(field)) {
         log.warn(
            "resolveFieldOnlyInLocalDoc: Unable to resolve 'win' value for field {} - (local value: {}; remote value: {}) - ",
            field, localDocMap.get(field), remoteDocMap.get(field));
      }
   }

   /**
    * If the field is in the local-wins set, it is left out, because the local side's lack of the
    * field wins. Otherwise the remote value is copied, with a warning if the field is not in the
    * remote-wins set either.
    */
   protected void resolveFieldOnlyOnRemote(final String field, final Map<String, Object> localDocMap,
      final Map<String, Object> remoteDocMap, final Map<String, Object> resolvedDocMap) {
      final var localFieldsWins = Optional.ofNullable(this.getLocalFieldsToWinOnConflict()).orElse(Set.of());
      final var remoteFieldsWins = Optional.ofNullable(this.getRemoteFieldsToWinOnConflict()).orElse(Set.of());

      if (!localFieldsWins.contains(field)) {
         if (remoteFieldsWins.contains(field)) {
            resolvedDocMap.put(field, remoteDocMap.get(field));
         } else {
            log.warn(
               "resolveFieldOnlyOnRemote: Unable to resolve 'win' value for field {} - (local value: {}; remote value: {}) - Proceeding with 'remote' value win.",
               field, localDocMap.get(field), remoteDocMap.get(field));
            resolvedDocMap.put(field, remoteDocMap.get(field));
         }
      }
   }

   /**
    * The checks cover only these cases: null, a blank string, a Couchbase Array whose list is
    * empty, and a Dictionary with no keys. Other types, such as an empty java.util.List or Map,
    * are kept.
    */
   protected void resolveFieldsToRemoveWhenNull(final Map<String, Object> resolvedDocMap) {
      final var fieldsToRemoveWhenNull = Optional.ofNullable(this.getFieldsToRemoveWhenNullOnConflict()).orElse(
         Set.of());
      final var fieldsToRemove = new HashSet<String>();

      // Listed fields that the resolved map lacks are skipped by the containsKey filter.
      fieldsToRemoveWhenNull.stream()
         .filter(resolvedDocMap::containsKey)
         .forEach(fieldName -> {
            final var object = resolvedDocMap.get(fieldName);
            if (object == null) {
               fieldsToRemove.add(fieldName);
            } else if (object instanceof final String value) {
               if (Strings.isBlank(value)) {
                  fieldsToRemove.add(fieldName);
               }
            } else if (object instanceof final Array value) {
               if (value.toList().isEmpty()) {
                  fieldsToRemove.add(fieldName);
               }
            } else if (object instanceof final Dictionary value) {
               if (value.getKeys().isEmpty()) {
                  fieldsToRemove.add(fieldName);
               }
            }
         });

      // Fields are removed after the scan has finished checking every listed field.
      for (final var field : fieldsToRemove) {
         resolvedDocMap.remove(field);
      }
   }

   /**
    * Returns the document id stored under the "_id" key of a Couchbase dictionary.
    */
   protected String idOf(final Dictionary dictionary) {
      return dictionary.getString(AbstractConflictResolver.PROPERTY_ID);
   }

   /**
    * The cast assumes that "_id" holds a String; it gives null if the key is absent.
    */
   protected String idOf(final Map<String, Object> docMap) {
      return (String) docMap.get(AbstractConflictResolver.PROPERTY_ID);
   }

}
