/*
 * Stand-in for Realm Java (realm.io), which keeps objects in memory and in a JSON file:
 * the objects of one configuration file, shared by every Realm instance of it. Objects are kept
 * by class name and primary key (the text of the field `id`), in the order they were first
 * stored. The file is plain JSON text (no encryption is applied):
 *   {"classes": {"com.example.Song": [{"id": 1, "title": "...", "album": 3, "artists": [4, 5]}]}}
 * int/long/double/boolean/String fields are written as they are, a Date as epoch millis, a link to
 * a model as the target's id, a RealmList of models as an array of ids.
 */
package io.realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();
    /** What toJson answers for a value it does not write. */
    private static final Object UNSUPPORTED = new Object();

    private final File file;
    private final Map<String, LinkedHashMap<String, RealmObject>> classes = new LinkedHashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    private Map<String, LinkedHashMap<String, RealmObject>> beforeTransaction;
    /** lastModified and length of the file when it was last read or written. */
    private String fileStamp;
    private int globalCount;
    private final ThreadLocal<int[]> localCount = ThreadLocal.withInitial(() -> new int[1]);

    private RealmStore(File file) {
        this.file = file;
    }

    /** The store of the file; read from the file on first use, and again if the file was replaced since. */
    static RealmStore open(File file) {
        RealmStore store;
        synchronized (STORES) {
            store = STORES.get(file.getAbsolutePath());
            if (store == null) {
                store = new RealmStore(file);
                STORES.put(file.getAbsolutePath(), store);
            }
        }
        store.loadIfChanged();
        return store;
    }

    static RealmStore find(File file) {
        synchronized (STORES) {
            return STORES.get(file.getAbsolutePath());
        }
    }

    /**
     * The file is deleted even while instances of its configuration are open, unlike Realm, whose
     * deleteRealm throws IllegalStateException when any instance of the configuration is still
     * open.
     */
    static boolean delete(File file) {
        synchronized (STORES) {
            STORES.remove(file.getAbsolutePath());
        }
        file.delete();
        return !file.exists();
    }

    synchronized void opened() {
        globalCount++;
        localCount.get()[0]++;
    }

    synchronized void closed() {
        globalCount--;
        localCount.get()[0]--;
    }

    synchronized int globalCount() {
        return globalCount;
    }

    int localCount() {
        return localCount.get()[0];
    }

    /** The stored objects of the class, in store order; other threads see none of an open transaction's writes. */
    synchronized List<Object> all(Class<?> clazz) {
        Map<String, RealmObject> objects = (beforeTransaction == null || writeLock.isHeldByCurrentThread()
                ? classes : beforeTransaction).get(clazz.getName());
        return objects == null ? new ArrayList<>() : new ArrayList<>(objects.values());
    }

    /**
     * Stores the object under its id, replacing any object with that id, then stores the objects
     * it links to that are not stored yet (a linked object whose id is stored already is left as
     * stored; the commit points the link at it).
     */
    synchronized void put(RealmObject object, Set<Object> seen) {
        // No write transaction is required here, nor in remove or deleteAll, unlike Realm, which
        // throws IllegalStateException when objects are added to or removed from a Realm outside a
        // write transaction.
        put(object, true, seen);
    }

    private void put(RealmObject object, boolean replace, Set<Object> seen) {
        if (!seen.add(object)) {
            return;
        }
        String key = key(object);
        LinkedHashMap<String, RealmObject> objects =
                classes.computeIfAbsent(object.getClass().getName(), name -> new LinkedHashMap<>());
        // A linked object whose id is stored already keeps its stored field values, unlike Realm's
        // copyToRealmOrUpdate and insertOrUpdate, which also update every object the stored object
        // references.
        if (!replace && objects.containsKey(key)) {
            return;
        }
        objects.put(key, object);
        object.realmStore = this;
        for (Field field : fields(object.getClass()).values()) {
            Object value = get(field, object);
            if (value instanceof RealmObject) {
                put((RealmObject) value, false, seen);
            } else if (value instanceof List) {
                for (Object item : (List<?>) value) {
                    if (item instanceof RealmObject) {
                        put((RealmObject) item, false, seen);
                    }
                }
            }
        }
    }

    synchronized void remove(RealmObject object) {
        Map<String, RealmObject> objects = classes.get(object.getClass().getName());
        if (objects != null) {
            objects.remove(key(object));
        }
        object.realmStore = null;
    }

    synchronized void deleteAll(Class<?> clazz) {
        Map<String, RealmObject> objects = classes.remove(clazz.getName());
        if (objects != null) {
            for (RealmObject object : objects.values()) {
                object.realmStore = null;
            }
        }
    }

    void begin() {
        // The lock is reentrant, so a second begin on the same thread succeeds and takes a new
        // snapshot, unlike Realm, which throws IllegalStateException when the Realm is already in
        // a write transaction.
        writeLock.lock();
        synchronized (this) {
            beforeTransaction = copy(classes);
        }
    }

    /** Points every link at the stored object with its id (null / left out when none), then saves. */
    void commit() {
        try {
            synchronized (this) {
                relink();
                save();
            }
        } finally {
            synchronized (this) {
                beforeTransaction = null;
            }
            writeLock.unlock();
        }
    }

    /** Undoes the adds and removals of the transaction and releases the write lock. */
    void cancel() {
        synchronized (this) {
            // Only the maps of objects are restored; values set on the stored objects during the
            // transaction stay as set, unlike Realm's cancelTransaction, which reverts those field
            // changes too.
            classes.clear();
            classes.putAll(beforeTransaction);
            for (Map<String, RealmObject> objects : classes.values()) {
                for (RealmObject object : objects.values()) {
                    object.realmStore = this;
                }
            }
            beforeTransaction = null;
        }
        writeLock.unlock();
    }

    private void relink() {
        for (Map<String, RealmObject> objects : classes.values()) {
            for (RealmObject object : objects.values()) {
                for (Field field : fields(object.getClass()).values()) {
                    Object value = get(field, object);
                    if (value instanceof RealmObject) {
                        RealmObject target = stored((RealmObject) value);
                        if (target != value) {
                            set(field, object, target);
                        }
                    } else if (value instanceof List) {
                        relinkList((List<?>) value);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void relinkList(List<?> list) {
        List<Object> linked = new ArrayList<>(list.size());
        boolean changed = false;
        for (Object item : list) {
            Object target = item instanceof RealmObject ? stored((RealmObject) item) : item;
            changed |= target != item;
            if (target != null) {
                linked.add(target);
            }
        }
        if (changed) {
            list.clear();
            ((List<Object>) list).addAll(linked);
        }
    }

    private RealmObject stored(RealmObject object) {
        Map<String, RealmObject> objects = classes.get(object.getClass().getName());
        return objects == null ? null : objects.get(key(object));
    }

    private synchronized void loadIfChanged() {
        if (writeLock.isLocked() || !file.exists() || stamp().equals(fileStamp)) {
            return;
        }
        try {
            load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read Realm file " + file, e);
        }
        fileStamp = stamp();
    }

    private void load() throws IOException, JSONException, ReflectiveOperationException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        JSONObject classesJson = new JSONObject(text).getJSONObject("classes");
        classes.clear();
        // Links are set once every class is read, since a link may point at a later class.
        List<Object[]> links = new ArrayList<>();
        Iterator<String> names = classesJson.keys();
        while (names.hasNext()) {
            String name = names.next();
            Class<?> clazz = Class.forName(name, true, RealmStore.class.getClassLoader());
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            LinkedHashMap<String, RealmObject> objects = new LinkedHashMap<>();
            classes.put(name, objects);
            JSONArray rows = classesJson.getJSONArray(name);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                RealmObject object = (RealmObject) constructor.newInstance();
                for (Field field : fields(clazz).values()) {
                    if (row.has(field.getName())) {
                        read(object, field, row.get(field.getName()), links);
                    }
                }
                object.realmStore = this;
                objects.put(key(object), object);
            }
        }
        for (Object[] link : links) {
            Field field = (Field) link[0];
            Object json = link[2];
            if (json instanceof JSONArray) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) get(field, link[1]);
                JSONArray ids = (JSONArray) json;
                for (int i = 0; i < ids.length(); i++) {
                    RealmObject target = byId(itemType(field), ids.get(i));
                    if (target != null) {
                        list.add(target);
                    }
                }
            } else {
                set(field, link[1], byId(field.getType(), json));
            }
        }
    }

    private void read(RealmObject object, Field field, Object json, List<Object[]> links) throws JSONException {
        Class<?> type = field.getType();
        if (json == JSONObject.NULL) {
            if (!type.isPrimitive()) {
                set(field, object, null);
            }
        } else if (RealmObject.class.isAssignableFrom(type)) {
            links.add(new Object[]{field, object, json});
        } else if (json instanceof JSONArray && type.isAssignableFrom(RealmList.class)) {
            RealmList<Object> list = new RealmList<>();
            set(field, object, list);
            Class<?> itemType = itemType(field);
            if (RealmObject.class.isAssignableFrom(itemType)) {
                links.add(new Object[]{field, object, json});
            } else {
                JSONArray items = (JSONArray) json;
                for (int i = 0; i < items.length(); i++) {
                    list.add(items.get(i) == JSONObject.NULL ? null : fromJson(items.get(i), itemType));
                }
            }
        } else {
            Object value = fromJson(json, type);
            if (value != UNSUPPORTED) {
                set(field, object, value);
            }
        }
    }

    private RealmObject byId(Class<?> clazz, Object id) {
        Map<String, RealmObject> objects = classes.get(clazz.getName());
        return objects == null ? null : objects.get(String.valueOf(id));
    }

    private void save() {
        try {
            JSONObject classesJson = new JSONObject();
            for (Map.Entry<String, LinkedHashMap<String, RealmObject>> entry : classes.entrySet()) {
                JSONArray rows = new JSONArray();
                for (RealmObject object : entry.getValue().values()) {
                    JSONObject row = new JSONObject();
                    for (Field field : fields(object.getClass()).values()) {
                        Object json = toJson(get(field, object));
                        if (json != UNSUPPORTED) {
                            row.put(field.getName(), json);
                        }
                    }
                    rows.put(row);
                }
                classesJson.put(entry.getKey(), rows);
            }
            String text = new JSONObject().put("classes", classesJson).toString();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("Cannot write Realm file " + file, e);
        }
        fileStamp = stamp();
    }

    private String stamp() {
        return file.lastModified() + "/" + file.length();
    }

    private static Object toJson(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        } else if (value instanceof String || value instanceof Boolean || value instanceof Number) {
            return value;
        } else if (value instanceof Character) {
            return value.toString();
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        } else if (value instanceof RealmObject) {
            return toJson(get(field(value.getClass(), "id"), value));
        } else if (value instanceof List) {
            JSONArray items = new JSONArray();
            for (Object item : (List<?>) value) {
                items.put(toJson(item));
            }
            return items;
        }
        return UNSUPPORTED;
    }

    private static Object fromJson(Object json, Class<?> type) {
        if (type == String.class) {
            return String.valueOf(json);
        } else if (type == int.class || type == Integer.class) {
            return ((Number) json).intValue();
        } else if (type == long.class || type == Long.class) {
            return ((Number) json).longValue();
        } else if (type == double.class || type == Double.class) {
            return ((Number) json).doubleValue();
        } else if (type == float.class || type == Float.class) {
            return ((Number) json).floatValue();
        } else if (type == short.class || type == Short.class) {
            return ((Number) json).shortValue();
        } else if (type == byte.class || type == Byte.class) {
            return ((Number) json).byteValue();
        } else if (type == boolean.class || type == Boolean.class) {
            return json;
        } else if (type == char.class || type == Character.class) {
            return json.toString().charAt(0);
        } else if (type == Date.class) {
            return new Date(((Number) json).longValue());
        }
        return UNSUPPORTED;
    }

    private static Class<?> itemType(Field field) {
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType) {
            Type item = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (item instanceof Class) {
                return (Class<?>) item;
            }
        }
        return Object.class;
    }

    private static Map<String, LinkedHashMap<String, RealmObject>> copy(
            Map<String, LinkedHashMap<String, RealmObject>> classes) {
        Map<String, LinkedHashMap<String, RealmObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashMap<String, RealmObject>> entry : classes.entrySet()) {
            copy.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
        }
        return copy;
    }

    /** The primary key of a model object: the text of its field `id`. */
    static String key(Object object) {
        return String.valueOf(get(field(object.getClass(), "id"), object));
    }

    /** The value at a field name of the object; a dotted name follows links (null when a link is null). */
    static Object value(Object object, String fieldName) {
        Object value = object;
        for (String name : fieldName.split("\\.")) {
            if (value == null) {
                return null;
            }
            value = get(field(value.getClass(), name), value);
        }
        return value;
    }

    /**
     * Orders two field values: null first, numbers by value, values of one class by their
     * natural order (Date, String, Boolean), others by their text.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            if (isIntegral(a) && isIntegral(b)) {
                return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    static Comparator<Object> comparator(final String fieldName, Sort sortOrder) {
        Comparator<Object> ascending = (a, b) -> compare(value(a, fieldName), value(b, fieldName));
        return sortOrder == Sort.DESCENDING ? ascending.reversed() : ascending;
    }

    private static boolean isIntegral(Object number) {
        return number instanceof Integer || number instanceof Long || number instanceof Short
                || number instanceof Byte;
    }

    /** The stored fields of a model class and its superclasses below RealmObject, by name. */
    private static Map<String, Field> fields(Class<?> clazz) {
        Map<String, Field> fields = FIELDS.get(clazz);
        if (fields == null) {
            List<Class<?>> hierarchy = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                hierarchy.add(0, c);
            }
            fields = new LinkedHashMap<>();
            for (Class<?> c : hierarchy) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // A field annotated @Ignore is still stored here, unlike Realm, which leaves
                    // such fields out of the schema.
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        fields.put(field.getName(), field);
                    }
                }
            }
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    private static Field field(Class<?> clazz, String name) {
        Field field = fields(clazz).get(name);
        if (field == null) {
            throw new IllegalArgumentException("Invalid field name: '" + name + "' is not a field of " + clazz.getName());
        }
        return field;
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
