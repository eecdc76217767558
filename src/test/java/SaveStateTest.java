/*
 * Fills every public instance field of a SaveState, down through nested arrays and objects, with
 * distinct values. It then writes the state with save into a byte buffer, reads that buffer into a
 * fresh SaveState with load, and compares both trees field by field.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * athens.dat holds one SaveState record: every field written by save comes back from load.
 */
public class SaveStateTest {

    /**
     * Shared counter that gives each filled leaf its own value, so fields written or read in the
     * wrong order show up as mismatches.
     */
    private int next = 1;

    @Test
    public void savedStateLoadsBackWithEveryField() throws Exception {
        SaveState saved = new SaveState();
        fill(saved);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        saved.save(new DataOutputStream(bytes));
        SaveState loaded = new SaveState();
        loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertSame(saved, loaded, "state");
    }

    private void fill(Object o) throws Exception {
        for (Field f : o.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            Object v = f.get(o);
            // Arrays and objects other than String are descended into and must not be null, or
            // fillValue fails on v.getClass(). Primitive and String fields are replaced outright.
            if (f.getType().isArray() || !f.getType().isPrimitive() && f.getType() != String.class) {
                fillValue(v);
            } else {
                f.set(o, value(f.getType()));
            }
        }
    }

    private void fillValue(Object v) throws Exception {
        if (v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                Object e = Array.get(v, i);
                // The array's component type picks the filler, so the elements of a String[]
                // become "nameN".
                Class t = v.getClass().getComponentType();
                if (t.isArray() || !t.isPrimitive() && t != String.class) fillValue(e);
                else Array.set(v, i, value(t));
            }
        } else {
            fill(v);
        }
    }

    private Object value(Class t) {
        int n = next++;
        // This gives a mix of values: n = 1 gives true and n = 3 gives false.
        if (t == boolean.class) return Boolean.valueOf(n % 3 != 0);
        if (t == String.class) return "name" + n;
        // Any other type gets a boxed int, for example 15838 when n is 2.
        return Integer.valueOf(n * 7919);
    }

    private void assertSame(Object a, Object b, String path) throws Exception {
        // Leaf values come boxed from reflection and are compared with equals.
        if (a == null || a instanceof Number || a instanceof Boolean || a instanceof String) {
            assertEquals(path, a, b);
        } else if (a.getClass().isArray()) {
            assertEquals(path, Array.getLength(a), Array.getLength(b));
            for (int i = 0; i < Array.getLength(a); i++) {
                // The path grows with indexes, for example state.results[0][1], so a failure names
                // the exact slot.
                assertSame(Array.get(a, i), Array.get(b, i), path + "[" + i + "]");
            }
        } else {
            for (Field f : a.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    assertSame(f.get(a), f.get(b), path + "." + f.getName());
                }
            }
        }
    }
}
