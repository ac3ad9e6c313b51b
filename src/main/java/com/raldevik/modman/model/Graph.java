/*
 * Wraps a generic directed graph whose nodes are module descriptions used as their own keys,
 * turning its checked key and loop exceptions into IllegalStateException with a message. Callers
 * must add both modules with addNode before addEdge links them. testContainsCycles is the check
 * that reports a loop to an error list, while the ordering methods expect a graph without a loop
 * and throw if they find one.
 */
package com.raldevik.modman.model;

import com.raldevik.util.DirectedGraph;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import java.util.Iterator;
import java.util.List;

/**
 * This class wraps the Directed graph class, providing a module-typed interface to it.
 */
public final class Graph {
    /**
     * Each node is stored with the module as both key and value, so the keys returned by iteration
     * are modules.
     */
    DirectedGraph g = new DirectedGraph();
    private static TextManager errors = Package.errors;

    /**
     * Adding an equal module a second time throws IllegalStateException rather than being ignored.
     */
    public void addNode(ModuleDesc mod) {
        try {
            g.addNode(mod, mod);
        }
        catch(DirectedGraph.DuplicateKeyException ex) {
            throw new IllegalStateException(errors.getText("graph-Illegal-exception", new Object[] {mod}));
        }
    }

    public boolean hasNode(ModuleDesc mod) {
        return g.hasNode(mod);
    }

    /**
     * Removing a module that is not in the graph throws IllegalStateException naming the module
     * and the missing key.
     */
    public void removeNode(ModuleDesc mod) {
        try {
            g.removeNode(mod);
        }
        catch(DirectedGraph.UnknownKeyException ex) {
            throw new IllegalStateException(errors.getText("graph-Illegal-exception2", new Object[] {mod, ex.getKey()}));
        }
    }

    /**
     * Both modules must already be nodes; otherwise the message names whichever key was missing.
     */
    public void addEdge(ModuleDesc from, ModuleDesc to) {
        try {
            g.addEdge(from, to);
        }
        catch(DirectedGraph.UnknownKeyException ex) {
            throw new IllegalStateException("Failed to add an edge from " + from + " to " + to + ": " +
                                            ex.getKey() + " wasn't in the graph");
        }
    }

    public boolean hasEdge(ModuleDesc from, ModuleDesc to) {
        return g.hasEdge(from, to);
    }

    /**
     * The child keys are modules because addNode uses each module as its own key.
     */
    public Iterator getChildren(ModuleDesc parent) {
        try {
            return g.getChildrenKeys(parent);
        }
        catch(DirectedGraph.UnknownKeyException ex) {
            throw new IllegalStateException("Failed to get children for " + parent + ": " +
                                            ex.getKey() + " wasn't in the graph");
        }
    }

    public Iterator getAllNodes() {
        return g.getAllNodes();
    }

    /**
     * Test if the graph contains cycles. If it does, report the error and return true.
     */
    public boolean testContainsCycles(ErrorList errs) {
        // The reverse topological sort serves only as a probe: its result is discarded, and a loop
        // exception is the signal that a cycle exists.
        try {
            g.getReverseTopologicalOrder();
            return false;
        }
        catch(DirectedGraph.LoopException ex) {
            // Builds a comma-separated list of the looping modules' names; for example, keys A, B,
            // C give "A, B, C".
            StringBuffer buf = new StringBuffer();
            List keys = ex.getLoopKeys();
            Iterator iter = keys.iterator();
            if(iter.hasNext()) {
                ModuleDesc node = (ModuleDesc)iter.next();
                buf.append(node.getName().toString());
            }
            while(iter.hasNext()) {
                ModuleDesc node = (ModuleDesc)iter.next();
                buf.append(", ");
                buf.append(node.getName().toString());
            }
            // No element context is given, and the loop exception itself is attached to the
            // report.
            errs.reportError(ErrorList.ERROR, null, ex, errors.getText("errs-reportError3"),
                             new Object[] {buf.toString()});
            return true;
        }
    }

    /**
     * Expects a graph with no loop, as confirmed by testContainsCycles; a loop here throws
     * IllegalStateException.
     */
    public List getTopologicalOrder(ErrorList errs) {
        try {
            return g.getTopologicalOrder();
        }
        catch(DirectedGraph.LoopException ex) {
            throw new IllegalStateException(errors.getText("graph-Illegal-exception3"));
        }
    }

    /**
     * Same contract as getTopologicalOrder, with the order reversed.
     */
    public List getReverseTopologicalOrder() {
        try {
            return g.getReverseTopologicalOrder();
        }
        catch(DirectedGraph.LoopException ex) {
            throw new IllegalStateException(errors.getText("graph-Illegal-exception3"));
        }
    }
}
