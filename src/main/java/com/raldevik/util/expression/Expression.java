package com.raldevik.util.expression;

import java.util.ArrayList;

/**
 * A boolean expression over function calls, such as
 * <code>hasName('a') &amp;&amp; (hasVersion('1.0', '2.0') || !hasCapability('x'))</code>.
 * Strings stand in single quotes; <code>!</code> binds tightest, then <code>&amp;&amp;</code>,
 * then <code>||</code>. The call-back gives the values of functions and variables.
 */
public class Expression {
    private static final int LITERAL = 0;
    private static final int CALL = 1;
    private static final int NOT = 2;
    private static final int AND = 3;
    private static final int OR = 4;
    private static final int VARIABLE = 5;

    /** A node of the compiled tree: an operator with its operands, or a token. */
    private static final class Term {
        int m_op;
        OperandToken m_token;
        ArrayList m_args = new ArrayList();

        Term(int op, OperandToken token) {
            m_op = op;
            m_token = token;
        }
    }

    private String m_source;
    private CallBack m_callBack;
    private Term m_root;
    private int m_pos;

    public Expression(String source, CallBack callBack) {
        m_source = source;
        m_callBack = callBack;
    }

    /**
     * Parses the text. A fault in its form throws ExSyntax, a function or variable that the
     * call-back does not know throws ExEval.
     */
    public void compile() throws ExSyntax, ExEval {
        m_pos = 0;
        Term root = parseBinary(OR);
        if (skipSpace() < m_source.length()) throw syntax("Unexpected text");
        m_root = root;
    }

    /** Compiles the expression first if that has not been done. A string as the result throws ExEval. */
    public OperandToken evaluate() throws ExEval, ExSyntax {
        if (m_root == null) compile();
        OperandToken value = evaluate(m_root);
        truth(value);
        return value;
    }

    public String toString() {
        return m_source;
    }

    private OperandToken evaluate(Term t) throws ExEval {
        switch (t.m_op) {
        case CALL:
        case VARIABLE:
            ArrayList args = new ArrayList();
            for (int i = 0; i < t.m_args.size(); i++) args.add(evaluate((Term)t.m_args.get(i)));
            OperandToken value = (t.m_op == CALL) ? m_callBack.funcValue(t.m_token, args) : m_callBack.varValue(t.m_token);
            if (value == null) throw new ExNoValue("No value for " + t.m_token.getAsString() + " at column " + t.m_token.getColumn());
            return value;
        case NOT:
            return bool(t, !truth(evaluate((Term)t.m_args.get(0))));
        case AND:
        case OR:
            // the right side is evaluated only when the left side does not decide
            boolean left = truth(evaluate((Term)t.m_args.get(0)));
            if (left == (t.m_op == OR)) return bool(t, left);
            return bool(t, truth(evaluate((Term)t.m_args.get(1))));
        default:
            return t.m_token;
        }
    }

    /** The truth value of an operand; a string, where a truth value is needed, throws ExEval. */
    private static boolean truth(OperandToken value) throws ExEval {
        if (value.isString()) throw new ExEval("Expected a truth value, not a string, at column " + value.getColumn());
        return value.getAsBoolean();
    }

    private static OperandToken bool(Term t, boolean value) {
        return new OperandToken(t.m_token.getColumn(), OperandToken.BOOLEAN, value);
    }

    /** Parses operands joined by <code>||</code> (op OR) or by <code>&amp;&amp;</code> (op AND). */
    private Term parseBinary(int op) throws ExSyntax, ExEval {
        String symbol = (op == OR) ? "||" : "&&";
        Term left = (op == OR) ? parseBinary(AND) : parseUnary();
        while (m_source.startsWith(symbol, skipSpace())) {
            Term t = new Term(op, new OperandToken(m_pos + 1, OperandToken.BOOLEAN, Boolean.FALSE));
            m_pos += 2;
            t.m_args.add(left);
            t.m_args.add((op == OR) ? parseBinary(AND) : parseUnary());
            left = t;
        }
        return left;
    }

    private Term parseUnary() throws ExSyntax, ExEval {
        if (skipSpace() >= m_source.length()) throw syntax("Unexpected end");
        int column = m_pos + 1;
        char c = m_source.charAt(m_pos);
        if (c == '!') {
            m_pos++;
            Term t = new Term(NOT, new OperandToken(column, OperandToken.BOOLEAN, Boolean.FALSE));
            t.m_args.add(parseUnary());
            return t;
        }
        if (c == '(') {
            m_pos++;
            Term t = parseBinary(OR);
            expect(')');
            return t;
        }
        if (c == '\'') {
            int end = m_source.indexOf('\'', m_pos + 1);
            if (end < 0) throw syntax("Unterminated string");
            String text = m_source.substring(m_pos + 1, end);
            m_pos = end + 1;
            return new Term(LITERAL, new OperandToken(column, OperandToken.STRING, text));
        }
        if (!Character.isJavaIdentifierStart(c)) throw syntax("Unexpected character '" + c + "'");

        while (m_pos < m_source.length() && Character.isJavaIdentifierPart(m_source.charAt(m_pos))) m_pos++;
        String name = m_source.substring(column - 1, m_pos);
        if (skipSpace() < m_source.length() && m_source.charAt(m_pos) == '(') {
            if (!m_callBack.funcExists(name)) throw new ExEval("Unknown function " + name + " at column " + column);
            m_pos++;
            Term t = new Term(CALL, new OperandToken(column, OperandToken.FUNCTION, name + "("));
            if (skipSpace() < m_source.length() && m_source.charAt(m_pos) == ')') {
                m_pos++;
                return t;
            }
            t.m_args.add(parseBinary(OR));
            while (skipSpace() < m_source.length() && m_source.charAt(m_pos) == ',') {
                m_pos++;
                t.m_args.add(parseBinary(OR));
            }
            expect(')');
            return t;
        }
        if (!m_callBack.varExists(name)) throw new ExEval("Unknown variable " + name + " at column " + column);
        return new Term(VARIABLE, new OperandToken(column, OperandToken.VARIABLE, name));
    }

    private void expect(char c) throws ExSyntax {
        if (skipSpace() >= m_source.length() || m_source.charAt(m_pos) != c) throw syntax("Expected '" + c + "'");
        m_pos++;
    }

    /** Moves past white space and returns the new position. */
    private int skipSpace() {
        while (m_pos < m_source.length() && Character.isWhitespace(m_source.charAt(m_pos))) m_pos++;
        return m_pos;
    }

    private ExSyntax syntax(String what) {
        return new ExSyntax(what + " at column " + (m_pos + 1));
    }
}
