/*
 * Spring bean that reuses the inherited list merge as it is and has no members of its own.
 */
package de.solretec.teamversion.edge.data.conflict.orderable;

import org.springframework.stereotype.Component;

@Component
public class LabelValuesOrderableConflictResolver extends AbstractOrderableConflictResolver
{
}
