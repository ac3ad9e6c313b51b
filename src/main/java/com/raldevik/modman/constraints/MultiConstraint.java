/*
 * Shared resolution for constraints whose matches are modules. With too few matches, the owning
 * node is removed from the graph. With too many, the lowest-ranked match is removed repeatedly
 * until the count fits.
 */
package com.raldevik.modman.constraints;

import com.raldevik.modman.ModelLoader;
import com.raldevik.modman.Selection;
import com.raldevik.modman.model.Graph;
import com.raldevik.modman.model.ModuleDesc;
import com.raldevik.util.text.TextManager;

import java.util.Iterator;
import java.util.Set;

public abstract class MultiConstraint extends Constraint {
  private static TextManager errors = Package.errors;

  protected MultiConstraint(ModelLoader loader, String setName) { super(loader, setName); }

  protected Status resolve(ModuleDesc node, Graph g, Set c, Selection sel) {
    // With no owner, nothing can be removed to satisfy a minimum.
    if(c.size() < m_min) {
      if(node == null) {
        sel.trace("resolution: none possible");
        return UNRESOLVED_TOO_FEW;
      } else {
        node.conflictRemoveFromGraph(g);
        return RESOLVED;
      }
    } else if (c.size() > m_max) {
      if(m_max < 0) {
        throw new IllegalStateException(errors.getText("MultiContraint-Illegal-Exception"));
      }

      sel.trace("resolution: remove worst ranking modules");

      int outer = sel.nest();
      // Each pass scans the whole set for one worst module: 5 matches with a maximum of 3 take two
      // passes and remove two modules.
      while(c.size() > m_max) {
        ModuleDesc worst = null;
        for (Iterator iter = c.iterator(); iter.hasNext();) {
          ModuleDesc mod = (ModuleDesc) iter.next();

          if(worst == null) {
            worst = mod;
          } else {
            int old = sel.nest();
            sel.trace("comparing left: {0}", worst);
            sel.trace("against  right: {0}", mod);
            // The candidate is replaced when it ranks better than mod; when betterThan is false
            // the earlier module stays, so set iteration order decides ties.
            if (worst.betterThan(mod, sel)) {
              worst = mod;
            }
            sel.reset(old);
          }
        }

        if (worst == null) {
          throw new IllegalStateException(errors.getText("MultiContraint-Illegal-Exception3"));
        }

        worst.conflictRemoveFromGraph(g);
        c.remove(worst);
        sel.trace("remove: {0}", worst);
      }
      sel.reset(outer);

      // The size now equals m_max; this check fails only if m_min exceeds m_max.
      if(!matchesCount(c)) {
        throw new IllegalStateException(errors.getText("MultiContraint-Illegal-Exception2"));
      }
      return RESOLVED;
    }

    // Reached only for a count that already matches.
    throw new IllegalStateException(errors.getText("MultiContraint-Illegal-Exception4"));
  }
}
