package com.raldevik.modman.model;

import com.raldevik.modman.DeferredEvaluation;
import com.raldevik.modman.ModelLoader;
import com.raldevik.modman.Selection;
import com.raldevik.modman.expr.Test;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.xml.DOM;
import com.raldevik.util.xml.QName;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;

public class EnvironmentDesc extends CapableEntity {
    private static TextManager errors = Package.errors;
    /**
     * An include read from an environment element. It is resolved later through the loader's
     * deferred list rather than while parsing.
     */
    private class Reference implements DeferredEvaluation {
        QName m_name;
        Version m_version;
        Element m_context;
        public void readXML(Element el, ErrorList errs) {
            m_context = el;
            m_name = getLoader().readName("include", el, errs);
            m_version = Version.createFromXML(el, errs);
        }
        public boolean isValid() {
            return m_name != null && m_version != null;
        }
        /**
         * An unknown name and version is reported against the referring element rather than
         * thrown, so loading goes on.
         */
        public void evaluate(ErrorList errs) {
            EnvironmentDesc env = getLoader().findEnvironment(m_name, m_version);
            if(env == null) {
                errs.reportError(ErrorList.ERROR, m_context, null, errors.getText("env-report-Error"),
                                 new Object[] { m_name, m_version, getName(), getVersion() });
            }
            else {
                include(env);
            }
        }
    }
    /**
     * Direct includes only. As a set, it ignores a second include of the same environment.
     */
    HashSet m_included = new HashSet();

    /** The environment that collects the selected environments; this one itself by default */
    EnvironmentDesc m_selectedEnvs;

    public EnvironmentDesc(ModelLoader loader) {
        setLoader(loader);
        m_selectedEnvs = this;
    }
    public EnvironmentDesc(ModelLoader loader, EnvironmentDesc selection) {
        setLoader(loader);
        m_selectedEnvs = selection;
    }

    public EnvironmentDesc findEnvironment(QName name, Version version) {
        Iterator iter = m_included.iterator();
        while(iter.hasNext()) {
            EnvironmentDesc env = (EnvironmentDesc)iter.next();
            if(env.getName().equals(name) && env.getVersion().equals(version)) {
                return env;
            }
        }
        return null;
    }
    public Set getIncluded() {
        return m_included;
    }

    /**
     * Does a depth-first search of the environments to find modules that match the given expression.
     */
    public boolean findMatching(Test test, Set out) {
        // A collector (m_selectedEnvs is itself) is not tested, only its children. A false result
        // from the test or from any descendant stops the search at once and is passed up.
        if(this != m_selectedEnvs && !test.evaluate(this, out)) {
            return false;
        }
        Iterator iter = m_included.iterator();
        while(iter.hasNext()) {
            EnvironmentDesc env = (EnvironmentDesc)iter.next();
            if(!env.findMatching(test, out)) {
                return false;
            }

            // Hidden environments never stay in the result. When this is not the collecting
            // environment, a match from a hidden child is credited to this one instead.
            if(!env.isVisible()) {
                if(this != m_selectedEnvs && out.contains(env)) {
                    // replace the hidden env with this one
                    out.remove(env);
                    out.add(this);
                }
                else {
                    out.remove(env);
                }
            }
        }
        return true;
    }
    public void select(boolean selected, Selection sel) {
        // Adds this environment to the collector or removes it, and adjusts the include count of
        // each direct child. Feature and then module possibilities are rechecked only after that.
        markSelected(selected, sel);
        if(selected) {
            m_selectedEnvs.include(this);
        }
        else {
            m_selectedEnvs.remove(this);
        }

        Iterator iter = m_included.iterator();
        while(iter.hasNext()) {
            EnvironmentDesc env = (EnvironmentDesc)iter.next();
            env.markIncluded(selected);
        }

        getLoader().checkFeaturePossibilities(sel);
        getLoader().checkModulePossibilities(sel);
    }
    public boolean include(EnvironmentDesc env) {
        return m_included.add(env);
    }
    void remove(EnvironmentDesc env) {
        m_included.remove(env);
    }
    public String toString() {
        return "environment " + super.toString();
    }
    public void dump(String indent, PrintStream out) {
        out.println(indent + toString());
        indent += "  ";
        super.dump(indent, out);
        ArrayList sorted = new ArrayList(m_included);
        Collections.sort(sorted); // sort so that the output is deterministic
        Iterator iter = sorted.iterator();
        while(iter.hasNext()) {
            EnvironmentDesc node = (EnvironmentDesc)iter.next();
            node.dump(indent, out);
        }
    }
    /**
     * Only references with both a name and a version are queued. Invalid ones are dropped but
     * still count as handled.
     */
    protected boolean handleElement(Element el, ErrorList errs) {
        if(DOM.isNodeNamed(el, "http://namespace.raldevik.com/amf", "environment")) {
            Reference r = new Reference();
            r.readXML(el, errs);
            if(r.isValid()) {
                getLoader().defer(r);
            }
            return true;
        }
        return super.handleElement(el, errs);
    }
}
