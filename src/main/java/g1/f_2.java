package g1;

public final class f_2 {

    /**
     * Throws for a null value, naming the expression that gave it.
     */
    public static void d(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    private f_2() {}
}
