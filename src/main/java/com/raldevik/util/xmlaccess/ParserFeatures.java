package com.raldevik.util.xmlaccess;

/**
 * The features a document is parsed with.
 */
public final class ParserFeatures {
    /** Namespace-aware parsing, which the readers of module files need. */
    public static final ParserFeatures AP_COMPLETE = new ParserFeatures(true);

    final boolean m_namespaceAware;

    private ParserFeatures(boolean namespaceAware) {
        m_namespaceAware = namespaceAware;
    }
}
