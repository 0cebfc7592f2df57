/*
 * Orders Comparable objects from largest to smallest by calling compareTo with the arguments
 * swapped. A shared INSTANCE is provided, and reverse returns NaturalOrdering.INSTANCE.
 */
package v2;

import java.io.Serializable;

public final class ReverseNaturalOrdering extends Ordering
    implements Serializable {
    public static final ReverseNaturalOrdering INSTANCE = new ReverseNaturalOrdering();

    @Override
    public final int compare(Object left, Object right) {
        Comparable a = (Comparable) left;
        Comparable b = (Comparable) right;
        // rejects null
        a.getClass();
        // Identical references compare as 0 without calling compareTo, and a null in either
        // argument throws NullPointerException.
        return (a == b) ? 0 : b.compareTo(a);
    }

    @Override
    public final Ordering reverse() {
        return NaturalOrdering.INSTANCE;
    }

    @Override
    public final String toString() {
        return "Ordering.natural().reverse()";
    }
}
