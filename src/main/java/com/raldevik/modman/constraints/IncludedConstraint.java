/*
 * Counts the modules that the owning feature directly includes in the graph and that pass the
 * test. The feature is fixed at construction, so the node argument is not used.
 */
package com.raldevik.modman.constraints;

import com.raldevik.modman.ModelLoader;
import com.raldevik.modman.model.FeatureDesc;
import com.raldevik.modman.model.Graph;
import com.raldevik.modman.model.ModuleDesc;

import java.util.Set;

public class IncludedConstraint extends MultiConstraint {
	final static String SET_NAME = "included";

  private FeatureDesc m_feature;

  IncludedConstraint(FeatureDesc feat, ModelLoader loader) {
    super(loader, SET_NAME);
    m_feature = feat;
  }

  protected void evaluate(ModuleDesc node, Graph g, Set out) {
    m_test.evaluate(m_feature.getDirectlyIncludedModules(g).iterator(), out);
  }
}
