/*
 * Builds DOM documents with a new DocumentBuilderFactory on every call. The create method parses a
 * stream into a DocumentInstance, taking namespace awareness from the features, and newDocument
 * returns an empty namespace-aware document.
 */
package com.raldevik.util.xmlaccess;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public final class DocumentInstanceFactory {
    private DocumentInstanceFactory() {
    }

    /**
     * Parses the stream with the given features; <code>validate</code> asks for validation
     * against the document's DTD.
     */
    public static DocumentInstance create(InputStream in, boolean validate, ParserFeatures features)
        throws IOException, SAXException {
        // Of the features, only namespace awareness is read; a null features object fails here
        // with NullPointerException.
        return new DocumentInstance(newBuilder(validate, features.m_namespaceAware).parse(in));
    }

    /** Returns a new, empty, namespace-aware document. */
    public static Document newDocument() {
        return newBuilder(false, true).newDocument();
    }

    private static DocumentBuilder newBuilder(boolean validate, boolean namespaceAware) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(validate);
        factory.setNamespaceAware(namespaceAware);
        try {
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            // A configuration failure becomes an unchecked exception carrying only its message
            // text, so callers declare no parser configuration exception.
            throw new IllegalStateException(ex.toString());
        }
    }
}
