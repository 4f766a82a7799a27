/*
 * Holds two objects and compares pairs by value, treating two nulls as equal. Subclasses fix the
 * types of the two values.
 */
package app.core;

/**
 * A Pair is a 2-tuple of objects.
 */
public abstract class Pair {
    private Object first;
    private Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Get the first object in this tuple.
     */
    public Object getFirst() {
        return first;
    }

    /**
     * Get the second object in this tuple.
     */
    public Object getSecond() {
        return second;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair that = (Pair) o;
        // Each side matches when both are the same reference, including both null, or when both
        // are non-null and equal.
        return (this.first == that.first || (this.first != null && that.first != null && this.first.equals(that.first)))
                && (this.second == that.second || (this.second != null && that.second != null && this.second
                        .equals(that.second)));
    }

    @Override public int hashCode() {
        int lhs = (first == null) ? 0 : first.hashCode();
        int rhs = (second == null) ? 0 : second.hashCode();
        // Order matters: hashes 2 and 3 give (2+3)*3+2 = 17, swapped give (3+2)*2+3 = 13; a null
        // counts as 0.
        return (lhs + rhs) * rhs + lhs;
    }

    @Override public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
