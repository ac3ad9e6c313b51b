package com.raldevik.util.expression;

/** Thrown when an expression names what the call-back does not know, or gives no value. */
public class ExEval extends Exception {
    public ExEval(String message) {
        super(message);
    }
}
