package e1;

public final class c_2 {
    /** Equality that allows null on either side. */
    public static boolean a(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
