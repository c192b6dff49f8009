/*
 * Wraps four Couchbase Lite factories so each applies the same alias. Properties, the document id,
 * the select-all column and the queried database thus stay consistent within one query.
 */
package de.solretec.teamversion.edge.data.repository.couchbase.common;

import com.couchbase.lite.Database;

import de.solretec.teamversion.edge.common.AppConstants;

/**
 * Couchbase Lite's expressions, select results and data source, all under one alias: the
 * database's name, under which CouchbaseUtils.resultToMap finds a document's properties.
 */
public final class Aliased {

    private static final String ALIAS = AppConstants.DATABASE_NAME;

    private Aliased() {
    }

    public static final class Expression {

        private Expression() {
        }

        public static com.couchbase.lite.Expression property(String property) {
            // Qualifying by the alias keeps the property pointing at this database's documents
            // when a query also joins other sources.
            return com.couchbase.lite.Expression.property(property).from(ALIAS);
        }
    }

    public static final class Meta {

        /**
         * The document id expression under the same alias, shared as one constant.
         */
        public static final com.couchbase.lite.Expression id = com.couchbase.lite.Meta.id.from(ALIAS);

        private Meta() {
        }
    }

    public static final class SelectResult {

        private SelectResult() {
        }

        public static com.couchbase.lite.SelectResult all() {
            // Puts all properties into one column named by the alias, which resultToMap then
            // flattens.
            return com.couchbase.lite.SelectResult.all().from(ALIAS);
        }
    }

    public static final class DataSource {

        private DataSource() {
        }

        public static com.couchbase.lite.DataSource database(Database database) {
            // The alias set here must match the one the expressions above use, or they would refer
            // to no source in the query.
            return com.couchbase.lite.DataSource.database(database).as(ALIAS);
        }
    }
}
