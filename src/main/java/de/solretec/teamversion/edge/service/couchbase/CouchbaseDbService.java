package de.solretec.teamversion.edge.service.couchbase;

import com.couchbase.lite.Database;
import com.couchbase.lite.MutableDocument;

import de.solretec.teamversion.edge.common.AppConstants;

import org.springframework.stereotype.Service;

/**
 * Holds the local database, opened once, and the id of the signed-in user.
 */
@Service
public class CouchbaseDbService {

    private final Database db = new Database(AppConstants.DATABASE_NAME);

    /** Set by whoever signs the user in; null until then. */
    private volatile Long userId;

    public Database getDb() {
        return db;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void stampUpdatedBy(MutableDocument document) {
        document.setValue("updated_by", userId);
    }
}
