package de.solretec.teamversion.edge.data.repository.couchbase.common;

/**
 * A kind of document: the document_type and eloquent_type values its documents carry, and whether
 * each of them belongs to a team.
 */
public class CouchbaseDocumentType {

    public final String documentTypeValue;
    public final String eloquentTypeValue;
    private final boolean associatedWithTeam;

    public CouchbaseDocumentType(String documentTypeValue, String eloquentTypeValue, boolean associatedWithTeam) {
        this.documentTypeValue = documentTypeValue;
        this.eloquentTypeValue = eloquentTypeValue;
        this.associatedWithTeam = associatedWithTeam;
    }

    public boolean isAssociatedWithTeam() {
        return associatedWithTeam;
    }
}
