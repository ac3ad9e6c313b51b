/*
 * Reports common structural faults of an XML document as ERROR entries on an ErrorList, each tied
 * to the element at fault. Each entry carries a message pattern plus an argument array holding the
 * element's local name and, where relevant, the expected or found name and namespace.
 */
package com.raldevik.util.xml;

import com.raldevik.util.xmlaccess.utils.ErrorList;

import org.w3c.dom.Element;

/**
 * Reports the common faults of a document's structure as errors on the element.
 */
public final class DOMError {
    private DOMError() {
    }

    /** Returns the attribute's value, or reports it missing and returns null. */
    public static String getAttr(Element el, String ns, String name, ErrorList errs) {
        // DOM.getAttr gives null only when the attribute is absent, so a present but empty
        // attribute returns "" without a report; callers check emptiness themselves and use
        // emptyAttr.
        String value = DOM.getAttr(el, ns, name);
        if (value == null) missingAttr(el, name, errs);
        return value;
    }

    public static void missingAttr(Element el, String name, ErrorList errs) {
        errs.reportError(ErrorList.ERROR, el, null, "Element <{0}> is missing the required attribute [{1}].",
                         new Object[] {el.getLocalName(), name});
    }

    public static void emptyAttr(Element el, String name, ErrorList errs) {
        // The pattern names {1} before {0}, but the arguments keep the same
        // local-name-then-attribute order as missingAttr.
        errs.reportError(ErrorList.ERROR, el, null, "Attribute [{1}] of element <{0}> is empty.",
                         new Object[] {el.getLocalName(), name});
    }

    public static void unrecognizedElement(Element el, ErrorList errs) {
        errs.reportError(ErrorList.ERROR, el, null, "Unrecognized element <{0}> in namespace {1}.",
                         new Object[] {el.getLocalName(), el.getNamespaceURI()});
    }

    public static void unexpectedElement(Element el, String ns, String expectedLocalName, ErrorList errs) {
        // The ns argument is the expected namespace and fills {3}, while {1} takes the namespace
        // actually found on the element.
        errs.reportError(ErrorList.ERROR, el, null, "Found element <{0}> in namespace {1} where <{2}> in namespace {3} was expected.",
                         new Object[] {el.getLocalName(), el.getNamespaceURI(), expectedLocalName, ns});
    }
}
