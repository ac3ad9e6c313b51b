package com.raldevik.util.expression;

/** Thrown when the call-back gives no value for a variable or function. */
public class ExNoValue extends ExEval {
    public ExNoValue(String message) {
        super(message);
    }
}
