/*
 * Declares one operation that maps an object to a result, given an Input.
 */
package app.transform;

import input.Input;

public interface Transformer {
    Object transform(Object input, Input inputData);
}
