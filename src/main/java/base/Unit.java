package base;

/**
 * The single value returned by work that has no result.
 */
public final class Unit {
    public static final Unit INSTANCE = new Unit();

    /**
     * Private, so INSTANCE is the only Unit and identity comparison is enough.
     */
    private Unit() {
    }
}
