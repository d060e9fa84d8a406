package resource.ids;

/**
 * Mutable static integer resource ids.
 */
public final class IntegerIds {

    public static int integerItemA = 2131034371;
    public static int integerItemB = 2131034372;
}
