/*
 * Stand-in for Realm Java (realm.io), which keeps objects in memory and in a JSON file:
 * the letter-case setting of string queries.
 */
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
