/*
 * Checks an entity's constraints against a graph and selection, returning an int.
 */
package com.raldevik.modman.model;

import com.raldevik.modman.Selection;

public interface Constrainable {
    public int applyConstraints(Graph tree, Selection sel);
}
