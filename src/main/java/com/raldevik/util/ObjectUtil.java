package com.raldevik.util;

public final class ObjectUtil {
    private ObjectUtil() {
    }

    /**
     * Code that reaches this call already runs inside a started Java runtime, so nothing is left
     * to load.
     */
    public static void ensureJavaIsLoaded() {
    }

    /**
     * Creates an object by its no-argument constructor. The class is looked up through the
     * thread's context class loader when there is one, else through Class.forName.
     */
    public static Object instantiate(String className) throws Exception {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Class c = (cl != null) ? Class.forName(className, true, cl) : Class.forName(className);
        return c.getDeclaredConstructor().newInstance();
    }

    /** Null-safe equals: two nulls are equal. */
    public static boolean equals2(Object a, Object b) {
        return (a == null) ? b == null : a.equals(b);
    }

    /** Folds the value's hash code into a running hash; null counts as 0. */
    public static int hashCode(Object o, int hash) {
        return hashCode((o == null) ? 0 : o.hashCode(), hash);
    }

    public static int hashCode(int value, int hash) {
        return hash * 31 + value;
    }
}
