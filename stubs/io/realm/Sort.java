/*
 * Stand-in for Realm Java (realm.io), which keeps objects in memory and in a JSON file:
 * the sort order of query results.
 */
package io.realm;

/**
 * Lacks getValue(), unlike Realm's Sort.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
