/*
 * Collects the capabilities an entity declares while its XML is read, then lets callers print them
 * or ask whether one matches. handleElement builds and stores each capability child and passes any
 * other element up the chain; dump and hasCapability walk the stored list in insertion order.
 */
package com.raldevik.modman.model;

import com.raldevik.util.xml.DOM;
import com.raldevik.util.xml.QName;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

public abstract class CapableEntity extends ModelEntity {
    /**
     * Capability objects in document order; stays null until the first capability element is seen,
     * so both readers check for null.
     */
    protected ArrayList m_caps;

    protected CapableEntity() {
    }

    public void dump(String indent, PrintStream out) {
        if(m_caps == null) {
            return;
        }

        Iterator iter = m_caps.iterator();
        while(iter.hasNext()) {
            Capability cap = (Capability)iter.next();
            out.println(indent + "has " + cap);
        }
    }

    protected boolean handleElement(Element el, ErrorList errs) {
        if(DOM.isNodeNamed(el, "http://namespace.raldevik.com/amf", "capability")) {
            Capability cap = new Capability(getLoader());
            cap.readXML(el, errs);
            if(m_caps == null) {
                m_caps = new ArrayList();
            }
            m_caps.add(cap);
            return true;
        }
        else {
            return super.handleElement(el, errs);
        }
    }

    /**
     * Returns true at the first stored capability whose matches call accepts the name and version
     * bounds, and false when none match or none were declared.
     */
    public boolean hasCapability(QName name, Version low, Version high) {
        if(m_caps != null) {
            Iterator iter = m_caps.iterator();
            while(iter.hasNext()) {
                Capability cap = (Capability)iter.next();
                if(cap.matches(name, low, high)) {
                    return true;
                }
            }
        }
        return false;
    }
}
