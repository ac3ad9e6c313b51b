package com.raldevik.util.xmlaccess.utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Collects the errors found while reading and checking documents, each with the place it was
 * found at.
 */
public class ErrorList {
    public static final int ERROR = 2;

    private ArrayList m_entries = new ArrayList();

    protected ErrorList() {
    }

    public static ErrorList create() {
        return new ErrorList();
    }

    /**
     * Records the message that <code>pattern</code> gives when formatted with
     * <code>args</code>, which may be null. The context node, when given, says where it was found.
     */
    public void reportError(int level, Node context, Throwable cause, String pattern, Object[] args) {
        StringBuffer buf = new StringBuffer("ERROR: ");
        buf.append(MessageFormat.format(pattern, args));
        if (context != null) buf.append(" (at ").append(getPath(context)).append(")");
        m_entries.add(new Object[] {buf.toString(), cause});
    }

    public boolean hasErrors() {
        return m_entries.size() > 0;
    }

    /**
     * Lists the errors, one a line; with <code>withCauses</code> each is followed by the
     * exception that caused it, where there is one.
     */
    public String toString(boolean withCauses) {
        StringBuffer buf = new StringBuffer();
        Iterator iter = m_entries.iterator();
        while (iter.hasNext()) {
            Object[] entry = (Object[])iter.next();
            buf.append(entry[0]);
            if (withCauses && entry[1] != null) buf.append(": ").append(entry[1]);
            buf.append(System.getProperty("line.separator"));
        }
        return buf.toString();
    }

    /** The element path of a node, such as
     * <code>/backplaneConfiguration/module[@name='a']/constraint</code>. */
    private static String getPath(Node node) {
        StringBuffer buf = new StringBuffer();
        for (Node n = node; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            String name = (n.getLocalName() != null) ? n.getLocalName() : n.getNodeName();
            String attr = ((Element)n).getAttribute("name");
            if (attr.length() > 0) name += "[@name='" + attr + "']";
            buf.insert(0, "/" + name);
        }
        return buf.toString();
    }
}
