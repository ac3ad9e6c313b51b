/*
 * Counts the children of the node being checked, as the graph reports them, that pass the test. A
 * wrong count is resolved by the logic inherited from MultiConstraint.
 */
package com.raldevik.modman.constraints;

import com.raldevik.modman.ModelLoader;
import com.raldevik.modman.model.Graph;
import com.raldevik.modman.model.ModuleDesc;

import java.util.Set;

public class ChildrenConstraint extends MultiConstraint {
  final static String SET_NAME = "children";

  private ModuleDesc m_module;

  ChildrenConstraint(ModuleDesc mod, ModelLoader loader) {
    super(loader, SET_NAME);
    m_module = mod;
  }

  protected void evaluate(ModuleDesc node, Graph g, Set out) {
    m_test.evaluate(g.getChildren(node), out);
  }
}
