package com.raldevik.util.expression;

/**
 * A value in an expression, with the column (from 1) it stands at in the source text.
 */
public class OperandToken {
    static final int STRING = 1;
    static final int VARIABLE = 2;
    static final int FUNCTION = 3;
    public static final int BOOLEAN = 7;

    private int m_column;
    private int m_type;
    private Object m_value;

    public OperandToken(int column, int type, boolean value) {
        this(column, type, Boolean.valueOf(value));
    }

    OperandToken(int column, int type, Object value) {
        m_column = column;
        m_type = type;
        m_value = value;
    }

    public String getAsString() {
        return String.valueOf(m_value);
    }

    /** True for the boolean true and for the text "true". */
    public boolean getAsBoolean() {
        return Boolean.valueOf(getAsString()).booleanValue();
    }

    boolean isString() {
        return m_type == STRING;
    }

    public int getColumn() {
        return m_column;
    }
}
