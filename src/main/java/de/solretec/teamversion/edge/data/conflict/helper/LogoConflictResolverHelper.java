package de.solretec.teamversion.edge.data.conflict.helper;

import de.solretec.teamversion.edge.common.converter.CouchbaseDateTimeStringToInstantConverter;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class LogoConflictResolverHelper
{

   private static final String PROPERTY_UPDATED_AT = "updated_at";

   private final CouchbaseDateTimeStringToInstantConverter dateTimeConverter =
      new CouchbaseDateTimeStringToInstantConverter();

   /**
    * The logo to keep: the one side that has one, else the one updated later. The remote logo wins
    * a tie, and whenever either side has no updated_at.
    */
   public Map<String, Object> resolve(final String parentDocumentId, final Map<String, Object> localLogo,
      final Map<String, Object> remoteLogo) {
      if (localLogo == null || remoteLogo == null) {
         return localLogo != null ? localLogo : remoteLogo;
      }
      final var localUpdatedAt = this.dateTimeConverter.convert((String) localLogo.get(PROPERTY_UPDATED_AT));
      final var remoteUpdatedAt = this.dateTimeConverter.convert((String) remoteLogo.get(PROPERTY_UPDATED_AT));
      if (localUpdatedAt != null && remoteUpdatedAt != null && localUpdatedAt.isAfter(remoteUpdatedAt)) {
         return localLogo;
      }
      return remoteLogo;
   }
}
