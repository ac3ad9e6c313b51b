package com.raldevik.util.expression;

import java.util.ArrayList;

/**
 * Gives an expression the values of its variables and functions.
 */
public interface CallBack {
    /** The value of the variable that the token names, or null when it has none. */
    public OperandToken varValue(OperandToken t);

    /**
     * The value of the function that the token names; the token's text is the name followed by
     * <code>(</code>. <code>args</code> holds the evaluated arguments as OperandToken objects.
     */
    public OperandToken funcValue(OperandToken t, ArrayList args);

    public boolean varExists(String name);

    public boolean funcExists(String name);
}
