/*
 * Describes a feature that groups modules and other features, carries constraints, and tracks
 * whether the current selection allows it. While XML is read, handleElement hands feature and
 * module references to the loader as deferred evaluations and builds constraints at once; when
 * evaluated, the references resolve through the loader and fill m_included and m_modules.
 * applyConstraints walks included features depth first, setting each one's possible flag from the
 * violations found. select updates the collector feature held in m_selectedFeatures, shifts the
 * include counts of direct sub-features, asks the loader to recheck modules, and records a
 * conflict when selected features have become impossible.
 */
package com.raldevik.modman.model;

import com.raldevik.modman.Conflict;
import com.raldevik.modman.DeferredEvaluation;
import com.raldevik.modman.ModelLoader;
import com.raldevik.modman.Selection;
import com.raldevik.modman.constraints.Constraint;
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

public class FeatureDesc extends CapableEntity implements Constrainable {
    private static TextManager errors = Package.errors;

    /**
     * Holds a nested feature reference read from XML until it is evaluated; evaluate looks the
     * feature up by name and exact version through the loader and adds it to m_included, or
     * reports an error naming both entities.
     */
    private class FeatureReference implements DeferredEvaluation {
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
        public void evaluate(ErrorList errs) {
            FeatureDesc f = getLoader().findFeature(m_name, m_version);
            if(f == null) {
                errs.reportError(ErrorList.ERROR, m_context, null, errors.getText("env-report-Error"),
                                 new Object[] { m_name, m_version, getName(), getVersion() });
            }
            else {
                m_included.add(f);
            }
        }
    }
    /**
     * Same pattern for a module reference: it is resolved through the loader's findModule and
     * stored in m_modules, and otherwise an error names this feature and the missing module.
     */
    private class ModuleReference implements DeferredEvaluation {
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
        public void evaluate(ErrorList errs) {
            ModuleDesc mod = getLoader().findModule(m_name, m_version);
            if(mod == null) {
                errs.reportError(ErrorList.ERROR, m_context, null, errors.getText("errs.reportError2"),
                new Object[] {getName(), getVersion(), m_name, m_version});
            }
            else {
                m_modules.add(mod);
            }
        }
    }
    /**
     * Directly included sub-features; as a set, a reference resolving to an equal object is stored
     * once.
     */
    HashSet m_included = new HashSet();
    /**
     * Modules this feature names directly; modules of nested features are reached only by
     * recursion in addIncludedModules.
     */
    HashSet m_modules = new HashSet();
    /**
     * Constraints built from constraint child elements, in document order, and checked by
     * applyConstraints.
     */
    ArrayList m_constraints = new ArrayList();

    /** The feature that collects the selected features; this one itself by default */
    FeatureDesc m_selectedFeatures;

    /**
     * m_selectedFeatures points back at this instance, so select adds this feature to its own
     * included set.
     */
    public FeatureDesc(ModelLoader loader) {
        setLoader(loader);
        m_selectedFeatures = this;
    }
    /**
     * Ties this feature to a shared collector; select adds it to or removes it from that
     * collector's included set.
     */
    public FeatureDesc(ModelLoader loader, FeatureDesc selected) {
        setLoader(loader);
        m_selectedFeatures = selected;
    }

    /**
     * Marks this feature and, recursively, each included sub-feature as possible again before a
     * new applyConstraints pass; the recursion follows m_included, so it assumes that structure
     * has no cycle.
     */
    public void resetPossible() {
        m_possible = true;
        Iterator iter = m_included.iterator();
        while(iter.hasNext()) {
            FeatureDesc f = (FeatureDesc)iter.next();
            f.resetPossible();
        }
    }

    public boolean include(FeatureDesc f) {
        return m_included.add(f);
    }
    public boolean remove(FeatureDesc f) {
        return m_included.remove(f);
    }

    /**
     * Linear search of direct sub-features only, requiring both the name and the exact version to
     * match; returns null when absent.
     */
    public FeatureDesc findFeature(QName name, Version version) {
        Iterator iter = m_included.iterator();
        while(iter.hasNext()) {
            FeatureDesc f = (FeatureDesc)iter.next();
            if(f.getName().equals(name) && f.getVersion().equals(version)) {
                return f;
            }
        }
        return null;
    }
    public Set getIncluded() {
        return m_included;
    }
    /**
     * markSelected runs first and may throw before the collector or any include count changes;
     * after it succeeds, the collector's set is updated and each direct sub-feature's count moves
     * by one, so the module recheck below sees the new state.
     */
    public void select(boolean selected, Selection sel) {
        markSelected(selected, sel);
        if(selected) {
            m_selectedFeatures.include(this);
        }
        else {
            m_selectedFeatures.remove(this);
        }

        Iterator iter = m_included.iterator();
        while(iter.hasNext()) {
            FeatureDesc feat = (FeatureDesc)iter.next();
            feat.markIncluded(selected);
        }

        // check to see if we need to notify the user of possible conflicts
        getLoader().checkModulePossibilities(sel);

        // Any selected feature that isn't possible is a conflict.
        // Keep track of all of them, because the user
        // will have to fix one to correct this.
        HashSet set = null;
        // Scans every feature held by the collector, not only this one's sub-features; for
        // example, if A and B are selected and B is no longer possible, the conflict set becomes
        // {B, this}.
        iter = m_selectedFeatures.getIncluded().iterator();
        while(iter.hasNext()) {
            FeatureDesc node = (FeatureDesc)iter.next();
            if(node.isSelected() && !node.isPossible()) {
                if(set == null) {
                    set = new HashSet();
                }
                set.add(node);
            }
        }
        // This feature joins the set even when it is itself possible, so the conflict names the
        // feature whose selection led to it alongside the impossible ones.
        if(set != null) {
            set.add(this);
            Conflict c = new Conflict(Conflict.FEATURE_CONFLICT, "Feature conflict", set);
            sel.addConflict(c);
        }
    }
    public String toString() {
        return "feature " + super.toString();
    }

    /**
     * Prints this feature, then its direct modules as "has" lines, then each sub-feature
     * recursively one indent deeper; sorting both lists requires their elements to be Comparable.
     */
    public void dump(String indent, PrintStream out) {
        out.println(indent + toString());
        indent += "  ";
        ArrayList sorted = new ArrayList(m_modules);
        Collections.sort(sorted); // sort so that the output is deterministic
        Iterator iter = sorted.iterator();
        while(iter.hasNext()) {
            ModuleDesc node = (ModuleDesc)iter.next();
            out.println(indent + "has " + node.toString());
        }

        sorted = new ArrayList(m_included);
        Collections.sort(sorted); // sort so that the output is deterministic
        iter = sorted.iterator();
        while(iter.hasNext()) {
            FeatureDesc node = (FeatureDesc)iter.next();
            node.dump(indent, out);
        }
    }

    /**
     * Get the subset of modules associated directly with this feature that are in the given tree.
     */
    public Set getDirectlyIncludedModules(Graph g) {
        // Looks only at m_modules, so modules of sub-features are never included, and modules
        // absent from g are dropped.
        HashSet set = new HashSet();
        Iterator iter = m_modules.iterator();
        while(iter.hasNext()) {
            ModuleDesc node = (ModuleDesc)iter.next();
            if(g.hasNode(node)) {
                set.add(node);
            }
        }
        return set;
    }

    /**
     * Add all of the modules that are directly or indirectly included in this feature to the set.
     */
    public void addIncludedModules(Set out) {
        // Direct modules are added first, then each sub-feature recurses; the shared set keeps a
        // single copy of a module reached by several paths.
        Iterator iter = m_modules.iterator();
        while(iter.hasNext()) {
            ModuleDesc mod = (ModuleDesc)iter.next();
            out.add(mod);
        }
        iter = m_included.iterator();
        while(iter.hasNext()) {
            FeatureDesc f = (FeatureDesc)iter.next();
            f.addIncludedModules(out);
        }
    }

    /**
     * Works bottom-up: sub-features are checked first and their violation counts are summed, then
     * this feature's own constraints are added to the total.
     */
    public int applyConstraints(Graph g, Selection sel) {
        // check descendants
        int violations = 0;
        Iterator iter = m_included.iterator();
        while(iter.hasNext()) {
            FeatureDesc node = (FeatureDesc)iter.next();
            violations += node.applyConstraints(g, sel);
        }

        // check this
        HashSet candidates = new HashSet();
        Iterator citer = m_constraints.iterator();
        // The trace line naming this feature is written only when it has at least one constraint.
        if(citer.hasNext()) {
            sel.trace("{0}", this);
        }
        // Deepens the trace nesting for this feature's constraint checks; reset restores the saved
        // level afterwards.
        int old = sel.nest();
        while(citer.hasNext()) {
            candidates.clear(); // reuse is safe, but shouldn't be depended on, so clear it
            Constraint c = (Constraint)citer.next();
            // Any status other than SATISFIED counts as one violation, whatever the candidates set
            // ends up holding.
            Constraint.Status status = c.applyTo(null, g, candidates, sel);
            if(status != Constraint.SATISFIED) {
                violations++;
            }
        }
        sel.reset(old);

        // Descendant violations also make this feature impossible; for example, one failing child
        // constraint plus one failing own constraint returns 2 and sets m_possible to false.
        m_possible = violations == 0;
        return violations;
    }

    /**
     * Feature and module children become deferred references and are dropped when their name or
     * version could not be read, while constraint children are built immediately. Each of these
     * branches returns true, so the element counts as handled even when it was invalid.
     */
    protected boolean handleElement(Element el, ErrorList errs) {
        if(DOM.isNodeNamed(el, "http://namespace.raldevik.com/amf", "feature")) {
            FeatureReference r = new FeatureReference();
            r.readXML(el, errs);
            if(r.isValid()) {
                getLoader().defer(r);
            }
            return true;
        }
        if(DOM.isNodeNamed(el, "http://namespace.raldevik.com/amf", "module")) {
            ModuleReference r = new ModuleReference();
            r.readXML(el, errs);
            if(r.isValid()) {
                getLoader().defer(r);
            }
            return true;
        }
        else if(DOM.isNodeNamed(el, "http://namespace.raldevik.com/amf", "constraint")) {
            // A null result from createFromXML is skipped, yet the element is still treated as
            // handled.
            Constraint c = Constraint.createFromXML(this, el, errs);
            if(c != null) {
                m_constraints.add(c);
            }
            return true;
        }
        else {
            return super.handleElement(el, errs);
        }
    }
}
