package util;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;

public final class Codec {
    private Codec() {
    }

    /**
     * Returns the cause inside the wrappers that executors and reflection put around an error, or
     * the value itself when it is not wrapped.
     */
    public static Object unwrap(Object value) {
        // A wrapper with no cause is returned as it is, so the loop always ends; nested wrappers
        // are peeled one at a time.
        while ((value instanceof ExecutionException || value instanceof InvocationTargetException)
                && ((Throwable) value).getCause() != null) {
            value = ((Throwable) value).getCause();
        }
        return value;
    }
}
