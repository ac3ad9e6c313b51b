package com.raldevik.util.xmlaccess.utils;

import org.w3c.dom.Node;

/**
 * An error list bound to one place: what is reported here goes on to the target list, at the
 * saved context when the report names none.
 */
public class BoundErrorList extends ErrorList {
    private Node m_context;
    private ErrorList m_target;

    public Node getContext() {
        return m_context;
    }

    public void setContext(Node context) {
        m_context = context;
    }

    public void setTarget(ErrorList target) {
        m_target = target;
    }

    public void reportError(int level, Node context, Throwable cause, String pattern, Object[] args) {
        m_target.reportError(level, (context != null) ? context : m_context, cause, pattern, args);
    }
}
