/*
 * Base for count constraints that are read from XML. createFromXML picks a subclass from the "set"
 * attribute, and readXML then fills in the test expression and the count range. applyTo asks the
 * subclass's evaluate to fill a set and compares its size with the inclusive bounds m_min..m_max.
 * When the count is wrong it calls resolve, which may change the graph. Every step is traced
 * through the Selection; nest() returns a level that reset() later restores.
 */
package com.raldevik.modman.constraints;

import com.raldevik.modman.ModelLoader;
import com.raldevik.modman.SavedLocation;
import com.raldevik.modman.Selection;
import com.raldevik.modman.expr.Test;
import com.raldevik.modman.model.FeatureDesc;
import com.raldevik.modman.model.Graph;
import com.raldevik.modman.model.ModuleDesc;
import com.raldevik.modman.model.NamedEntity;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.xml.DOM;
import com.raldevik.util.xml.DOMError;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;

public abstract class Constraint {
  private final static TextManager errors = Package.errors;

  /**
   * Outcome values with private construction, so the four constants below are the only instances
   * and can be compared by identity; toString supplies the trace text.
   */
  public static final class Status {
    String m_text;

    Status(String text) {
      m_text = text;
    }

    public String toString() { return m_text; }
  }

  public final static Status SATISFIED = new Status("satisfied");
  public final static Status RESOLVED = new Status("satisfied, resolved violation");
  public final static Status UNRESOLVED_TOO_FEW = new Status("unsatisfied, unresolved violation: too few matches");
  public final static Status UNRESOLVED_TOO_MANY = new Status("unsatisfied, unresolved violation: too many matches");

  private ModelLoader m_loader;
  protected SavedLocation m_loc;
  protected String m_set;
  protected String m_testExpr;
  protected Test m_test;
  /**
   * Inclusive bounds on the number of matches; Integer.MAX_VALUE in m_max means no upper limit.
   */
  protected int m_min;
  protected int m_max;

  protected Constraint(ModelLoader loader, String setName) {
    m_loader = loader;
    m_set = setName;
  }

  public int getMin() { return m_min; }
  public int getMax() { return m_max; }
  /**
   * Renders the bounds in brace notation: min 2, max 2 gives "{2}"; min 1 with no upper limit
   * gives "{1,}"; min 0, max 3 gives "{0,3}".
   */
  public String getCount() {
    if (m_min == m_max) {
      return "{" + m_min + "}";
    }

    if (m_max == Integer.MAX_VALUE)
      { return "{" + m_min + ",}"; }

    return "{" + m_min + "," + m_max + "}";
  }

  public ModelLoader getLoader() { return m_loader; }

  public Status applyTo(ModuleDesc node, Graph g, Set out, Selection sel) {
    sel.trace("constraint: {0} {1} match {2}", new Object [] {m_set, getCount(), m_testExpr});

    // Saved so the final reset returns the Selection to the level it had on entry, after the
    // deeper nesting used to list items.
    int outer = sel.nest();

    evaluate(node, g, out);

    // Decided before resolve runs, because resolve may remove items from out.
    boolean match = matchesCount(out);
    if (out.size() == 0) {
      sel.trace(errors.getText("found-0-items"), new Integer(out.size()));
    } else {
      sel.trace(errors.getText("found-0-constraint"), new Object[] {new Integer(out.size()), match ? "satisfied" : "violated"});
    }

    // Lists each matched item one level deeper, then restores the level.
    int old = sel.nest();
    for (Iterator iter = out.iterator(); iter.hasNext();) {
      sel.trace("{0}", iter.next());
    }
    sel.reset(old);
    
    Status result;
    if (match) {
      result = SATISFIED;
    } else {
      // Only a mismatched count reaches resolve; subclasses rely on this.
      result = resolve(node, g, out, sel);
    }

    sel.trace("result: {0}", result);
    sel.reset(outer);

    return result;
  }

  protected abstract void evaluate(ModuleDesc node, Graph g, Set out);

  protected abstract Status resolve(ModuleDesc node, Graph g, Set c, Selection sel);

  protected boolean matchesCount(Set c) {
    int sz = c.size();
    // Both ends are inclusive: with "{1,}" an empty set fails, and one item passes.
    return m_min <= sz && sz <= m_max;
  }

  public String toString() {
    return "constraint on "+m_set+" yields "+getCount()+" elements that "+m_testExpr;
  }

  /**
   * Create a Constraint from XML.
   */
  public static Constraint createFromXML(ModelLoader loader, Element el, ErrorList errs) {
    // With no owning entity, the "children" and "included" sets report an error and yield null.
    return createFromXML(null, loader, el, errs);
  }

  public static Constraint createFromXML(NamedEntity ent, Element el, ErrorList errs) {
    // ent must be non-null, because its loader is read here.
    return createFromXML(ent, ent.getLoader(), el, errs);
  }

  /**
   * Returns null whenever no constraint could be built; for an unknown set name or a wrong owner
   * type an error is also added to errs.
   */
  public static Constraint createFromXML(NamedEntity ent, ModelLoader loader, Element el, ErrorList errs) {
    String set = DOM.getTrimmed(DOMError.getAttr(el, null, "set", errs));
    Constraint c;

    if (set == null) {
      c = null;
    } else if (set.equals(EnvironmentConstraint.SET_NAME)) {
      c = new EnvironmentConstraint(loader);
      c.readXML(el, errs);
    } else if (set.equals(ModulesConstraint.SET_NAME)) {
      c = new ModulesConstraint(loader);
      c.readXML(el, errs);
    } else if (set.equals(ChildrenConstraint.SET_NAME)) {
      // "children" needs a module owner and "included" needs a feature owner, because their
      // evaluate methods read from that owner.
      if(ent == null || !(ent instanceof ModuleDesc)) {
        c = null;
        errs.reportError(ErrorList.ERROR, el, null, errors.getText("errs-report-Error"), null);
      } else {
        c = new ChildrenConstraint((ModuleDesc)ent, loader);
        c.readXML(el, errs);
      }
    } else if (set.equals(IncludedConstraint.SET_NAME)) {
      if(ent == null || !(ent instanceof FeatureDesc)) {
        c = null;
        errs.reportError(ErrorList.ERROR, el, null, errors.getText("errs-report-Error2"), null);
      } else {
        c = new IncludedConstraint((FeatureDesc) ent, loader);
        c.readXML(el, errs);
      }
    } else {
      c = null;
      errs.reportError(ErrorList.ERROR, el, null, errors.getText("errs-report-Error3"), new Object[] {set});
    }

    return c;
  }

  /**
   * The location is saved first because the Test is built with it. m_test is created only when a
   * test attribute is present. The count is read with DOM.getAttr rather than DOMError.getAttr, so
   * a missing count is not reported here and defaults to "+".
   */
  void readXML(Element el, ErrorList errs) {
    m_loc = getLoader().getSavedLocation(el, errs);
    m_testExpr = DOM.getTrimmed(DOMError.getAttr(el, null, "test", errs));
    if(m_testExpr != null) {
      m_test = new Test(m_testExpr, m_loc);
    }
    String count = DOM.getTrimmed(DOM.getAttr(el, null, "count"));
    parseCountExpr(count, el, errs);
  }

  /**
   * Accepts "+" or no value (1 to unbounded), "*" (0 to unbounded), "{n}", "{n,m}", or a plain
   * number n meaning exactly n.
   */
  private void parseCountExpr(String count, Element el, ErrorList errs) {
    if(count == null || count.equals("+")) {
      m_min = 1;
      m_max = Integer.MAX_VALUE;
    } else if (count.equals("*")) {
      m_min = 0;
      m_max = Integer.MAX_VALUE;
    } else if (count.startsWith("{")) {
      int comma = count.indexOf(',');
      int close = count.indexOf('}');

      if(close == -1) {
        errs.reportError(ErrorList.ERROR, el, null, errors.getText("errs-report-Error4"), null);
        // Leaves the bounds unchanged and skips the negativity checks below.
        return;
      }

      String first;
      String second;

      // A comma that appears after the closing brace is ignored, so "{3}," is read as exactly 3.
      if(comma == -1 || comma > close) {
        first = count.substring(1, close);
        second = null;
      } else {
        first = count.substring(1, comma);
        second = count.substring(comma+1, close);
      }

      // If parsing fails, the error is reported and m_min keeps its previous value.
      try { m_min = Integer.parseInt(first); } catch (NumberFormatException ex) { errs.reportError(ErrorList.ERROR, el, null, errors.getText("errs-report-Error5"), new Object[] {count, first}); }

      try {
        if(second != null) {
          m_max = Integer.parseInt(second);
        } else {
          // "{4}" sets both bounds to 4.
          m_max = m_min;
        }
      } catch (NumberFormatException ex) { errs.reportError(ErrorList.ERROR, el, null, errors.getText("errs-report-Error5"), new Object[] {count, second}); }
    } else {
      try {
        m_min = Integer.parseInt(count);
      } catch (NumberFormatException ex) {
        errs.reportError(ErrorList.ERROR, el, null, errors.getText("errs-report-Error7"), new Object[] {count});
      }
      // If the parse above failed, m_max copies whatever m_min still holds.
      m_max = m_min;
    }

    // Negative bounds are reported and clamped to 0, so "{-1,5}" becomes 0..5.
    if(m_min < 0) {
      errs.reportError(ErrorList.ERROR, el, null, errors.getText("errs-report-Error8"), new Object[] {count});
      m_min = 0;
    }

    if(m_max < 0) {
      errs.reportError(ErrorList.ERROR, el, null, errors.getText("errs-report-Error9"), new Object[] {count});
      m_max = 0;
    }
  }
}
