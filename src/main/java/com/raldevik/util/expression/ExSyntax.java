package com.raldevik.util.expression;

/** Thrown when an expression is not well formed. */
public class ExSyntax extends Exception {
    public ExSyntax(String message) {
        super(message);
    }
}
