/*
 * A concrete Pair that holds two strings.
 */
package app.core;

public class StringPair extends Pair {
    public StringPair(String a, String b) {
        super(a, b);
    }
}
