/*
 * Stand-in for Realm Java (realm.io), which keeps objects in memory and in a JSON file:
 * the objects a query found, in a list taken when the query ran.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class RealmResults<E> extends ArrayList<E> {

    RealmResults(Collection<? extends E> objects) {
        super(objects);
    }

    /** The first object; IndexOutOfBoundsException when nothing was found. */
    public E first() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return get(0);
    }

    /** New results sorted by a field (a dotted name follows links), nulls first when ascending. */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        RealmResults<E> sorted = new RealmResults<>(this);
        sorted.sort(RealmStore.comparator(fieldName, sortOrder));
        return sorted;
    }

    /** The newest Date in a field, or null when no object has one. */
    public Date maxDate(String fieldName) {
        Date max = null;
        for (E object : this) {
            // Realm throws for a field that is not a Date; this stub gives null.
            Object value = RealmStore.value(object, fieldName);
            if (value instanceof Date && (max == null || ((Date) value).after(max))) {
                max = (Date) value;
            }
        }
        return max;
    }

}
