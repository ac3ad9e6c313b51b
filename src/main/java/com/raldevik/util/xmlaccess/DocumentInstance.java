/*
 * Wraps a parsed DOM Document; only classes in this package can construct one.
 */
package com.raldevik.util.xmlaccess;

import org.w3c.dom.Document;

/**
 * A parsed document.
 */
public class DocumentInstance {
    private Document m_dom;

    DocumentInstance(Document dom) {
        m_dom = dom;
    }

    public Document getDOM() {
        return m_dom;
    }
}
