package com.raldevik.util.xml;

import com.raldevik.util.ObjectUtil;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import org.w3c.dom.Element;

/**
 * A name in a namespace. Two names are equal when namespace and local name are; the text the name
 * was written as is kept for messages and for building expressions again.
 */
public class QName implements Comparable {
    private String m_namespace;
    private String m_localName;
    private String m_originalName;

    public QName(String namespace, String localName) {
        this(namespace, localName, localName);
    }

    private QName(String namespace, String localName, String originalName) {
        m_namespace = namespace;
        m_localName = localName;
        m_originalName = originalName;
    }

    /**
     * Resolves <code>prefix:local</code> through the namespace declarations in scope at the
     * context element, and a name without a prefix to <code>targetNamespace</code>. An undeclared
     * prefix is reported and gives null.
     */
    public static QName create(String text, Element context, String targetNamespace, ErrorList errs) {
        int colon = text.indexOf(':');
        if (colon < 0) return new QName(targetNamespace, text, text);

        String prefix = text.substring(0, colon);
        String ns = (context == null) ? null : context.lookupNamespaceURI(prefix);
        if (ns == null) {
            errs.reportError(ErrorList.ERROR, context, null, "The prefix of name {0} is not a declared namespace prefix.",
                             new Object[] {text});
            return null;
        }
        return new QName(ns, text.substring(colon + 1), text);
    }

    public String getNamespace() {
        return m_namespace;
    }

    public String getLocalName() {
        return m_localName;
    }

    public String getOriginalName() {
        return m_originalName;
    }

    public boolean equals(Object o) {
        if (!(o instanceof QName)) return false;
        QName n = (QName)o;
        return ObjectUtil.equals2(m_namespace, n.m_namespace) && m_localName.equals(n.m_localName);
    }

    public int hashCode() {
        return ObjectUtil.hashCode(m_localName, ObjectUtil.hashCode(m_namespace, 0));
    }

    /** Orders by namespace, no namespace first, then by local name. */
    public int compareTo(Object o) {
        QName n = (QName)o;
        if (!ObjectUtil.equals2(m_namespace, n.m_namespace)) {
            if (m_namespace == null) return -1;
            if (n.m_namespace == null) return 1;
            return m_namespace.compareTo(n.m_namespace);
        }
        return m_localName.compareTo(n.m_localName);
    }

    public String toString() {
        return (m_namespace == null) ? m_localName : "{" + m_namespace + "}" + m_localName;
    }
}
