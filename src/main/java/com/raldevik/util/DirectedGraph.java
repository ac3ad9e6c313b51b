package com.raldevik.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * A directed graph of nodes that are values under keys. Nodes and edges are kept in the order
 * they were added, so every result comes out in the same order for the same graph.
 */
public class DirectedGraph {
    public static class DynamicGraphException extends Exception {
        public DynamicGraphException(String message) {
            super(message);
        }
    }

    public static class DuplicateKeyException extends DynamicGraphException {
        public DuplicateKeyException(Object key) {
            super("The graph already has a node " + key);
        }
    }

    public static class UnknownKeyException extends DynamicGraphException {
        private Object m_key;

        public UnknownKeyException(Object key) {
            super("The graph has no node " + key);
            m_key = key;
        }

        public Object getKey() {
            return m_key;
        }
    }

    public static class LoopException extends DynamicGraphException {
        private List m_loopKeys;

        public LoopException(List loopKeys) {
            super("The graph has a loop: " + loopKeys);
            m_loopKeys = loopKeys;
        }

        /** The keys on the loop, each with an edge to the next and the last to the first. */
        public List getLoopKeys() {
            return m_loopKeys;
        }
    }

    /** key -> value */
    private LinkedHashMap m_values = new LinkedHashMap();
    /** key -> LinkedHashSet of child keys */
    private LinkedHashMap m_children = new LinkedHashMap();

    public void addNode(Object key, Object value) throws DuplicateKeyException {
        if (hasNode(key)) throw new DuplicateKeyException(key);
        m_values.put(key, value);
        m_children.put(key, new LinkedHashSet());
    }

    public boolean hasNode(Object key) {
        return m_values.containsKey(key);
    }

    /** Removes the node and every edge from or to it. */
    public void removeNode(Object key) throws UnknownKeyException {
        checkKey(key);
        m_values.remove(key);
        m_children.remove(key);
        Iterator iter = m_children.values().iterator();
        while (iter.hasNext()) {
            ((LinkedHashSet)iter.next()).remove(key);
        }
    }

    public void addEdge(Object from, Object to) throws UnknownKeyException {
        checkKey(from);
        checkKey(to);
        ((LinkedHashSet)m_children.get(from)).add(to);
    }

    /** False, rather than an exception, when either node is unknown. */
    public boolean hasEdge(Object from, Object to) {
        LinkedHashSet children = (LinkedHashSet)m_children.get(from);
        return children != null && children.contains(to);
    }

    public Iterator getChildrenKeys(Object key) throws UnknownKeyException {
        checkKey(key);
        return new ArrayList((LinkedHashSet)m_children.get(key)).iterator();
    }

    /** The values of all nodes. */
    public Iterator getAllNodes() {
        return new ArrayList(m_values.values()).iterator();
    }

    public Object getNodeValue(Object key) throws UnknownKeyException {
        checkKey(key);
        return m_values.get(key);
    }

    /** The values, each node before its children. */
    public List getTopologicalOrder() throws LoopException {
        List keys = getTopologicalOrderKeys();
        ArrayList out = new ArrayList(keys.size());
        Iterator iter = keys.iterator();
        while (iter.hasNext()) {
            out.add(m_values.get(iter.next()));
        }
        return out;
    }

    /** The values, each node after its children. */
    public List getReverseTopologicalOrder() throws LoopException {
        List out = getTopologicalOrder();
        Collections.reverse(out);
        return out;
    }

    /** The keys, each node before its children. */
    public List getTopologicalOrderKeys() throws LoopException {
        LinkedList out = new LinkedList();
        HashSet done = new HashSet();
        // Each node goes in front of all that it reaches, and the nodes are gone through from the
        // last added: nodes without edges keep the order they were added in, but the children of
        // one node come out in the reverse of the order of its edges.
        ArrayList keys = new ArrayList(m_values.keySet());
        for (int i = keys.size() - 1; i >= 0; i--) {
            visit(keys.get(i), done, new ArrayList(), out);
        }
        return out;
    }

    /** Depth-first; <code>path</code> holds the keys being visited, so meeting one again is a loop. */
    private void visit(Object key, HashSet done, ArrayList path, LinkedList out) throws LoopException {
        int at = path.indexOf(key);
        if (at >= 0) throw new LoopException(new ArrayList(path.subList(at, path.size())));
        if (done.contains(key)) return;

        path.add(key);
        Iterator iter = ((LinkedHashSet)m_children.get(key)).iterator();
        while (iter.hasNext()) {
            visit(iter.next(), done, path, out);
        }
        path.remove(path.size() - 1);
        done.add(key);
        out.addFirst(key);
    }

    private void checkKey(Object key) throws UnknownKeyException {
        if (!hasNode(key)) throw new UnknownKeyException(key);
    }
}
