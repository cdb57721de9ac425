package cloud.lornevia.quransudaisalshuraim;

public final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * Null-safe equals: two nulls are equal, a null and a non-null are not.
     */
    public static boolean equals(Object a, Object b) {
        // When both are non-null, a's equals decides.
        return a == null ? b == null : a.equals(b);
    }
}
