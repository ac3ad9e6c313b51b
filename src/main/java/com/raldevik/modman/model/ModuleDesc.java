package com.raldevik.modman.model;

import com.raldevik.modman.DeferredEvaluation;
import com.raldevik.modman.ModelLoader;
import com.raldevik.modman.ModmanModule;
import com.raldevik.modman.SavedLocation;
import com.raldevik.modman.Selection;
import com.raldevik.modman.constraints.Constraint;
import com.raldevik.modman.expr.Test;
import com.raldevik.util.ObjectUtil;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;
import com.raldevik.util.xml.DOM;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * A module description read from XML. Its parent and child links come from deferred references,
 * and selection adds it to a Graph and removes it again.
 */
public class ModuleDesc
    extends CapableEntity
    implements Constrainable
{
  private static final String CLASS_NAME = "com.raldevik.modman.model.ModuleDesc";
  private static final Logger logger = APLogManager.getLogger(CLASS_NAME);
  private static final TextManager errors = Package.errors;

  /**
   * These sets hold ModuleDesc instances and use NamedEntity equality, so two descriptions with
   * the same name and version count as one entry.
   */
  private HashSet m_parents = new HashSet();
  protected HashSet m_children = new HashSet();
  protected HashSet m_indirectChildren = new HashSet();
  protected ArrayList m_constraints = new ArrayList();
  protected String m_description;
  protected String m_klass;
  protected String m_location;
  protected int m_priority;

  /**
   * One module element inside a module description. It is read during loading but evaluated later
   * against every loaded module, so it can name modules that are read after this one.
   */
  public class Reference
      implements DeferredEvaluation
    {
      private Element   m_element;
      private String    m_type; // parent | child
      private String    m_name; // name attribute (may be *)
      private Test      m_test;

      public boolean isValid()
      {
        return m_type != null &&
               m_name != null &&
               m_test != null;
      }

      public void readXML(Element el, ErrorList errs)
      {
        m_element = el;
        String child = DOM.getTrimmed( DOM.getAttr(el, null, "child") );
        String parent= DOM.getTrimmed( DOM.getAttr(el, null, "parent") );

        // When both attributes are given, child wins and parent is ignored.
        if (child != null && child.length() != 0)
        {
          m_type = "child";
          m_name = child;
        }
        else if (parent != null && parent.length() != 0)
        {
          m_type = "parent";
          m_name = parent;
        }
        else
        {
          /** [module] must specify either [child] or [parent] attributes. */
          errs.reportError(ErrorList.ERROR, el, null, errors.getText("Module-report-Error"), null);
          // This leaves m_test null, so isValid fails and the reference is never deferred.
          return;
        }

        StringBuffer test = new StringBuffer();
        // A name of * adds no name condition and matches every module unless the test attribute
        // narrows it.
        if (!m_name.equals("*"))
        {
          test.append("hasName('").append(m_name).append("')");
        }

        String t = DOM.getTrimmed( DOM.getAttr(el, null, "test") );
        if (t != null && t.length() > 0)
        {
          if (test.length() > 0)
          {
            // Example: child="a" with test="x()" gives hasName('a') && (x()). The parentheses stop
            // an or-expression in the test from binding across the name check.
            test.append(" && (").append(t).append(")");
          }
          else
          {
            test.append(t);
          }
        }

        // This is reached only with name * and no test. m_test stays null, so the reference is
        // dropped rather than linking to every module.
        if (test.length() == 0)
        {
          /** The module [{0} {1}] specifies a reference to all other modules with no additional conditions. */
          errs.reportError(ErrorList.ERROR, el, null, errors.getText("Module-report-Error2"),
              new Object[] { ModuleDesc.this.getName(), ModuleDesc.this.getVersion() });
        }
        else
        {
          SavedLocation loc = getLoader().getSavedLocation(el, errs);
          m_test = new Test(test.toString(), loc);
        }
      }

      public void evaluate(ErrorList errs)
      {
        HashSet out = new HashSet();
        Iterator modules = getLoader().getAllModules().iterator();
        m_test.evaluate(modules, out);

        // Referenced modules go into our own lists; a parent reference
        // also registers us as an indirect child of each parent.
        // A * reference is to all other modules, so this module is left out.
        if (m_name.equals("*")) out.remove(ModuleDesc.this);
        if (out.size() == 0) return;
        // A parent reference links both ways: we record the parent, and the parent lists us as an
        // indirect child. A child reference updates only our own children.
        if (m_type.equals("parent"))
        {
          Iterator iter = out.iterator();
          while (iter.hasNext())
          {
            ModuleDesc mod = (ModuleDesc)iter.next();
            mod.m_indirectChildren.add(ModuleDesc.this);
            ModuleDesc.this.m_parents.add(mod);
          }
        }
        else
        {
          Iterator iter = out.iterator();
          while (iter.hasNext())
          {
            ModuleDesc mod = (ModuleDesc)iter.next();
            ModuleDesc.this.m_children.add(mod);
          }
        }
      }
    }

  public void setup(ModelLoader loader, ErrorList errs)
  {
    setLoader(loader);
  }

  //  1  :  left has greater values
  //  0  :      are equal
  // -1  :  right has greater values
  private int compare(int cmp, String what, Selection sel)
  {
    final String RIGHT = "right";
    final String LEFT  = "left";

    // Only a nonzero outcome is traced, so ties leave no entry in the selection trace.
    String winner =
        (cmp == 0) ? null : ((cmp > 0) ? LEFT : RIGHT);
    if (winner == null) return 0;
    sel.trace("{0}: {1}.", new Object[] { what, winner });
    if (winner == LEFT) return 1;
    else return -1;
  }

  private int compare(int i1, int i2, String what, Selection sel)
  {
    final String RIGHT = "right";
    final String LEFT  = "left";

    String winner =
        (i1 == i2) ? null : ((i1 > i2) ? LEFT : RIGHT);
    if (winner == null) return 0;
    sel.trace("{0}: {1} ({2} vs {3}).", new Object[] { what, winner, new Integer(i1), new Integer(i2) });
    if (winner == LEFT) return 1;
    else return -1;
  }

  private int compare(Comparable c1, Comparable c2, String what, Selection sel)
  {
    final String RIGHT = "right";
    final String LEFT  = "left";

    int cmp = c1.compareTo(c2);
    String winner = (cmp == 0) ? null : ((cmp > 0) ? LEFT : RIGHT);
    if (winner == null) return 0;
    sel.trace("{0}: {1} ({2} vs {3}).", new Object[] { what, winner, c1, c2 });
    if (winner == LEFT) return 1;
    else return -1;
  }

  // This is used for comparison when two modules claim the
  // same capability.
  public boolean betterThan(ModuleDesc m, Selection sel)
  {
    // A different priority decides here. Only an equal priority falls through to the version and
    // capability checks below.
    if (this.compare(m_priority, m.m_priority, "higher priority", sel) > 0)
    {
      // This module  has  higher priority.
      // The other     has  lower priority.
      return true;
    }
    if (m_priority < m.m_priority) return false;

    // In this section we actually try to compare *versions*
    // if possible.  That usually doesn't make a lot of sense,
    // but there is a situation where it does.  If a module
    // contains *multiple* "instances" of a single module (think
    // of facets or facet implementors) then comparing *their*
    // versions amongst ourselves is the right thing to do.

    if (m_name.equals(m.m_name) && this.compare(m_version, m.m_version, "higher version", sel) > 0)
    {
      // These modules have the same name, this
      // has the higher version, and no other
      // reason to assume it is better.
      return true;
    }

    // Finally, check to see if this provides more capabilities than the other.
    int betterCaps = 0;
    // Each capability name shared by both modules adds +1, 0 or -1 by version, whatever the size
    // of the gap. Example: one shared capability newer here and another older gives 0, so this
    // module is not better.
    int size = (m_caps == null || m.m_caps == null) ? 0 : m_caps.size();
    for (int i = 0;  i < size;  i++)
    {
      Capability cap = (Capability)m_caps.get(i);

      for (int j = 0;  j < m.m_caps.size();  j++)
      {
        Capability mcap = (Capability)m.m_caps.get(j);
        if (cap.getName().equals( mcap.getName()))
        {
            // It's ok if the two modules provide different versions
            // of the same capability.  In order for this to work
            // the higher number must be better.
            Version v = cap.getVersion();
            Version mv = mcap.getVersion();

            sel.trace("comparing capability: " + cap.getName());
            // nest and reset bracket the trace for each capability, so the level in effect before
            // is restored.
            int old = sel.nest();
            betterCaps += this.compare(v, mv, "higher version", sel);
            sel.reset(old);
        }
      }
    }

    // The sum must be positive. Zero or less means this module is not better.
    if (this.compare(betterCaps, "higher overall capabilities", sel) > 0) return true;
    else return false;
  }

  /**
   * This always throws, because modules do not take part in selection.
   */
  public void select(boolean selected, Selection sel)
  {
    // Modules *do not* select!
    throw new IllegalStateException(errors.getText("Module-Illegal-Exception"));
  }

  public void reset()
  {
    m_possible = true;
    m_includedCount = 0;
  }

  public void featureApplyToGraph( Graph g, ErrorList errs)
  {
    // Unlike applyToGraph, this does not stop when the node is already present. State is reset and
    // the children are walked again, while parents still go through applyToGraph and stop at nodes
    // already added.
    reset();
    markIncluded(true);

    // So we know we're a possibility for ourselves
    if( !g.hasNode( this))
    { g.addNode( this);
    }

    // Add all our *children*
    // Apply all the children
    Iterator iter = m_children.iterator();
    while (iter.hasNext())
    {
      ModuleDesc node = (ModuleDesc)iter.next();
      node.featureApplyToGraph(g, errs);
      // The edge is added after the child has been applied, so both ends are in the graph by then.
      if (!g.hasEdge( this, node)) g.addEdge(this, node);
    }
    // Add all our *parents*
    // Apply all of the parents
    iter = m_parents.iterator();
    while (iter.hasNext())
    {
      ModuleDesc node = (ModuleDesc)iter.next();
      node.applyToGraph(g, errs);
      if (!g.hasEdge( node, this)) g.addEdge(node, this);
    }
  }

  public void applyToGraph( Graph g, ErrorList errs)
  {
    // -- Apply Ourselves --
    if (g.hasNode( this)) return;
    // The hasNode check above is what ends the recursion when parents and children refer back to
    // each other.
    m_possible = true;
    m_includedCount = 0;
    markIncluded(true);

    // So we know we're a possibility for ourselves
    g.addNode( this);

    // -- Apply Children --
    // Apply all the children
    Iterator iter = m_children.iterator();
    while (iter.hasNext())
    {
      ModuleDesc node = (ModuleDesc)iter.next();
      node.applyToGraph(g, errs);
      if (!g.hasEdge( this, node)) g.addEdge(this, node);
    }

    // Apply all of the parents
    iter = m_parents.iterator();
    while (iter.hasNext())
    {
      ModuleDesc node = (ModuleDesc)iter.next();
      node.applyToGraph(g, errs);
      if (!g.hasEdge( node, this)) g.addEdge(node, this);
    }
  }

  public void conflictRemoveFromGraph(Graph g)
  {
    // m_possible is cleared before the check, so it stays false even when the exception is thrown
    // and the node is left in the graph.
    m_possible = false;
    if (markIncluded(false))
    {
      throw new IllegalStateException(errors.getText("Module-Illegal-Exception2", new Object[] { this } ));
    }
    g.removeNode(this);
  }

  public int applyConstraints(Graph g, Selection sel)
  {
    int violations = 0;
    HashSet candidates = new HashSet();
    Iterator citer = m_constraints.iterator();
    // The module header is traced only when it has constraints.
    if( citer.hasNext())
    { sel.trace("{0}", this);
    }
    int old = sel.nest();
    while (citer.hasNext())
    {
      // The candidates set is shared across constraints, so it is cleared before each one.
      candidates.clear();
      Constraint c = (Constraint)citer.next();
      Constraint.Status status = c.applyTo(this, g, candidates, sel);
      if( status != Constraint.SATISFIED)
      {
        //
        // Considered a conflict if any constraint is not satisfied
        //
        violations++;
        // The loop stops at the first unsatisfied constraint, so the result is only ever 0 or 1.
        break;
      }
    }
    sel.reset(old);
    return violations;
  }

  public String toString()
  { return "module " + super.toString();
  }

  public String getImplementingClass()
  {
    return m_klass;
  }

  public String getLocation()
  {
    return m_location;
  }
  public void setLocation(String l)
  {
    m_location = l;
  }

  public void dump(String indent, PrintStream out)
  {
    out.println(indent + toString());
    indent += "  ";
    // Children are sorted by name and then version, so the output order does not depend on hash
    // set order. Direct children are printed before indirect ones.
    ArrayList sorted = new ArrayList(m_children);
    Collections.sort( sorted);
    Iterator iter = sorted.iterator();
    while(iter.hasNext())
    { ModuleDesc node = (ModuleDesc)iter.next();
      node.dump(indent, out);
    }
    sorted = new ArrayList(m_indirectChildren);
    Collections.sort( sorted);
    iter = sorted.iterator();
    while(iter.hasNext())
    { ModuleDesc node = (ModuleDesc)iter.next();
      node.dump(indent, out);
    }
  }

  public ModmanModule load(ErrorList errs)
  {
    // A module with no class element has nothing to instantiate and yields null.
    if (m_klass == null) return null;
    logger.log(Level.FINEST, "About to load module {0} with class {1}.",
        new Object[] { m_name, m_klass });

    try
    { return (ModmanModule)ObjectUtil.instantiate(m_klass);
    }
    catch(Throwable t)
    {
      /**
       * An error occurred trying to instantiate class {0} for
       * module {1}.
       */
      errs.reportError(ErrorList.ERROR, null, t, errors.getText("Module-report-Error3"),
          new Object[] { m_klass, m_name } );
      // Every failure is reported first. ThreadDeath is then rethrown so a stopping thread is not
      // swallowed, while all other throwables yield null.
      if (t instanceof ThreadDeath) throw (ThreadDeath)t;
    }
    return null;
  }

  public void finishXML(ErrorList errs)
  {
    // This drops indirect children that are also direct children, so dump lists each one only
    // once. It has effect only after deferred references have filled both sets.
    Iterator iter = m_indirectChildren.iterator();
    while (iter.hasNext())
    {
      if (m_children.contains( iter.next()))
      {
        // Remove this from the indirect children as it has a direct
        iter.remove();
      }
    }
  }

  protected boolean handleElement(Element el, ErrorList errs)
  {
    if (DOM.isNodeNamed( el, "http://namespace.raldevik.com/amf", "description"))
    {
      m_description = DOM.getTrimmedText(el);
      return true;
    }
    if (DOM.isNodeNamed(el, "http://namespace.raldevik.com/amf", "class"))
    {
      m_klass = DOM.getTrimmedText(el);
      return true;
    }
    if (DOM.isNodeNamed(el, "http://namespace.raldevik.com/amf", "constraint"))
    {
      Constraint c = Constraint.createFromXML(this, el, errs);
      if (c != null) m_constraints.add(c);
      return true;
    }
    if (DOM.isNodeNamed( el, "http://namespace.raldevik.com/amf", "module"))
    {
      // Add a reference to our list
      Reference r = new Reference();
      r.readXML(el, errs);
      // An invalid reference has already reported its error and is not deferred.
      if (r.isValid()) getLoader().defer(r);
      return true;
    }

    return super.handleElement(el, errs);
  }

  protected void handleAttrs(Element el, ErrorList errs)
  {
    super.handleAttrs( el, errs);
    String prio = DOM.getTrimmed( DOM.getAttr(el, null, "priority"));
    if (prio == null)
    {
      // The value 10 applies only when the attribute is absent.
      m_priority = 10;  // default priority
    }
    else
    {
      // When the value does not parse, the error is reported and m_priority keeps its current
      // value.
      try
      {
        m_priority = Integer.parseInt(prio);
      }
      catch(NumberFormatException ex)
      {
        /** invalid value ({0}) for module [priority] attribute. */
        errs.reportError(ErrorList.ERROR, el, null, errors.getText("Module-report-Error4"), new Object[] { prio });
      }
    }
  }
}
