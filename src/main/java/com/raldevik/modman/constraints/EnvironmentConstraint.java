/*
 * Counts the entries of the loader's selected environment that pass the test. The environment is
 * not changed here, so a wrong count can be resolved only by removing the module that owns the
 * constraint from the graph. Without an owner, too many matches also record a conflict.
 */
package com.raldevik.modman.constraints;

import com.raldevik.modman.Conflict;
import com.raldevik.modman.ModelLoader;
import com.raldevik.modman.Selection;
import com.raldevik.modman.model.EnvironmentDesc;
import com.raldevik.modman.model.Graph;
import com.raldevik.modman.model.ModuleDesc;
import com.raldevik.util.text.TextManager;

import java.util.Set;

public class EnvironmentConstraint extends Constraint {
  final static String SET_NAME = "environment";
  private static TextManager errors = Package.errors;

  EnvironmentConstraint(ModelLoader loader) {
    super(loader, SET_NAME);
  }

	/**
	 * Ignores node and g; matches are taken only from the selected environment.
	 */
	protected void evaluate(ModuleDesc node, Graph g, Set out) {
    EnvironmentDesc env = getLoader().getSelectedEnvironment();
    env.findMatching(m_test, out);
  }

  protected Constraint.Status resolve(ModuleDesc node, Graph g, Set c, Selection sel) {
    // A null node means no owning module exists that could be removed.
    if(node == null) {
      sel.trace("resolution: none possible");

      if(c.size() < m_min) {
        return UNRESOLVED_TOO_FEW;
      } else if (c.size() > m_max) {
        // The conflict carries the matching set c so the offending entries can be shown.
        sel.addConflict(new Conflict(Conflict.ENVIRONMENT_CONFLICT, errors.getText("sel-addConflict-There", new Object[] {new Integer(m_max), m_testExpr}), c));
        return UNRESOLVED_TOO_MANY;
      } else {
        // only called when the count does not match
        throw new Error();
      }
    }
    node.conflictRemoveFromGraph(g);
    // Emptied so the caller's set holds no matches once the owner is gone.
    c.clear();
    sel.trace("resolution: remove constraint owner");
    return RESOLVED;
  }
}
