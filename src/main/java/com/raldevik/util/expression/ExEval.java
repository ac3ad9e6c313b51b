package com.raldevik.util.expression;

/**
 * Thrown when an expression names what the call-back does not know, gives no value, or gives a
 * string where a truth value is needed.
 */
public class ExEval extends Exception {
    public ExEval(String message) {
        super(message);
    }
}
