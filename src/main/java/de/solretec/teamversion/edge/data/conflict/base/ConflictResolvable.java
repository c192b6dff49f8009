package de.solretec.teamversion.edge.data.conflict.base;

import java.util.Set;

/**
 * The fields of a document type and how each is resolved when local and remote versions differ.
 */
public interface ConflictResolvable
{

   Set<String> getLocalFieldsToWinOnConflict();

   Set<String> getRemoteFieldsToWinOnConflict();

   Set<String> getFieldsToRemoveWhenNullOnConflict();

   Set<String> getFieldsToIgnoreOnConflict();
}
