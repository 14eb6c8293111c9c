/*
 * Stand-in for Realm Java (realm.io), which keeps objects in memory and in a JSON file:
 * a query on one model class. Field names are the models' Java field names; a dotted name
 * follows link fields (e.g. "album.id"). A value of another type than the field is compared by
 * its text (String.valueOf), so an int field equals "1".
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public class RealmQuery<E> {

    private final RealmStore store;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(final String fieldName, final Object value) {
        // Realm rejects a value whose type differs from the field's; this stub compares it by
        // number or by text.
        conditions.add(object -> RealmStore.compare(RealmStore.value(object, fieldName), value) == 0);
        return this;
    }

    public RealmQuery<E> contains(final String fieldName, final String value, final Case casing) {
        conditions.add(object -> {
            Object fieldValue = RealmStore.value(object, fieldName);
            if (fieldValue == null) {
                return false;
            }
            String text = String.valueOf(fieldValue);
            if (casing == Case.INSENSITIVE) {
                return text.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
            }
            return text.contains(value);
        });
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (Object object : store.all(clazz)) {
            if (matches(object)) {
                found.add((E) object);
            }
        }
        return new RealmResults<>(found);
    }

    /** The first matching object, or null when none matches. */
    @SuppressWarnings("unchecked")
    public E findFirst() {
        for (Object object : store.all(clazz)) {
            if (matches(object)) {
                return (E) object;
            }
        }
        return null;
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return findAll().sort(fieldName, sortOrder);
    }

    private boolean matches(Object object) {
        for (Predicate<Object> condition : conditions) {
            if (!condition.test(object)) {
                return false;
            }
        }
        return true;
    }
}
