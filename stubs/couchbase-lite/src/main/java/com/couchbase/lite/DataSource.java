// Stand-in for Couchbase Lite, which no registry reached here serves: the documents a query reads,
// under an alias (by default the database's name).
package com.couchbase.lite;

public class DataSource {

    final Database database;
    final String alias;

    private DataSource(Database database, String alias) {
        this.database = database;
        this.alias = alias;
    }

    public static DataSource database(Database database) {
        return new DataSource(database, database.getName());
    }

    public DataSource as(String alias) {
        return new DataSource(database, alias);
    }
}
