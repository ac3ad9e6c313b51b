package com.raldevik.util.xml;

import com.raldevik.util.ObjectUtil;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers for namespace-aware DOM trees.
 */
public final class DOM {
    private DOM() {
    }

    /** True when the node is an element with this namespace (null for none) and local name. */
    public static boolean isNodeNamed(Node node, String ns, String localName) {
        return node != null && node.getNodeType() == Node.ELEMENT_NODE &&
               ObjectUtil.equals2(ns, node.getNamespaceURI()) && localName.equals(node.getLocalName());
    }

    /** Returns the attribute's value, or null when the element has no such attribute. */
    public static String getAttr(Element el, String ns, String name) {
        Attr attr = el.getAttributeNodeNS(ns, name);
        return (attr == null) ? null : attr.getValue();
    }

    public static String getAttr(Element el, String ns, String name, String defaultValue) {
        String value = getAttr(el, ns, name);
        return (value == null) ? defaultValue : value;
    }

    /** Null stays null; an empty or blank string gives "". */
    public static String getTrimmed(String s) {
        return (s == null) ? null : s.trim();
    }

    /**
     * The first child element of <code>el</code>; a non-null <code>ns</code> passes over elements
     * in other namespaces.
     */
    public static Element getFirstChildElement(Element el, String ns) {
        return nextElement(el.getFirstChild(), ns);
    }

    /** The next sibling element of <code>el</code>, chosen as in getFirstChildElement. */
    public static Element getNextElement(Element el, String ns) {
        return nextElement(el.getNextSibling(), ns);
    }

    private static Element nextElement(Node n, String ns) {
        for (; n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (ns == null || ns.equals(n.getNamespaceURI()))) return (Element)n;
        }
        return null;
    }

    public static String getTrimmedText(Element el) {
        return el.getTextContent().trim();
    }

    /** Creates <code>prefix:localName</code> in namespace <code>ns</code>, declaring the prefix on it. */
    public static Element createElementWithNamespaceDecl(Document doc, String ns, String prefix, String localName) {
        Element el = doc.createElementNS(ns, prefix + ":" + localName);
        el.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix, ns);
        return el;
    }

    /** Creates <code>prefix:localName</code> in namespace <code>ns</code> and appends it to parent. */
    public static Element createChildElement(Element parent, String ns, String prefix, String localName) {
        Element el = parent.getOwnerDocument().createElementNS(ns, prefix + ":" + localName);
        parent.appendChild(el);
        return el;
    }
}
