/*
 * Carries state through a selection pass: the error list, the selected entity, conflicts gathered
 * on demand and a trace depth. Callers keep the value nest() returns and hand it to reset() when
 * leaving that level. Trace lines get two spaces per level and are only built when FINER logging
 * is enabled. dump reports the gathered conflicts.
 */
package com.raldevik.modman;

import com.raldevik.modman.model.ModelEntity;
import com.raldevik.util.tracelogging.APLogManager;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Selection
   {
   private static final String CLASS_NAME = "com.raldevik.modman.Selection";
   private static final Logger log = APLogManager.getLogger(CLASS_NAME);

   private ErrorList errors;
   private ArrayList conflicts;
   /**
    * Current trace indentation depth, starting at zero and changed only by nest and reset.
    */
   private int lev = 0;
   private ModelEntity sel;
   private boolean printTraces;
   
   public Selection(ErrorList errors)
      {
      this.errors = errors;
      }

   public ErrorList getErrorList()
      {
      return errors;
      }

   public void setErrors(ErrorList errors)
      {
      this.errors = errors;
      }

   public ModelEntity getSelected()
      {
      return sel;
      }

   public void setSelected(ModelEntity selected)
      {
      this.sel = selected;
      }

   public void addConflict(Conflict c)
      {
      // The list is created on the first conflict, so a selection without conflicts never
      // allocates one.
      if (conflicts == null)
         conflicts = new ArrayList();
      conflicts.add(c);
      }

   public boolean hasConflicts()
      {
      return conflicts != null && conflicts.size() > 0;
      }

   public Collection getConflicts()
      {
      // Returns null if no conflict was ever added; hasConflicts covers both that case and an
      // empty list.
      return conflicts;
      }

   public void clearConflicts()
      {
      // Empties the list but keeps it, so getConflicts then returns an empty collection rather
      // than null.
      if (conflicts != null)
         conflicts.clear();
      }

   public void trace(String what)
      {
      // Checking the level first avoids building the padded string when FINER output is off.
      if (log.isLoggable(Level.FINER))
         {
         StringBuffer buf = new StringBuffer();
         for (int i = 0; i < lev; i++)
            buf.append("  ");
         buf.append(what);
         log.log(Level.FINER, buf.toString());
         }
      }

   public void trace(String what, Object arg1)
      {
      if (log.isLoggable(Level.FINER))
         {
         StringBuffer buf = new StringBuffer();
         for (int i = 0; i < lev; i++)
            buf.append("  ");
         // what is a MessageFormat pattern, so arg1 fills {0}, and single quotes in what are
         // treated as quoting.
         buf.append(MessageFormat.format(what, arg1));
         log.log(Level.FINER, buf.toString());
         }
      }

   public void trace(String what, Object[] args)
      {
      if (log.isLoggable(Level.FINER))
         {
         StringBuffer buf = new StringBuffer();
         for (int i = 0; i < lev; i++)
            buf.append("  ");
         buf.append(MessageFormat.format(what, args));
         log.log(Level.FINER, buf.toString());
         }
      }

   public int nest()
      {
      // Returns the depth before incrementing: at depth 2 it returns 2 and moves to 3, so reset(2)
      // restores the earlier indent.
      return lev++;
      }

   public void reset(int lev)
      {
      this.lev = lev;
      }

   public void dump(String indent, PrintStream out)
      {
      // Treats a list that was never created the same as an empty one.
      if (conflicts == null || conflicts.size() == 0)
         out.println(indent + "selection caused no conflicts");
      else
         {
         out.println(indent + "selection caused " + conflicts.size() + " conflicts: ");
         indent = indent + "  ";
         for (Iterator iter = conflicts.iterator(); iter.hasNext();)
            {
            Conflict c = (Conflict)iter.next();
            c.dump(indent, out);
            }
         }
      }
   }
