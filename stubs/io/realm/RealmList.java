/*
 * Stand-in for Realm Java (realm.io), which keeps objects in memory and in a JSON file:
 * a list field of a model (saved as the ids of its model objects). Usable unmanaged with
 * new RealmList<>().
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }

    /** The first element; IndexOutOfBoundsException when the list is empty. */
    public E first() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("The list is empty.");
        }
        return get(0);
    }

    /** The elements sorted by a field (a dotted name follows links), nulls first when ascending. */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        // Realm throws for an unmanaged list here; this stub sorts any list.
        return new RealmResults<E>(this).sort(fieldName, sortOrder);
    }

}
