package com.meldeza.pf.data;

import com.meldeza.common.base.Date;
import com.meldeza.common.base.ItemEx;
import com.meldeza.common.db.UpdItemEntry;
import com.meldeza.common.db.annotation.PrimaryKey;
import com.meldeza.common.db.annotation.Referenced;
import com.meldeza.pf.App;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.repository.IRepository;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * Test side of the data tests: the app's repository as its plugins reach it, and the stored
 * (bound) fields of an item, which are the fields an item class marks with @PrimaryKey or
 * {@literal @}Referenced (the table adapters bind exactly those, by name).
 */
final class Rows {
    private static int counter;

    private Rows() {
    }

    /** The repository of the app's controller, taken the way every plugin takes it. */
    static IRepository repository() {
        return new AbsPlugin(App.getInstance().getController()) {
            IRepository get() {
                return mContentControllerParams.getRepository();
            }
        }.get();
    }

    /**
     * Gives every stored field the app's code left empty (null, 0, false or "") a value of its
     * own, so that a field the adapter does not store or reads back from another column shows.
     */
    static <T> T complete(T item) {
        for (Field f : stored(item.getClass())) {
            if (f.isAnnotationPresent(PrimaryKey.class) || !isEmpty(get(f, item))) {
                continue;
            }
            int n = ++counter;
            Class<?> type = f.getType();
            Object value;
            if (type == int.class || type == Integer.class) {
                value = 100 + n;
            } else if (type == long.class || type == Long.class) {
                value = 10_000_000_000L + n;
            } else if (type == float.class || type == Float.class) {
                value = n + 0.5f;
            } else if (type == double.class || type == Double.class) {
                value = n + 0.25;
            } else if (type == boolean.class || type == Boolean.class) {
                value = true;
            } else if (type == String.class) {
                value = f.getName() + "-" + n;
            } else if (type == UUID.class) {
                value = UUID.randomUUID();
            } else if (type == BigDecimal.class) {
                value = BigDecimal.valueOf(100L * n + 7, 2);
            } else if (type == Date.class) {
                value = Date.create(2021, 1 + n % 12, 1 + n % 28);
            } else {
                throw new IllegalArgumentException("no test value for " + f);
            }
            set(item, f.getName(), value);
        }
        return item;
    }

    /** Every stored field of the item read back equals the one written. */
    static void assertStored(Object expected, Object actual) {
        assertNotNull(expected.getClass().getSimpleName() + " not found", actual);
        for (Field f : stored(expected.getClass())) {
            assertEquals(expected.getClass().getSimpleName() + "." + f.getName(), get(f, expected), get(f, actual));
        }
    }

    /** The sync entry of the item with this key, or null when its row is gone. */
    static <I extends ItemEx> UpdItemEntry<I> entry(List<UpdItemEntry<I>> entries, Object key) {
        for (UpdItemEntry<I> e : entries) {
            if (key.equals(key(e.getItem()))) {
                return e;
            }
        }
        return null;
    }

    static Object key(Object item) {
        for (Field f : stored(item.getClass())) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return get(f, item);
            }
        }
        throw new IllegalArgumentException("no key in " + item.getClass());
    }

    /** For the fields an item class offers no setter for. */
    static void set(Object item, String field, Object value) {
        try {
            Field f = item.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(item, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> stored(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Field f : cls.getDeclaredFields()) {
            if (f.isAnnotationPresent(PrimaryKey.class) || f.isAnnotationPresent(Referenced.class)) {
                f.setAccessible(true);
                fields.add(f);
            }
        }
        if (fields.isEmpty()) {
            fail("no stored fields in " + cls);
        }
        return fields;
    }

    private static Object get(Field f, Object item) {
        try {
            return f.get(item);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmpty(Object v) {
        return v == null
                || (v instanceof Number && ((Number) v).doubleValue() == 0)
                || Boolean.FALSE.equals(v)
                || "".equals(v);
    }
}
