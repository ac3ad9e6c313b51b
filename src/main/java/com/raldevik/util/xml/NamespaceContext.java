package com.raldevik.util.xml;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes names into a document under a root element, declaring on the root the prefixes the
 * names need.
 */
public class NamespaceContext {
    private Element m_root;
    private int m_lastPrefix;

    public NamespaceContext(Element root) {
        m_root = root;
    }

    /**
     * Returns the name as <code>prefix:local</code> text, declaring a prefix for its namespace on
     * the root when the root has none yet. A name without a namespace is its local name.
     */
    public String createQValue(QName name) {
        String ns = name.getNamespace();
        if (ns == null) return name.getLocalName();

        String prefix = m_root.lookupPrefix(ns);
        if (prefix == null) {
            do {
                prefix = "ns" + (++m_lastPrefix);
            } while (m_root.lookupNamespaceURI(prefix) != null);
            m_root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix, ns);
        }
        return prefix + ":" + name.getLocalName();
    }

    /**
     * Copies the element, deeply, into the root's document. The copy also declares every
     * namespace declared around the source element, so the prefixed names in its attributes
     * still resolve.
     */
    public Element importNode(Element el) {
        Element copy = (Element)m_root.getOwnerDocument().importNode(el, true);
        for (Node n = el; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            NamedNodeMap attrs = n.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr attr = (Attr)attrs.item(i);
                // the declaration nearest the source element is the one in scope there
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI()) &&
                    !copy.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attr.getLocalName())) {
                    copy.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attr.getName(), attr.getValue());
                }
            }
        }
        return copy;
    }
}
