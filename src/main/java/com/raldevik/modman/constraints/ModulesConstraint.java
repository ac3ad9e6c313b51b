/*
 * Counts every node of the graph that passes the test, whatever node the constraint is applied to.
 */
package com.raldevik.modman.constraints;

import com.raldevik.modman.ModelLoader;
import com.raldevik.modman.SavedLocation;
import com.raldevik.modman.expr.Test;
import com.raldevik.modman.model.Graph;
import com.raldevik.modman.model.ModuleDesc;

import java.util.Set;

public class ModulesConstraint extends MultiConstraint {
  final static String SET_NAME = "modules";

  ModulesConstraint(ModelLoader loader) {
    super(loader, SET_NAME);
  }

  /**
   * Builds the constraint without XML; the bounds are stored as given, without the negativity
   * clamping that readXML applies.
   */
  public ModulesConstraint(ModelLoader loader, SavedLocation loc, String test, int min, int max) {
    super(loader, SET_NAME);
    m_loc = loc;
    m_testExpr = test;
    m_test = new Test(test, loc);
    m_min = min;
    m_max = max;
  }

  protected void evaluate(ModuleDesc node, Graph g, Set out) {
    m_test.evaluate(g.getAllNodes(), out);
  }
}
