// Stand-in for Couchbase Lite, which no registry reached here serves: document metadata.
package com.couchbase.lite;

public final class Meta {

    public static final MetaExpression id = new MetaExpression(null);

    private Meta() {
    }
}
